/*
 * Supplies the copy-media variant of checkinAMWithRetry. It runs CopyCheckinAMRetryImpl under
 * RetryOperation with the media destination folders, partition and EWC-start flag fixed at
 * construction, plus the job ID and storage factory inherited from DefaultDbOperationsImpl.
 */
package com.dratetro.dms.archivemgr.db;

import com.dratetro.dms.archivemgr.util.IArchiveRestoreFileMobInfo;
import com.dratetro.dms.utils.algorithm.RetryOperation;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.OperationVetoException;

public class CopyDbOperationsImpl extends DefaultDbOperationsImpl implements IDbOperations
{
    private static final Logger s_logger = Logger.getLogger(CopyDbOperationsImpl.class.getPackage().getName());
    List<String> mediaDestFolderList;//List of folder with media locations
    String partition;
    boolean copyStartedWhileEWC;
    
    public CopyDbOperationsImpl(List<String> mediaDestFolderList , String partition, boolean copyStartedWhileEWC) {
        this.mediaDestFolderList = mediaDestFolderList;
        this.partition = partition;
        this.copyStartedWhileEWC = copyStartedWhileEWC;
    }
    
 
	@Override
	public  String checkinAMWithRetry(IDbObject topLevelNode, String aafFile, String headframeFile, 
			  ArrayList<IArchiveRestoreFileMobInfo> metadataFmobForAddFileMobList,
			   String sourceHost, IRemoteDbConnection destConn, String destinationFolder, boolean isEWC)
	throws CommandFailedException, OperationVetoException
	{
		RetryOperation<String> retryOp = new RetryOperation<String>();
		// A new impl per call, so lastException and result reflect only this check-in.
		CopyCheckinAMRetryImpl impl = new CopyCheckinAMRetryImpl(getSsfCF(), topLevelNode, aafFile, headframeFile,
		                                 metadataFmobForAddFileMobList, sourceHost, destConn, destinationFolder,
		                                 isEWC, getJobID(), mediaDestFolderList, partition, copyStartedWhileEWC);
		String result = null;
		
		try
		{
			// An exception from the retry driver is only logged; the outcome is then judged from
			// the impl's recorded failure.
			result = retryOp.execute(impl);
		}
		catch(Exception e)
		{
			//log the exception.
			s_logger.log(Level.INFO, " Util::checkinAMWithRetry, caught Exception", e);
		}
		
		// Throws the failure of the last pass if one was recorded; otherwise returns result, which
		// stays null when execute threw.
		if (impl.getLastException() != null)
			throw impl.getLastException();
		
		return result;
	}
}
