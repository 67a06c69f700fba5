/*
 * Runs one attempt at checking in a clip binary restored from archive. call() resolves the
 * destination folder, and checkinAM checks the binary in with AvCheckinFromArchiveCmd, copies the
 * user-defined categories from the top-level source object onto the new node, attaches the file
 * mobs and updates the clip status. Errors are caught in call(), logged and kept as a
 * CommandFailedException in lastException rather than thrown. success() and getLastException()
 * read the state left by the last call(). CopyCheckinAMRetryImpl overrides checkinAM and reuses
 * call(), createDestFolder and the final updateCategory.
 */
package com.dratetro.dms.archivemgr.db;

import com.dratetro.dms.archivemgr.archive.ArchiveAddFileMobsCmd;
import com.dratetro.dms.archivemgr.archive.AvCheckinFromArchiveCmd;
import com.dratetro.dms.archivemgr.filesystem.ISharedStorageFileClassFactory;
import com.dratetro.dms.archivemgr.util.IArchiveRestoreFileMobInfo;
import com.dratetro.dms.archivemgr.util.Util;
import com.dratetro.dms.utils.algorithm.IRetryOperation;
import com.dratetro.workgroup.abplugins.commands.UpdateClipStatusCommand;
import com.dratetro.workgroup.abplugins.util.AvPropertyKeys;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.DbNode;
import net.nxn.JXDK.FolderNode;
import net.nxn.JXDK.OperationVetoException;
import net.nxn.JXDK.ResponseHandler;

public class CheckinAMRetryImpl implements IRetryOperation<String>
{
	/**
	 * Failure of the latest pass. call() clears it once the destination folder is resolved and
	 * sets it again if checkinAM throws.
	 */
	protected CommandFailedException lastException = null;
	/**
	 * Node name from the last pass that completed checkinAM. It is not reset when a later pass
	 * fails.
	 */
	protected String result = null;
	private static final Logger s_logger = Logger.getLogger(CheckinAMRetryImpl.class.getPackage().getName());
	/**
	 * Source object whose user-defined categories are copied onto the checked-in node.
	 */
	protected IDbObject topLevelNode;
	protected String aafFile;
    protected String headframeFile;
    protected ArrayList<IArchiveRestoreFileMobInfo> metadataFmobForAddFileMobList;
    protected String sourceHost;
    protected IRemoteDbConnection destConn;
    protected String destinationFolder;
    /**
     * Handed to checkinAM; the copy subclass forwards it to its file mob command when the copy
     * started while EWC.
     */
    protected boolean isEWC;
    protected String jobID;
    protected ISharedStorageFileClassFactory ssfCF;

	public CheckinAMRetryImpl(ISharedStorageFileClassFactory ssfCF,
			                  IDbObject topLevelNode,
							   String aafFile,
    							   String headframeFile, 
    							   ArrayList<IArchiveRestoreFileMobInfo> metadataFmobForAddFileMobList,
    							   String sourceHost,
    							   IRemoteDbConnection destConn,
    							   String destinationFolder, boolean isEWC, 
    							   String jobID)
	{
		this.ssfCF = ssfCF;
        this.topLevelNode = topLevelNode;
        this.aafFile = aafFile;
        this.headframeFile = headframeFile;
        this.metadataFmobForAddFileMobList = metadataFmobForAddFileMobList;
        this.sourceHost = sourceHost;
        this.destConn = destConn;
        this.destinationFolder = destinationFolder;
        this.isEWC = isEWC;
        this.jobID = jobID;
	}
	

	@Override
	public String call() throws Exception
	{
		try
		{
    		FolderNode destFolderNode = createDestFolder();
			// Cleared only after the folder lookup succeeds, so a pass failing at the lookup is
			// still recorded by the catch blocks.
			lastException = null;
    		result = checkinAM(topLevelNode, this.aafFile, this.headframeFile, 
    				           this.metadataFmobForAddFileMobList, 
    						   this.sourceHost, destFolderNode, isEWC);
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
		
		// After a failed pass this still holds any earlier pass's node name.
		return result;
	}
	
	protected FolderNode createDestFolder() throws Exception
	{	
		return Util.createDestinationFolder(jobID, destConn, destinationFolder);
	}

    /**
     * Returns the name of the node created by the checkin. Any exception from a step skips all
     * later steps and reaches call().
     */
    protected String checkinAM(IDbObject topLevelNode, String aafFile,
			 				   String headframeFile, 
			 				   ArrayList<IArchiveRestoreFileMobInfo> metadataFmobForAddFileMobList,
							   String sourceHost,
							   FolderNode destFolderNode, boolean isEWC) throws CommandFailedException, OperationVetoException
	{
		String id = null;
		DbNode node = null;
		
		// checkin AM binary
		AvCheckinFromArchiveCmd abCmd = new AvCheckinFromArchiveCmd();
			abCmd.setBinaryFile(aafFile);
			if (headframeFile != null)
				abCmd.setHeadframeFile(headframeFile);
			abCmd.setSourceHost(sourceHost);
			node = (DbNode) abCmd.execute(new ResponseHandler(), destFolderNode);
			// The category copy needs the node just created, so it runs before the file mobs are
			// added and the status is updated; if it fails, both later steps are skipped.
			id = node.getName();
			// updating the Category for the Archive AM from Top level node
			updateCategory(topLevelNode , node, destFolderNode);
		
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
	
	/**
	 * Updates category from top level node
	 * @param sourceNode
	 * @param destNode
	 * @param destFolderNode
	 * @throws CommandFailedException
	 * @throws OperationVetoException
	 */
	protected final void updateCategory(IDbObject sourceNode, DbNode destNode,FolderNode destFolderNode) throws CommandFailedException, OperationVetoException
	{
		// The default is empty, so a source with no categories skips the update entirely.
		String category =  sourceNode.getString(AvPropertyKeys.USER_DEFINED_CATEGORIES,"");

		s_logger.info("ArchiveAvidAssetImpl::updateCategory " + "category="
				+ category);

		if (category.length() != 0)
		{
            // The override flag is read from the destination folder and defaults to true when
            // unset. Example: source categories "News" and a folder without the property give
            // override true, and the node gets "News"; with the flag false the node keeps its own
            // value.
            boolean override = destFolderNode.properties().getBoolean(AvPropertyKeys.OVERRIDE_METADATA_INHERIT,true);
            s_logger.info("ArchiveAvidAssetImpl::updateCategory "+ "override flag is "+override);
			if (override)
			{
				destNode.properties().set(AvPropertyKeys.USER_DEFINED_CATEGORIES, category);
				s_logger
						.info("ArchiveAvidAssetImpl::updateCategory "
								+ "Overriding "
								+ AvPropertyKeys.USER_DEFINED_CATEGORIES.getPropertyName()
								+ " with " + category);
			}
		}
	}
    
    public CommandFailedException getLastException()
    {
        return this.lastException;
    }
    
    public boolean success()
    {
    	// Both are needed, because result can remain from an earlier pass while lastException
    	// holds the latest failure.
    	if (result != null && lastException == null)
    		return true;
    	else
    		return false;
    }
}
