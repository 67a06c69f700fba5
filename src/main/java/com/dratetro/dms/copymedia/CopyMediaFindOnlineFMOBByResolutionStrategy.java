/*
 * Finds the online media files of one bin node at a chosen resolution for a copy, and reuses the
 * move-media search it inherits. execute collects media details through a copy-specific collector
 * and node filter, then inverts master-clip info into a map from file mob ID to master mob IDs. It
 * uses that map to build the returned copy list, and it sends metadata entries to a
 * caller-supplied list. Rendered-effect info is merged into the map, and copyPrecomputeMedia
 * decides whether the copy list is built before or after that merge. The setters must be called
 * before execute, and isPrecomputeMediaExists reflects the most recent execute call that got past
 * the null-node check.
 */
package com.dratetro.dms.copymedia;

import com.dratetro.dms.CopyMediaService.CopyMediaErrorSetting;
import com.dratetro.dms.archivemgr.util.ArchiveRestoreFileMobInfo;
import com.dratetro.dms.archivemgr.util.CustomStatusReporter;
import com.dratetro.dms.archivemgr.util.IArchiveRestoreFileMobInfo;
import com.dratetro.dms.archivemgr.util.MediaErrorSetting;
import com.dratetro.dms.movemedia.MediaDetailCollectorEX;
import com.dratetro.dms.movemedia.MoveMediaFindOnlineFMOBByResolutionStrategy;
import com.dratetro.workgroup.abplugins.commands.MasterMobInfoBulkResultGet;
import com.dratetro.workgroup.abplugins.util.AvClipNodeFilter;
import com.dratetro.workgroup.abplugins.util.AvConstants;
import com.dratetro.workgroup.abplugins.util.MediaDetailEx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.DbNode;
import net.nxn.JXDK.JXDKUtilities;
import net.nxn.JXDK.LinkNode;
import net.nxn.JXDK.Node;
import net.nxn.JXDK.OperationVetoException;
import net.nxn.JXDK.ProjectNode;
import net.nxn.JXDK.VersionControlFileNode;
import net.nxn.JXDK.filters.NodeFilter;

/**
 * Copy Media Service strategy for finding online file mobs by resolution.
 * 
 */
public class CopyMediaFindOnlineFMOBByResolutionStrategy extends MoveMediaFindOnlineFMOBByResolutionStrategy  {

	/**
	 * The logger is named after the package, so its output goes to the package-level logger rather
	 * than a class-specific one.
	 */
	private static final Logger s_logger =
		Logger.getLogger(CopyMediaFindOnlineFMOBByResolutionStrategy.class.getPackage().getName());

    /**
     * Receives metadata entries through additionalProcessingArchiveRestoreFileMobInfo; while it is
     * null, those entries are dropped.
     */
    private List<IArchiveRestoreFileMobInfo> metadataFmobForAddFileMobList = null;
    /**
     * Passed to the collector, and decides whether the copy list is built with or without
     * rendered-effect master info in the map.
     */
    private boolean copyPrecomputeMedia = false;
    /**
     * Set only by execute, to whether the rendered-effect master info map was non-empty.
     */
    private boolean precomputeMediaExists = false;
    
    public boolean isPrecomputeMediaExists() 
    {
    	return precomputeMediaExists;
    }
    
    public void setCopyPrecomputeMedia(boolean setCopyPrecomputeMedia) {
        this.copyPrecomputeMedia = setCopyPrecomputeMedia;
    }
    
	/**
	 * The reference is stored and later appended to in place, so the caller sees the entries after
	 * execute.
	 */
	public void setMetadataFmobForAddFileMobList(List<IArchiveRestoreFileMobInfo> fmobList) {
		this.metadataFmobForAddFileMobList = fmobList;
	}
	
