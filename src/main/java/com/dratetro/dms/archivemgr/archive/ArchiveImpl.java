/*
 * Runs one archive job in one of two modes, picked by the mode parameter: remote mode, which works
 * from a moniker or mob id, or local mode, which works from a list read out of an input file.
 * Start loads and checks the job parameters through ArchiveImplParameterHandler, picks a DET
 * implementation, normalizes the destination folder, moniker and mob id, creates the job's
 * temporary directory and then hands control to the base class Start. Pre-processing opens the
 * connections and runs a worker object: raInterface in remote mode and localImpl in local mode.
 * After a successful run, post-processing reuses that same worker to update the archive database,
 * and cleanup and cancellation also act on it. Every outcome is reported through
 * setLastErrorInternal and setResultString, not by throwing.
 */
package com.dratetro.dms.archivemgr.archive;

import com.dratetro.dms.archivemgr.ArchiveMgrBase;
import com.dratetro.dms.archivemgr.datastructure.AvidAssetFileInfo;
import com.dratetro.dms.archivemgr.db.DbObjectFactory;
import com.dratetro.dms.archivemgr.db.IDbObject;
import com.dratetro.dms.archivemgr.db.IRemoteDbConnection;
import com.dratetro.dms.archivemgr.db.RemoteDbConnection;
import com.dratetro.dms.archivemgr.det.DETNullImpl;
import com.dratetro.dms.archivemgr.det.DefaultDETImpl;
import com.dratetro.dms.archivemgr.util.ArchiveRestoreErrorCodes;
import com.dratetro.dms.archivemgr.util.CustomStatusException;
import com.dratetro.dms.archivemgr.util.IProcessDestinationFolderStrategy;
import com.dratetro.dms.archivemgr.util.LocalInputMonikerFileParser;
import com.dratetro.dms.archivemgr.util.ProcessDestinationFolderStrategyFactory;
import com.dratetro.dms.archivemgr.util.Util;
import com.dratetro.mi.media.facade.amq.bus.AmqServiceProxyFactory;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.OperationVetoException;

/**
 * 
 *                  archiveimpl
 * purpose: Archive class
 * description:
 * 	The Archive class encapsulates all functionality needed to do archive
 *  This class is also responsible to update the archive database after archive finishes
 */
public class ArchiveImpl extends ArchiveMgrBase
{

    /**
     * The logger is named after the package, not the class, so its output shares a logger with the
     * rest of the package.
     */
    private static final Logger s_logger = Logger.getLogger (ArchiveImpl.class.getPackage().getName());

    //The Default Frame Skip Value for the segmentize (1800 frames)
    public static final int defaultFrameSkipOffset = 1800;

    /**
     * Built in ExecutePreProcessingRemote and configured in SendRequestToInterface.
     * ExecutePostProcessingRemote, cleanup and setCancelFlag use it afterwards, so it stays null
     * until remote pre-processing has resolved a node.
     */
    protected ArchiveAssetInterface raInterface = null;

    /**
     * Used as the project name whenever the source host connection is opened.
     */
    protected String projectName = null;

    /**
     * Copied from the parameter handler; Start reads it only when det has not already been set.
     */
    private boolean useDETNullImpl = false;
    
    /**
     * Only the INTERPLAY_MODE value selects the remote paths; any other value, such as the "local"
     * the handler forces, selects the local paths.
     */
    private String mode = ArchiveImplParameterHandler.INTERPLAY_MODE; //Interplay mode by default
    private String inputFile = null; // local input file
    /**
     * Passed only to localImpl.execute, so it has an effect only in local mode.
     */
    private int segmentSize = defaultFrameSkipOffset; // by default set segmentSize to 1800 frames for segmentize
    
    /**
     * Start resets this to null and ExecutePreProcessingLocal creates it. Local post-processing
     * and cleanup then use it.
     */
    ArchiveAvidAssetLocalImpl localImpl = null;
    
