/*
 * Adapts one DbNode to IDbObject, reading properties, the path and checked-out files straight from
 * the wrapped node. The main work is callGetFileMobCommand, which runs an ArchiveGetFileMobsCmd
 * that fills lists keyed V*, A* and D* in place. It then wraps every returned node through
 * DbObjectFactory. The dataOnly flag is instance state written by that call, so isDataOnly
 * reflects only the most recent callGetFileMobCommand and is false before any call.
 */
package com.dratetro.dms.archivemgr.db;

import com.dratetro.dms.archivemgr.archive.ArchiveGetFileMobsCmd;
import com.dratetro.dms.archivemgr.util.TrackInOutList;
import com.dratetro.dms.archivemgr.util.Util;
import com.dratetro.workgroup.abplugins.util.AvConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.DbNode;
import net.nxn.JXDK.JXDKUtilities;
import net.nxn.JXDK.OperationVetoException;
import net.nxn.JXDK.PropertyKey;
import net.nxn.JXDK.ResponseHandler;

/**
 * default implementation for IDbObject
 *
 */
public class DefaultDbObjectNode implements IDbObject {
    private DbNode node;
    private static final Logger s_logger = Logger.getLogger(DefaultDbObjectNode.class.getPackage().getName());
    
    /**
     * Project property read only by retrieveFollowAffinity; inside callGetFileMobCommand, a
     * parameter with the same name hides this field.
     */
    private static final PropertyKey followAffinity = PropertyKey.get("ArchiveFollowAffinity", 0);
    
    /**
     * Set from the command after each callGetFileMobCommand run, including any retry.
     */
    private boolean dataOnly = false;
    @Override
    public boolean isDataOnly() {
		return dataOnly;
	}

	public DefaultDbObjectNode(DbNode n) {
	node = n;
    }
    
    public DbNode getNode(){
        return node;
    }
    /**
     * get the DB ID
     */
    @Override
	public String getID() throws CommandFailedException {
        return node.getName();
    }
    /**
     * Get a String property
     */
    @Override
	public String getString(PropertyKey key, String defaultValue) throws CommandFailedException {
        return  node.properties().direct().getString(key, defaultValue);
    }
    /**
     * get a boolean property
     */
    @Override
	public boolean getBoolean(PropertyKey key, boolean defaultValue) throws CommandFailedException {    
        return node.properties().direct().getBoolean(key, defaultValue);
    }
    /**
     * get metadata file
     */
    @Override
	public String getMetadataFile(String tempDir) throws CommandFailedException {
        // Checks out the node's content of type "aaf" into tempDir through Util's retry helper and
        // returns the result cast to String.
        return (String)Util.checkoutWithRetry(node, tempDir, "aaf");
    }
    
    /**
     * get headframe file
     */
    @Override
	public String getHeadframeFile(String tempDir) 
    							throws CommandFailedException, OperationVetoException {
    	return Util.checkoutHeadframe(node, tempDir);
    }
    /**
     * Get the path of the node
     */
    @Override
	public String getPath() throws CommandFailedException {
        return node.getDbPath();
    }
    /**
     * A failure to read the project property is logged at FINEST and treated as false, so affinity
     * checking is turned off instead of the file-mob query being aborted.
     */
    private boolean retrieveFollowAffinity(DbNode mmobNode) {
        boolean isFollowAffinity = false;
        try{
             isFollowAffinity = JXDKUtilities.getProjectNode( mmobNode).properties().getBoolean( followAffinity, false);
        }catch(CommandFailedException e){
            s_logger.log(Level.FINEST, e.getMessage(),e);
        }
        return isFollowAffinity;
    }
    @Override
	public Map<String, List<IDbObject>> callGetFileMobCommand(String resolution, 
															  boolean useMI,
															  boolean followAffinity)
			throws CommandFailedException, OperationVetoException {
        Map<String, List<DbNode>> mmobNodeValueMap = new HashMap<String, List<DbNode>>();
        // The command fills these lists in place; the returned map is built from whatever entries
        // this map holds after the command runs.
        mmobNodeValueMap.put("V*", new TrackInOutList());
        mmobNodeValueMap.put("A*", new TrackInOutList());
        mmobNodeValueMap.put("D*", new TrackInOutList());
        String res = resolution;
        // A true argument wins; only a false argument falls back to the project property, so a
        // project setting of true turns affinity checking on even when the caller passed false.
        boolean isFollowAffinity = followAffinity?true:retrieveFollowAffinity( node);
        /**
         * if this is TRFX, overwrite the parameter
         */
        String mimeType = node.getMimeType();
        // For rendered-effect nodes the caller's resolution is ignored, so any requested
        // resolution is sent to the command as All.
        if (mimeType.equals( AvConstants.AB_PROPERTY_MIME_TYPE_RENDEREDEFFECT)) {
        	/**
        	 * use "All" quality, as some tracks must be on base quality, some on source quality
        	 */
        	res = "All";
        }
        s_logger.info("ArchiveFindOnlineFMOBByResolutionStrategy::callGetFileMobCommand, calling GetFileMobsCmd, " +
        	         "Resolution=" + res  + ", " +
        	         "isFollowAffinity=" + isFollowAffinity +
        	         ",mmobNode=" + node.getDbPath() +
        	         ",useMI" + useMI);
        ArchiveGetFileMobsCmd cmd = new ArchiveGetFileMobsCmd(mmobNodeValueMap);
        /**
         * Use the media indexer?
         */
        cmd.setMobQuery(useMI);
        cmd.setCheckOnline(true);
        cmd.setCheckAffinity(isFollowAffinity);
        cmd.setQuality(res);
        Object result =  cmd.executeGetFileMob(new ResponseHandler(), node);
        /**
         * if result was null and we were querying using the media indexer, retry without it
         */
        if ((result == null) && (useMI)) {
        	cmd.setMobQuery(false);
        	cmd.executeGetFileMob(new ResponseHandler(), node);
        }
        // Read after any retry, so it describes the last execution.
        dataOnly = cmd.isDataOnly();       
        /**
         * convert all nodes to IDbObject
         */
        Map<String,List<IDbObject>> returnMap = new HashMap<String,List<IDbObject>>(mmobNodeValueMap.size());
        for (Map.Entry<String,List<DbNode>> element : mmobNodeValueMap.entrySet()) {
        	List<DbNode> dbNodeList = element.getValue();
        	List<IDbObject> dbObjList = new ArrayList<IDbObject>(dbNodeList.size());
        	// The loop variable hides the node field here; each listed node goes through the
        	// factory, which turns a null entry into a null element.
        	for (DbNode node : dbNodeList) {
        		dbObjList.add(DbObjectFactory.getInstance().create(node));
        	}
        	returnMap.put(element.getKey(), dbObjList);
        }
        return returnMap;
    }
}
