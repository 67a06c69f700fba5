package com.dratetro.dms.archivemgr.archive;

import com.dratetro.dms.archivemgr.util.GetFileMobsCmd;
import com.dratetro.dms.archivemgr.util.MobQuery;
import com.dratetro.dms.archivemgr.util.Util;
import com.dratetro.workgroup.abplugins.util.AvPropertyKeys;
import com.dratetro.workgroup.abplugins.util.AvUtil;
import com.dratetro.workgroup.abplugins.util.Resolution;
import com.dratetro.workgroup.abplugins.util.Resolutions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.JXDKUtilities;
import net.nxn.JXDK.Node;
import net.nxn.JXDK.OperationVetoException;
import net.nxn.JXDK.ResponseHandler;

public class ArchiveGetFileMobsCmd extends GetFileMobsCmd {

	private static final Logger s_logger = Logger.getLogger(ArchiveGetFileMobsCmd.class.getPackage().getName() );
	
	public boolean isDataOnly() {
		// Every result built by initResult extends ArchiveFileMobsHighestResult, so this cast
		// holds once initResult has run.
		return ((ArchiveFileMobsHighestResult)result).isDataOnly();
	}
	
	/**
	 * Static, so the name is shared by all instances and looked up on the first call only. If the
	 * project has no such property it stays null, and the lookup repeats on the next call.
	 */
	protected static String storageServerName = null;

	public ArchiveGetFileMobsCmd(Map resultMap) throws CommandFailedException {
		super(resultMap);
	}
	
	public void initResult() throws CommandFailedException {
		// The match is exact and case-sensitive. Any other value is taken as a video resolution
		// display name or frame rate profile.
		if ( quality.equals("Highest")) {
			result = new ArchiveFileMobsHighestResult(resultMap);
		}
		else if ( quality.equals("Lowest")) {
			result = new ArchiveFileMobsLowestResult(resultMap);
		}
		else if ( quality.equals("All")) {
			result = new ArchiveFileMobsAllResult(resultMap);
		}
		else {
			result = new ArchiveFileMobsSameResult(resultMap, quality);
		}
	}
	
	public Object executeGetFileMob(ResponseHandler handler, Node node) throws CommandFailedException, OperationVetoException {
		s_logger.fine("ArchiveGetFileMobsCmd::executeGetFileMob("+node+")");
		
		if ( storageServerName == null) {
			AvUtil.populateSharedStorageServerName(JXDKUtilities.getProjectNode(node));
			storageServerName = JXDKUtilities.getProjectNode(node).properties().getString(AvPropertyKeys.SHARED_STORAGE_SERVER_NAME, null);
			s_logger.fine("ArchiveGetFileMobsCmd::executeGetFileMob, sharedstoragename="+storageServerName);
		}
		return super.executeGetFileMob(handler,node);
	}
	
	protected Object executeFileMob(Node node) throws CommandFailedException {
		s_logger.fine("ArchiveGetFileMobsCmd::executeFileMob("+node+")");
		// AMA file mobs are left out of the result, but the node is still returned as handled.
		if ( isAMAFileMob(node)) {
			s_logger.fine("GetFileMobsCommand::fileMobValid ignoring AMA file mob");
		}
		else {
			result.add(new FileMobResolutionItem2(node, queryObject));
		}
		return node;
	}
	
	public static class FileMobResolutionItem2 extends FileMobResolutionItem {
		public boolean status = false; //online == true offline  == false
		
		public FileMobResolutionItem2(Node node, MobQuery qObj) throws CommandFailedException {
			super(node);
			if ( qObj == null ) {
				// A missing status property defaults to "0", so such a file mob counts as online.
				String statString = node.properties().getString(AvPropertyKeys.FILEMOBSTATUS,"0");
				status = "0".equals(statString) ? true : false;
			}
			else {
				String[] ids = new String[] { node.getName()};
				boolean[] idExists = qObj.queryFileMobExists(ids);
				// Only one id is queried, so only the first flag is read. A null answer counts as
				// offline.
				status = ( idExists != null && idExists[0]);
			}
			// Proxy audio gets a fixed ranking, whatever ranking it was given before.
			if (isProxy(VCID) && type == EssenceType.sound ) {
				ranking = 100100000;
			}
		}
		
		public String toString() {
			return "format="+format+",tt="+trackType+",ranking="+ranking;
		}
	}
	
	/**
	 * Result structure for the ArchiveGetFileMobsCmd
	 */
	
	private class ArchiveFileMobsHighestResult extends FileMobsHighestResult {
		protected boolean videoOnline = false;
		protected boolean audioOnline = false;
		protected boolean dataOnly = true;
		
