package com.dratetro.dms.archivemgr.db;

import java.util.List;
import java.util.Map;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.OperationVetoException;
import net.nxn.JXDK.PropertyKey;

/**
 * Definition of a full featured db object for archive use
 * This abstracts the system implementation for TV_DB + SIS_DB
 */
public interface IDbObject {
     /**
     * get the database ID
     * @return
     * @throws CommandFailedException
     */
	public String getID() throws CommandFailedException;
    
    
    /**
     * get a custom string property value
     * @param key
     * @param defaultValue
     * @return
     * @throws CommandFailedException
     */
	 public String getString(PropertyKey key,String defaultValue) throws CommandFailedException;
    
    /**
     * get a boolean property value
     * @param key
     * @param defaultValue
     * @return
     * @throws CommandFailedException
     */
	public boolean getBoolean(PropertyKey key,boolean defaultValue) throws CommandFailedException;
    
    
    /**
     * get the metadata embedded in this item
     * @param tempDir
     * @return
     * @throws CommandFailedException
     */
    public String getMetadataFile(String tempDir) throws CommandFailedException;

    /**
     * get the headframe stored in this metadata
     * @param tempDir
     * @return
     * @throws CommandFailedException
     */
    public String getHeadframeFile(String tempDir) 
    										throws CommandFailedException,
    										OperationVetoException;
    
    /**
     * get the node path for this object
     * @return
     * @throws CommandFailedException
     */
    public String getPath() throws CommandFailedException;

    /**
     * Retrieve all the fmobs associated with this MMOB
     * @param resolution The resolution passed to the getFileMobCommand
     * @param useMI true to indicate we should use the media indexer, false if not
     * @param followAffinity true to check for placeholders on all affinity peers
     * @return
     * @throws CommandFailedException
     * @throws OperationVetoException
     */
	public Map<String, List<IDbObject>> callGetFileMobCommand(String  resolution,
    														  boolean useMI,
    														  boolean followAffinity)
			    										throws CommandFailedException, OperationVetoException;
    
	/**
	 * return whether the last callGetFileMobCommand call retrieved only data,
	 * or both metadata and data information
	 */
	public boolean isDataOnly();
}
