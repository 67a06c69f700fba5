/*
 * Restores an asset from an archive project or an online project into a destination project and
 * workspace, driven by the parameters in paramTable. Start reads and checks the parameters,
 * normalizes the destination folder, moniker and mob id, creates the job's temp directory and then
 * hands over to ArchiveMgrBase.Start. The pre-processing hook finds the top-level node in the
 * source project and builds a RestoreAssetInterface for it. That interface then runs the restore,
 * either against archive-engine connections when source and destination share a host, or against a
 * separate destination project. The post-processing hook parses the XML from det, lets the same
 * interface finish on the destination, stamps the last restore date on the archive asset and may
 * trigger dynamic relink. raInterface, assetID, fps, drsHost, drOffFlag, UNCWorkspace and
 * freeDiskSpace are set in pre-processing and read later, and the post-processing, status and
 * cancel hooks act on raInterface only once it exists.
 */
package com.dratetro.dms.archivemgr.restore;

import com.dratetro.dms.archivemgr.ArchiveMgrBase;
import com.dratetro.dms.archivemgr.db.DbIsisNameRetriever;
import com.dratetro.dms.archivemgr.db.IRemoteDbConnection;
import com.dratetro.dms.archivemgr.db.RemoteDbConnection;
import com.dratetro.dms.archivemgr.det.DETFileXMLParser;
import com.dratetro.dms.archivemgr.det.DefaultDETImpl;
import com.dratetro.dms.archivemgr.dr.DynamicRelinkAAFCmd;
import com.dratetro.dms.archivemgr.util.ArchiveRestoreErrorCodes;
import com.dratetro.dms.archivemgr.util.CustomStatusException;
import com.dratetro.dms.archivemgr.util.IProcessDestinationFolderStrategy;
import com.dratetro.dms.archivemgr.util.ProcessDestinationFolderStrategyFactory;
import com.dratetro.dms.archivemgr.util.UNCWorkspaceNameConverter;
import com.dratetro.dms.archivemgr.util.Util;
import com.dratetro.workgroup.abplugins.util.AvPropertyKeys;
import com.dratetro.workgroup.abplugins.util.AvUtil;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.nxn.JXDK.AbstractAssetFileNode;
import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.DbNode;
import net.nxn.JXDK.MonikerNotFoundException;
import net.nxn.JXDK.Node;
import net.nxn.JXDK.OperationVetoException;
import net.nxn.JXDK.PropertyKey;
import net.nxn.common.Instant;

/**
 * Management class to restore an AVID asset from an archive or online workgroup
 * into a destination workgroup (Restore action)
 */
public class RestoreImpl extends ArchiveMgrBase {
	private static final Logger s_logger = Logger.getLogger(RestoreImpl.class.getPackage().getName());

	private String sourceHost;
	private String srcProjectName;
	/**
	 * Destination workspace from the parameters; it may hold a UNC path or a plain workspace name,
	 * and VerifyWorkspacename resolves either form.
	 */
	private UNCWorkspaceNameConverter workspace;

	// restore destination information
    private String UNCWorkspace;
	/**
	 * -1 when the free space is unknown; otherwise the value read through det, passed unchanged to
	 * raInterface.
	 */
	private long freeDiskSpace = 0;
    private int partialRestore;
    /**
     * Name of the top-level source node, used later to find the archive asset and for dynamic
     * relink.
     */
    private String assetID;
    /**
     * Frame rate read from the source node's FPS property, empty when the property is absent; it
     * is only used for dynamic relink.
     */
    private String fps = "";
    /**
     * Optional archive engine hosts; any non-empty one switches online restores to the
     * multi-engine path.
     */
    private String primaryAE = null,secondaryAE=null,tertiaryAE=null;
    /**
     * Created per job in ExecutePreProcessing and null until then, so every later hook checks for
     * null before using it.
     */
    RestoreAssetInterface raInterface = null;
    
