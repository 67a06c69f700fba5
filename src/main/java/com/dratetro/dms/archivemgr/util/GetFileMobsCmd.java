package com.dratetro.dms.archivemgr.util;

import com.dratetro.dms.archivemgr.ranking.ResolutionRanking;
import com.dratetro.dms.archivemgr.resolutionbucket.ResolutionBucketMatcher;
import com.dratetro.workgroup.abplugins.commands.MasterMobUsage;
import com.dratetro.workgroup.abplugins.commands.SequenceBulkWalker;
import com.dratetro.workgroup.abplugins.util.AvConstants;
import com.dratetro.workgroup.abplugins.util.AvPropertyKeys;
import com.dratetro.workgroup.abplugins.util.AvUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.nxn.JXDK.AbstractAssetFileNode;
import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.DbNode;
import net.nxn.JXDK.JXDKUtilities;
import net.nxn.JXDK.Node;
import net.nxn.JXDK.OperationVetoException;
import net.nxn.JXDK.ProjectNode;
import net.nxn.JXDK.PropertyMap;
import net.nxn.JXDK.ResponseHandler;
import net.nxn.JXDK.connection.Handle;

public class GetFileMobsCmd implements Cloneable {
        /** {@link String} "V*" */
        public static final String ALLVIDEOTRACKS = "V*";
        /** {@link String} "A*" */
        public static final String ALLAUDIOTRACKS = "A*";
        /** {@link String} "D*" */
        public static final String ALLANCILLARYTRACKS = "D*";
        
        /** {@link String} "All" */
        public static final String ALLQUALITY = "All";
        /** {@link String} "All HD" */
        public static final String ALLHDQUALITY = "All HD";
        /** {@link String} "All UHD" */
        public static final String ALLUHDQUALITY = "All UHD";
        public static final String HIGHESTQUALITY = "Highest";
        public static final String HIGHESTHDQUALITY = "Highest HD";
        public static final String HIGHESTUHDQUALITY = "Highest UHD";
        public static final String LOWESTQUALITY = "Lowest";
        
        /**
         * Start value for FileMobsHighestResult and the value an item gets when its ranking lookup
         * throws. Such an item never beats the start value (300 > 300 style comparisons fail), but
         * sameRanking still accepts it while nothing better has been found.
         */
        protected static final int MAX_RANKING = 2000000000;
        /** Ranking given to audio file mobs with a proxy resolution. */
        public static final int AUDIO_PROXY_RANK = 100100000;
        
        /** Properties of a filemob that are needed */
        private static List  fileMobProperties = new ArrayList(5);

        private int currentLevel = 0;
        /** Used when looking for the highest quality filemob. */
        protected String quality;
        /** Used to get information from the MediaIndexer. */
        protected MobQuery queryObject;
        protected FileMobsResult result;
        protected Map resultMap;
        /** Whether the MediaIndexer is queried to check if a filemob exists */
        private boolean useMIQuery = true;
        private boolean checkAffinity = true;
        private boolean checkPath = false;
        private boolean checkOnline = true;
        
        /** Comparing is the created filemob shall have the same affinityID */
        public String masterClipID;
        
        private static final Logger s_logger = Logger.getLogger(GetFileMobsCmd.class.getPackage().getName());

        /**
         * resultMap stays null, and most result classes read its keys in their constructors, so
         * setResultMap must come before initResult.
         */
        public GetFileMobsCmd(){
            quality = HIGHESTQUALITY;
        }
        
        /**
         * Constructor that accepts a {@link Map} as input.
         * 
         * @param resultMap the {@link Map} given as input.
         */
        public GetFileMobsCmd(Map resultMap) throws CommandFailedException {
            if(resultMap == null) {
                throw new CommandFailedException("input is null");
            }

            quality = HIGHESTQUALITY;
            this.resultMap = resultMap;
        }  
        
        /**
         * Sets a result map.
         * 
         * @param resultMap
         *            a Map
         */
        public void setResultMap(Map resultMap){
            this.resultMap = resultMap;
        }

        /**
         * @return Returns the checkAffinity.
         */
        public boolean isCheckAffinity() {
            return checkAffinity;
        }
        /**
         * @param checkAffinity The checkAffinity to set.
         */
        public void setCheckAffinity(boolean checkAffinity) {
            this.checkAffinity = checkAffinity;
        }
        
