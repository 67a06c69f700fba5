/*
 * Finds the file mobs of one database node that are on line at a requested resolution and
 * workspace, and turns them into archive-restore entries. execute wraps the node in a one-element
 * list and builds a MediaDetailCollectorEX through getCollector. getResultAndCheckError then seeds
 * a result map with a single profile key, has the collector fill it, and reports a status when
 * clips lack the resolution. makeFileMobInfoList asks MobInterchange for paths and checks each
 * file mob's path on shared storage, falling back to the database locator. It drops AMA file mobs,
 * unreachable files and repeated paths. The fields audioIncluded, targetAudio and
 * audioSelectionEnabled must be set before execute, because the profile key and the collector are
 * built from them.
 */
package com.dratetro.dms.movemedia;

import com.dratetro.dms.MoveMediaService.MoveMediaErrorSetting;
import com.dratetro.dms.archivemgr.algorithm.SharedStorageFileRetryHelper;
import com.dratetro.dms.archivemgr.filesystem.ISharedStorageFileClassFactory;
import com.dratetro.dms.archivemgr.filesystem.SharedStorageFileClassFactory;
import com.dratetro.dms.archivemgr.util.ArchiveRestoreFileMobInfo;
import com.dratetro.dms.archivemgr.util.CustomStatusReporter;
import com.dratetro.dms.archivemgr.util.GetFileMobsCmd;
import com.dratetro.dms.archivemgr.util.IArchiveRestoreFileMobInfo;
import com.dratetro.dms.archivemgr.util.MIFilemobQuery;
import com.dratetro.dms.archivemgr.util.MediaErrorSetting;
import com.dratetro.dms.archivemgr.util.Util;
import com.dratetro.workgroup.abplugins.commands.MasterMobInfoBulkResultGet.MasterMobInfoResultGet;
import com.dratetro.workgroup.abplugins.metadata.locator;
import com.dratetro.workgroup.abplugins.util.AvClipNodeFilter;
import com.dratetro.workgroup.abplugins.util.MediaDetailEx.MediaDetailsItem;
import com.dratetro.workgroup.abplugins.util.MediaDetailEx.ProfileKey;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.DbNode;
import net.nxn.JXDK.JXDKUtilities;
import net.nxn.JXDK.Node;
import net.nxn.JXDK.OperationVetoException;
import net.nxn.JXDK.ProjectNode;
import net.nxn.JXDK.PropertyKey;
import net.nxn.JXDK.PropertyMap;
import net.nxn.JXDK.filters.NodeFilter;
import net.nxn.common.Pair;

public class MoveMediaFindOnlineFMOBByResolutionStrategy {
    /**
     * The logger is named after the package, not the class, so its output shares the package
     * logger's level and handlers.
     */
    private static final Logger s_logger = Logger.getLogger(MoveMediaFindOnlineFMOBByResolutionStrategy.class.getPackage().getName()) ;

    /**
     * Cleared in getResultAndCheckError and then set by checkError; it is read only to build the
     * missing-resolution status message.
     */
    protected String nonMatchedClipName = null;

	/**
	 * Creates the shared-storage file objects that verifyPath checks for existence and length;
	 * setSsfCF can swap it.
	 */
	protected ISharedStorageFileClassFactory ssfCF = SharedStorageFileClassFactory.getInstance();

	protected boolean audioSelectionEnabled = true ;

	/**
	 * The ten properties fetched in one getAll call for each file mob in
	 * createArchiveRestoreFileMobInfo; the capacity of 10 matches the keys added below.
	 */
	static ArrayList<PropertyKey> fileMobPropertyList = new ArrayList<PropertyKey>(10);

	static {
		fileMobPropertyList.add(com.dratetro.workgroup.abplugins.util.AvPropertyKeys.FILEMOBAFFINITYDIRECT);
		fileMobPropertyList.add(PropertyKey.DISPLAY_NAME_FORWARD);
		fileMobPropertyList.add(com.dratetro.workgroup.abplugins.util.AvPropertyKeys.FILE_MOB_LOCATORDIRECT);
		fileMobPropertyList.add(com.dratetro.workgroup.abplugins.util.AvPropertyKeys.FILE_MOB_TYPEDIRECT);
		fileMobPropertyList.add(com.dratetro.workgroup.abplugins.util.AvPropertyKeys.FILEMOBFORMATDIRECT);
		fileMobPropertyList.add(com.dratetro.workgroup.abplugins.util.AvPropertyKeys.FILEMOBSIZEDIRECT);
		fileMobPropertyList.add(com.dratetro.workgroup.abplugins.util.AvPropertyKeys.RESOLUTIONUIDDIRECT);
		fileMobPropertyList.add(com.dratetro.workgroup.abplugins.util.AvPropertyKeys.FILEMOBSTATUS);
		fileMobPropertyList.add(com.dratetro.workgroup.abplugins.util.AvPropertyKeys.SAMPLE_RATE_DIRECT);
		fileMobPropertyList.add(com.dratetro.workgroup.abplugins.util.AvPropertyKeys.SAMPLE_SIZE_DIRECT);
	}
    /**
     * Becomes part of the ProfileKey that collectResult seeds; setTargetAudioResolution forces it
     * to true when a target audio is given.
     */
    private boolean audioIncluded = true;
	protected String targetAudio;