    /**
     * Both fields are derived by splitDestinationFolderPath from destinationFolder; the project
     * name selects the destination connection in post-processing.
     */
    private String destProjectName = null;
    private String destFolderPath = null;
    /**
     * Once true, GetParam stops copying the result string from raInterface, so the result set
     * during post-processing is kept.
     */
    private boolean inPostProcessingStep=false;
    /**
     * Read from the project's DRSHost property, but only when relink is switched on.
     */
    String drsHost = null;
    private static String DROffFlag = "DROff";
    private static PropertyKey DROffFlagPropertyKey = PropertyKey.get(DROffFlag);
    /**
     * Dynamic relink stays off unless the project's DROff property is read as false in
     * retrieveDrsHostName.
     */
    boolean drOffFlag = true;
    PropertyKey DRSHostKey = PropertyKey.get("DRSHost", 0);

	public RestoreImpl() {
		super();
		// det is shared: raInterface receives it in pre-processing, and its result XML is parsed
		// in post-processing.
		det = new DefaultDETImpl();
	}

		
	/**
	 * If Util.isDeleteTemp does not allow deletion, the job's temp directory stays on disk; the
	 * interface's own cleanup runs in either case.
	 */
	@Override
	protected void cleanup() {
		s_logger.fine(jobID + " RestoreImpl::cleanup()");
		if( Util.isDeleteTemp()) {
			Util.recursiveDelete(tempDir, 0);
		}
		if( null != raInterface) {
			raInterface.cleanup();
		}	
	}

	/**
	 * Sets UNCWorkspace and freeDiskSpace. A UNC input supplies the path and host directly;
	 * otherwise the storage server name and UNC path are looked up through the given connection.
	 * It must run before raInterface receives the destination workspace values.
	 */
	protected void VerifyWorkspacename(IRemoteDbConnection onlineConn) throws OperationVetoException, CommandFailedException {
		String ssDestname;
		s_logger.fine(jobID + " RestoreImpl::VerifyWorkspacename");
		if (workspace.isInputValidUNC()) {
			UNCWorkspace = workspace.getUnc();
			ssDestname = workspace.getHostname();
		} else {
			DbIsisNameRetriever retriever = new DbIsisNameRetriever();
			retriever.execute(onlineConn, workspace.getWs());
			ssDestname = retriever.getStorageServerName();
			UNCWorkspace = retriever.getUncWorkspace();
		}

		//TODO if the workspace is invalid, this line will throw an exception

		Util.verifyWorkspaceIsWritable(ssfCF, UNCWorkspace,
				"please check workspace name in profile");

		try {
			// Free space is only queried with username and password. With a token it is -1, as
			// when it cannot be read, which skips the free-space check.
			if (null == token) {
				freeDiskSpace = det.getFreeSpaceFromWorkspace(ssDestname,
					username, password, workspace.getWs());
			} else {
				s_logger.info("Using token and cannot check for free space on shared storage");
				freeDiskSpace = -1;
			}
		} catch (CommandFailedException e) {
			s_logger.log(Level.SEVERE,
					"RestoreImpl::VerifyWorkspacename failed to retrieve free diskspace",
					e);
			// A value of -1 marks that the free space could not be read.
			freeDiskSpace = -1;
		}
	}
	
	
	/**
	 * Copies every parameter into fields. It returns 0, or returns 20 with the error recorded when
	 * a required value is missing. Null or empty secrets are logged as they are, and anything else
	 * is logged as ****.
	 */
	private int setupParameters() {
		RestoreImplParameterHandler handler = new RestoreImplParameterHandler(paramTable);
		handler.execute();
		sourceHost = handler.getSourceHost();
		destinationHost = handler.getDestinationHost();
		username = handler.getUsername();
		password = handler.getPassword();
		destinationFolder = handler.getDestinationFolder();
		moniker = handler.getMoniker();
		primaryAE = handler.getPrimaryAE();
		secondaryAE=handler.getSecondaryAE();
		tertiaryAE=handler.getTertiaryAE();
		mobid = handler.getMobid();
		workspace = handler.getWorkspace();
		resolution = handler.getResolution();
		srcProjectName = handler.getSrcProjectName();
		tempDir = handler.getTempDir();
		jobID = handler.getJobID();
		partialRestore = handler.getPartialRestore(); 
		token = handler.getToken();
		
		setResultString("");
		
		// checkParameters returns true when something is missing, which is the failing branch.
		if (checkParameters()) {
			// secrets are only reported as present or missing
			String maskedPassword = Util.isNullOrEmpty(password) ? password : "****";
			String maskedToken = Util.isNullOrEmpty(token) ? token : "****";
			s_logger.info("RestoreImpl::sourceHost=" + sourceHost);
			s_logger.info("RestoreImpl::srcProjectName=" + srcProjectName);
			s_logger.info("RestoreImpl::destinationHost=" + destinationHost);
			s_logger.info("RestoreImpl::username=" + username);
			s_logger.info("RestoreImpl::password=" + maskedPassword);
			s_logger.info("RestoreImpl::destinationFolder="
					+ destinationFolder);
			s_logger.info("RestoreImpl::moniker=" + moniker);
			s_logger.info("RestoreImpl::mobid=" + mobid);
			s_logger.info("RestoreImpl::workspace=" + workspace);
			s_logger.info("RestoreImpl::partialRestore="+partialRestore);			
			s_logger.info("RestoreImpl::resolution="+resolution);
			s_logger.info("RestoreImpl::tempDir="+tempDir);	
			s_logger.info("RestoreImpl::token="+maskedToken);	

			String tmpString = "Parameter missing, srcH=" + sourceHost
                    + ",srcPrj=" + srcProjectName
					+ ",destHost=" + destinationHost 
					+ ",user=" + username
					+ ",pwd=" + maskedPassword
					+ ",token=" + maskedToken
					+ ",destFolder=" + destinationFolder
					+ ",moniker=" + moniker 
					+ ",ws=" + workspace
					+ ",pRestore=" + partialRestore
					+ ",res=" + resolution
					+ ",tDir=" + tempDir
					;

			setLastErrorInternal(20,tmpString);
			return 20;
		}
		return 0;
	}