        /**
         * @return Returns the checkPath.
         */
        public boolean isCheckPath() {
            return checkPath;
        }
        /**
         * @param checkPath The checkPath to set.
         */
        public void setCheckPath(boolean checkPath) {
            this.checkPath = checkPath;
        }
        
        /**
         * Sets whether the MediaIndexer query is used to check if file mobs exist.
         */
        public void setMobQuery(boolean useMIQuery) {
            this.useMIQuery = useMIQuery;
        }
        

        	
    	/**
    	 * @param vcid the video compression id
    	 * @return true if the id belongs to a proxy resolution
    	 */
    	public static boolean isProxy(int vcid) {
    		return proxyList.contains(vcid);
        }
        /**
    	 * Checks so that the input node is valid.
    	 * 
    	 * @return the resolved node, or null if the node has an invalid handle
    	 * @throws CommandFailedException Thrown if the Node is not valid
    	 */
        protected DbNode checkNode(Node node) throws CommandFailedException {
    	    if(node == null) {
    	        throw new CommandFailedException("Node is invalid");
    	    }

    	    // An invalid handle is not an error: execute returns the node untouched and adds
    	    // nothing.
    	    if ((node instanceof DbNode) && ((DbNode)node).getHandle().equals(Handle.INVALID_HANDLE)) {
    	      return null;
    	    }

    	    AbstractAssetFileNode resolvedNode = AvUtil.resolveNode(node);
    	    if (resolvedNode == null) {
    	      throw new CommandFailedException("Node is invalid");
    	    }
    	    // The cast assumes the resolved node is a DbNode; any other subtype throws
    	    // ClassCastException.
    	    return (DbNode)resolvedNode;
    	  
        }
       
        /**
         * initResult must have run first, because result is dereferenced at the end. Returns the
         * input node, unchanged when its handle is invalid; only executeGetFileMobNoInit returns null,
         * when the MediaIndexer cannot be started.
         */
        public Object execute(Node node) throws CommandFailedException, OperationVetoException
        {
            DbNode dbNode = checkNode(node);
            if(dbNode == null) {
                return node;
            }

            List filemobList = getFileMobs(dbNode);
            // Must be set before the loop below, because fileMobValid compares each file mob's
            // affinity id with it. The name comes from the input node, not the resolved one.
            masterClipID = node.getName(); // Comparing is the created filemob shall have the same affinityID 
    		for(Iterator i = filemobList.iterator(); i.hasNext();){
                MasterMobUsage.FileMobEntry entry = (MasterMobUsage.FileMobEntry)i.next();
                executeFileMob(entry.getFileMob());
            }
            result.getResult(resultMap);
            
            return node;
        }

        /**
         * Collects file mob entries for the node's master clips first and its rendered effects
         * after. Duplicates are not removed here; the result add methods skip nodes already
         * listed.
         */
        protected List<MasterMobUsage.FileMobEntry> getFileMobs(DbNode mmob) throws CommandFailedException, OperationVetoException
        {
            //handle getting suboclips and renderedeffects 

            ProjectNode project = JXDKUtilities.getProjectNode(mmob);

            ArrayList clipList = new ArrayList(1);
            clipList.add(mmob);

            SequenceBulkWalker.SequenceBulkWalkerResultGet masterClipSet = new SequenceBulkWalker.SequenceBulkWalkerResultGet();
            SequenceBulkWalker sequenceBulkWalker = new SequenceBulkWalker();
            sequenceBulkWalker.getMasters(ResponseHandler.NULL_RESPONSE_HANDLER, clipList, masterClipSet);
            Map masterclips = masterClipSet.getResultMap(AvConstants.AB_PROPERTY_MIME_TYPE_MASTERCLIP);
            s_logger.fine("MediaDetail::masterClipSet master clip=" + masterclips.size());

            List clipFileMobList = sequenceBulkWalker.getFiles(ResponseHandler.NULL_RESPONSE_HANDLER, 
            													project, masterclips); 
                                            
            Map rendereffects = masterClipSet.getResultMap(AvConstants.AB_PROPERTY_MIME_TYPE_RENDEREDEFFECT);
            List renderedEffectsFileMobList = sequenceBulkWalker.getFiles(ResponseHandler.NULL_RESPONSE_HANDLER,
                                                                            project,
                                                                            rendereffects);
             
            //we need to add the clip filemobs
            List totalFileMobList = new ArrayList(clipFileMobList.size()+renderedEffectsFileMobList.size());
            totalFileMobList.addAll(clipFileMobList);

            //add rendered effects                                  
            totalFileMobList.addAll(renderedEffectsFileMobList);

            return totalFileMobList;
        }

