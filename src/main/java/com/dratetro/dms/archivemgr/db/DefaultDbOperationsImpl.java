/*
 * Carries out database-side archive steps against a remote connection: marking archived file mobs,
 * refreshing clip status, reading project properties and checking metadata in with retries. Two
 * pieces of per-instance state are set before use. jobID appears in log lines and is passed into
 * check-ins and folder creation. The shared-storage factory, set through
 * setSharedStorageFileClassFactory, is handed to both check-in retry strategies, so calling a
 * check-in before setting it passes null along. The key list for bulk file-mob queries starts with
 * the file-mob status key and gains the forward MIME-type key on the first updateFileMobStatus
 * call.
 */
package com.dratetro.dms.archivemgr.db;

import com.dratetro.dms.archivemgr.archive.ArchiveFindOnlineFMOBByResolutionStrategy;
import com.dratetro.dms.archivemgr.det.DETFileXMLParser;
import com.dratetro.dms.archivemgr.filesystem.ISharedStorageFileClassFactory;
import com.dratetro.dms.archivemgr.util.IArchiveRestoreFileMobInfo;
import com.dratetro.dms.archivemgr.util.MmobInfo;
import com.dratetro.dms.archivemgr.util.OnlineFmobInfo;
import com.dratetro.dms.archivemgr.util.Util;
import com.dratetro.dms.utils.algorithm.RetryOperation;
import com.dratetro.workgroup.abplugins.commands.FileMobInfo;
import com.dratetro.workgroup.abplugins.commands.FileMobInfoBulkResultGet;
import com.dratetro.workgroup.abplugins.commands.FileMobInfoSet;
import com.dratetro.workgroup.abplugins.commands.GetFileMobInfoBulkCommand;
import com.dratetro.workgroup.abplugins.commands.UpdateClipStatusCommand;
import com.dratetro.workgroup.abplugins.util.AvConstants;
import com.dratetro.workgroup.abplugins.util.AvPropertyKeys;
import com.dratetro.workgroup.abplugins.util.AvUtil;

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

/**
 * implementation for IDbOperations
 */