	/**
	 * True when any required value is missing: the first set, destinationFolder, workspace or its
	 * UNC, or resolution. Moniker and mobid are missing only when both are, because either one is
	 * enough.
	 */
	private boolean checkParameters() {
		boolean parameterCheck = checkFirstSetOfParameters();
		return parameterCheck
				|| Util.isNullOrEmpty(destinationFolder)
				|| (Util.isNullOrEmpty(moniker) && Util.isNullOrEmpty(mobid))
				|| workspace == null
				|| Util.isNullOrEmpty(workspace.getUnc())
				||Util.isNullOrEmpty(resolution)
				;
	}

	/**
	 * Credentials are judged together by Util.isCredentialNotPresent over username, password and
	 * token.
	 */
	private boolean checkFirstSetOfParameters() {
		boolean parameterCheck = Util.isNullOrEmpty(sourceHost) ||Util.isNullOrEmpty(srcProjectName)||
				Util.isNullOrEmpty(destinationHost)||
				Util.isCredentialNotPresent(username, password, token);
		return parameterCheck;
	}

	/**
	 * Both the result string and the last error receive the full stack trace, under
	 * EXCEPTION_EXCEPTION_CAUGHT.
	 */
	protected void handleException(Exception e, String methodName) {
		s_logger.log(Level.SEVERE, jobID + " RestoreImpl::" + methodName + " Failed ",  e);
		setResultString(Util.getStackTraceAsString(e));
		setLastErrorInternal(ArchiveRestoreErrorCodes.EXCEPTION_EXCEPTION_CAUGHT,
				Util.getStackTraceAsString(e));
	}

	@Override
	public int Start() {
		int retval = -1;
		// Reset on each run so that GetParam again reads the live result from raInterface.
		inPostProcessingStep=false;
		try {
			s_logger.info("RestoreImpl::Start(" + this + ")");
			setLastErrorInternal(0,"");

			retval = setupParameters();
			if (0 != retval) {
				return retval;
			}
			// The strategy may rewrite all three values, and later steps use only its outputs.
			IProcessDestinationFolderStrategy strategy = ProcessDestinationFolderStrategyFactory.getInstance().create(false);
			strategy.execute(destinationFolder, moniker, mobid);

			destinationFolder = strategy.getDestinationFolder();
			moniker = strategy.getMoniker();			
			mobid = strategy.getMobid();			

            createTemporaryDirectory(jobID);

			// The base run's return value is passed through unchanged; any exception on the way
			// becomes -1 after handleException.
			retval = super.Start();
			s_logger.info(jobID + " RestoreImpl::Start returns " + retval);
			return retval;
		} catch (Exception e) {
			handleException(e, "Start");
		}
		return -1;
	}