	/**
	 * Inverts master info: each master mob lists its file mobs, and the result maps each file mob
	 * ID to every master mob that lists it. For example, M1 with F1 and F2, plus M2 with F1, gives
	 * F1→[M1, M2] and F2→[M1], with list order following the map's value iteration. An empty input
	 * gives an empty map.
	 */
	@Override
	protected Map<String, List<String>> calculateFMOB2MMOBMap(Map<String,MasterMobInfoBulkResultGet.MasterMobInfoResultGet> masterInfoMap) throws CommandFailedException, OperationVetoException{
		// Null is treated as a failure rather than as no masters, so execute aborts.
		if (masterInfoMap == null) {
			throw new CommandFailedException("MasterInfoMap is null from mDetail.getMasterInfoMap()");
		}
		
		s_logger.info("calculateFMOB2MMOBMap, masterInfoMap.size()=" + masterInfoMap.size());
		
		Map<String, List<String>> fmobMmobMap = new HashMap<String, List<String>>();
		for (Iterator<MasterMobInfoBulkResultGet.MasterMobInfoResultGet> it = masterInfoMap.values().iterator(); it.hasNext();) {
			MasterMobInfoBulkResultGet.MasterMobInfoResultGet element = it.next();
			List<String> fmobIDList = element.getFileMobs();
            String mmobID = element.getMobId();
            for (String fmobid : fmobIDList) {
                List<String> mmobIDList = fmobMmobMap.get(fmobid);
                // The first master mob seen for a file mob creates its list, and later ones append
                // to it.
                if (mmobIDList == null) {
                    mmobIDList = new ArrayList<String>();
                    mmobIDList.add(mmobID);
                    fmobMmobMap.put(fmobid, mmobIDList);
                } else {
                    mmobIDList.add(mmobID);
                }
            }
        }

		return fmobMmobMap;
	}

 /**
  * Accepts a node the parent filter accepts, and also a VersionControlFileNode the parent rejects,
  * unless that node is a LinkNode. File mob and rendered-effect MIME types are rejected in the
  * constructor.
  */
 public static class DMSCopyMediaActionNodeFilter extends AvClipNodeFilter
    {
        public DMSCopyMediaActionNodeFilter() 
        {
        	super(false);
        	reject(AvConstants.AB_PROPERTY_MIME_TYPE_FILEMOB);
        	reject(AvConstants.AB_PROPERTY_MIME_TYPE_RENDEREDEFFECT);
        }

        
        @Override
	    public boolean accept( Node n ) throws CommandFailedException {
        	
	        if ( !super.accept(n) ) {
	            // The LinkNode test runs first, so a node that is also a VersionControlFileNode is
	            // still rejected.
	            if ( n instanceof LinkNode ) {
	                return false;
	            }
	            else if ( n instanceof VersionControlFileNode ){
	                return true;
	            }
	            return false;
	        }
	        return true;
	    }
    }

    @Override
    protected NodeFilter getNodeFilter() {
    	// A fresh filter is built on each call.
    	return new DMSCopyMediaActionNodeFilter();
    }
    
    @Override
    protected MediaDetailCollectorEX getCollector(ArrayList<Node> selectedNodes, boolean audioSelectionEnabled, String targetAudioIn) {
    	// copyPrecomputeMedia is read here, so setCopyPrecomputeMedia must come before execute.
    	MediaDetailCollectorEX md = new MediaDetailCollectorCopy(selectedNodes, getNodeFilter(), copyPrecomputeMedia);
    	md.setAudioSelectionEnabled(audioSelectionEnabled);
    	md.setTargetAudio(targetAudioIn);
    	return md;
    }

    /**
     * Hook called by makeFileMobInfoMetadata; a null entry or a null target list is silently
     * skipped.
     */
    protected void additionalProcessingArchiveRestoreFileMobInfo(IArchiveRestoreFileMobInfo fti) {
    	
    	if ( (metadataFmobForAddFileMobList != null) && (fti != null) ) {
    		metadataFmobForAddFileMobList.add(fti);
    	}
    }


	@Override
	protected MediaErrorSetting.ErrorKey getKey_MEDIA_FILE_CANNOT_BE_FOUND() {
		// Overrides the inherited error key so missing-media errors are reported under the copy
		// service's settings.
		return CopyMediaErrorSetting.MEDIA_FILE_CANNOT_BE_FOUND;
	}
	