		public boolean isDataOnly() {
			return dataOnly;
		}
		
		public ArchiveFileMobsHighestResult(Map resultMap) {
			super(resultMap);
			// These starting values are never compared. The first item for a key is stored without
			// comparison and sets the ranking and status.
			dataRanking = 2000000000;
			audioRanking = 2000000000;
			videoRanking = 2000000000;
		}

		protected boolean addItemNonRankedItem(FileMobResolutionItem item) {
			if ( item.type == EssenceType.data) {
				s_logger.fine("FileMobsResult::addItemNonRankedItem item is ANC");
				// Data items skip ranking. If no "D*" list exists yet the item is dropped, but the
				// call still reports it as added.
				List l = (List) get("D*");	
				if ( l != null ) {
					l.add(item.node);
				}
				return true;
			}
			return false;
		}
	
		protected boolean getVideoAndAudioStatus(EssenceType type) {
			return type == EssenceType.picture ? videoOnline : audioOnline;
		}
		
		
		/**
		 * Updates the overall ranking and status for the object type.
		 * @param item
		 */
		protected void updateRankAndStatus(FileMobResolutionItem2 item) {
			// Ranking and status are kept per essence type, not per key. All picture keys share
			// one ranking and status, as do all sound keys.
			if ( item.type == EssenceType.picture) {
				videoRanking = item.ranking;
				videoOnline = item.status;
			}
			else if ( item.type == EssenceType.sound) {
				audioRanking = item.ranking;
				audioOnline = item.status;
			}
		}
		
		/**
		 * Compares the existing item rank passed in to the
		 * new item rank and returns 1 if existingRank is > the newRank
		 * 0 if they are equal and -1 if existingRank < newRank.
		 * This method implements the logic for the highest quality rank request.
		 * 
		 * We need to take into account the case where rank is equal...for example, if the existing rank is 25,
		 * and there are two newRanks, 25, the first will be used all the other 25s will be ignored, 
		 * it can lead to associate FileMobs being ignored improperly.
		 * 
		 */
		protected int compareRank(int existingRank, int newRank) {
			// For Highest, the smaller ranking wins. Existing 25 and new 20 gives 1, so the new
			// item replaces the list. A new 25 gives 0 and is added beside it.
			if ( existingRank > newRank ) {
				return 1;
			}
			else if ( existingRank == newRank ) {
				return 0;
			}
			return -1;
		}
		
		/**
		 * Compares the ranking and status of the new item versusw the current
		 * ranking and status of the already matched affiliated video or audio tracks.
		 *   
		 * @param item
		 * @return 1 if the new filemob replaces the list, 0 if it is added to the list, -1 if it is not added.
		 */
		