	/**
	 * Splits at the first slash only. For example, "ProjA/Clips/Day1" gives project "ProjA" and
	 * folder "Clips/Day1". Both "ProjA" (no second part) and "ProjA/" (an empty second part)
	 * throw, because a folder below the project is required.
	 */
	private void splitDestinationFolderPath() throws CommandFailedException {
		String pathArray[] = destinationFolder.split("/", 2);
		destProjectName = pathArray[0];
		destFolderPath = pathArray.length > 1 ? pathArray[1] : null;
		s_logger.fine(jobID + " RestoreImpl::destProjectName=" +
				destProjectName + ", destFolderPath=" + destFolderPath );
		
		if( destFolderPath==null || destFolderPath.length()==0) {
			throw new CommandFailedException("Destination Folder is not selected and is empty");
		}
	}
	
	
	/**
	 * Stamps LASTRESTOREDDATEFORWARD with the current time on the asset matching assetID in the
	 * archive project. Every failure, including an empty host, is caught and only logged at fine
	 * level, so this step never fails the restore.
	 */
	private void UpdateArchiveRestoredTime(IRemoteDbConnection onlineConn) throws CommandFailedException, OperationVetoException {
		IRemoteDbConnection amConn = null;
		// Started from the archive-manager server, that server is the archive-manager host.
		String amHost = isRestoringFromOnlineDb() ? getAMHost() : sourceHost;
		try {
			if( amHost.length() >0) {
			    amConn = new RemoteDbConnection();
			    amConn.init(amHost,getArchiveProjectName());
			    if(loginHelper(amConn)) {
			    	// When several assets match the id, only the first one in the list is stamped.
			    	List<AbstractAssetFileNode> aList = AvUtil.fastMobIDLookup(amConn.getProjectNode(),assetID);
			    	if (aList.size()>0){
						Node node=Util.resolveDbNode(aList.get(0));
						if(node!=null){
							node.properties().set(AvPropertyKeys.LASTRESTOREDDATEFORWARD, Instant.valueOf(new Date()));
						}
						else{
							s_logger.fine("Cannot find node for id="+assetID);
						}
					}
					else{
						s_logger.fine("Cannot find node for id="+assetID);
					}
			    }
			    else {
			    	s_logger.fine("Cannot login to archive manager host="+amHost);
			    }
				
		   }
		   else{
			   throw new CommandFailedException("Please configure archive setting to the archive manager host");
		   }
		} catch (Exception e) {
			s_logger.fine("Failed to update the restored date, " + Util.getStackTraceAsString(e));
		}
		finally{
			// Runs whether or not the stamp succeeded, because amConn is non-null once created.
			if(amConn!=null){
			amConn.logout();
			}
		}
	}
	

     // relinks the restored clip on the online server, unless DROff is set on the project
     void doDR(IRemoteDbConnection onlineConn) throws CommandFailedException {
        // drOffFlag keeps its default of true unless retrieveDrsHostName read DROff as false.
        if (drOffFlag)
            return;
        try {
            // Uses the online connection's host, the job's credentials and drsHost; any failure is
            // rethrown as CommandFailedException and ends post-processing through handleException.
            DynamicRelinkAAFCmd.getInstance(onlineConn.getHost(), username, password, drsHost).execute(assetID, jobID, fps, resolution);
        } catch (Exception e) {
            throw new CommandFailedException("Dynamic relink failed for " + assetID, e);
        }
     }
	