        /**
         * Resets result on every call. Use executeGetFileMobNoInit to collect several nodes into
         * one result.
         */
        public Object executeGetFileMob(ResponseHandler handler, Node node) throws CommandFailedException, OperationVetoException
        {
            initResult();

            return executeGetFileMobNoInit(handler, node);
        }
        
        public Object executeGetFileMobNoInit(ResponseHandler handler, Node node) throws CommandFailedException, OperationVetoException
        {
            ProjectNode projectNode = JXDKUtilities.getProjectNode(node);
            boolean isAM = projectNode.properties().getBoolean(AvPropertyKeys.IS_ARCHIVE_MANAGER_DIRECT, false);

            s_logger.fine("GetFileMobsCommand isAM=" + isAM);

            // Archive-manager-direct projects, and commands told not to query the MediaIndexer,
            // skip it, so fileMobValid falls back to the status property.
            if(isAM || !useMIQuery)
                queryObject = null;
            else {
                try {
                	// Created once per command and then reused for its later calls.
                	if( queryObject == null){
                		queryObject = new MIFilemobQuery(projectNode);
                	}
                } catch(CommandFailedException e) {
                    s_logger.log(Level.SEVERE, "GetFileMobsCommand failed to initialzed MediaIndexer", e);
                    // Nothing is executed on failure, and queryObject stays null.
                    return null;
                }
            }
                   
            return execute(node);
        }
        /**
         * A missing essence type property counts as not AMA; the match is exact and
         * case-sensitive.
         */
        public static boolean isAMAFileMob(Node node) throws CommandFailedException {
            String ama = node.properties().getString(AvPropertyKeys.FILEMOBESSENCETYPE, null);
            return (ama != null && ama.equals("ama"));
        } 
        /**
         * Order matters: AMA file mobs are rejected first. checkPath then replaces both the
         * affinity check and the existence check entirely.
         */
        protected boolean fileMobValid(Node node) throws CommandFailedException {
        	boolean result = false;
            s_logger.fine("GetFileMobsCommand::fileMobValid found file mob");
              	
    	    if(isAMAFileMob(node)) {
    	        s_logger.fine("GetFileMobsCommand::fileMobValid ignoring AMA file mob");
    	        return false;
    	    }
    	    
    	    if(checkPath){
    	       	result = fileMobValidCheckPath(node, result);
    	    } else {
    	        s_logger.fine("GetFileMobsCommand::fileMobValid, checkAffinity=" + checkAffinity);
    	        if(checkAffinity){
        	        //the affinity id must be equal to the master clip id
        	        String AffinityID = node.properties().getString(AvPropertyKeys.FILEMOBAFFINITYDIRECT, null);
        	        // A missing affinity id passes; only a different one rejects the file mob.
        	        if((AffinityID != null) &&
        	           (!AffinityID.equals(masterClipID))) {
        	            //if the mastermobid is different from id then we need to
    	                //ignore this file mob
        	            s_logger.fine("GetFileMobsCommand::fileMobValid affinityID does not match masterclipid, affinityid=" + AffinityID + ",masterclipid=" + masterClipID);
        	            result = false;
        	            s_logger.fine("GetFileMobsCommand::fileMobValid returns " + result);
        	            return result;
        	        }
        	    }
        	    result = fileMobValidNotCheckPathAndAffinity(node);
    	    } //end checkPath
    	    s_logger.fine("GetFileMobsCommand::fileMobValid returns " + result);
            return result;
        }
        