	@Override
	public ArrayList<IArchiveRestoreFileMobInfo> execute(DbNode node, String resolutionToCopy, String sourceWorkspace, CustomStatusReporter statusReporter) throws CommandFailedException, OperationVetoException{
		// This early return leaves precomputeMediaExists unchanged from any earlier call.
		if (node == null) {
			s_logger.info("CopyMediaFindOnlineFMOBByResolutionStrategy::execute, node=null");
			return new ArrayList<IArchiveRestoreFileMobInfo>();
		}
		
		s_logger.info("CopyMediaFindOnlineFMOBByResolutionStrategy::execute, node="+node.getDisplayName()+", resolution="+resolutionToCopy+",workspace="+sourceWorkspace);
		ArrayList<Node> selectedNodes = new ArrayList<Node>();
		selectedNodes.add(node);
		
		// audioSelectionEnabled and targetAudio are inherited fields.
		MediaDetailCollectorEX mDetail = getCollector(selectedNodes,audioSelectionEnabled, targetAudio);
		Map<MediaDetailEx.ProfileKey, ArrayList<MediaDetailEx.MediaDetailsItem>> result = getResultAndCheckError(mDetail, resolutionToCopy, sourceWorkspace, statusReporter);
		
		Map<String, List<String>> fmobMmobMap = calculateFMOB2MMOBMap(mDetail.getMasterInfoMap(AvConstants.AB_PROPERTY_MIME_TYPE_MASTERCLIP));
		
		// Only the first profile entry's items are used; result is expected to hold at least one
		// entry.
		ArrayList<MediaDetailEx.MediaDetailsItem> items = result.values().iterator().next();
		// Need project node for MI lookup for filemobs
		ProjectNode project = JXDKUtilities.getProjectNode(node);
		ArrayList<IArchiveRestoreFileMobInfo> mediaList = new ArrayList<IArchiveRestoreFileMobInfo>();
		
		// Without precompute copying, the copy list is built from master-clip links alone, before
		// rendered-effect links are merged in.
		if (!copyPrecomputeMedia) {
	        mediaList = makeFileMobInfoCopy(project,items,fmobMmobMap, statusReporter);
		}
		
		// This map must not be null, or calculateFMOB2MMOBMap throws.
		Map<String,MasterMobInfoBulkResultGet.MasterMobInfoResultGet> precomputeInfoMap = mDetail.getMasterInfoMap(AvConstants.AB_PROPERTY_MIME_TYPE_RENDEREDEFFECT);
		
		// putAll replaces rather than merges: a file mob ID present in both maps keeps only its
		// rendered-effect master list.
		fmobMmobMap.putAll(calculateFMOB2MMOBMap(precomputeInfoMap));
		// The return value is discarded; metadata entries reach the caller only through the hook
		// list.
		makeFileMobInfoMetadata(project,items,fmobMmobMap, statusReporter);
		    	
		if(copyPrecomputeMedia) {
		    mediaList = makeFileMobInfoCopy(project, items, fmobMmobMap, statusReporter);
		}
		
		precomputeMediaExists = precomputeInfoMap.size()>0;
		
		s_logger.info("precomputeInfoMap.size()="+ precomputeInfoMap.size());
		return mediaList;
	}
	
	/**
	 * Returns an empty string when no master mob is linked, and makeFileMobInfoCopy uses that as
	 * its sentinel.
	 */
	protected String getFirstCorrespondingMMOBID(String filemobID, Map<String, List<String>> fmobMmobMap) {
	    List<String> masterMobIDList = fmobMmobMap.get(filemobID);
		String firstMasterMobID = "";
                
		if (masterMobIDList == null || masterMobIDList.size() == 0) {
			s_logger.info("CopyMediaFindOnlineFMOBByResolutionStrategy::makeFileMobInfo, masterMobIDList is null or empty");
		}
		else {
			firstMasterMobID = masterMobIDList.get(0);
			
		}
		return firstMasterMobID;
	}
	