	/**
	 * Does nothing unless the transfer succeeded. It parses det's XML and hands it to raInterface;
	 * a null XML is recorded as FAILURE_IN_PARSING_RETURN_XML.
	 */
	@Override
	protected void ExecutePostProcessing(boolean success) {
		if( !success )
			return;
		
		s_logger.fine(jobID + " RestoreImpl::PostProcessing entering()");
		IRemoteDbConnection onlineConn = null;
		try {
			String xml = det.getResult();
			s_logger.info(jobID + " RestoreImpl::PostProcessing xml=" + xml);

			if( xml != null ) {
				// parse xml
				Reader xmlStringReader = new StringReader(xml);
				DETFileXMLParser parser = new DETFileXMLParser(xmlStringReader);
				parser.parse();

				// Without raInterface the XML is parsed, but nothing else happens.
				if( null != raInterface ) {

					onlineConn = executePostProcessingAux(parser);
				}
			}
			else {
			    // Set before the error so that GetParam reports this message instead of
			    // raInterface's result.
			    inPostProcessingStep=true;
				String errMsg = "RestoreImpl::PostProcessing Failed because vendor XML returned null";
				s_logger.severe(errMsg);
				setResultString(errMsg);
				setLastErrorInternal(ArchiveRestoreErrorCodes.FAILURE_IN_PARSING_RETURN_XML, errMsg);
			}
		} catch (Exception e) {
			handleException(e, "PostProcessing");
		}
		finally {
			if (onlineConn != null)
				onlineConn.logout();
		}
	}

	/**
	 * Logs in to the destination project and runs post-processing there. The method logs out
	 * itself on every path, returns null whenever it returns, and rethrows any exception after
	 * logging out.
	 */
	private IRemoteDbConnection executePostProcessingAux(
			DETFileXMLParser parser) throws CommandFailedException,
			OperationVetoException {
		
		IRemoteDbConnection onlineConn = new RemoteDbConnection();
		onlineConn.init(destinationHost, destProjectName);

		if( loginHelper(onlineConn) ) {

			try {
				raInterface.postProcessing(onlineConn, parser);
				// The interface's error is copied before relink, so a later relink failure
				// replaces it through handleException.
				setLastErrorInternal(raInterface.getLastError(), raInterface.getLastErrorString());
				inPostProcessingStep=true;

				// Failures in this step are swallowed inside the method, so relink still runs.
				UpdateArchiveRestoredTime(onlineConn);

				doDR(onlineConn);
			
				setResultString(raInterface.getResultString());
			} catch (Exception e) {
				onlineConn.logout();
				throw e;
			}

			onlineConn.logout();
			onlineConn = null;    
		}
		else {
		    inPostProcessingStep=true;
			setLastErrorInternal(ArchiveRestoreErrorCodes.LOGIN_TO_AB_FAILED,
					"Login to Online Asset Server Failed");
			onlineConn = null;    
		}
	     
		return onlineConn;
	}
	
	/**
	 * Protected, so a subclass can supply another interface; by default the factory picks one from
	 * the top-level node.
	 */
	protected RestoreAssetInterface initializeRestoreAssetInterface(DbNode topLevelNode) throws CommandFailedException {
		
		return RestoreAssetClassFactory.create(topLevelNode);	
	}

	/**
	 * Reads DROff (default true) from the project node; only when it is false is DRSHost read and
	 * raInterface told to relink. Any error becomes a CustomStatusException, which
	 * ExecutePreProcessing records as error -3. raInterface must already exist.
	 */
	void retrieveDrsHostName(IRemoteDbConnection conn) throws CustomStatusException {
        try {
            drOffFlag = conn.getProjectNode().properties().getBoolean(DROffFlagPropertyKey,true);
            if (drOffFlag ==true)
                return;
            drsHost = conn.getProjectNode().properties().getString(DRSHostKey);
            raInterface.setDrsFlag(true);
        } catch (Exception e) {
            s_logger.log(Level.SEVERE, jobID + " RestoreImpl::retrieveDrsHostName failed on " + DRSHostKey, e);
            throw new CustomStatusException(e.getMessage() + " Please set dynamic relink hostname(DRSHost) on the Interplay Engine");
        }
    }