    	/**
    	 * The caller always passes false, so an empty locator or one not starting with a digit
    	 * yields false. A missing status defaults to "0" and counts as online.
    	 */
    	private boolean fileMobValidCheckPath(Node node, boolean result) throws CommandFailedException {
    		//we need to check the path
    	    String path = node.properties().getString(AvPropertyKeys.FILE_MOB_LOCATORDIRECT, "");
    	    if(path.length() > 0){
        		char firstChar = path.charAt(0);
        		
    			if(firstChar >= '0' && firstChar <= '9'){
                    if(!checkOnline){
                        s_logger.fine("GetFileMobsCommand::fileMobValid checkOnline is false, returning true ");
                        result = true;
                    } else {
                    	//we shall check status
                    	s_logger.fine("GetFileMobsCommand::fileMobValid, id="+node.getName() +", name=" + node.getDisplayName() + ", status=" + 
                                  node.properties().getString(AvPropertyKeys.FILEMOBSTATUS, "0")); 
                        result = "0".equals(node.properties().getString(AvPropertyKeys.FILEMOBSTATUS, "0"));
    	                
                    }
        		}        			  
    		}//end length of path >0
    	    
    	    return result;
    	}

    	private boolean fileMobValidNotCheckPathAndAffinity(Node node) throws CommandFailedException {
    	    boolean result;
    		s_logger.fine("GetFileMobsCommand::fileMobValid, queryObject=" + queryObject);
    		if(queryObject != null) {
    			s_logger.fine("queryobject != null");
    			String[] ids = {node.getName()};
    			// One id per query; a null answer counts as not existing.
    			boolean[] idExists = queryObject.queryFileMobExists(ids);
    			result = (idExists != null) && idExists[0];            
    		} else { //media index was not availible
    		    if(!checkOnline){
                    s_logger.fine("GetFileMobsCommand::fileMobValid checkOnline is false, returning true ");
                    result = true;
                } else {
                	//we shall check status
                	s_logger.fine("GetFileMobsCommand::fileMobValid, id="+node.getName() +", name=" + node.getDisplayName() + ", status=" + 
                              node.properties().getString(AvPropertyKeys.FILEMOBSTATUS, "0")); 
                	// A missing status property defaults to "0" and counts as online.
                	result = "0".equals(node.properties().getString(AvPropertyKeys.FILEMOBSTATUS, "0"));
	                
                }


    		}
    	    
    	    return result;
    	}
    	

        /**
         * Only valid file mobs are wrapped and ranked; the node is returned whether or not it was
         * added.
         */
        protected Object executeFileMob(Node node) throws CommandFailedException 
        {
            if(fileMobValid(node)){
                result.add(new FileMobResolutionItem(node));
            }
            
            return node;
        }

        
        /**
         * A Class that matches file mobs to their essence format, video, audio, data. 
         * And then each file mob also gets a ranking in a kind specific group. 
         * Videos and audios are different.
         */
        public static class FileMobResolutionItem {
            public final String format;
            public int VCID;
            public final String trackType;
            public int ranking = 0;
            public final String locatorPath;
            public final Node node;
            public EssenceType type;
            
            EssenceType getEssenceType(Node node) throws CommandFailedException
            {
                if (Util.isVideo(node)) {
                    return EssenceType.picture;
                }
                if (Util.isAudio(node)) {
                    return EssenceType.sound;
                }
                return EssenceType.data;
            }
            
            public FileMobResolutionItem(Node node) throws CommandFailedException {
                // Fetches the listed properties in one call; only the locator path is read from
                // this map.
                PropertyMap pmap = node.properties().getAll( fileMobProperties );

                trackType   = node.properties().getString(AvPropertyKeys.FILE_MOB_TYPEDIRECT, "");
                format      = Util.getLabelFromFileMob(node);

                locatorPath = pmap.getString(AvPropertyKeys.FILE_MOB_LOCATORDIRECT, "");
                VCID = Util.getVCIDFromFileMob(node);
                type = getEssenceType(node);
                
                // Ranking precedence: proxy audio gets AUDIO_PROXY_RANK, a nonzero VCID is ranked
                // by id, otherwise the format label is used. Any exception gives MAX_RANKING.
                try{
                    ResolutionRanking resolutionRanking = ResolutionRanking.getInstance();
                    if(type == EssenceType.sound && isProxy(VCID)){
                    	ranking = AUDIO_PROXY_RANK;
                    } else if(VCID != 0) {
                        // When ResolutionRanking has no instance, the ranking is 0, which replaces
                        // every positive ranking in FileMobsHighestResult.
                        ranking = resolutionRanking != null ? resolutionRanking.getRanking(VCID) : 0;
                    } else{
                        ranking = resolutionRanking != null ? resolutionRanking.getRanking(format) : 0;    
                    }
                }catch (Exception e) {
                    s_logger.log(Level.FINE, "exception has occurred", e);
                    ranking = MAX_RANKING;
                }

                this.node = node;
            }
            