    /**
     * These placeholders are replaced with the current month and year by handleSpecialDateFolder.
     */
    static final String SPECIAL_FOLDER_NAME_MM = "$MM";
    static final String SPECIAL_FOLDER_NAME_YYYY = "$YYYY";
    
    
    /**
     * Returns true when the input required by the current mode is missing.
     */
    protected boolean checkMode()
    {
    	// mode means a set of different Moniker/ArchiveMgr hostname/LocalSourceFile
    	
    	// by default the mode is "remote"
    	
    	if (mode.equals(ArchiveImplParameterHandler.INTERPLAY_MODE))
    	{
    		// In remote mode a moniker or a mob id is enough; both need not be set.
    		return checkModeAux();    		    		
    	}
    	else //local mode
    	{
    		// local mode means using InputFile ONLY
    		
    		if (inputFile != null && inputFile.length() != 0)
    		{
    			// In local mode the input file path is the only requirement, and the moniker and
    			// mob id are not checked.
    			return false;
    		}
    		
    		return true;
    	}
    	
    }
    /**
     * Returns false as soon as either moniker or mobid is non-empty. For example, moniker null
     * with mobid "" gives true, which means the input is missing.
     */
    private boolean checkModeAux()
    {
		if ( (moniker != null && moniker.length() != 0) || (mobid != null && mobid.length() != 0))
		{
			return false;
		}
		
		return true;
    }
    
    
    
    /**
     * Replaces every "$YYYY" with the four-digit current year and every "$MM" with the zero-padded
     * two-digit month, using the default time zone. For example, "/arch/$YYYY/$MM" becomes
     * "/arch/", then the year, a slash and a month such as "03".
     */
    String handleSpecialDateFolder(String folderPath)
    {    	
    	String yyyyFolder = new SimpleDateFormat( "yyyy").format(new Date());
    	
    	String tmp = folderPath.replace(SPECIAL_FOLDER_NAME_YYYY, yyyyFolder);
    	
    	String mmFolder = new SimpleDateFormat( "MM").format( new Date() );
        
    	tmp = tmp.replace(SPECIAL_FOLDER_NAME_MM, mmFolder);

    	return tmp;
    }
    /**
     * Copies every value from the handler into this object's fields, then checks them. It returns
     * 20 and records the error when the source host, the credentials, the destination folder or
     * the mode's input is missing; otherwise it returns 0. handler.execute must run first, or the
     * getters return only defaults.
     */
    public int setupParameters()
    {
        ArchiveImplParameterHandler handler = new ArchiveImplParameterHandler (paramTable);
        handler.execute();

        sourceHost = handler.getSourceHost();
        destinationHost = handler.getAMHost();
        username = handler.getUsername();
        password = handler.getPassword();
        destinationFolder = handler.getDestinationFolder();
        moniker = handler.getMoniker();
        mobid = handler.getMobid();
        tempDir = handler.getTempDir();
        partition = handler.getPartition();
        jobID = handler.getJobID();
        resolution = handler.getResolution();
        skipMotionEffect = handler.isSkipMotionEffect();
        useDETNullImpl = handler.isUseDETNullImpl();
        mode = handler.getMode();
        inputFile = handler.getInputFile();
        segmentSize = handler.getSegmentSize();
        token = handler.getToken();
        
        // The source host is required even in local mode, although only the remote paths connect
        // to it.
        if (checkSourceHost() ||
        	Util.isCredentialNotPresent (username, password, token)   ||
            destinationFolder == null ||
            destinationFolder.length()==0 ||
            checkMode() )
        {
            // The password and token are shown only as "****" or null, so the error text never
            // carries the secrets.
            String errString = "Archive profile not found or incorrect parameters, srcH=" +
                               sourceHost +
                               ",user=" +
                               username +
                               ",pwd=" +
                               (password != null ? "****" : null) +
                               ",token=" +
                               (token != null ? "****" : null) +
                               ",destFolder=" +
                               destinationFolder + 
                               ",moniker="+
                               moniker+
                               ",inputFile="+
                               inputFile;
            setLastErrorInternal (20, errString);
            return  20;
        }

        return 0;
    }
    private boolean checkSourceHost()
    {
    	return (sourceHost == null || sourceHost.length() == 0);
    }
    /**
     * Logs the full stack trace under the job id, and also stores it as both the result string and
     * the text of error code -3.
     */
    protected void handleException (Exception e, String methodName)
    {
        s_logger.severe (jobID + " ArchiveImpl::" + methodName + " Failed" + Util.getStackTraceAsString(e));
        setResultString(Util.getStackTraceAsString(e));
        setLastErrorInternal (-3,
                              Util.getStackTraceAsString (e));
    }