		protected int compareRankAndStatus(FileMobResolutionItem2 item) {
			int result = -1;
			int existingRank = getVideoOrAudioRanking(item.type);
			int newRank = item.ranking;
			boolean existingStatus = getVideoAndAudioStatus(item.type);
			boolean newStatus = item.status;
			
			s_logger.fine("ArchiveGetFileMobsCmd existing rank="+existingRank+",status="+existingStatus+", newRank"+newRank+",newStatus"+newStatus);
			
			// Online always beats offline, whatever the ranking. Rankings are compared only when
			// both items have the same status.
			if ( existingStatus ) {
				if ( newStatus ) {
					result = compareRank(existingRank, newRank);
					if ( result == 1 ) {
						s_logger.fine("ArchiveGetFileMobsCmd adding file mob because both items are online and existingRank >= newRank");
					}
					else if (result == 0) {
						s_logger.fine("ArchiveGetFileMobsCmd adding file mob because both items are online and existingRank == newRank");
					}
					else {
						s_logger.fine("ArchiveGetFileMobsCmd does not add file mob because both items are online and existingRank < newRank");
					}
				}
				else {
					// existing is online, new is offline
					result = -1;
					s_logger.fine("ArchiveGetFileMobsCmd does not add file mob because existing item is online and new item is offline");
				}
			}
			else if ( newStatus ) { //existing status is offline
				// existing is offline, new is online
				result = 1;
				s_logger.fine("ArchiveGetFileMobsCmd adding file mob because existing item is offline and newitem is online");
			}
			else { //both offline
				result = compareRank(existingRank, newRank);
				if ( result == 1 ) {
					s_logger.fine("ArchiveGetFileMobsCmd adding file mob because both items are offline and existingRank > newRank");
				}
				else if (result == 0) {
					s_logger.fine("ArchiveGetFileMobsCmd adding file mob because both items are offline and existingRank == newRank");
				}
				else {
					s_logger.fine("ArchiveGetFileMobsCmd does not add file mob because both items are offline and existingRank < newRank");
				}
			}
			return result;

		}
		

		
		/**
		 * Adds the item following the template method pattern, built on
		 * compareRank and getVideoAndAudioStatus.
		 */
		public boolean add(FileMobResolutionItem i) {
			boolean result = false;
			FileMobResolutionItem2 item = (FileMobResolutionItem2)i;
			
			s_logger.fine("ArchiveGetFileMobsCmd add file mob, item="+item);
			if ( addItemNonRankedItem(item) ) {
				return true;
			}
			// Cleared by the first non-data item, even if that item is later rejected.
			dataOnly = false;

			//***********
			//test to see if there is a FileMobAffinityID
			//***********
			String AffinityID = null;
			try {
				AffinityID = item.node.properties().getString(AvPropertyKeys.FILEMOBAFFINITYDIRECT, null);
			}
			catch ( Exception e ) {
				// A failed property read counts as no affinity, so the item is not rejected on
				// affinity.
				s_logger.log(Level.FINE,"no affinity",e);
			}
			
			if (isCheckAffinity() &&  AffinityID != null && !AffinityID.equals(masterClipID)) {
				s_logger.fine("ArchiveGetFileMobsCmd::fileMobValid affinityID does not match masterclipid, affinityid="+AffinityID+",masterclipid="+masterClipID);
				result = false;
			}
			else {
				String key;
				if ( ( key = getKey(item)) == null ) {
					s_logger.fine("ArchiveGetFileMobsCmd add file mob, getKey is null");
					result = false;
				}
				else {
					// result is false when passed in. A -1 from the comparison leaves it false, so
					// the item is not added.
					result = addWithKey(result, item, key);
				}
			}
			
			if ( result ) {
				s_logger.fine("ArchiveGetFileMobsCmd add file mob, file mob is added to the list");
			}
			else {
				s_logger.fine("ArchiveGetFileMobsCmd add file mob, file mob was not added to the list");
			}
			return result;
		}

		private boolean addWithKey(boolean result, FileMobResolutionItem2 item, String key) {
			int r;
			List list = (List)get(key);
			if ( list == null ) {
				ArrayList l = new ArrayList();
				l.add(item.node);
				updateRankAndStatus(item);
				put(key, l);
				result = true;
				s_logger.fine("ArchiveGetFileMobsCmd adding file mob because the list is empty");
			}
			else {
				r = compareRankAndStatus(item);
				if ( r == 1 ) {
					// Replacing clears the whole list, including earlier items that tied with each
					// other.
					list.clear();
					list.add(item.node);
					updateRankAndStatus(item);
					result = true;
				}
				else if ( r == 0 ) {
					list.add(item.node);
					updateRankAndStatus(item);
					result = true;
				}
			}
			return result;
		}
	}
	
	public class ArchiveFileMobsSameResult extends ArchiveFileMobsHighestResult {

		int videoResolutionUID = 0;
		String videoFormat = "";
		public ArchiveFileMobsSameResult(Map resultMap, String format) throws CommandFailedException {
			super(resultMap);
			videoFormat = format;
			List<Resolution> resList = Resolutions.video();
			Iterator<Resolution> iter = resList.iterator();
			while ( iter.hasNext() ) {
				Resolution element = iter.next();
				// If several resolutions share the display name, the last one wins. If none
				// matches, the UID stays 0 and F and D labels are compared instead.
				if ( element.getDisplayName().equals(format)) {
					videoResolutionUID = element.getUID();
				}
			}
		}

		
		protected boolean compareExactResolution(FileMobResolutionItem2 item) {
			if ( videoResolutionUID != 0 ) {
				return item.VCID == videoResolutionUID;
			}
			else {
				// this is a frame rate profile...check F and D labels
				return Util.compareFDLabels(item.node, videoFormat);
			}
		}
		
