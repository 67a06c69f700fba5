/*
 * Runs one attempt at checking in a clip locally. call() resolves the destination folder through
 * Util.createDestinationFolder, and checkinAM then checks the binary in, attaches the listed file
 * mobs and updates the clip status. Failures of any Exception type are caught in call(), wrapped
 * as CommandFailedException where needed, logged and kept in lastException instead of being
 * thrown. The object keeps state: call() writes result and lastException, so getLastException()
 * and success() describe the most recent pass only after call() has run.
 */
package com.dratetro.dms.archivemgr.db;

import com.dratetro.dms.archivemgr.archive.ArchiveAddFileMobsCmd;
import com.dratetro.dms.archivemgr.archive.AvCheckinFromArchiveLocalCmd;
import com.dratetro.dms.archivemgr.filesystem.ISharedStorageFileClassFactory;
import com.dratetro.dms.archivemgr.util.IArchiveRestoreFileMobInfo;
import com.dratetro.dms.archivemgr.util.Util;
import com.dratetro.dms.utils.algorithm.IRetryOperation;
import com.dratetro.workgroup.abplugins.commands.UpdateClipStatusCommand;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.DbNode;
import net.nxn.JXDK.FolderNode;
import net.nxn.JXDK.OperationVetoException;
import net.nxn.JXDK.ResponseHandler;

/**
 * Implementation of IRetryOperation that performs a single pass at a local checkin.
 */
public class CheckinAMLocalRetryImpl implements IRetryOperation<String>
{
	/**
	 * Failure of the latest pass. It is null after a pass in which both the folder lookup and
	 * checkinAM completed, because call() clears it between those two steps.
	 */
	protected CommandFailedException lastException = null;
	/**
	 * Name of the checked-in node. A failing pass does not clear it, so it keeps the value from an
	 * earlier successful pass.
	 */
	protected String result = null;
	private static final Logger s_logger = Logger.getLogger(CheckinAMLocalRetryImpl.class.getPackage().getName());
	protected String aafFile;
    protected String headframeFile;
    protected List<IArchiveRestoreFileMobInfo> metadataFmobForAddFileMobList;
    protected String sourceHost;
    protected IRemoteDbConnection destConn;
    protected String destinationFolder;
    protected String jobID;
    protected ISharedStorageFileClassFactory ssfCF;

	public CheckinAMLocalRetryImpl(ISharedStorageFileClassFactory ssfCF,
								   String aafFile,
    							   String headframeFile, 
    							   List<IArchiveRestoreFileMobInfo> metadataFmobForAddFileMobList,
    							   String sourceHost,
    							   IRemoteDbConnection destConn,
    							   String destinationFolder,
    							   String jobID)
	{
        this.ssfCF = ssfCF;
        this.aafFile = aafFile;
        this.headframeFile = headframeFile;
        this.metadataFmobForAddFileMobList = metadataFmobForAddFileMobList;
        this.sourceHost = sourceHost;
        this.destConn = destConn;
        this.destinationFolder = destinationFolder;
        this.jobID = jobID;
	}
	

	@Override
	public String call() throws Exception
	{
		try
		{
    		FolderNode destFolderNode = createDestFolder();
			// Clearing here, after the folder lookup, means a pass that completes checkinAM leaves
			// no stale failure from an earlier pass; if checkinAM throws, a catch below sets it
			// again.
			lastException = null;
    		result = checkinAM(this.aafFile, this.headframeFile, 
    				           this.metadataFmobForAddFileMobList, 
    						   this.sourceHost, destFolderNode);
		}
    	catch(CommandFailedException cfe1)
    	{
    		lastException = cfe1;
    		s_logger.log(Level.INFO, " CheckinAMRetryImpl::checkinAMWithRetry, caught Exception",
    				cfe1);
    	}
    	catch(OperationVetoException e)
    	{
    		lastException = new CommandFailedException(e);
    		s_logger.log(Level.INFO, " CheckinAMRetryImpl::checkinAMWithRetry, caught Exception", e);
    	}
    	catch(IllegalArgumentException ia)
    	{
    		lastException = new CommandFailedException(ia);
    		s_logger.log(Level.INFO, " CheckinAMRetryImpl::checkinAMWithRetry, caught Exception", ia);
    	}
    	catch(Exception cfe)
    	{
    		lastException = new CommandFailedException(cfe);
    		s_logger.log(Level.INFO, " CheckinAMRetryImpl::checkinAMWithRetry, caught Exception", cfe);
    	}
		
		// After a failed pass this is whatever an earlier pass stored, or null if none succeeded.
		return result;
	}
	
	protected FolderNode createDestFolder() throws Exception
	{	
		return Util.createDestinationFolder(jobID, destConn, destinationFolder);
	}

    /**
     * Steps run in a fixed order: the file mobs are added only after the binary checkin has
     * created the clip node, and the status update runs on that node last. Any command failure
     * stops the remaining steps. Returns the new node's name.
     */
    protected String checkinAM(String aafFile,
			 				   String headframeFile, 
			 				   List<IArchiveRestoreFileMobInfo> metadataFmobForAddFileMobList,
							   String sourceHost,
							   FolderNode destFolderNode) throws CommandFailedException, OperationVetoException
	{
		String id = null;
		DbNode node = null;
		
		// checkin AM binary
		AvCheckinFromArchiveLocalCmd abCmd = new AvCheckinFromArchiveLocalCmd();
			abCmd.setBinaryFile(aafFile);
			// The headframe is optional and is set on the command only when one was given.
			if (headframeFile != null)
				abCmd.setHeadframeFile(headframeFile);
			abCmd.setSourceHost(sourceHost);
			node = (DbNode) abCmd.execute(new ResponseHandler(), destFolderNode);
			id = node.getName();

        // Add the original clip filemobs to the newly created clip
        ArchiveAddFileMobsCmd cmd = new ArchiveAddFileMobsCmd(jobID, ssfCF);
        cmd.setRelinkFileMobList(metadataFmobForAddFileMobList);
        cmd.execute(new ResponseHandler(), destFolderNode);
        
        // Update the clip DB status
        UpdateClipStatusCommand cmd2 = UpdateClipStatusCommand.create();
        cmd2.setAllowUseMediaIndexer(false);  
        cmd2.execute(new ResponseHandler(), node);
		return id;	
	}
    
    public CommandFailedException getLastException()
    {
        return this.lastException;
    }
    
    public boolean success()
    {
    	// Both conditions are needed, because result can be left over from an earlier pass while
    	// lastException holds the latest failure.
    	if (result != null && lastException == null)
    		return true;
    	else
    		return false;
    }


}