	/**
	 * For each item, the MI locations of all its file mobs are fetched in one QueryMI call, and
	 * each file mob is then paired with its first master mob.
	 */
	protected ArrayList<IArchiveRestoreFileMobInfo> makeFileMobInfoCopy(ProjectNode project, ArrayList<MediaDetailEx.MediaDetailsItem> items,
			Map<String, List<String>> fmobMmobMap,
			CustomStatusReporter statusReporter) throws CommandFailedException{
	    ArrayList<IArchiveRestoreFileMobInfo> onlineFmobList = new ArrayList<IArchiveRestoreFileMobInfo>();
	    for (MediaDetailEx.MediaDetailsItem mediaDetailsItem : items) {
	        List<Node> fileMobList = mediaDetailsItem.getFileMobsList();
	        s_logger.info("CopyMediaFindOnlineFMOBByResolutionStrategy::makeFileMobInfo, fileMobList.size()="+fileMobList.size());

	        Map<String, String> MIpathMap = QueryMI(project, fileMobList);
	        for (Node filemob : fileMobList) {
	            String filemobID = filemob.getName();
	            String firstMasterMobID = getFirstCorrespondingMMOBID(filemobID, fmobMmobMap);
	            if (firstMasterMobID.length()== 0) {
	                // One of the filemobs doesn't have a corresponding mastermob, so this item is not
	                // available for copy.
	                s_logger.info("CopyMediaFindOnlineFMOBByResolutionStrategy::makeFileMobInfo, masterMobIDList is null or empty");
	                // The break ends only this item's loop. Entries already added for earlier file
	                // mobs of the same item stay, so with F1→M1, F2 unlinked and F3 linked, only
	                // F1's entry is kept.
	                break; // continue to next item
	            }
	            IArchiveRestoreFileMobInfo info = createArchiveRestoreFileMobInfo(filemob, MIpathMap, statusReporter, firstMasterMobID);
	            // File mobs for which no info could be created are skipped.
	            if (info != null) {
	                onlineFmobList.add(info);
	            }
	        }
	    }
	    return onlineFmobList;
	}
	
	/**
	 * For each file mob, sends one entry per linked master mob to the hook; the list returned here
	 * is never filled.
	 */
	protected ArrayList<IArchiveRestoreFileMobInfo> makeFileMobInfoMetadata(ProjectNode project, ArrayList<MediaDetailEx.MediaDetailsItem> items,
			Map<String, List<String>> fmobMmobMap,
			CustomStatusReporter statusReporter) throws CommandFailedException{
	    ArrayList<IArchiveRestoreFileMobInfo> onlineFmobList = new ArrayList<IArchiveRestoreFileMobInfo>();
		for (MediaDetailEx.MediaDetailsItem mediaDetailsItem : items) {
			List<Node> fileMobList = mediaDetailsItem.getFileMobsList();
			s_logger.info("CopyMediaFindOnlineFMOBByResolutionStrategy::makeFileMobInfo, fileMobList.size()="+fileMobList.size());
			
			Map<String, String> MIpathMap = QueryMI(project, fileMobList);
			for (Node filemob : fileMobList) {
				String filemobID = filemob.getName();
				List<String> masterMobIDList = fmobMmobMap.get(filemobID);
				String firstMasterMobID = "";
				if (masterMobIDList == null || masterMobIDList.size() == 0) {
					s_logger.info("CopyMediaFindOnlineFMOBByResolutionStrategy::makeFileMobInfo, masterMobIDList is null or empty");
					// As in makeFileMobInfoCopy, an unlinked file mob ends processing of the rest
					// of its item.
					break;
				}
				else {
					firstMasterMobID = masterMobIDList.get(0);
					IArchiveRestoreFileMobInfo info = createArchiveRestoreFileMobInfo(filemob, MIpathMap, statusReporter, firstMasterMobID);
					if (info != null) {

						s_logger.info("CopyMediaFindOnlineFMOBByResolutionStrategy::makeFilemobs, adding to additionalProcessingArchiveRestoreFileMobInfo " + info);
						additionalProcessingArchiveRestoreFileMobInfo(info);

						// Additional master mobs reuse the first entry's locator and differ only
						// in master mob ID. For example, F1→[M1, M2, M3] yields three hook
						// entries: the created one for M1, then built ones for M2 and M3.
						if (masterMobIDList != null && masterMobIDList.size() > 1) {
							for (int i = 1; i < masterMobIDList.size(); i++) {
								IArchiveRestoreFileMobInfo info1 =  new ArchiveRestoreFileMobInfo(info.getLocator(), masterMobIDList.get(i), true);
								s_logger.info("CopyMediaFindOnlineFMOBByResolutionStrategy::makeFilemobs, adding to additionalProcessingArchiveRestoreFileMobInfo " + info1);
								additionalProcessingArchiveRestoreFileMobInfo(info1);
							}
						}
					}
				}
			}
		}
		return onlineFmobList;
	}		 
		 

}
