/*
 * Creates a folder path under the project node of a remote connection with a supplied
 * AvCreateFolderCmd, one attempt per call(). The static execute wraps an instance in
 * RetryOperation and then throws any failure recorded by the last pass. As in the checkin classes,
 * call() catches errors into lastException and returns result instead of throwing.
 */
package com.dratetro.dms.archivemgr.db;

import com.dratetro.dms.utils.algorithm.IRetryOperation;
import com.dratetro.dms.utils.algorithm.RetryOperation;
import com.dratetro.workgroup.abplugins.interfaces.AvCreateFolderCmd;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.FolderNode;
import net.nxn.JXDK.OperationVetoException;
import net.nxn.JXDK.ResponseHandler;

/**
 * Implementation of IRetryOperation that performs the creation of folder on interplay.
 */
public class CreateInterplayFolderRetry implements IRetryOperation<FolderNode>
{
	protected CommandFailedException lastException = null;
	protected FolderNode result = null;
	
	private static final Logger s_logger = Logger.getLogger(CreateInterplayFolderRetry.class.getPackage().getName());
	
	protected IRemoteDbConnection conn;
	String destFolderPath;
	AvCreateFolderCmd createFolderCmd;
	


	public CreateInterplayFolderRetry(IRemoteDbConnection conn,String destFolderPath, AvCreateFolderCmd createFolderCmd)
	{
		this.conn = conn;
		this.destFolderPath = destFolderPath;
		this.createFolderCmd = createFolderCmd;
	}
	

	@Override
	public FolderNode call() throws Exception
	{
		try
		{
			result = createDestFolder();
			// Cleared only after creation succeeds, so a successful pass removes an earlier pass's
			// failure.
			lastException = null;
		}
    	catch(CommandFailedException cfe1)
    	{
    		lastException = cfe1;
    		s_logger.log(Level.INFO, " CreateInterplayFolderRetry::call, caught Exception",
    				cfe1);
    	}
    	catch(OperationVetoException e)
    	{
    		lastException = new CommandFailedException(e);
    		s_logger.log(Level.INFO, " CreateInterplayFolderRetry::call, caught Exception", e);
    	}
    	catch(Exception cfe)
    	{
    		lastException = new CommandFailedException(cfe);
    		s_logger.log(Level.INFO, " CreateInterplayFolderRetry::call, caught Exception", cfe);
    	}
		
		return result;
	}

	protected FolderNode createDestFolder() throws CommandFailedException, OperationVetoException
	{
		// A null command or null path returns null without recording a failure, so execute returns
		// null rather than throwing, and success() is false.
		if(createFolderCmd == null)
			return null;
		
		s_logger.info("CreateInterplayFolderRetry::createDestFolder, Destination Folder ="+destFolderPath);

		if(destFolderPath == null)
			return null;

		// Example: "Show/Day1/Clips" gives ["Show", "Day1", "Clips"]. A leading slash yields an
		// empty first element, and String.split drops trailing empty elements.
		String pathList[] = destFolderPath.split("/");		    	
		createFolderCmd.setPathList(Arrays.asList(pathList));
		return	(FolderNode) createFolderCmd.execute(ResponseHandler.NULL_RESPONSE_HANDLER, conn.getProjectNode());
	}      
    
    public CommandFailedException getLastException()
    {
        return this.lastException;
    }
    
    public boolean success()
    {
    	if (result != null && lastException == null)
    		return true;
    	else
    		return false;
    }
    

	public static FolderNode execute(IRemoteDbConnection conn,String destFolderPath, AvCreateFolderCmd createFolderCmd, int increment) throws Exception
	{
		RetryOperation<FolderNode> retryOp = new RetryOperation<FolderNode>(3, increment);
		CreateInterplayFolderRetry impl = new CreateInterplayFolderRetry(conn,destFolderPath,createFolderCmd);
		FolderNode result = retryOp.execute(impl);
		
		// The result of the retry run counts only if the impl recorded no failure; otherwise that
		// failure is thrown.
		if (impl.getLastException() != null)
			throw impl.getLastException();
		
		return result;
	}
}