            public String toString(){
                return "format="+format+",tt="+trackType+",VCID="+VCID+",ranking="+ranking;
            }
            
        }
        /**
         * Takes effect only at the next initResult.
         */
        public void setQuality(String quality) throws CommandFailedException {
            if(quality == null) {
                throw new CommandFailedException("Input quality is null");
            }
            this.quality = quality;
            s_logger.fine("GetFileMobsCommand quality set to " + quality);
        }
        /**
         * The comparison is case-sensitive. Any string not listed is treated as a format label for
         * FileMobsSameResResult.
         */
        public void initResult() throws CommandFailedException {
            if(quality.equals(HIGHESTQUALITY)){
                result = new FileMobsHighestResult(resultMap);
            } else if(quality.equals(LOWESTQUALITY)){
                result = new FileMobsLowestResult(resultMap);
            } else if(quality.equals(ALLQUALITY)) {
                result = new FileMobsResult(resultMap);
            } else if(quality.equals(ALLHDQUALITY)) {
                result = new FileMobsAllBucketResult(resultMap, ALLHDQUALITY);
            } else if(quality.equals(ALLUHDQUALITY)) {
                result = new FileMobsAllBucketResult(resultMap, ALLUHDQUALITY);
            } else if(quality.equals(HIGHESTHDQUALITY)){
                result = new FileMobsHighestBucketResult(resultMap, HIGHESTHDQUALITY);
            } else if(quality.equals(HIGHESTUHDQUALITY)){
                result = new FileMobsHighestBucketResult(resultMap, HIGHESTUHDQUALITY);
            } else {
                result = new FileMobsSameResResult(resultMap, quality);
            }
        }
        public Object clone()
        {
            try
		    {
		         GetFileMobsCmd clone = (GetFileMobsCmd)super.clone();
		         return clone;
		    }
		    catch (CloneNotSupportedException ex)
		    {
		        throw new AssertionError(ex);
		    }
        }
        static{
            // Runs at class initialization, after fileMobProperties is created, so every item sees
            // the full property list.
            fileMobProperties.add(AvPropertyKeys.FILEMOBFORMATDIRECT);
            fileMobProperties.add(AvPropertyKeys.TRACKTYPEDIRCT);
            fileMobProperties.add(AvPropertyKeys.RESOLUTIONUIDDIRECT);
            fileMobProperties.add(AvPropertyKeys.FILE_MOB_LOCATORDIRECT);
            fileMobProperties.add(AvPropertyKeys.FILEMOBAFFINITYDIRECT);
        }
        /**
         * Keeps every matching file mob instead of only the best ranked. Each requested key gets
         * an empty list up front, and a V*, A* or D* key switches grouping to those three keys.
         */
        protected class FileMobsAllBucketResult extends FileMobsResult {
            ResolutionBucketMatcher matcher = null;
            protected boolean allTracks;
            public FileMobsAllBucketResult(Map resultMap, String quality){
                super(resultMap);
                matcher = new ResolutionBucketMatcher(quality);
                Set set = resultMap.keySet();
                Iterator iter = set.iterator();
                while(iter.hasNext()){
                    String element = (String)iter.next();
                    if(ALLVIDEOTRACKS.equals(element) || ALLAUDIOTRACKS.equals(element) || ALLANCILLARYTRACKS.equals(element)){
                        allTracks = true;
                    }
                    put(element, new TrackInOutList());
                }
            }
            /**
             * @param filemob the file mob to check
             * @return true if the file mob's label matches the resolution buckets
             */
            protected boolean matchBuckets(Node filemob) {
                String label = Util.getLabelFromFileMob(filemob);
                return matcher.execute(label);
                

            }
            /**
             * Sound and data items use the key only in all-tracks mode; otherwise FileMobsResult.add
             * keys them by their track type.
             */
            protected String getKey(FileMobResolutionItem item){
                String result = "";
                if(allTracks){
                    if(item.type == EssenceType.picture){
                        result = ALLVIDEOTRACKS;
                    }else if(item.type == EssenceType.sound){
                        result = ALLAUDIOTRACKS;
                    } else {
                       result = ALLANCILLARYTRACKS; 
                    }
                }else {
                    result = item.format;
                }
                s_logger.info("FileMobsAllBucketResult::getKey("+item+") returns " + result);
                return result;
            }
            public boolean add(FileMobResolutionItem item){
                s_logger.info("FileMobsAllBucketResult::add("+item+")");
                
                //buckets can only consist of audio and dataess and other matching videoess
                //we we are not supposed to add the filemob, we will return false
                if((item.type == EssenceType.sound || item.type == EssenceType.data || matchBuckets(item.node))){
                    return super.add(item);
                } 
                return false;
            }
            /**
             * Copies each requested key's list into the caller's list, skipping nodes already
             * present. It relies on the constructor having stored a list for every key.
             */
            protected void getResult(Map resultMap) {

                Set set = resultMap.keySet();
                Iterator iter = set.iterator();

                while(iter.hasNext()){
                    String element = (String)iter.next();
                    List list = (List)resultMap.get(element);
                    //get the resultmap and add all found file mobs
                    Collection coll = (Collection)get(element);
                    s_logger.fine("GetFielMobsCmd::getResult, adding "+ coll.size() + " to " + element);
                    for(Object object : coll){
                        if(!list.contains(object)){
                            list.add(object);
                        }
                    }
                }
            }
        }
        /**
         * Like FileMobsHighestResult, but video must also match the resolution bucket named by
         * quality. Audio and data are unaffected. These ranking fields hide the superclass fields
         * of the same names, and the inherited ranking methods read and write the superclass
         * copies.
         */
        public class FileMobsHighestBucketResult extends FileMobsHighestResult {
            protected int videoRanking  = MAX_RANKING;
            protected int audioRanking  = MAX_RANKING;
            protected int dataRanking   = MAX_RANKING;
            protected boolean allTracks;
            ResolutionBucketMatcher matcher = null;
            String quality;
            public FileMobsHighestBucketResult(Map resultMap, String quality){
                super(resultMap);
                matcher = new ResolutionBucketMatcher(quality);
                this.quality = quality;
            }
            protected List foundNewRanking(String key, FileMobResolutionItem item){
                // A non-matching video is neither a new ranking nor the same ranking.
                if(item.type == EssenceType.picture && !matcher.execute(item.format)){
                    return null;
                }
                return super.foundNewRanking(key, item);
            }
            protected List sameRanking(String key, FileMobResolutionItem item){
                return item.type == EssenceType.picture && !matcher.execute(item.format) ? null : super.sameRanking(key, item);
            }
        }