    /**
     * Returns the non-zero code from setupParameters when validation fails, -1 when any exception
     * escapes, and otherwise the base class Start result.
     */
    public int Start()
    {
        try
        {
            s_logger.info ("ArchiveImpl::Start(" + this + ")");
            
            // Clears any error left by an earlier run before the new parameters are checked.
            setLastErrorInternal (0, "");

            int retval = setupParameters();
            if (retval != 0)
                return retval;

            // A det that is already set is kept; a new implementation is created only when none
            // exists.
            if (det == null)
            {
                if (useDETNullImpl)
                {
                    s_logger.severe ("This is for Debugging.  The DETNullImpl has been turned on.  Please check ParamsArchive.properties file to make sure this is expected");
                    det = new DETNullImpl();
                }
                else
                {
                    det = new DefaultDETImpl();
                }
            }

            // The strategy may rewrite the destination folder, moniker and mob id. Its outputs
            // replace the fields before anything else reads them.
            IProcessDestinationFolderStrategy s = ProcessDestinationFolderStrategyFactory.getInstance().create(false);
            s.execute(destinationFolder, moniker, mobid);
            destinationFolder = s.getDestinationFolder();
            moniker = s.getMoniker();
            mobid = s.getMobid();

            // Drops any local worker left from a previous run so that local post-processing and
            // cleanup cannot act on it.
            localImpl = null;

            // The temporary directory is keyed by the job id and is created before the base Start
            // runs.
            createTemporaryDirectory (this.jobID);

            setResultString("");

            retval = super.Start();
            s_logger.info (jobID + " ArchiveImpl::Start returns "+retval);
            return retval;
        }
        catch (Exception e)
        {
            handleException (e, "Start");
            return -1;
        }
    }
    
    /**
     * The mode is compared ignoring case here, as it is in ExecutePreProcessing.
     */
    protected void ExecutePostProcessing (boolean success)
    {
    	if (mode.equalsIgnoreCase(ArchiveImplParameterHandler.INTERPLAY_MODE))
    	{
    		ExecutePostProcessingRemote(success);
    	}
    	else
        {
    		ExecutePostProcessingLocal(success);
        }
    }
    /**
     * Does nothing unless the run succeeded. It reconnects to the source host and the archive host
     * and lets raInterface, left by pre-processing, update the archive database. The outcome is
     * logged on exit.
     */
    protected void ExecutePostProcessingRemote (boolean success)
    {
        if (!success)
            return;

        // Stays 2 when no branch below sets it. For example, an empty archive host records error
        // -5 but logs "exiting with 2".
        int result = 2;
        s_logger.info (jobID + " ArchiveImpl::PostProcessing entering()");

        IRemoteDbConnection onlineConn = null;
        IRemoteDbConnection amConn = null;

        try
        {
            onlineConn = new RemoteDbConnection();
            onlineConn.init (sourceHost, projectName);
            if (loginHelper (onlineConn))
            {
                amConn = new RemoteDbConnection();

                // The archive host is the one chosen during SendRequestToInterface, which may come
                // from the source connection or from the configured destination host.
                String amHostLocal = getAMHost();
                if (amHostLocal != null && amHostLocal.length() != 0)
                {
                    amConn.init (getAMHost(), getArchiveProjectName());
                    if (loginHelper (amConn))
                    {
                        // Relies on raInterface having been created by remote pre-processing. If
                        // it is null, the resulting exception goes to the catch block and the
                        // logged result is -1.
                        raInterface.postProcessing (onlineConn,
                                                    amConn,
                                                    mobid,
                                                    moniker);

                        result = raInterface.getLastError();
                        setLastErrorInternal (result, raInterface.getLastErrorString());
                        setResultString (raInterface.getResultString());
                        // Logging out and then nulling the reference means the finally block will
                        // not log out a second time.
                        amConn.logout();
                        amConn = null;
                    }
                    else
                    {
                        result = ArchiveRestoreErrorCodes.LOGIN_TO_AM_FAILED;
                        setLastErrorInternal (result, "Login to Archive Mgr Failed: " + amHostLocal);
                        amConn = null;
                    }
                }
                else
                    setLastErrorInternal (-5, "Please set archive hostname in the Archive Setting");
                onlineConn.logout();
                onlineConn = null;
            }
            else
            {
                result = ArchiveRestoreErrorCodes.LOGIN_TO_AB_FAILED;
                setLastErrorInternal (result, "Login to Online Asset Server Failed: " + sourceHost);
                onlineConn = null;
            }
        }
        catch (Exception e)
        {
            handleException (e, "ExecutePostProcessing");
            result = -1;
        }
        finally
        {
            // The finally block reaches only connections still non-null, which happens when an
            // exception interrupts the normal path.
            if (amConn != null)
                amConn.logout();

            if (onlineConn != null)
                onlineConn.logout();
        }

        s_logger.info (jobID + " ArchiveImpl::PostProcessing exiting with " + result);
    }
    /**
     * This is the local counterpart of post-processing: it opens only the archive host connection
     * and lets localImpl update the database with the mob id and moniker.
     */
    protected void ExecutePostProcessingLocal (boolean success)
    {
        if (!success)
            return;

        int result = 2;
        s_logger.info (jobID + " ArchiveImpl::ExecutePostProcessingLocal entering()");

        IRemoteDbConnection amConn = null;

        try
        {
            amConn = new RemoteDbConnection();

            // Local mode uses the configured destination host directly, because no source
            // connection exists from which to learn the archive host.
            String amHostLocal = destinationHost;
            if (amHostLocal != null && amHostLocal.length() != 0)
            {
                amConn.init (destinationHost, getArchiveProjectName());
                if (loginHelper (amConn))
                {
                    // Relies on localImpl created by ExecutePreProcessingLocal. A null worker ends
                    // in the catch block with result -1.
                    localImpl.postProcessing (amConn,                                    
                    		                mobid,
                                            moniker);

                    result = localImpl.getLastError();
                    setLastErrorInternal (result, localImpl.getLastErrorString());
                    setResultString (localImpl.getResultString());
                    amConn.logout();
                    amConn = null;
                }
                else
                {
                    result = ArchiveRestoreErrorCodes.LOGIN_TO_AM_FAILED;
                    setLastErrorInternal (result, "Login to Archive Mgr Failed: " + amHostLocal);
                    amConn = null;
                }
            }
            else
                setLastErrorInternal (-5, "Please set archive hostname in the Archive Setting");
            
        }
        catch (Exception e)
        {
            handleException (e, "ExecutePostProcessingLocal");
            result = -1;
        }
        finally
        {
            if (amConn != null)
                amConn.logout();
        }

        s_logger.info (jobID + " ArchiveImpl::ExecutePostProcessingLocal exiting with " + result);
    }
    /**
     * Picks the worker implementation for the resolved node through ArchiveAssetClassFactory,
     * passing the archive project name; a CommandFailedException from the factory passes to the
     * caller.
     */
    public ArchiveAssetInterface initializeArchiveAssetInterface (IDbObject topLevelNode)
    throws CommandFailedException
    {
        return ArchiveAssetClassFactory.create (topLevelNode, getArchiveProjectName());
    }

