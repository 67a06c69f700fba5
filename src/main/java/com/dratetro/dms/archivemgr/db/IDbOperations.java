package com.dratetro.dms.archivemgr.db;

import com.dratetro.dms.archivemgr.det.DETFileXMLParser;
import com.dratetro.dms.archivemgr.filesystem.ISharedStorageFileClassFactory;
import com.dratetro.dms.archivemgr.util.IArchiveRestoreFileMobInfo;
import com.dratetro.dms.archivemgr.util.MmobInfo;
import com.dratetro.dms.archivemgr.util.OnlineFmobInfo;

import java.util.ArrayList;
import java.util.List;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.Node;
import net.nxn.JXDK.OperationVetoException;
import net.nxn.JXDK.connection.PropertyList;

/**
 * defined stateless database operations
 *
 */
public interface IDbOperations {
   
    
    /**
     * update the status for each of the FMOB defined in the ArchiveResult XML garnered from DET
     * @param conn, the connection
     * @param archiveResultList, the archive result
     * @param propList
     * @throws CommandFailedException
     * @throws OperationVetoException
     */
    void    updateFileMobStatus(IRemoteDbConnection conn,
    							ArrayList<DETFileXMLParser.Result> archiveResultList,
                                PropertyList propList) 
                                	throws CommandFailedException, OperationVetoException;
    /**
     * update the clip status of a node
     * @param conn
     * @param id, the ID of the node
     * @throws CommandFailedException
     * @throws OperationVetoException
     */
    void updateNodeStatus(IRemoteDbConnection conn,
    					  String id) 
    							throws CommandFailedException, OperationVetoException;
    /**
     * update the clip status of a node without using the media indexer
     * @param conn
     * @param id, the ID of the node
     * @throws CommandFailedException
     * @throws OperationVetoException
     */
    void updateNodeStatusNoMI(IRemoteDbConnection conn,
    						  String id) 
    							throws CommandFailedException, 
    								   OperationVetoException;
    /**
     * update the clip status of a node without using the media indexer
     * @param n, the node
     * @throws CommandFailedException
     * @throws OperationVetoException
     */
    void updateNodeStatusNoMI(Node n) throws CommandFailedException, OperationVetoException;
    /**
     * get the archive metadata property
     * @param conn, the connection
     * @return
     * @throws CommandFailedException
     * @throws OperationVetoException
     */
    String getPropertyArchiveMetadata(IRemoteDbConnection conn) throws CommandFailedException, OperationVetoException;
    /**
     * get the archive dup direct property
     * @param conn, the connection
     * @return
     * @throws CommandFailedException
     */
    boolean getPropertyAlwaysArchiveRestore(IRemoteDbConnection conn) throws CommandFailedException;
    /**
     * get the SS name
     * @param conn, the connection
     * @return
     * @throws CommandFailedException
     * @throws OperationVetoException
     */
    String getPropertyStorageServerName(IRemoteDbConnection conn) throws CommandFailedException, OperationVetoException;
    /**
     * Find online fmobs for a given mmobInfo
     * @param conn, the connection
     * @param element
     * @param mmobNode
     * @param resolution
     * @param audioOnly
     * @return
     * @throws CommandFailedException
     * @throws OperationVetoException
     */
    List<OnlineFmobInfo> findOnlineFMobStrategy(IRemoteDbConnection conn,
												MmobInfo element,
                                                IDbObject mmobNode,
                                                String resolution,
                                                boolean audioOnly)
    											throws CommandFailedException,
    										    OperationVetoException;

    /**
     * Find online fmobs for a given mmobInfo
     * @param conn, the connection
     * @param element
     * @param mmobNode
     * @param resolution
     * @param audioOnly
     * @param useMI
     * @return
     * @throws CommandFailedException
     * @throws OperationVetoException
     */
    List<OnlineFmobInfo> findOnlineFMobStrategy(IRemoteDbConnection conn,
    											MmobInfo element,
                                                IDbObject mmobNode,
                                                String resolution,
                                                boolean audioOnly,
                                                boolean useMI)
    										    throws CommandFailedException,
    										    OperationVetoException;

    
    /**
     * Check in to the Avid MediaDirector
     * @param topLevelNode
     * @param aafFile
     * @param headframeFile
     * @param metadataFmobForAddFileMobList
     * @param sourceHost
     * @param destConn
     * @param destinationFolder
     * @param isEWC
     * @return
     * @throws CommandFailedException
     * @throws OperationVetoException
     */
    public String checkinAMWithRetry ( IDbObject topLevelNode,
                                       String aafFile,
                                       String headframeFile,
                                       ArrayList<IArchiveRestoreFileMobInfo> metadataFmobForAddFileMobList,
                                       String   sourceHost,
                                       IRemoteDbConnection   destConn,
                                       String   destinationFolder, 
                                       boolean isEWC)
        throws CommandFailedException, OperationVetoException;

	
	/**
	 * Set the proxy for the SS
	 * @param ssfactory
	 */
	void setSharedStorageFileClassFactory(ISharedStorageFileClassFactory ssfactory);


	/**
	 * Get the int property for the fixed segment size
	 *
	 * @param conn the remote connection
	 * @param defaultFrameSkipOffset the default value
	 *
	 * @return int the property value
	 *
	 * @throws CommandFailedException if there is a command failed
	 */
	int getPropertyArchiveSegmentSize(IRemoteDbConnection conn,
			int defaultFrameSkipOffset) throws CommandFailedException, OperationVetoException ;

    /**
     * Create the destination folder
     * @param conn
     * @param destinationFolder
     * @return
     * @throws CommandFailedException
     * @throws OperationVetoException
     */
    public abstract IDbObject createFolder(IRemoteDbConnection conn, String destinationFolder) 
            throws CommandFailedException, OperationVetoException;

    /**
     * set the jobID on behalf of the user
     * @param jobID
     */
    public void setJobID(String jobID);
}