public class DefaultDbOperationsImpl implements IDbOperations {
    private static final Logger s_logger = Logger.getLogger(DefaultDbOperationsImpl.class.getPackage().getName());
    /**
     * Keys requested for each file mob in the bulk query; it belongs to the instance, so additions
     * persist across calls on the same object.
     */
    private ArrayList<PropertyKey> ArchiveFileMobPropertyList = null;
	private String jobID;
	private ISharedStorageFileClassFactory ssfCF;
	public String getJobID() {
		return jobID;
	}
	public ISharedStorageFileClassFactory getSsfCF() {
		return ssfCF;
	}
    public DefaultDbOperationsImpl() {
        if (ArchiveFileMobPropertyList == null) {
            ArchiveFileMobPropertyList = new ArrayList<PropertyKey>();
            ArchiveFileMobPropertyList.add(AvPropertyKeys.FILEMOBSTATUS);
        }
    }
	@Override
	public void updateFileMobStatus(IRemoteDbConnection conn,
									ArrayList<DETFileXMLParser.Result> archiveResultList, 
									PropertyList propList)
										throws CommandFailedException,
										OperationVetoException{
        ArrayList<FileMobInfo> fmobList = new ArrayList<FileMobInfo>();
        // The MIME type is needed below to keep only file-mob nodes; the contains check stops the
        // key from being added again on later calls.
        if (!ArchiveFileMobPropertyList.contains(PropertyKey.MIMETYPE_FORWARD))
            ArchiveFileMobPropertyList.add( PropertyKey.MIMETYPE_FORWARD);
        // Results without an ID are left out of the query, so the second loop finds no lookup
        // result for them.
        for(int i = 0;i < archiveResultList.size(); i++){
            DETFileXMLParser.Result r = archiveResultList.get(i);
            String id = r.getID();
            if (id != null) {
	            FileMobInfo fmobInfo = new FileMobInfo(id);
	            fmobList.add(fmobInfo);
            }
        }
        s_logger.fine("updateOnlineFileMobStatus, callGetFileMobInfoBulk("+fmobList.size()+")");
        GetFileMobInfoBulkCommand command = GetFileMobInfoBulkCommand.create(fmobList, ArchiveFileMobPropertyList);
        /**
         * Only care about bulk file mob here, build as a map for search convenience
         */
        FileMobInfoBulkResultGet result = command.executeGetFileMobInfoBulkCommand(new ResponseHandler(),
                                                                                   conn.getProjectNode());
        // Keyed by file-mob ID, so each archive result is matched to its queried node by ID.
        Map<String, FileMobInfoBulkResultGet.FileMobInfoResultGet>  resultMap = result.getFileMobInfos();
        ArrayList<FileMobInfoSet> fmobInfoList = new ArrayList<FileMobInfoSet>();
        for(int i = 0;i < archiveResultList.size(); i++){
            DETFileXMLParser.Result r = archiveResultList.get(i);
            String id = r.getID();
            String stat = r.getStatus();
            FileMobInfoBulkResultGet.FileMobInfoResultGet getResult = resultMap.get(id);
            // Status "1" marks a successful archive; any other status is only logged. A success is
            // queued only when its node was found and its forward MIME type is the file-mob type;
            // other successes are skipped without logging. For example, statuses 1, 1, 0 with the
            // second node missing queue one update and log one failure.
            if(stat.equals("1")) {
                Node fmobNode = getResult != null ? getResult.getNode() : null;
                if (fmobNode!=null) {
                	String mimeType = fmobNode.properties().getString(PropertyKey.MIMETYPE_FORWARD, "");
		            if (mimeType.equals(AvConstants.AB_PROPERTY_MIME_TYPE_FILEMOB)) {
		                s_logger.fine(jobID + " ArchiveAvidAssetImpl::updateOnlineAssetStatus, " +
		                         "updating id " + id + " to be archived");
		                // Every queued update carries the same caller-supplied property list.
		                FileMobInfoSet fmobInfo = new FileMobInfoSet(id ,propList);
		                fmobInfoList.add(fmobInfo);
		            }
                }
            }else{
                s_logger.info(jobID + " id=" + id + " failed to be archived");
            }
        }
        // All qualifying updates go out in one bulk call, which is made even when the list is
        // empty.
        Util.callSetFileMobInfoBulk(conn, fmobInfoList);
	}
	@Override
	public void updateNodeStatus(IRemoteDbConnection conn, String id)
			throws CommandFailedException, OperationVetoException {
		// Checks the ID out as a node with retry and resolves it to its top-level DbNode; if
		// nothing resolves, no status update runs.
		Node n =(Node)Util.checkoutWithRetry(conn, id, "", "node");
		DbNode topLevelNode = Util.resolveDbNode(n);
		if (topLevelNode!=null){
            UpdateClipStatusCommand cmd2 =  UpdateClipStatusCommand.create();
            // This is the only difference from updateNodeStatusNoMI: the clip-status command may
            // use the media indexer.
            cmd2.setAllowUseMediaIndexer(true);
            cmd2.execute(new ResponseHandler(), topLevelNode);
        }
	}
	@Override
	public void updateNodeStatusNoMI(IRemoteDbConnection conn, String id)
			throws CommandFailedException, OperationVetoException {
		s_logger.info("updateNodeStatusNoMI("+id+")");
		Node n =(Node)Util.checkoutWithRetry(conn, id, "", "node");
		DbNode topLevelNode = Util.resolveDbNode(n);
		if (topLevelNode!=null){
			// Shares the node-level overload so both paths run the same no-indexer command.
			updateNodeStatusNoMI(topLevelNode);
		}
	}
	@Override
	public void updateNodeStatusNoMI(Node n)
			throws CommandFailedException, OperationVetoException {
        UpdateClipStatusCommand cmd2 =  UpdateClipStatusCommand.create();
        cmd2.setAllowUseMediaIndexer(false);
        cmd2.execute(new ResponseHandler(), n);
	}
	@Override
	public void setJobID(String jobID) {
		this.jobID = jobID;
	}
	@Override
	public String getPropertyArchiveMetadata(IRemoteDbConnection conn)
																	throws CommandFailedException,
																	OperationVetoException {
		// Returns the raw archiveMetadata project property, or "F" when it is unset.
		return conn.getProjectNode().properties().getString( PropertyKey.get( "archiveMetadata", 0), "F");
	}
	@Override
	public boolean getPropertyAlwaysArchiveRestore(IRemoteDbConnection conn)
			throws CommandFailedException {
		String tmp = conn.getProjectNode().properties().getString(AvPropertyKeys.ARCHIVE_DUP_DIRECT, "");
        // Only exactly "T" counts as true; an unset value, lowercase "t" or anything else gives
        // false.
        if (tmp.equals("T")) {
	        return true;
        } else {
        	return false;
        }
	}
	@Override
	public String getPropertyStorageServerName(IRemoteDbConnection conn)
			throws CommandFailedException, OperationVetoException {
		// Populates the server-name property on the project node first so the read below can find
		// it; the result is an empty string if it is still unset.
		AvUtil.populateSharedStorageServerName(conn.getProjectNode());
		return conn.getProjectNode().properties().getString(AvPropertyKeys.SHARED_STORAGE_SERVER_NAME, "");
	}
	@Override
	public List<OnlineFmobInfo> findOnlineFMobStrategy(IRemoteDbConnection conn,
			    										MmobInfo element,
			    										IDbObject mmobNode,
			    										String resolution,
			    										boolean audioOnly)
    													throws CommandFailedException,
    												    OperationVetoException {
		// Uses the media indexer by default.
		return findOnlineFMobStrategy(conn,element,mmobNode,resolution,audioOnly, true);
	}
	@Override
	public List<OnlineFmobInfo> findOnlineFMobStrategy(IRemoteDbConnection conn,
			    										MmobInfo element,
			    										IDbObject mmobNode,
			    										String resolution,
			    										boolean audioOnly,
			    										boolean useMI)
    												    throws CommandFailedException,
    												    OperationVetoException {
        // A new strategy for each call, so one call's useMI setting never carries over to the
        // next.
        ArchiveFindOnlineFMOBByResolutionStrategy findOnlineFMobStrategy = new ArchiveFindOnlineFMOBByResolutionStrategy();
        findOnlineFMobStrategy.setUseMI(useMI);
		return findOnlineFMobStrategy.execute(element, mmobNode, resolution, audioOnly);
	}
	@Override
	public int getPropertyArchiveSegmentSize(IRemoteDbConnection conn,
			int defaultFrameSkipOffset) throws CommandFailedException, OperationVetoException {
		// Falls back to the caller's default when the project has no segment-size property.
		return conn.getProjectNode().properties().getInt(AvPropertyKeys.ARCHIVE_SEGMENT_SIZE,
				  defaultFrameSkipOffset);
	}
	
