/*
 * Runs the shared start of a move-type job in a fixed order. It clears the last error, lets the
 * subclass read its parameters, lets the destination-folder strategy rewrite destinationFolder,
 * moniker and mobid, creates the temporary directory for jobID, and then hands over to the base
 * Start. An incomplete profile stops this sequence with the subclass's own code. Any exception
 * becomes error -3, with the stack trace as the result. Subclasses call populateFreeDiskSpace and
 * DETClose with the det session and credentials that the base class holds.
 */
package com.dratetro.dms.movemedia;

import com.dratetro.dms.archivemgr.ArchiveMgrBase;
import com.dratetro.dms.archivemgr.util.CustomStatusReporter;
import com.dratetro.dms.archivemgr.util.IProcessDestinationFolderStrategy;
import com.dratetro.dms.archivemgr.util.UNCWorkspaceNameConverter;
import com.dratetro.dms.archivemgr.util.Util;

import java.util.logging.Level;
import java.util.logging.Logger;

import net.nxn.JXDK.CommandFailedException;

/**
 * Base of the media jobs that take an asset from one host to another: reads the parameters,
 * applies the destination-folder strategy and creates the temporary directory before the job
 * thread starts.
 */
public abstract class MoveMediaImpl extends ArchiveMgrBase
{
	private static final Logger s_logger = Logger.getLogger(MoveMediaImpl.class.getPackage().getName());

	protected UNCWorkspaceNameConverter workspace;
	protected String projectName = null;
	// Free space of the destination workspace in MB, -1 when it could not be read.
	protected long freeDiskSpace = 0;

	/**
	 * Reads the job parameters into fields. Returns 0, or 20 when a required value is missing.
	 */
	public abstract int setupParameters();

	protected abstract CustomStatusReporter retrieveCustomStatusReporter();

	protected abstract IProcessDestinationFolderStrategy getProcessDestinationFolderStrategy();

	/**
	 * Returns the code of setupParameters when the parameters are incomplete. Any exception is
	 * reported with code -3 and Start returns -1.
	 */
	@Override
	public int Start()
	{
		try
		{
			s_logger.info("MoveMediaImpl::Start(" + this + ")");
			// Resetting to code 0 first means that a failed earlier Start leaves no error behind
			// for GetLastError to report.
			setLastErrorInternal(0, "");

			// A non-zero code returns before the strategy runs or any directory is made.
			int retval = setupParameters();
			if (retval != 0)
				return retval;

			// The strategy reads parameters that setupParameters sets, and may rewrite the
			// folder, moniker and mobid before super.Start uses them.
			IProcessDestinationFolderStrategy s = getProcessDestinationFolderStrategy();
			s.execute(destinationFolder, moniker, mobid);
			destinationFolder = s.getDestinationFolder();
			moniker = s.getMoniker();
			mobid = s.getMobid();

			createTemporaryDirectory(jobID);

			// super.Start sees the rewritten folder, moniker and mobid, and its result is passed
			// through unchanged.
			retval = super.Start();
			s_logger.info(jobID + " MoveMediaImpl::Start returns " + retval);
			return retval;
		}
		catch (Exception e)
		{
			s_logger.log(Level.SEVERE, jobID + " MoveMediaImpl::Start Failed", e);
			// Both the Result and the error text carry the full stack trace, so the host sees it
			// through either GetParam or GetErrorString.
			setResultString(Util.getStackTraceAsString(e));
			setLastErrorInternal(-3, Util.getStackTraceAsString(e));
			return -1;
		}
	}

	/**
	 * Free space is only queried with username and password; a token login or a failure leaves -1,
	 * which skips the free-space check.
	 */
	protected void populateFreeDiskSpace(String storageServerName)
	{
		// getFreeSpaceFromWorkspace takes a user name and password, so with a token the query is
		// not tried at all.
		if (token != null)
		{
			s_logger.info("Using token and cannot check for free space on shared storage");
			freeDiskSpace = FailedToRetrieveFreeDiskSpace;
			return;
		}
		try
		{
			freeDiskSpace = det.getFreeSpaceFromWorkspace(storageServerName, username, password, workspace.getWs());
		}
		catch (CommandFailedException e)
		{
			s_logger.log(Level.SEVERE, "MoveMediaImpl::populateFreeDiskSpace failed to retrieve free diskspace", e);
			freeDiskSpace = FailedToRetrieveFreeDiskSpace;
		}
	}

	/**
	 * Ends the DET session that the job started; never throws.
	 */
	protected void DETClose()
	{
		if (det != null)
			det.Stop();
	}
}
