/*
 * Collects the file mobs behind the selected nodes for move/copy, offline media included. It
 * counts offline file mobs, offline render effects and clips that match no profile. Each profile
 * gets an OMF finder chosen by its resolution and the audio settings. Every accepted file mob goes
 * into a single catch-all item per profile list, without duplicates. getMasterInfoMap reads the
 * bulk walker result, so getSequenceBulkWalkerResultGet must have run first.
 */
package com.dratetro.dms.movemedia;

import com.dratetro.workgroup.abplugins.commands.MasterMobInfoBulkResultGet;
import com.dratetro.workgroup.abplugins.commands.MasterMobUsage;
import com.dratetro.workgroup.abplugins.commands.SequenceBulkWalker;
import com.dratetro.workgroup.abplugins.util.AvConstants;
import com.dratetro.workgroup.abplugins.util.AvPropertyKeys;
import com.dratetro.workgroup.abplugins.util.MediaDetailEx;
import com.dratetro.workgroup.abplugins.util.MediaDetailUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.DbNode;
import net.nxn.JXDK.Node;
import net.nxn.JXDK.OperationVetoException;
import net.nxn.JXDK.PropertyKey;
import net.nxn.JXDK.ResponseHandler;
import net.nxn.JXDK.connection.PropertyList;
import net.nxn.JXDK.filters.NodeFilter;

public class MediaDetailCollectorEX extends MediaDetailEx {
    private static final Logger s_logger = Logger.getLogger(MediaDetailCollectorEX.class.getPackage().getName());
    // Used to determine the number of offline file mobs and render effects.
    public int numberOfflineFileMobs = 0;
    public int numberOfflineRenderEffects = 0;
    public int numberOfClipNotMatch = 0;

    private SequenceBulkWalker.SequenceBulkWalkerResultGet sequenceBulkWalkerResult;
    /**
     * Holds the name of the first unmatched clip only; later clips do not replace it.
     */
    private String notMatchedClipName = null;
    
    protected boolean audioSelectionEnabled = true; // by default we would select audio
    /**
     * Null until setTargetAudio is called, and passed as-is to every finder.
     */
    protected String targetAudio;
    
	public MediaDetailCollectorEX(List<Node> selectedNodes, NodeFilter nodeFilter){
    	super(selectedNodes, nodeFilter);
    	s_logger.log(Level.INFO, "Starting MediaDetailCollectorEX, setting acceptOnlyOnline to false");
        // set accept only online as false to get offline effects also
    	super.acceptOnlyOnline = false;
    }
	
	// Set audio selection flags
	public void setAudioSelectionEnabled(boolean audioSelectionEnabled) {
		this.audioSelectionEnabled = audioSelectionEnabled;
	}
	
	public void setTargetAudio(String audio){
		this.targetAudio = audio;
	}
    
    /*Add item to filemob list for other cases */
	protected void updateMediaDetail(MediaDetailsItem newItem, Node filemob) throws CommandFailedException {
        // For MediaDetailsCollectorItem this goes to its addFileMob, which skips nodes already in
        // the list.
        newItem.addFileMob(filemob);
	}

    /**
     * VCID and format are ignored. The first call on an empty list adds one item with VCID "-999"
     * and resolution "All", and every later call returns that same item.
     */
    protected MediaDetailsItem getMediaDetailsItem(ArrayList<MediaDetailsItem> itemList, String VCID, String format) {
        if(itemList.size()==0 ) {
            itemList.add(new MediaDetailsCollectorItem("-999", "All"));
        }
        return itemList.get(0);
    }

    protected SequenceBulkWalker.SequenceBulkWalkerResultGet getSequenceBulkWalkerResultGet(){
        // Replaces any earlier result on each call; the getMasterInfoMap methods read whichever
        // result was created last.
        sequenceBulkWalkerResult = new SequenceBulkWalker.SequenceBulkWalkerResultGet();
        return sequenceBulkWalkerResult;
    }

    public Map<String, MasterMobInfoBulkResultGet.MasterMobInfoResultGet> getMasterInfoMap() {
        // Rendered-effect entries are added with putAll into the master-clip map, so a key present
        // in both ends up with the rendered-effect value.
        Map<String, MasterMobInfoBulkResultGet.MasterMobInfoResultGet> result = sequenceBulkWalkerResult.getResultMap(
        AvConstants.AB_PROPERTY_MIME_TYPE_MASTERCLIP);
        result.putAll(sequenceBulkWalkerResult.getResultMap(
            AvConstants.AB_PROPERTY_MIME_TYPE_RENDEREDEFFECT));
        return result;
    }
    public Map<String, MasterMobInfoBulkResultGet.MasterMobInfoResultGet> getMasterInfoMap(String mimeType) {
        return sequenceBulkWalkerResult.getResultMap(mimeType);
	}

    // Overridden to find number of offline render effects.
    @Override
	protected void verifyOnline(ArrayList<DbNode> fileMobList, List<MasterMobUsage.FileMobEntry> fileMobsEntry) {
		super.verifyOnline(fileMobList, fileMobsEntry);
		// The entries the parent rejected as offline are counted; for example, 5 entries with 3
		// accepted add 2.
		numberOfflineRenderEffects += fileMobsEntry.size() - fileMobList.size();
	}