	/**
	 * Not declared on IDbOperations, so callers need this concrete type to reach it.
	 */
	public String checkinAMLocalWithRetry(String aafFile,
                                      String headframeFile,
                                      List<IArchiveRestoreFileMobInfo> metadataFmobForAddFileMobList,
                                      String sourceHost,
                                      IRemoteDbConnection destConn,
                                      String destinationFolder)
    			                throws CommandFailedException, OperationVetoException {
    /**
     * Specify the strategy (execute is a template method)
     */
    RetryOperation<String> retryOp = new RetryOperation<String>();
    CheckinAMLocalRetryImpl impl = new CheckinAMLocalRetryImpl(
            ssfCF,
            aafFile,
            headframeFile,
            metadataFmobForAddFileMobList,
            sourceHost,
            destConn,
            destinationFolder,
            jobID);
    String result = null;
    try{
        // Exceptions escaping the retry loop are logged at INFO and swallowed. The outcome comes
        // from the strategy's last recorded exception, which is rethrown if set; otherwise the
        // retry result is returned, or null if execute threw.
        result = retryOp.execute(impl);
    }catch(Exception e){
        s_logger.log( Level.INFO, " DefaultDbOperations::checkinAMWithRetry, caught Exception", e);
    }
    if (impl.getLastException()!=null){
        throw impl.getLastException();
    } else {
        return result;
    }
    }
	
	@Override
	public String checkinAMWithRetry(IDbObject topLevelNode,
									 String aafFile,
									 String headframeFile,
									 ArrayList<IArchiveRestoreFileMobInfo> metadataFmobForAddFileMobList,
									 String sourceHost,
									 IRemoteDbConnection destConn,
									 String destinationFolder, boolean isEWC)
			throws CommandFailedException, OperationVetoException {
        /**
         * Specify the strategy (execute is a template method)
         */
		RetryOperation<String> retryOp = new RetryOperation<String>();
		// Same retry pattern as checkinAMLocalWithRetry, with the top-level node and isEWC also
		// handed to the strategy.
		CheckinAMRetryImpl impl = new CheckinAMRetryImpl(ssfCF,
                                                         topLevelNode,
                                                         aafFile,
                                                         headframeFile,
                                                         metadataFmobForAddFileMobList,
                                                         sourceHost,
                                                         destConn,
                                                         destinationFolder,
                                                         isEWC,
                                                         jobID);
		String result = null;
		try{
            result = retryOp.execute(impl);
        }catch(Exception e){
            s_logger.log( Level.INFO, " DefaultDbOperations::checkinAMWithRetry, caught Exception", e);
		}
		// A recorded exception takes precedence even when execute returned a value.
		if (impl.getLastException()!=null){
			throw impl.getLastException();
		} else {
            return result;
        }
		
	}
	@Override
	public void setSharedStorageFileClassFactory(ISharedStorageFileClassFactory ssfactory) {
		ssfCF = ssfactory;
	}
	@Override
	public IDbObject createFolder(IRemoteDbConnection conn,
			String destinationFolder) throws CommandFailedException,
			OperationVetoException {
		// Wraps whatever folder node Util returns; jobID is passed along for Util's use.
		return new DefaultDbObjectNode(Util.createDestinationFolder(jobID,conn,destinationFolder));
	}
}
