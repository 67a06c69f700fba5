/*
 * Finds the online file mobs of one master mob at a given resolution. execute checks for a null
 * node and delegates to executeUsingDb, which asks the node for its file mobs grouped by track
 * key. AreAllTracksOffline decides whether the required group is empty. If it is not,
 * insertOnlineFmobInfo flattens every group into one list without equal entries. The useMI and
 * useAffinity fields are the only state, and both are passed unchanged into each database call.
 */
package com.dratetro.dms.archivemgr.archive;

import com.dratetro.dms.archivemgr.db.IDbObject;
import com.dratetro.dms.archivemgr.util.MmobInfo;
import com.dratetro.dms.archivemgr.util.OnlineFmobInfo;
import com.dratetro.dms.archivemgr.util.Util;
import com.dratetro.workgroup.abplugins.util.AvPropertyKeys;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.logging.Logger;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.OperationVetoException;
import net.nxn.JXDK.PropertyKey;

public class ArchiveFindOnlineFMOBByResolutionStrategy
{
	private static final Logger s_logger = Logger.getLogger(ArchiveFindOnlineFMOBByResolutionStrategy.class.getPackage().getName());
	  
    /**
     * Passed straight to callGetFileMobCommand; defaults to true and, unlike useAffinity, has a
     * public setter.
     */
    private boolean useMI = true;
	/**
	 * Also passed to callGetFileMobCommand; stays false unless a subclass or same-package code
	 * changes it.
	 */
	protected boolean useAffinity = false;
	
	public boolean isUseMI() {
		return useMI;
	}
	public void setUseMI(boolean useMI) {
		this.useMI = useMI;
	}
	
    /**
     * Wraps each node's locator together with the master mob element; a node whose OnlineFmobInfo
     * equals one already in the list is skipped, so calling this for every group keeps the shared
     * list free of equal entries.
     */
    protected void insertOnlineFmobInfo(List<IDbObject> DbNodeList, ArrayList<OnlineFmobInfo> onlineFmobList, MmobInfo element) throws  CommandFailedException, OperationVetoException
    {
      	for( int j=0; j < DbNodeList.size(); j++ ) 
    	{
    		IDbObject filemobNode = DbNodeList.get(j);
            String id = filemobNode.getID();
            // The format string is read only for logging and plays no part in selecting nodes.
            String r = filemobNode.getString(AvPropertyKeys.FILEMOBFORMATDIRECT, "");
            s_logger.fine("ArchiveFindOnlineFMOBByResolutionStrategy::execute, resolution=" + r + ",filemobNode=" + id);

			OnlineFmobInfo onlineFmobInfo = new OnlineFmobInfo(Util.createLocatorFromFilemob(filemobNode), element);
			if(onlineFmobList.contains(onlineFmobInfo)){
				s_logger.fine("ArchiveFindOnlineFMOBByResolutionStrategy::execute, already in the list id=" + id);
				continue;
			}
			
			s_logger.fine("ArchiveFindOnlineFMOBByResolutionStrategy::execute, adding id to archive list, id=" + id);
			onlineFmobList.add(onlineFmobInfo);
    	}
    }
      

    // True when the relevant track group ("A*" for audio-only, else "V*") has no file mobs and the master mob is not data-only
    protected boolean AreAllTracksOffline(Map<String, List<IDbObject>> mmobNodeValueMap, boolean audioOnly, boolean dataOnly)
    {
    	// Only the one key chosen by audioOnly is consulted; if the map lacks that key, or
    	// dataOnly is true, the result stays false. Example: audioOnly false with "V*" mapped to
    	// an empty list gives true even when "A*" has nodes.
    	boolean result = false;
    	for(Entry<String, List<IDbObject>> prop : mmobNodeValueMap.entrySet()) {
			String tt = prop.getKey();
			List<IDbObject> DbNodeList = prop.getValue();
			s_logger.fine("ArchiveFindOnlineFMOBByResolutionStrategy::AreAllTracksOffline, result of " +tt + " from GetFileMobsCmd DbNodeList.size()=" + DbNodeList.size());
			
			if(audioOnly) {
				if(!dataOnly && tt.equals("A*") && DbNodeList.size() == 0) {
					result = true;
					break;
				}
			}
			else 
			{
				if(!dataOnly && tt.equals("V*") && DbNodeList.size() == 0) {
					result = true;
					break;
				}
			}
		}
    	s_logger.fine("ArchiveFindOnlineFMOBByResolutionStrategy::AreAllTracksOffline, returning: " + result);
    	return result;
    }
    
    
    protected ArrayList<OnlineFmobInfo> executeUsingDb(MmobInfo element, IDbObject mmobNode, String resolution, boolean audioOnly) throws  CommandFailedException, OperationVetoException
    {   
    	ArrayList<OnlineFmobInfo> onlineFmobList = new ArrayList<OnlineFmobInfo>();
    	if(mmobNode == null){
    		s_logger.info("ArchiveFindOnlineFMOBByResolutionStrategy::execute, mmobNode=null");
    		return onlineFmobList;
    	}
    	          
    	// Maps a track-group key such as "A*" or "V*" to that group's file mob nodes at the
    	// requested resolution.
    	Map<String, List<IDbObject>> mmobNodeValueMap = mmobNode.callGetFileMobCommand(resolution, useMI, useAffinity);

        // An empty map is thrown as a command failure, whereas a map whose groups are empty is
        // handled by the offline check below.
        if(mmobNodeValueMap.size() < 1) {
        	throw new  CommandFailedException("getFileMobsByResolution returns 0 file mob");
        } else {
        	if(AreAllTracksOffline(mmobNodeValueMap, audioOnly, mmobNode.isDataOnly())) {
    			s_logger.info("ArchiveFindOnlineFMOBByResolutionStrategy::executeUsingDb failed to find any video, data or audio for this master mob");
    			// The list is still empty at this point, so the caller receives no file mobs when
    			// the required group is offline.
    			onlineFmobList.clear();
			} else {           
            	// Every group in the map is added, not only the one AreAllTracksOffline checked,
            	// in the map's iteration order.
            	for(Entry<String, List<IDbObject>> prop : mmobNodeValueMap.entrySet()) 
            		insertOnlineFmobInfo(prop.getValue(), onlineFmobList, element);
  	        }
        }
        
        return onlineFmobList;

    }
    
    /**
     * Repeats the null check so the display-name log line can read mmobNode, then delegates
     * unchanged to executeUsingDb.
     */
    public ArrayList<OnlineFmobInfo> execute(MmobInfo element, IDbObject mmobNode, String resolution, boolean audioOnly) throws  CommandFailedException, OperationVetoException
    {   
    	if(mmobNode == null){
    		s_logger.info("ArchiveFindOnlineFMOBByResolutionStrategy::execute, mmobNode=null");
    		return new ArrayList<OnlineFmobInfo>();
    	}
    	
        s_logger.fine("ArchiveFindOnlineFMOBByResolutionStrategy::execute, element=" + element + ", mmobNode=" + mmobNode.getString(PropertyKey.DISPLAY_NAME_FORWARD, ""));
        
        return executeUsingDb(element, mmobNode, resolution, audioOnly);
        
    }
}