        /**
         * Starts at -MAX_RANKING and flips the comparison, so a larger ranking number replaces the
         * kept one. Example: kept 5, item 7 gives 5 < 7, so 7 becomes the kept rank.
         */
        public class FileMobsLowestResult extends FileMobsHighestResult {
            public FileMobsLowestResult(Map resultMap){
                super(resultMap);
                dataRanking   = -MAX_RANKING;
                audioRanking  = -MAX_RANKING;
                videoRanking  = -MAX_RANKING;
            }

            /**
             * x is the currently kept ranking, y is the candidate's.
             */
            protected boolean isNewRanking(int x, int y){
                return x < y;
            }
        }

        /**
         * Hashtable from result key to a List of file mob nodes, used as is for ALLQUALITY. The
         * constructor ignores its argument. add works on the enclosing command's resultMap field,
         * so found mobs land in the caller's lists as soon as they are added.
         */
        protected class FileMobsResult extends Hashtable {

            public FileMobsResult(Map resultMap){
            }
            /**
             * Returns a key value where the FileMob is stored.
             * 
             * @param item the {@link FileMobResolutionItem}
             * @return key
             */
            protected String getKey(FileMobResolutionItem item){
                return item.format;
            }
                
            public boolean add(FileMobResolutionItem item) {
            
                s_logger.fine("FileMobsResult::add item="+ item);
                String key;
                // Sound and data are keyed by track type unless getKey names a requested key (A* or
                // D*); picture uses getKey, which is the format label here.
                if((item.type == EssenceType.sound || item.type == EssenceType.data) && !containsKey(getKey(item))) {
                    key = item.trackType;
                } else {
                    key = getKey(item);
                }

                List list;

                if(containsKey(key)) {
                    s_logger.info("containsKey returns true, key=" + key);
                    list = (List)get(key);
                }
                else {
                    
                    if(item.trackType == null){
                        list = new TrackInOutList();
                    }else{
                        // Reuses the caller's list for this track type, so nodes added below show
                        // up in resultMap immediately.
                        list = (List)resultMap.get(item.trackType);
                        if(list == null){
                            list = new TrackInOutList();
                            resultMap.put(key, list);
                        }
                        put(key, list);
                    }
                }

                //Note, that when we have a number of file mobs stored in list, we have to be sure that
                // they does not overwrite each other.

                if (!list.contains(item.node)) {
                    s_logger.info("add file mob, file mob is added to the list");
                    list.add(item.node);
                    return true;
                }
            
            
                return false;
            
            }