    /**
     * When a destination host is configured it overrides the archive host just learned from the
     * source connection.
     */
    protected void handleDifferentAM()
    {
        //use the configured archive host when one is given
        if(destinationHost != null && destinationHost.length()>0)
        setAMHost(destinationHost);
    }

    /**
     * Sets the archive host, logs into it, configures raInterface with this job's settings and
     * runs it with both connections, then copies its error and result. Exceptions from the run
     * pass to ExecutePreProcessingRemote, after the finally block has logged out.
     */
    protected void SendRequestToInterface (IRemoteDbConnection onlineConnection,
                                           IDbObject topLevelNode)
    throws CommandFailedException, OperationVetoException, IOException
    {
        String dbPath = topLevelNode.getPath();
        s_logger.info (jobID + " ArchiveImpl::SendRequestToInterface() DbPath=" + dbPath);

        // This order matters: the host read from the source connection is set first, so that
        // handleDifferentAM can replace it.
        setAMHost (onlineConnection);
        handleDifferentAM();

        String amHost = getAMHost();
        s_logger.info (jobID + " ArchiveImpl::SendRequestToInterface(), amHost=" + amHost);

        if (amHost != null && amHost.length() != 0)
        {
            IRemoteDbConnection amConn = null;

            try
            {
                amConn = new RemoteDbConnection();

                s_logger.info (jobID + " ArchiveImpl::SendRequestToInterface(), init connection to " + amHost);
                amConn.init (amHost, getArchiveProjectName());
                
                s_logger.info (jobID + " ArchiveImpl::SendRequestToInterface(), logging to " + amHost + " using (" + username + ")");

                if (loginHelper (amConn))
                {
                	s_logger.info (jobID + " login to " + amHost + " successful");

                	// A fresh session id is generated for every request.
                	String sessionID = Util.generateSessionID();                	
                    raInterface.setPartition (partition);
                    raInterface.setTempDirectory (tempDir);
                    raInterface.setResolution (resolution);
                    raInterface.setSourceHost (sourceHost);
                    raInterface.setDestinationFolder (destinationFolder);
                    raInterface.setSessionID(sessionID);
                    raInterface.setDETInterface (det);
                    raInterface.setJobID (jobID);
                    raInterface.setSkipMotionEffect (skipMotionEffect);

                    // execute runs only after every setter above, so the worker sees the full job
                    // configuration.
                    raInterface.execute (onlineConnection, amConn, topLevelNode);

                    setLastErrorInternal (raInterface.getLastError(), raInterface.getLastErrorString());
                    setResultString (raInterface.getResultString());
                    
                    amConn.logout();
                    amConn = null;
                }
                else
                {
                    setLastErrorInternal (-5, "Login to Online Asset Server Failed: " + amHost);
                }
            }
            finally
            {
                if (amConn != null)
                    Util.noExceptionLogout (amConn);
            }
        }
        else
        {
            setLastErrorInternal (-5, "Please set archive hostname in the Archive Setting or profile");
        }

    }