		/**
    	 * This method implements the logic for the get file mobs same rank request.
		 * We need to take into account the case where rank is equal...for example, if the existing rank is 25,
		 * and there are two newRanks, 25, the first will be used all the other 25s will be ignored, 
		 * it can lead to associate FileMobs being ignored improperly.
		 * 
		 * In this method return 
			1. the new filemob is better than the existing matched video track, therefore add the new FileMob to the list
			0. the FileMob is as good as the existing filemob, therefore add the new FileMob to the list
		   -1. the existing filemob is better than the new new filemob therefore do not add the new FileMob to the list.

		 */
		protected int compareRankAndStatus(FileMobResolutionItem2 item) {
			// Ranking is ignored here. Only status and the exact resolution or proxy match decide
			// the result, and a non-match stays at -1.
			int result = -1;
			int existingRank = getVideoOrAudioRanking(item.type);
			int newRank = item.ranking;
			boolean existingStatus = getVideoAndAudioStatus(item.type);
			boolean newStatus = item.status;
			boolean isVideo = item.type == EssenceType.picture;
			s_logger.fine("ArchiveGetFileMobsCmd existing rank="+existingRank+",existingStatus="+existingStatus+
												", newRank"+newRank+
												",newStatus"+newStatus+
												",isVideo="+isVideo+
												",resolutionUID"+videoResolutionUID+
												",VCID="+item.VCID);

			if ( existingStatus ) {
				// With an online existing item, only an online match is added (0). Nothing ever
				// replaces it.
				result = compareRankAndStatusForExisting(item, result, newStatus);
			}
			else {
				// With an offline existing item, an online match replaces the list (1) and an
				// offline match is added beside it (0).
				result = compareRankAndStatusForNew(item, result, newStatus);
			}
			
			s_logger.fine("ArchiveGetFileMobsCmd returning:"+result);
			
			return result;
		}


		private int compareRankAndStatusForNew(FileMobResolutionItem2 item, int result, boolean newStatus) {
			if ( newStatus ) {
				result = compareRankAndStatusForNewStatus(item, result);
			}
			else {
				result = compareRankAndStatusForNotNewStatus(item, result);
			}
			return result;
		}


		private int compareRankAndStatusForNotNewStatus(FileMobResolutionItem2 item, int result) {
			if ( item.type == EssenceType.picture ) {
				if ( compareExactResolution(item) ) {
					result = 0;
				}
			}
			else { // item.trackType == sound
				// if the requested resolution is a proxy, only proxy audio matches
				if ( isProxy(videoResolutionUID) ) {
					if ( isProxy(item.VCID) ) {
						result = 0;
					}
				}
				else {
					// not a proxy...match only a non-proxy item
					if ( !isProxy(item.VCID) ) {
						result = 0;						
					}						
				}
			}
			return result;
		}


		private int compareRankAndStatusForNewStatus(FileMobResolutionItem2 item, int result) {
			if ( item.type == EssenceType.picture ) {
				if ( compareExactResolution(item) ) {
					result = 1;
				}
			}
			else { // item.trackType == sound
				// if the requested resolution is a proxy, only proxy audio matches
				if ( isProxy(videoResolutionUID) ) {
					if ( isProxy(item.VCID) ) {
						result = 1;
					}
				}
				else {
					// not a proxy...match only a non-proxy item
					if ( !isProxy(item.VCID) ) {
						result = 1;						
					}						
				}
			}
			return result;
		}


		private int compareRankAndStatusForExisting(FileMobResolutionItem2 item, int result, boolean newStatus) {
			if ( newStatus ) {
				result = compareRankAndStatusForNotNewStatus(item, result);
			}
			return result;
		}

	}
	
	public class ArchiveFileMobsLowestResult extends ArchiveFileMobsHighestResult {
		public ArchiveFileMobsLowestResult(Map resultMap) {
			super(resultMap);
			// For Lowest, the comparison is reversed, so the larger ranking wins. Existing 20 and
			// new 25 gives 1.
			dataRanking = -2000000000;
			audioRanking = -2000000000;
			videoRanking = -2000000000;
		}
		
		protected int compareRank(int existingRank, int newRank) {
			if ( existingRank < newRank ) {
				return 1;
			}
			else if ( existingRank == newRank ) {
				return 0;
			}
			return -1;
		}

	}

	protected class ArchiveFileMobsAllResult extends ArchiveFileMobsHighestResult {
		public ArchiveFileMobsAllResult(Map resultMap) {
			super(resultMap);
		}

		/**
		 * Keeps every item that has a key. It does no ranking, no status or affinity check and no
		 * special data handling.
		 */
		public boolean add(FileMobResolutionItem item) {
			s_logger.fine("add file mob, item="+item);
			String key;
			if ( ( key = getKey(item)) == null ) {
				s_logger.fine("add file mob, getKey is null");
				return false;
			}
			else {
				List list = (List)get(key);
				if ( list == null ) {
					ArrayList l = new ArrayList();
					l.add(item.node);
					put(key, l);
					s_logger.fine("ArchiveGetFileMobsCmd adding file mob because the list is empty");
				}
				else {
					list.add(item.node);
				}
				return true;
			}
		}
	}


}