            /**
             * Empty because add already writes into the lists held by resultMap.
             */
            protected void getResult(Map resultMap){
            
            }
        }
        
        public static enum EssenceType {
            /** Used for video File mobs */
            picture,
            /** Used for audio File mobs */
            sound,
            /** Used for File mobs that are not video or audio */
            data
        }

        /**
         * Keeps, per key, only the file mobs with the best ranking seen so far, and a smaller
         * ranking number counts as better. Example: the kept rank of V1 is 300 and an item ranked
         * 200 arrives, so 300 > 200 makes 200 the new rank of V1, its list is cleared and the item
         * added. A later 200 is then added through sameRanking, and a 400 is rejected.
         */
        public class FileMobsHighestResult extends FileMobsResult {

            protected int videoRanking  = MAX_RANKING;
            protected int audioRanking  = MAX_RANKING;
            protected int dataRanking   = MAX_RANKING;
            protected boolean allTracks;
            /** The ranking kept under each key; a key without one starts at its essence type's. */
            protected Hashtable keyRanking = new Hashtable();
            
            public FileMobsHighestResult(Map resultMap){
                super(resultMap);
                Set set = resultMap.keySet();
                Iterator iter = set.iterator();
                while(iter.hasNext()){
                    String element = (String)iter.next();
                    if(ALLVIDEOTRACKS.equals(element) || ALLAUDIOTRACKS.equals(element) || ALLANCILLARYTRACKS.equals(element)){
                        allTracks = true;
                    }
                    put(element, new TrackInOutList());
                }
            }
            /**
             * Adds a new filemob. It will first check so that the filemob
             * have the highest ranking.  
             * 
             * @param item the file mob item
             */
            public boolean add(FileMobResolutionItem item) {
            
                s_logger.fine("add file mob, item="+ item);
                String key;
                // A null key means no requested track type matches, so the item is dropped before
                // it can change any ranking.
                if ((key = getKey(item)) == null) {
                    s_logger.fine("add file mob, getKey is null");
                    return false;
                }

                List list = foundNewRanking(key, item);

                //if no new ranking was found, check whether the item has the current ranking
                if(list == null){
                    list = sameRanking(key, item);
                }
                
                if (list == null) {
                    s_logger.fine("add file mob, foundNewRanking returns null and sameRanking returns null");
                    return false;

                } else if(!list.contains(item.node)) {
                    s_logger.fine("add file mob, file mob is added to the list");
                    list.add(item.node);
                    return true;
                }
            
                return false;
            
            }

            protected boolean isNewRanking(int x, int y){
                return x > y;
            }
            protected List sameRanking(String key, FileMobResolutionItem item){
                // Accepts only an exact match with the ranking kept under the item's key; the list
                // may be null if the key is absent.
                return getKeyRanking(key, item.type) != item.ranking ? null : (List)get(key);
            
            }
            protected List foundNewRanking(String key, FileMobResolutionItem item){
                s_logger.fine("foundNewRanking, key=" + key + ",ranking=" + getKeyRanking(key, item.type));
                if(!isNewRanking(getKeyRanking(key, item.type), item.ranking)) {
                    return null;
                }

                //a new ranking was found: remember it and clear the list of lower ranked file mobs
                s_logger.fine("foundNewRanking, got a new rank");
                // Rankings are kept per key, so each track keeps its own best file mobs.
                keyRanking.put(key, new Integer(item.ranking));
                
                List list = (List)get(key);
                s_logger.fine("foundNewRanking, list=" + list);
                if(list != null) {
                	list.clear();
                }

                return list;
            }
            protected int getKeyRanking(String key, EssenceType type){
                Integer ranking = (Integer)keyRanking.get(key);
                return ranking != null ? ranking.intValue() : getVideoOrAudioRanking(type);
            }
            protected int getVideoOrAudioRanking(EssenceType type){
                if(type == EssenceType.picture){
                    return videoRanking;
                }else if(type == EssenceType.sound){
                    return audioRanking;
                }else {
                    return dataRanking;
                }
            }
            