	/**
	 * Requires Start to have filled the fields. It logs in to the source, resolves the node,
	 * configures raInterface and then takes the online or the archive path. On any exception it
	 * records the error and calls cleanup.
	 */
	@Override
	protected void ExecutePreProcessing() {
		RemoteDbConnection srcConn = null;
		IRemoteDbConnection amConn = null;
		IRemoteDbConnection destConn = null;
		try {
			s_logger.info(jobID + " RestoreImpl::ExecutePreProcessing()");

			// Fails before any login when no folder follows the project name.
			splitDestinationFolderPath();

			// ############ source Host/WG Info
			String sessionID = Util.generateSessionID();

			srcConn = new RemoteDbConnection();
			srcConn.init(sourceHost,srcProjectName);

			if (loginHelper(srcConn)) {
				s_logger.info(jobID + " RestoreImpl::Login succeeded(" +
						sourceHost + "," + username + ")");

				DbNode topLevelNode = retrieveTopNode(srcConn);

				if (topLevelNode == null) {
					throw new CommandFailedException("Failed to find node in source workgroup");
				}
                
				// The node name serves later as the asset id for the archive lookup and for
				// relink.
				assetID =  topLevelNode.getName();
				fps = topLevelNode.properties().getString(AvPropertyKeys.FPS, "");

				raInterface = initializeRestoreAssetInterface(topLevelNode); 

				// Initialize interface
				raInterface.setResolution(resolution);
				raInterface.setTempDirectory(tempDir);
				raInterface.setPartialRestore(partialRestore);
				raInterface.setDestinationFolder(destFolderPath);
				raInterface.setJobID(jobID);
				raInterface.setSessionID(sessionID);
				raInterface.setDETInterface(det);

				// Online restores read relink settings from the source project; archive restores
				// read them from the destination project inside setupRAInterface.
				if (isRestoringFromOnlineDb()) {
					// ############ ALL source and destination are in Online DB
					s_logger.info(jobID + " Initiated restore from online workgroup srcProjectName=" +
						srcProjectName);
					retrieveDrsHostName(srcConn);
					amConn = callRestoreInterfaceMultiAM(srcConn, topLevelNode);
				} else {
					destConn = setupRAInterface(srcConn, topLevelNode);
				}
				srcConn.logout();
			} else {
				setLastErrorInternal(ArchiveRestoreErrorCodes.LOGIN_TO_AB_FAILED,
						"Login to Online database Server Failed");
			}
			// Nulling srcConn after its logout lets the finally block skip it; on an exception
			// srcConn stays set and the finally block logs it out.
			srcConn = null;
		}
		catch (CustomStatusException e) {
			// Only the exception message becomes the result and error text, with code -3, unlike
			// the stack trace used for other exceptions.
			s_logger.log(Level.SEVERE, jobID + " RestoreImpl::restoreFromArchive Failed",  e);
			setResultString(e.getMessage());
			setLastErrorInternal(-3,e.getMessage());
			cleanup();
		}		
		catch (Exception e) {
			// checked exception or unexpected run time exception
			handleException(e, "restoreFromArchive");
			cleanup();
		}
		finally {
			//logout if anything was not logged out
			if (srcConn != null) {
				srcConn.logout();
			}
			
			if( destConn != null ) {
				destConn.logout();
			}

			if( amConn != null ) {
				amConn.logout();
			}			
		}
		
		s_logger.info(jobID + " RestoreImpl::ExecutePreProcessing() done");
	}

	/**
	 * For example, sourceHost "eng1" and destinationHost "ENG1" with a source project other than
	 * the archive project gives true; with different hosts, or with the archive project as source,
	 * it gives false.
	 */
	private boolean isRestoringFromOnlineDb() {
		return sourceHost.equalsIgnoreCase(destinationHost) 
			&& !srcProjectName.equalsIgnoreCase(getArchiveProjectName() );
	}

	/**
	 * Restores from the archive project into another project: logs in to the destination and reads
	 * RESTORE_DUP_DIRECT directly from its project node, then the relink settings and the
	 * workspace. It then runs raInterface with the destination connection first and the source
	 * connection second, logs out itself and returns null.
	 */
	private IRemoteDbConnection setupRAInterface(RemoteDbConnection srcConn,
			DbNode topLevelNode) throws CommandFailedException,
			CustomStatusException, OperationVetoException, IOException {
		// ############ Destination WG Info
		s_logger.info(jobID + " Initiated restore from Archive nearline or deep archive, srcProjectName=" +
				srcProjectName + ", destProjectName=" + destProjectName);

		IRemoteDbConnection destConn = new RemoteDbConnection();
		destConn.init(destinationHost, destProjectName);

		if (loginHelper(destConn)) {
			
			try {
				boolean alwaysArchiveRestore = destConn.getProjectNode()
	                    .properties().direct().getBoolean(AvPropertyKeys.RESTORE_DUP_DIRECT, false);
	            retrieveDrsHostName(destConn);
				s_logger.info(jobID + " RestoreImpl::Login succeeded(" + destinationHost
						+ "," + username + ")" + ", alwaysArchiveRestore="
						+ alwaysArchiveRestore);

				VerifyWorkspacename(destConn);

				raInterface.setAlwaysArchiveRestore(alwaysArchiveRestore);
				raInterface.setDestinationWorkspace(UNCWorkspace);
				raInterface.setDestinationNonUNCWorkspace(workspace.getWs());
				raInterface.setDestinationFreeDiskSpace(freeDiskSpace);
				raInterface.execute(destConn, srcConn, topLevelNode);
				setLastErrorInternal(raInterface.getLastError(), raInterface.getLastErrorString());
				setResultString(raInterface.getResultString());
			} catch (Exception e) {
				destConn.logout();
				throw e;
			}

		} else {
			setLastErrorInternal(ArchiveRestoreErrorCodes.LOGIN_TO_AB_FAILED,
					"Login to Destination database Server Failed");
		}
		destConn.logout();
		destConn = null;
		return destConn;
	}