	// Overridden to find number of offline file mobs
    @Override
    protected void verifyOnlineEx(ResponseHandler responseHandler, Map<String, DbNode> fileMobList,
			List<MasterMobUsage.FileMobEntry> fileMobsEntry) throws CommandFailedException, OperationVetoException {
		super.verifyOnlineEx(responseHandler, fileMobList, fileMobsEntry);
		numberOfflineFileMobs += fileMobsEntry.size() - fileMobList.size();
	}
    
    protected MediaDetailUtil.MediaDetailFinder getFinder(ProfileKey profileKey){
		MediaDetailUtil.MediaDetailFinder finder;
		s_logger.info("MediaDetailCollectorEX:MediaDetailUtil.MediaDetailFinder::getFinder, targetAudio=" + targetAudio);
		// Matched case-insensitively; any value other than Highest, Lowest or All is treated as a
		// specific resolution name. The All finder is the only one not given
		// audioSelectionEnabled.
		if ("Highest".equalsIgnoreCase(profileKey.getResolution())){
			finder = new MediaDetailUtilOMF.FinderForHighestOMF(profileKey.isAudioIncluded(), audioSelectionEnabled, targetAudio);
		}else if ("Lowest".equalsIgnoreCase(profileKey.getResolution())){			        	
			finder = new MediaDetailUtilOMF.FinderForLowestOMF(profileKey.isAudioIncluded(), audioSelectionEnabled, targetAudio);
	    }else if ("All".equalsIgnoreCase(profileKey.getResolution())){
	    	finder = new MediaDetailUtilOMF.FinderForALLOMF(profileKey.isAudioIncluded(), targetAudio);
	    }else{
			finder = new MediaDetailUtilOMF.FinderForSpecificOMF(profileKey.getResolution(), profileKey.isAudioIncluded(), audioSelectionEnabled, targetAudio);
		}
		return finder;
	}
    
    protected int matchClipsByProfile(Map<ProfileKey, ArrayList<MediaDetailsItem>> profiles, List<DbNode> filemob, Map<String, DbNode> masterFileMobMap) throws CommandFailedException{
		int numberOfClipsAccepted = 0;
		for(Map.Entry<ProfileKey, ArrayList<MediaDetailsItem>> entry : profiles.entrySet()){

			/* to create finder */
			MediaDetailUtil.MediaDetailFinder finder = getFinder(entry.getKey());
			/* add items to each list based on profile key match */
			List<DbNode> resultList = finder.getResult(filemob);

			s_logger.info("matchClipsByProfile, resultList.size()="+resultList.size()+",finder.numberOfVideo="+finder.numberOfVideo);

			// This is overwritten for each profile, so the method returns the count from the last
			// profile processed. Audio-only finders count every result, while others count only
			// video.
			numberOfClipsAccepted = finder.isAudioOnly() ? resultList.size() : finder.numberOfVideo;

			for(DbNode fileMob : resultList){
				// A missing FILEMOBSTATUS property defaults to false, so such a file mob counts as
				// online.
				Boolean online = !fileMob.properties().getBoolean(AvPropertyKeys.FILEMOBSTATUS, false);
				s_logger.info("filemob online status="+online);
				/* if workspace in profile is not matched in an online filemob, continue */
				if (!matchWorkspace(entry.getKey(), fileMob) && online){
					continue;
				}

				String VCID = fileMob.properties().getString(AvPropertyKeys.RESOLUTIONUIDDIRECT, "0");
	            String format = fileMob.properties().getString(AvPropertyKeys.FILEMOBFORMATDIRECT, "");
	            MediaDetailsItem mediaDetailsItem = getMediaDetailsItem(entry.getValue(), VCID, format);
	            s_logger.info("adding filemob");
		        updateMediaDetail(mediaDetailsItem, fileMob);
			}
		}

		// Also reached when profiles is empty, so a clip with no profiles counts as not matched.
		if (numberOfClipsAccepted == 0){
			numberOfClipNotMatch ++;
		}

		return numberOfClipsAccepted;
	}

	protected void triggerMasterClipNotMatchError(MasterMobInfoBulkResultGet.MasterMobInfoResultGet masterMobInfoResultGet) {
		if (notMatchedClipName==null){
			PropertyList pList = masterMobInfoResultGet.getTargetNodePropertyList();
			// The display name falls back to "" when the property is absent, and then stays
			// non-null, so no later clip name is recorded.
			notMatchedClipName = pList.getString(PropertyKey.DISPLAY_NAME_FORWARD, "");
			s_logger.info("triggerMasterClipNotMatchError found clipname="+notMatchedClipName);
		}
	}

	public String getNotMatchedClipName(){
		return notMatchedClipName;
	}
	
	/**
     *This class is used simply pass the filemob node. 
     */
    
    public class MediaDetailsCollectorItem extends MediaDetailsItem{

    	public MediaDetailsCollectorItem(String VCID, String resolution){
    		super(VCID, resolution);
    	}
    	
        @Override
        public void addFileMob(Node node){
        	// The duplicate check uses contains, that is equals, in a linear scan, so adding n
        	// file mobs costs O(n²) comparisons.
        	if (!fileMobList.contains(node))
        		fileMobList.add(node);
        }

    }

}