            protected String getKey(FileMobResolutionItem item){
                String result = null;
                if(allTracks){
                	if(item.type == EssenceType.picture){
                        result = ALLVIDEOTRACKS;
                    }else if(item.type == EssenceType.sound){
                        result = ALLAUDIOTRACKS;
                    } else {
                        result = ALLANCILLARYTRACKS; 
                    }
                    
                } else
                	/* not allTracks  */
                	/* Some track type preferences for audio */
                	if(item.trackType.equals("A1004") && containsKey("A1")) {
                		/* A1004 is stored under A1 when A1 is requested */
                		result = "A1";
                	} else if(item.trackType.equals("A1005") && containsKey("A3")) {
                		/* A1005 is stored under A3 when A3 is requested */
                		result = "A3";
                	} else if(containsKey(item.trackType)) {
                		/* The original track type key */
                		result = item.trackType;
	                } else {
	                	/* Map the track type to its high-res equivalent */
	                	String highresTrackType = Util.mapIPVTrackTypeToHighResTrackType(item.trackType);
	                	if(containsKey(highresTrackType)) {
	                	    result = highresTrackType;
	                	}
	                }
                s_logger.fine("GetFileMobsCmd::getKey returns " + result);
                
                return result;
                
            }
            protected void getResult(Map resultMap){
            
                Set set = resultMap.keySet();
                Iterator iter = set.iterator();

                while(iter.hasNext()){
                    String element = (String)iter.next();
                    List list = (List)resultMap.get(element);
                    //get the resultmap and add all found file mobs
                    Collection coll = (Collection)get(element);
                    s_logger.fine("GetFielMobsCmd::getResult, adding "+ coll.size() + " to " + element);
                    for(Object object : coll){
                        if(!list.contains(object)){
                            list.add(object);
                        }
                    }
                }
            }
        }

        /**
         * No ranking competition: foundNewRanking always declines. Audio and data are always
         * accepted under their key, and video only when its label matches the format passed in as
         * the quality string.
         */
        protected class FileMobsSameResResult extends FileMobsHighestResult {
            protected String format;
            public FileMobsSameResResult(Map resultMap, String format){
                super(resultMap);
                this.format = format;
            }
            protected List foundNewRanking(String key, FileMobResolutionItem item){
                return null;
            }
            protected List sameRanking(String key, FileMobResolutionItem item){
                s_logger.fine("FileMobSameResResult::sameRanking("+key+", " + item + ")");
                return item.type == EssenceType.sound || item.type == EssenceType.data || Util.compareFDLabels(item.node, format) ? (List)get(key) : null;
            }
        }
    	
		/**
		 * @return Returns the checkOnline.
		 */
		public boolean isCheckOnline() {
			return checkOnline;
		}
		/**
		 * @param checkOnline The checkOnline to set.
		 */
		public void setCheckOnline(boolean checkOnline) {
			this.checkOnline = checkOnline;
		}	
		
		
		/**
		 * Fixed-size list from Arrays.asList. isProxy checks membership with Integer.equals after
		 * autoboxing.
		 */
		static final List<Integer> proxyList;

		static{
			//proxy list
	    	Integer[] ia = {
	    	1500, 1501, 1502, 1503, 1505, 1506, 1507, 1508, 1509, 1510, 1511, 1512, 1513, 1514, 1515, 1516,
	    	3450, 3451,3456, 3457, 
	    	3470, 3471, 3472, 3473, 3474, 3475, 3476, 3477, 3478, 3479, 3480, 3481, 3482, 3483, 3484, 3485, 
	    	3486, 3487, 3488, 3489, 3490, 3491, 3492, 4005, 4006, 4007, 4008, -5};
	        proxyList = Arrays.asList(ia);
		}
        
}