	/**
	 * Seeds the map with exactly one key, built from resolution, lowercased workspace and
	 * audioIncluded, with an empty list, so the collector is told which profile to gather.
	 * workspace must be non-null because it is lowercased for both the log and the key.
	 */
	protected Map<ProfileKey, ArrayList<MediaDetailsItem>> collectResult(MediaDetailCollectorEX mDetail,
			String resolution, String workspace) throws CommandFailedException, OperationVetoException {
		Map<ProfileKey, ArrayList<MediaDetailsItem>> result = new Hashtable<ProfileKey, ArrayList<MediaDetailsItem>>();
		s_logger.info("MoveMediaFindOnlineFMOBByResolutionStrategy::execute, before result.put, result.size()=" + result.size());
		s_logger.info("MoveMediaFindOnlineFMOBByResolutionStrategy::execute, resolution=" + resolution
				+ ", workspace=" + workspace.toLowerCase()+",audioIncluded="+audioIncluded);
		result.put(new ProfileKey(resolution, workspace.toLowerCase(),audioIncluded), new ArrayList<MediaDetailsItem>());

		s_logger.info("MoveMediaFindOnlineFMOBByResolutionStrategy::execute, after result.put, result.size()=" + result.size());
		// The collector is handed the seeded map and the same map is returned, so whatever
		// filterItems puts there reaches the caller.
		mDetail.filterItems(result);
		dumpResult(result);
		return result;
	}

	/**
	 * Returns a new empty HashMap and ignores masterInfoMap.
	 */
	protected Map<String, List<String>> calculateFMOB2MMOBMap(
			Map<String, MasterMobInfoResultGet> masterInfoMap)
			throws CommandFailedException, OperationVetoException {
		return new HashMap<String, List<String>>();
	}



	/**
	 * Yields the file length in bytes, or -1 for a null or empty path or a file that does not
	 * exist. For a missing file it first has Util.verifyWorkspaceIsAccessible check the workspace
	 * with a hint about the Shared Storage connection. An existing empty file yields 0, not -1.
	 */
	protected Long verifyPath(String path ) throws CommandFailedException {
		if(path != null && path.length() >0) {
			if (!SharedStorageFileRetryHelper.exists(ssfCF.create(new File(path)))) {
				Util.verifyWorkspaceIsAccessible(ssfCF, path, "please check Shared Storage connection on the move/copy provider server");
				return new Long(-1);
			}
			else {
				return new Long(SharedStorageFileRetryHelper.length(ssfCF.create(new File(path))));
			}
		}
		else {
			return new Long(-1);
		}
	}
	/**
	 * Hook that picks which nodes the collector accepts; here only those passing AvClipNodeFilter.
	 */
	protected NodeFilter getNodeFilter() {
		return new AvClipNodeFilter();
	}
	/**
	 * Hook for the error key used by every "cannot be found" status this class reports.
	 */
	protected MediaErrorSetting.ErrorKey getKey_MEDIA_FILE_CANNOT_BE_FOUND() {
		return MoveMediaErrorSetting.MEDIA_FILE_CANNOT_BE_FOUND;
	}
	/**
	 * Builds a collector over the selected nodes and passes on the audio settings, so a run's
	 * audio choice comes from the fields at call time.
	 */
	protected MediaDetailCollectorEX getCollector(ArrayList<Node> selectedNodes, boolean audioSelectionEnabled, String targetAudio){
		MediaDetailCollectorEX md = new MediaDetailCollectorEX(selectedNodes,getNodeFilter());
		md.setAudioSelectionEnabled(audioSelectionEnabled);
		md.setTargetAudio(targetAudio);
		return md;
	}
	protected Map<ProfileKey, ArrayList<MediaDetailsItem>> getResultAndCheckError (
			MediaDetailCollectorEX mDetail, 
			String resolution,String workspace,
			CustomStatusReporter statusReporter)
	throws CommandFailedException, OperationVetoException{
		// Collects first, because checkError reads the not-matched count and name that the
		// collector records while filtering.
		Map<ProfileKey, ArrayList<MediaDetailsItem>> result = 
			collectResult(mDetail,resolution,workspace);
		s_logger.info("MoveMediaFindOnlineFMOBByResolutionStrategy::execute, after collectResult, result.size()=" + result.size());
		// Reset before checkError so a clip name from an earlier run cannot appear in this run's
		// message.
		nonMatchedClipName = null;
		if (checkError(mDetail,resolution)) {
			s_logger.info("MoveMediaFindOnlineFMOBByResolutionStrategy::checkError return true, nonMatchedClipName="+nonMatchedClipName);
			String msg ="";
			// When no clip name was recorded, the status is still set but with an empty message.
			if(nonMatchedClipName != null) {
				msg = "Clip: " + nonMatchedClipName +  " does not contain requested resolution";
			}
			if (statusReporter != null) {
				statusReporter.setStatus(getKey_MEDIA_FILE_CANNOT_BE_FOUND(), msg);
			}
		}
		return result;
	}