	/**
	 * Looks up by mobid and moniker first. On MonikerNotFoundException it retries by moniker
	 * alone.
	 */
	private DbNode retrieveTopNode(IRemoteDbConnection srcConn)
			throws CommandFailedException, OperationVetoException {
		DbNode topLevelNode = null;
		try {
			s_logger.info(jobID + " RestoreImpl::resolveNodeFromIDOrMonikerWithRetry(" +
					mobid + "," + moniker + ")");
			// moniker and mobid not cleared as we retry 
			topLevelNode = Util.resolveNodeFromIDOrMonikerWithRetry(srcConn,mobid,moniker);
		} catch (MonikerNotFoundException notFoundException) {
			s_logger.log(Level.INFO, jobID + " RestoreImpl::resolveNodeFromIDOrMonikerWithRetry failed retry with moniker",
					notFoundException);
			
			// try finding it by searching using moniker
			topLevelNode = Util.resolveNodeFromIDOrMonikerWithRetry(srcConn, "",moniker);
			// A node found by moniker alone is kept only if its name equals mobid; with a null
			// mobid it is always dropped.
			if( topLevelNode != null && !topLevelNode.getName().equals(mobid)){
				// not the same clip
				s_logger.info(jobID + " RestoreImpl::resolveNodeFromIDOrMonikerWithRetry not the same clip");
				topLevelNode = null;
			}
		}
		return topLevelNode;
	}

	/**
	 * True when at least one of the three engine hosts is non-null and non-empty.
	 */
	private boolean useMultipleAMs() {		
		return (primaryAE!=null && primaryAE.length()>0) 
				|| (secondaryAE!=null && secondaryAE.length()>0) 
				|| (tertiaryAE!=null && tertiaryAE.length()>0);
	}

	/**
	 * Opens one connection per non-empty host in primary, secondary, tertiary order. A host whose
	 * login returns false is skipped, so the list may be empty. A CommandFailedException logs out
	 * the connections already opened and is rethrown with the host name.
	 */
	private List<RemoteDbConnection> retrieveMultiAMConnections(String[] amHostList) throws OperationVetoException, CommandFailedException {
		
		List<RemoteDbConnection> connList = new ArrayList<RemoteDbConnection>(amHostList.length);
		for(int i=0;i<amHostList.length;i++) {
			String amHost = amHostList[i];
			
			if (amHost!=null && amHost.length() > 0) {
				RemoteDbConnection amConn =  new RemoteDbConnection();
				try {
					amConn.init(amHost, getArchiveProjectName());
					s_logger.info(jobID + " Login to " + amHost + " " + getArchiveProjectName());
					if( loginHelper(amConn)) {
						connList.add(amConn);
					}
				} catch (CommandFailedException e) {
					s_logger.log(Level.SEVERE,"failed to logon to #"+amHost+"# with user="+username,e);
					for (RemoteDbConnection conn : connList) {
						conn.logout();
					}
					throw new CommandFailedException("Failed to logon Archive Engine("+amHost+") with user="+username,e);
				}				
			}
		}
		return connList;
	}
	