    /**
     * Chooses the remote or local pre-processing path from the mode, ignoring case.
     */
    protected void ExecutePreProcessing()
    {
        if (mode.equalsIgnoreCase(ArchiveImplParameterHandler.INTERPLAY_MODE))
        {
        	ExecutePreProcessingRemote();
        }
        else
        {
        	ExecutePreProcessingLocal();
        }
    }
    /**
     * Reads the asset list from the input file, logs into the destination host and runs a new
     * local worker on the list with the segment size. Failures are recorded and the temporary
     * files are cleaned up.
     */
    protected void ExecutePreProcessingLocal()
    {
    	List<AvidAssetFileInfo> fileList = null;
    	
    	try
    	{
		    // If parsing fails, the exception is only logged: fileList stays null and the local
		    // worker still runs with it.
		    fileList = LocalInputMonikerFileParser.getInstance().execute(new File(inputFile));
    	}
    	catch (Exception ex)
    	{
    		s_logger.log(Level.SEVERE, jobID + " ArchiveImpl::ExecutePreProcessingLocal caught exception ", ex);	
    	}
		// A new worker is created on every run, before login, so local post-processing and cleanup
		// find it even when a later step fails.
		localImpl = new ArchiveAvidAssetLocalImpl();
		IRemoteDbConnection amConn = null;
        
        try
        {
        	amConn = new RemoteDbConnection();

            s_logger.info (jobID + " ArchiveImpl::SendRequestToInterface(), init connection to " + destinationHost);
            amConn.init (destinationHost,getArchiveProjectName() );
            
            s_logger.info (jobID + " ArchiveImpl::SendRequestToInterface(), logging to " + destinationHost + " using (" + username + ")");

            if (loginHelper (amConn))
            {
            	s_logger.info (jobID + " login to " + destinationHost + " successful");
            	
            	String sessionID = Util.generateSessionID();
            	     	         
            	localImpl.setPartition (partition);            	          	
            	localImpl.setTempDirectory (tempDir);            	          	
            	localImpl.setSourceHost (sourceHost);
            	localImpl.setDestinationFolder (destinationFolder);
            	localImpl.setSessionID(sessionID);
            	localImpl.setDETInterface (det);
            	localImpl.setJobID (jobID);
            	
            	localImpl.execute(amConn, fileList, segmentSize );
            
            	setLastErrorInternal (localImpl.getLastError(), localImpl.getLastErrorString());
                setResultString (localImpl.getResultString());
                
                amConn.logout();
                amConn = null;
            }
            else
            {
                setLastErrorInternal (-5, "Login to Online Asset Server Failed: " + destinationHost);
            }
        }
        catch (CustomStatusException e)
        {
            s_logger.info (jobID + " ArchiveImpl::ExecutePreProcessing Failed because of CustomStatusException: " + e.getMessage());
            s_logger.severe (Util.getStackTraceAsString(e));
            setResultString(e.getMessage());
            setLastErrorInternal (-3, e.getMessage());
            cleanup();
            return;
        }
        catch (CommandFailedException e)
        {
            handleException (e, "ExecutePreProcessing");
            cleanup();
            return;
        }
        catch (OperationVetoException e)
        {
            handleException (e, "ExecutePreProcessing");
            cleanup();
            return;
        }
        catch (Exception e)
        {
            handleException (e, "ExecutePreProcessing");
            cleanup();
            return;
        }
        finally
        {
            if (amConn != null)
            {               
                Util.noExceptionLogout (amConn);
            }
        }
        
    }
    /**
     * Logs into the source host, resolves the top-level node from the mob id or moniker, builds
     * raInterface for it and sends the request on to the archive host. Failures are recorded and
     * followed by cleanup.
     */
    protected void ExecutePreProcessingRemote()
    {
        IRemoteDbConnection conn = null;
        try
        {
            s_logger.info (jobID + " ExecutePreProcessing()");

            //Get EnvironmentVars
            String SYSKEY = AmqServiceProxyFactory.class.getName()
                    + ".defaultTimeout";
            // Both values come from JVM system properties named after AmqServiceProxyFactory, with
            // defaults of 30000 and 0. Here they are only logged.
            long configuredDefaultTimeout = Long.getLong(SYSKEY, 30000L).longValue();
            s_logger.info("MI configuredDefaultTimeout=" + configuredDefaultTimeout);

            String SYSKEY2 = AmqServiceProxyFactory.class.getName()
                    + ".maxRetryCount";
            Integer configuredMaxRetryCount = Integer.getInteger(SYSKEY2, 0);
            s_logger.info("MI configuredMaxRetryCount=" + configuredMaxRetryCount);

            conn = new RemoteDbConnection();

            s_logger.info (jobID + " ArchiveImpl::ExecutePreProcessing(), init connection to " + sourceHost);
            conn.init (sourceHost, projectName);

            s_logger.info (jobID + " ArchiveImpl::ExecutePreProcessing(), logging to " + sourceHost + " using (" + username + ")");

            if (loginHelper (conn))
            {

                s_logger.info (jobID + " Login succeeded(" + username + ") and resolving moniker=" + moniker);
                IDbObject topLevelNode = DbObjectFactory.getInstance().create (conn, mobid, moniker);

                // A node that cannot be resolved becomes a CommandFailedException, which the
                // handler below records as error -3 followed by cleanup.
                if (topLevelNode == null)
                    throw new CommandFailedException ("The selected node is null");

                // raInterface must exist before SendRequestToInterface, which configures it and
                // runs it.
                raInterface = initializeArchiveAssetInterface (topLevelNode);

                SendRequestToInterface (conn, topLevelNode);

                conn.logout();
                conn = null;
            }
            else
            {
                // A failed source login records -2 without throwing, so cleanup is not called on
                // this path.
                setLastErrorInternal (-2,  "Login to Online AlienBrain Server Failed");
            }
        }
        catch (CustomStatusException e)
        {
            s_logger.info (jobID + " ArchiveImpl::ExecutePreProcessing Failed because of CustomStatusException: " + e.getMessage());
            s_logger.severe (Util.getStackTraceAsString(e));
            setResultString(e.getMessage());
            setLastErrorInternal (-3, e.getMessage());
            cleanup();
            return;
        }
        catch (CommandFailedException e)
        {
            handleException (e, "ExecutePreProcessing");
            cleanup();
            return;
        }
        catch (OperationVetoException e)
        {
            handleException (e, "ExecutePreProcessing");
            cleanup();
            return;
        }
        catch (Exception e)
        {
            handleException (e, "ExecutePreProcessing");
            cleanup();
            return;
        }
        finally
        {
            if (conn != null)
            {               
                Util.noExceptionLogout (conn);
            }
        }
    }
    /**
     * Acts only when Util.isDeleteTemp allows it. It lets each existing worker clean up first,
     * then deletes the job's temporary directory recursively.
     */
    protected void cleanup()
    {
        s_logger.fine (jobID + " ArchiveImpl::cleanup()");

        if (Util.isDeleteTemp())
        {
            if (raInterface != null)
            {
                raInterface.cleanup();
            }
            if (localImpl != null)
            {
                localImpl.cleanup();
            }

            Util.recursiveDelete (tempDir, 0L);
        }
    }

    /**
     * The base flag, read by the status loop, is always set; a true flag is also forwarded to
     * raInterface once it exists.
     */
    public synchronized void setCancelFlag(boolean cancelFlag)
    {
        s_logger.info ("ArchiveImpl::setCancelFlag("+cancelFlag+")");
        // The base flag is set before raInterface is told, and a false flag is never forwarded to
        // it.
        super.setCancelFlag(cancelFlag);
        if (cancelFlag)
        {
            if (raInterface != null)
            {
                s_logger.info ("ArchiveImpl::setCancelFlag calling interface setCancel()");
                raInterface.setCancel();
            }
        }
    }

}