    /**
     * Finds the online file mobs of the given node that match the requested resolution and workspace.
     */
	public ArrayList<IArchiveRestoreFileMobInfo> execute(DbNode node, String resolution, String workspace,
			CustomStatusReporter statusReporter) throws CommandFailedException, OperationVetoException {

		// A null node yields an empty list without touching statusReporter.
		if(node == null) {
			s_logger.info("MoveMediaFindOnlineFMOBByResolutionStrategy::execute, node=null");
			return new ArrayList<IArchiveRestoreFileMobInfo>();
		}
		s_logger.info("MoveMediaFindOnlineFMOBByResolutionStrategy::execute, node=" + node.getDisplayName()+", resolution=" + resolution
				+",workspace=" + workspace+",targetAudio="+targetAudio);
		ArrayList<Node>selectedNodes = new ArrayList<Node>();
		selectedNodes.add(node);
		MediaDetailCollectorEX mDetail = getCollector(selectedNodes,audioSelectionEnabled,targetAudio);
		Map<ProfileKey, ArrayList<MediaDetailsItem>> result = getResultAndCheckError(mDetail,resolution,workspace,statusReporter);
		// Takes the first value of the result map, which collectResult seeded with one key. The
		// node's project is used for the MobInterchange query.
		return makeFileMobInfoList(JXDKUtilities.getProjectNode(node),result.values().iterator().next(),statusReporter);		
	}
	/**
	 * Returns true when the collector counted at least one clip without the requested resolution,
	 * and stores that clip's name for the caller.
	 */
	protected boolean checkError(MediaDetailCollectorEX mDetail,String resolution) {
		nonMatchedClipName = mDetail.getNotMatchedClipName();
		s_logger.info("MoveMediaFindOnlineFMOBByResolutionStrategy::checkError numberOfClipNotMatch=" + mDetail.numberOfClipNotMatch+",nonMatchedClipName="+nonMatchedClipName);
		return (mDetail.numberOfClipNotMatch > 0);
	}
	protected locator createLocatorFromPropertyMap(PropertyMap pmap, String filemobID, Long sizeInBytes, String UNCPath ) {
		// Integer division truncates toward zero: 1536 bytes gives "1", and a failed lookup of -1
		// gives "0".
		Long sizeInKB = sizeInBytes/1024;
		// The display name falls back to the file mob ID; the other properties fall back to an
		// empty string.
		String fileMobName = pmap.getString(PropertyKey.DISPLAY_NAME_FORWARD, filemobID);
		String type = pmap.getString(com.dratetro.workgroup.abplugins.util.AvPropertyKeys.FILE_MOB_TYPEDIRECT, "");
		String format = pmap.getString(com.dratetro.workgroup.abplugins.util.AvPropertyKeys.FILEMOBFORMATDIRECT, "");
		String sizeStr = sizeInKB.toString();
		String resolutionUID = pmap.getString(com.dratetro.workgroup.abplugins.util.AvPropertyKeys.RESOLUTIONUIDDIRECT, "");
		String sampleRate = pmap.getString(com.dratetro.workgroup.abplugins.util.AvPropertyKeys.SAMPLE_RATE_DIRECT, "");
		String sampleSize = pmap.getString(com.dratetro.workgroup.abplugins.util.AvPropertyKeys.SAMPLE_SIZE_DIRECT, "");
		
		return new locator(filemobID,
				UNCPath,
				fileMobName,
				type,
				resolutionUID,
				format,
				sizeStr,
				sampleRate,
				sampleSize);
	}
	/**
	 * Returns null for an AMA file mob or one whose file could not be sized; otherwise the entry
	 * carries mmobID and the resolved locator.
	 */
	protected ArchiveRestoreFileMobInfo createArchiveRestoreFileMobInfo(Node filemob, Map<String,String> MIpathMap, 
    		CustomStatusReporter statusReporter,String mmobID) throws CommandFailedException {
		//get filemob properties and ID

		PropertyMap pmap  = filemob.properties().getAll(fileMobPropertyList);
		String filemobID = filemob.getName();
        // The MobInterchange map may have no entry for this ID; verifyPath then sees null and
        // resolvePath falls back to the database locator.
        Pair<Long,String> pathInfo = resolvePath(MIpathMap.get(filemobID),
        		pmap.getString(com.dratetro.workgroup.abplugins.util.AvPropertyKeys.FILE_MOB_LOCATORDIRECT,null),statusReporter);
        boolean pathIsValid = false;
        Long sizeInBytes = pathInfo.getFirst();
        // Only a strictly positive size counts as valid, so an existing zero-byte file is left out
        // just like a missing one.
        if (sizeInBytes > 0) {
        	pathIsValid = true;
        }
        String UNCPath = pathInfo.getSecond();
        // The locator is built even when the entry is then discarded, because it also records the
        // size in KB and the chosen path.
        locator l = createLocatorFromPropertyMap(pmap, filemobID, sizeInBytes, UNCPath);

        //archive restore information
        s_logger.info("MoveMediaFindOnlineFMOBByResolutionStrategy::makeFileMobInfo, pathIsValid="
                + pathIsValid + ",UNCPath=" + UNCPath + " for " + filemobID);
        ArchiveRestoreFileMobInfo info = null;
        if (!GetFileMobsCmd.isAMAFileMob(filemob)) {
            if (!pathIsValid) {
            	s_logger.severe("MoveMediaFindOnlineFMOBByResolutionStrategy::execute,pathIsValid==false");
            }
            else {
                info = new ArchiveRestoreFileMobInfo(l, mmobID, false);
                s_logger.info("MoveMediaFindOnlineFMOBByResolutionStrategy::makeFilemobs, adding to onlineFMobList " + info);
            }

        } else {
            s_logger.info("MoveMediaFindOnlineFMOBByResolutionStrategy::execute,filter ama file mob");
        }
        return info;
	}
	/**
	 * Returns false for a null info, true when info has no locator, and otherwise false if any
	 * listed entry has the same locator path ignoring case. For example, "\\srv\ws\A.MXF" counts
	 * as a duplicate of "\\SRV\ws\a.mxf". Entries in the list without a locator are skipped.
	 */
	boolean isInsertNeeded(ArrayList<IArchiveRestoreFileMobInfo> list, ArchiveRestoreFileMobInfo info) {
		boolean returnVal = true;
		if (info != null ) {
			locator  locFromInfo = info.getLocator();
			if(locFromInfo != null ) {
				String filepathFromInfo = locFromInfo.getLocator();				
				for(IArchiveRestoreFileMobInfo i:list) {				
					locator l = i.getLocator();
					if (l != null) {
						String filepath  = l.getLocator(); 
						if (filepath.equalsIgnoreCase(filepathFromInfo)){
							returnVal = false;
							break;
						}
					}
				}
				return returnVal;
			}
			else 
			{
				return returnVal; 
			}
		}
		else {
			return false;
		}
	}
	/**
	 * Builds one list across all collected items, so a path already added from one item is not
	 * added again from another.
	 */
	protected  ArrayList<IArchiveRestoreFileMobInfo> makeFileMobInfoList(ProjectNode project,ArrayList<MediaDetailsItem> items, 
    		CustomStatusReporter statusReporter) throws CommandFailedException {

        ArrayList<IArchiveRestoreFileMobInfo>onlineFmobList = new ArrayList<IArchiveRestoreFileMobInfo>();
        for (MediaDetailsItem mediaDetailsItem: items) {
        	List<Node>fileMobList = mediaDetailsItem.getFileMobsList();
        	s_logger.info("MoveMediaFindOnlineFMOBByResolutionStrategy::makeFileMobInfo, fileMobList.size()="
                    + fileMobList.size());
            // Query MobInterchange to get file path if ID match
            Map<String,String> MIpathMap = QueryMI(project,fileMobList);
            for (Node filemob : fileMobList ) {
        		ArchiveRestoreFileMobInfo info = createArchiveRestoreFileMobInfo(filemob,MIpathMap, 
                		statusReporter,"") ;
        		// Also filters out the null entries that createArchiveRestoreFileMobInfo returns
        		// for AMA or unreachable file mobs.
        		if(isInsertNeeded(onlineFmobList, info)) {
        			s_logger.info("MoveMediaFindOnlineFMOBByResolutionStrategy::makeFileMobInfo, inserting " + info);
        			onlineFmobList.add(info);
        		}
            }
        }
        return onlineFmobList;
	}
	/**
	 * Prefers the MobInterchange path when it names an existing file; otherwise checks the
	 * database path. If both fail, it reports a status and still returns the database path with
	 * -1, which the caller treats as invalid.
	 */
	protected Pair<Long,String> resolvePath(String MIpath, String DbPath, CustomStatusReporter statusReporter) throws CommandFailedException {
        // use the MobInterchange path if it points to an existing file
		Long size = verifyPath(MIpath);
        // Comparing a Long with the int literal unboxes it, so this is a numeric test, not a
        // reference test.
        if (size != -1) {
        	return new Pair<Long,String>(size , MIpath);
        } else {
            // we will use dbpath to check file exists

            s_logger.info("MoveMediaFindOnlineFMOBByResolutionStrategy::resolvePath use dbpath since MIpath is not valid:" + MIpath);
            Long size2 = verifyPath(DbPath);
            if(size2 == -1) {
            	if (statusReporter != null) {
            		statusReporter.setStatus(getKey_MEDIA_FILE_CANNOT_BE_FOUND(),
            				"File does not exist " + DbPath);
            	}
           		return new Pair<Long,String>(size2, DbPath);
           	}
           	else {
           		//file does exist
        		return new Pair<Long,String>(size2, DbPath);
           	}
        }
 	}
	/**
	 * Uses each node's name as the file mob ID and sends every ID in one queryPathByID call.
	 * Result j is paired with ID j, and null results are left out of the map.
	 */
	protected Map<String, String> QueryMI(ProjectNode project, Collection<Node> nodes)
	throws CommandFailedException { //map file mob IDs to the paths known to MobInterchange
		Map<String, String> MIPaths = new HashMap<String, String>();
		ArrayList<String> idList = new ArrayList<String>();
		for (Node node : nodes) {
			idList.add(node.getName());
		}
		try {
			MIFilemobQuery miQuery = new MIFilemobQuery(project);
			String [] idArray = idList.toArray(new String[idList.size()]);
			String [] MIPathArray = (String[]) miQuery.queryPathByID(idArray);
			for (int j=0; j<MIPathArray.length; j++) {
				if (MIPathArray[j] != null) {
					MIPaths.put(idArray[j], MIPathArray[j]);
				}
			}

		}
		catch (Exception e) {
			s_logger.log(Level.WARNING, "MoveMediaFindOnlineFMOBByResolutionStrategy::QueryMI not connect : " +e.getMessage(),e);
		}
		return MIPaths;
	}
	//this is for debug purposes only
	private void dumpResult(
			Map<ProfileKey, ArrayList<MediaDetailsItem>> result) {
		// Logs one line per profile key, such as "Key=res,ws
		// 0)clipA,filemobListSize=2,idListSize=2 1)clipB,...".
		for (Map.Entry<ProfileKey, ArrayList<MediaDetailsItem>> entry : result.entrySet() ){
			ProfileKey key = entry.getKey();
			ArrayList<MediaDetailsItem> items = entry.getValue();
			String r = "Key=" + key.getResolution()+","+key.getWorkspace();
			int i = 0;
			for (MediaDetailsItem mediaDetailsItem: items) {
				r += " "+ i + ")" +  mediaDetailsItem.getDisplayName();
				r += ",filemobListSize=" + mediaDetailsItem.getFileMobsList().size();		
				r += ",idListSize=" + mediaDetailsItem.getIDList().size();		
				i++;
			}
			s_logger.info(r);
		}
	}

	public boolean isAudioIncluded() {
		return audioIncluded;
	}

	public void setAudioIncluded(boolean audioIncluded) {
		this.audioIncluded = audioIncluded;
	}
	protected void setSsfCF(ISharedStorageFileClassFactory ssfCF) {
		this.ssfCF = ssfCF;
	}
	protected void setAudioSelectionEnabled(boolean audioSelectionEnabled) {
		this.audioSelectionEnabled = audioSelectionEnabled;
	}

	/**
	 * A non-empty target audio forces audioIncluded to true. A null or empty value leaves
	 * audioIncluded as it was, so it does not reset it to false.
	 */
	public void setTargetAudioResolution(String audio) {
		this.targetAudio=audio;
		if(targetAudio != null && targetAudio.length() >0 ) {
			//if a target audio resolution is set, we want to
			//include audio in finding file mobs
			setAudioIncluded(true);
		}
	}


}