	/**
	 * Online restore path: the source connection acts as the destination, and archive engines are
	 * reached either through every configured engine host or through the single host from
	 * setAMHost. Returns null on every path that returns.
	 */
	private IRemoteDbConnection callRestoreInterfaceMultiAM(IRemoteDbConnection srcConn, DbNode topLevelNode) throws OperationVetoException, CommandFailedException, IOException {
		RemoteDbConnection amConn = null;
		// Fills UNCWorkspace and freeDiskSpace before they are handed to raInterface.
		VerifyWorkspacename(srcConn);
		boolean alwaysArchiveRestore = srcConn.getProjectNode().properties().getBoolean(AvPropertyKeys.RESTORE_DUP_DIRECT, false);
		if( useMultipleAMs()) {
			List<RemoteDbConnection> archiveConnList = new ArrayList<RemoteDbConnection>(0);
			try {
				// try multiple AMs
				String [] amHostList = new String[]{primaryAE,secondaryAE,tertiaryAE};
				archiveConnList = retrieveMultiAMConnections(amHostList);
				
				raInterface.setMultiAMs(archiveConnList);
				raInterface.setAlwaysArchiveRestore(alwaysArchiveRestore);
				raInterface.setDestinationWorkspace(UNCWorkspace);
				raInterface.setDestinationNonUNCWorkspace(workspace.getWs());
				raInterface.setDestinationFreeDiskSpace(freeDiskSpace);
				// No single archive connection is passed; the engines arrive through setMultiAMs.
				raInterface.execute(srcConn, null, topLevelNode);
				setLastErrorInternal(raInterface.getLastError(), raInterface.getLastErrorString());
				setResultString(raInterface.getResultString());

			} finally {
				// Logs out every engine connection even when execute throws.
				for(IRemoteDbConnection rConn : archiveConnList) {
					if(rConn!=null)
						rConn.logout();
				}
			}
		} else {
			// use the configured AM host
			amConn = new RemoteDbConnection();
			// setAMHost resolves the host from the source project; UpdateArchiveRestoredTime later
			// reads it through getAMHost.
			setAMHost(srcConn);
			String amHost = getAMHost();

			amConn.init(amHost, getArchiveProjectName());
			s_logger.info(jobID + " Login to " + amHost + " " + getArchiveProjectName());
			if( loginHelper(amConn)) {

				try {
					raInterface.setAlwaysArchiveRestore(alwaysArchiveRestore);
					raInterface.setDestinationWorkspace(UNCWorkspace);
					raInterface.setDestinationNonUNCWorkspace(workspace.getWs());
					raInterface.setDestinationFreeDiskSpace(freeDiskSpace);

					raInterface.execute(srcConn, amConn, topLevelNode);
					setLastErrorInternal(raInterface.getLastError(), raInterface.getLastErrorString());
					setResultString(raInterface.getResultString());
				} finally {
					amConn.logout();
				}
			}
			else {
				setLastErrorInternal(ArchiveRestoreErrorCodes.LOGIN_TO_AM_FAILED,
					"Login to Archive Manager Failed");
			}
			amConn = null;
		}
		return amConn;
	}
	
	/**
	 * Only "Result" (case-insensitive) is computed. It is refreshed from raInterface until
	 * post-processing takes over; every other key is read straight from paramTable.
	 */
	@Override
	public String GetParam(String sKey) {
		s_logger.info("RestoreImpl::GetParam");
		// get and update result value
		if (sKey.equalsIgnoreCase("Result")) {
			if (null != raInterface && !inPostProcessingStep) {
				setResultString( raInterface.getResultString());
			}
			s_logger.info("RestoreImpl::GetParam for Result=" + getResultString());
			return getResultString();
		}

		// return all other parameters
		return paramTable.get(sKey);
	}

	/**
	 * Forwards a cancel to raInterface when it exists; before pre-processing creates it, the flag
	 * is only recorded in the base class.
	 */
	@Override
	public synchronized void setCancelFlag(boolean cancelFlag) {
		super.setCancelFlag(cancelFlag);
		if (cancelFlag && raInterface != null) {
			raInterface.setCancel();
		}
	}

	/**
	 * Passes each status-loop tick to raInterface once it exists.
	 */
	@Override
	protected void getStatusLoopExtraProcessing() {
		if ( null != raInterface ) {
			raInterface.getStatusLoopExtraProcessing();
		}
	}

}
