/*
 * Copies one selected asset from a source host database to a destination host database, reusing
 * the move-media job flow it extends. setupParameters reads the parameter table into fields and
 * returns 20 when a required value is missing. ExecutePreProcessing logs into both hosts, resolves
 * the node and creates the destination folder. For assets with an Avid mime type it hands the copy
 * to a CopyMediaAvidAssetImpl and later defers GetStatusLoop to the superclass; other
 * version-controlled files are copied in GetStatusLoop. The connections, topLevelNode,
 * isAvidAsset, raInterface and destinationFolderNode set in preprocessing are read by
 * GetStatusLoop, ExecutePostProcessing, cleanup and setCancelFlag.
 */
package com.dratetro.dms.copymedia;

import com.dratetro.dms.CopyMediaService.CopyMediaErrorSetting;
import com.dratetro.dms.archivemgr.archive.ArchiveImplParameterHandler;
import com.dratetro.dms.archivemgr.db.DbIsisNameRetriever;
import com.dratetro.dms.archivemgr.db.IRemoteDbConnection;
import com.dratetro.dms.archivemgr.db.RemoteDbConnection;
import com.dratetro.dms.archivemgr.util.ArchiveRestoreErrorCodes;
import com.dratetro.dms.archivemgr.util.CustomStatusException;
import com.dratetro.dms.archivemgr.util.CustomStatusReporter;
import com.dratetro.dms.archivemgr.util.IProcessDestinationFolderStrategy;
import com.dratetro.dms.archivemgr.util.ProcessDestinationFolderStrategyFactory;
import com.dratetro.dms.archivemgr.util.UNCWorkspaceNameConverter;
import com.dratetro.dms.archivemgr.util.Util;
import com.dratetro.dms.copymedia.det.DETMoveCopyMedia;
import com.dratetro.dms.movemedia.MoveMediaImpl;
import com.dratetro.workgroup.abplugins.interfaces.AvCommand;
import com.dratetro.workgroup.abplugins.util.AvConstants;
import com.dratetro.workgroup.abplugins.util.AvPropertyKeys;
import com.dratetro.workgroup.abplugins.util.AvUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.DbNode;
import net.nxn.JXDK.DeletedFileNode;
import net.nxn.JXDK.FolderNode;
import net.nxn.JXDK.Node;
import net.nxn.JXDK.OperationVetoException;
import net.nxn.JXDK.PropertyKey;
import net.nxn.JXDK.ResponseHandler;
import net.nxn.JXDK.VersionControlFileNode;
import net.nxn.JXDK.commands.CheckInCommand;
import net.nxn.JXDK.commands.CheckOutCommand;
import net.nxn.JXDK.commands.CreateVersionPolicy;
import net.nxn.platform.PlatformFile;

@SuppressWarnings("unused")
public class CopyMediaImpl extends MoveMediaImpl
{
	/**
	 * The logger is named after the package, so every class in this package that asks for the same
	 * name writes to one shared logger.
	 */
	private static final Logger s_logger=Logger.getLogger(CopyMediaImpl.class.getPackage().getName());

	/**
	 * Parameter table key for the destination host; the other public keys below are also looked up
	 * in paramTable by setupParameters.
	 */
	public static final String DestinationHost = "Destination_Server";
	public static final String UseSourceWorkspace = "Use Source Workspace";
	public static final String AutoCopySubFolder = "Auto-Copy Subfolder";
	public static final String FileAsset = "File Asset";
	public static final String CopyPrecomputeMedia = "Copy Precompute Media";
	/**
	 * Boolean property read from the source project node; when it is set and the clip is in EWC
	 * mode, preprocessing stops with a warning.
	 */
	public static final String DisableEWCCopyKey = "disableEWCCopy";
	/**
	 * Used as both the error string and the result string when the EWC copy is refused.
	 */
	public static final String DisableEWCCopyMsg = "Chained Ingest is disabled on this workgroup and clip is in EWC mode";
	
    //---------------------------------------------------------
    //convenience variables to store for access during execution
    //---------------------------------------------------------
    private IRemoteDbConnection srcConn = null;
    private IRemoteDbConnection destConn = null;
    private String destinationHost;
    private DbNode topLevelNode = null;
    /**
     * Set from the node's mime type in ExecutePreProcessing; it keeps its initial true when
     * preprocessing returns before that check, so GetStatusLoop then takes the superclass branch.
     */
    private boolean isAvidAsset=true;//default to true
    private FolderNode destinationFolderNode = null;


    /**
     * Held as text; only the exact value "true" turns audio on in getImpl, so "yes" or "TRUE"
     * count as off.
     */
    private String moveAudio="true";//default to true
    /**
     * When true, ExecutePreProcessing refuses hosts that are equal ignoring case, for example
     * "HostA" and "hosta".
     */
    protected boolean sourceDestinationMustBeDifferent=true;
    private String useSrcWS="false";
    /**
     * Path of the extracted source file, set in GetStatusLoop and deleted by cleanup when temp
     * deletion is on.
     */
    private String tempSrcFile=new String();
    /**
     * Path of the checked-out local file of an existing destination asset, set in
     * CreateVersionFileAsset and deleted by cleanup.
     */
    private String tempDestFile=new String();

    private String display_name = new String();
    /**
     * Only appears in a log line when an auto job's node cannot be resolved.
     */
    private static final String AutoMediaServiceSignature = "(Auto)";

    private boolean autocopySubFolder = false ;
    private boolean copyFileAsset = false ;
    /**
     * No initializer; setupParameters always assigns it before use.
     */
    private boolean copyPrecomputeMedia;
    private boolean disableEWCCopy = false;

    /**
     * Created by getImpl only for Avid assets, so it stays null for file assets; cleanup and
     * setCancelFlag check for null before calling it.
     */
    protected CopyMediaAvidAssetImpl raInterface=null;
    /**
     * True only when the node's MOB_COMPLETE_FORWARD property is the text "0"; a missing property
     * defaults to "1" and gives false.
     */
    protected boolean isEWC=false;
    protected DbNode masterMob = null;

    /**
     * Passed unchanged to the Avid copy delegate in getImpl.
     */
    private String targetAudio = null;
    
	public CopyMediaImpl()
	{
		// This DET instance is later handed to the delegate through setDETInterface.
		det=new DETMoveCopyMedia();
	}

	/**
	 * Returns 0 when all required values are present and 20 otherwise. Required are both hosts,
	 * credentials as judged by Util.isCredentialNotPresent, a destination folder, and at least one
	 * of moniker or mob id. Optional flags get defaults before validation, so a missing value
	 * never causes the failure.
	 */
	@Override
    public int setupParameters()
	{
        sourceHost 		    = paramTable.get("Source_Server");
        destinationHost	 	= paramTable.get(DestinationHost);
        username 		    = paramTable.get("UserName");
        password 		    = paramTable.get("Password");
        token 		        = paramTable.get("avidAccessToken");
        destinationFolder 	= paramTable.get("Destination_Path");
        moniker 		    = paramTable.get("Moniker");
        // The moniker is accepted under either key spelling; the capitalised one wins when both
        // exist.
        if(moniker==null)
        	moniker 		= paramTable.get("moniker");
        mobid 		    	= ArchiveImplParameterHandler.getUniqueMobIDParameter(paramTable);
        tempDir 		    = paramTable.get("TemporaryDirectory");
        String workspaceFromParam = paramTable.get("Destination_Workspace");
        jobID 		        = paramTable.get("JobID");

        moveAudio 		    = paramTable.get("Include Audio");
        useSrcWS 		    = paramTable.get(UseSourceWorkspace);
        display_name 		= paramTable.get("display_name");
        String autocopySubFolderStr = paramTable.get(AutoCopySubFolder);
        String copyFileAssetStr = paramTable.get(FileAsset);
        String copyPrecomputeMediaStr = paramTable.get(CopyPrecomputeMedia);
        targetAudio = paramTable.get("AudioQuality");
        
        resolution=ArchiveImplParameterHandler.getResolution(paramTable);

        // A missing or empty value means no audio and no source workspace, so only an explicit
        // "true" enables them.
        if(moveAudio==null || moveAudio.length()==0){
        	moveAudio="false";
        }

        if(useSrcWS==null || useSrcWS.length()==0 ){
        	useSrcWS="false";
        }
        
        // The job name fallback matters because display_name decides, through
        // Util.isAutoMediaServiceJob, whether a job is an auto job.
        if(display_name==null || display_name.length()==0){
        	display_name=paramTable.get("JOBINFO_NAME");
        }
        // Only the presence of a non-empty value enables these flags; the text is not parsed, so a
        // value of "false" still turns the flag on.
        if (autocopySubFolderStr!=null && autocopySubFolderStr.length()>0) {
        	autocopySubFolder = true;
        } else {
        	autocopySubFolder = false;
        } 
        if (copyFileAssetStr!=null && copyFileAssetStr.length()>0) {
        	copyFileAsset = true;
        } else {
        	copyFileAsset = false;
        }
        copyPrecomputeMedia = copyPrecomputeMediaStr!=null && copyPrecomputeMediaStr.length()>0;
        // The converter splits the workspace parameter; ExecutePreProcessing uses isInputValidUNC,
        // getHostname and getWs from it.
        workspace =new UNCWorkspaceNameConverter(workspaceFromParam);

        s_logger.info("sourceHost="+sourceHost);
        s_logger.info("destHost="+destinationHost);
        s_logger.info("username="+username);
        // Secrets are logged only as a mask, or as null when absent.
        s_logger.info("password="+(password==null ? null : "****"));
        s_logger.info("token=" + (token==null ? null : "****"));
        s_logger.info("destinationFolder=#"+destinationFolder + "#");
        s_logger.info("moniker="+moniker);
        s_logger.info("mobid="+mobid);
        s_logger.info("workspace="+workspaceFromParam);
        s_logger.info("jobID="+jobID);
        s_logger.info("resolution="+resolution);
        s_logger.info("moveAudio="+moveAudio);
        s_logger.info("useSrcWS="+useSrcWS);
        s_logger.info("display_name="+display_name);
        s_logger.info("autocopySubFolder=" + autocopySubFolder);
        s_logger.info("copyFileAsset=" + copyFileAsset);
        s_logger.info("copyPrecomputeMedia=" + copyPrecomputeMedia);
        s_logger.info("targetAudio="+targetAudio);
        
        // && binds tighter than ||, so the last clause fails only when moniker and mob id are both
        // missing or empty.
        if( sourceHost==null || sourceHost.length()==0 ||
        	destinationHost==null || destinationHost.length()==0 ||
        	Util.isCredentialNotPresent(username, password, token) ||
        	destinationFolder==null || destinationFolder.length()==0 ||
        	(moniker==null || moniker.length()==0) && (mobid ==null || mobid.length()==0) ){

	        String lastErrorString="Copy profile not found or incorrect parameters, srcH="+sourceHost+
                ",destHost="+destinationHost+
                ",user="+username+
                ",pwd="+(password==null ? null : "****")+
                ",token="+(token==null ? null : "****")+
	        	",destFolder="+destinationFolder+
	        	",moniker="+moniker;
	        // The error string masks password and token the same way as the log lines.
	        setLastErrorInternal( ArchiveRestoreErrorCodes.PARAMETER_INCORRECT,lastErrorString );
	        return 20;
        }

        return 0;
	}

	@Override
	protected CustomStatusReporter retrieveCustomStatusReporter() {
		return new CustomStatusReporter(CopyMediaErrorSetting.getInstance());
	}

    @Override
    protected IProcessDestinationFolderStrategy getProcessDestinationFolderStrategy() {
    	// The strategy flag is true only for an auto media service job that does not have
    	// Auto-Copy Subfolder set.
    	return ProcessDestinationFolderStrategyFactory.getInstance().create(!autocopySubFolder && Util.isAutoMediaServiceJob(display_name));
    }

	/**
	 * Runs the copy setup in order: host check, source login, node resolution, EWC check,
	 * destination login and folder creation, then the Avid hand-off. It never throws; every
	 * failure is mapped to an error code and result string, and cleanup logs both connections out.
	 * The two early returns report codes 1 and 2 without an exception.
	 */
	@Override
	protected void ExecutePreProcessing()
    {
        try
        {
        	s_logger.info(jobID+" ExecutePreProcessing(), display_name="+display_name);
			// sourceHost is non-null here only because setupParameters validated it before
			// preprocessing.
			if (sourceDestinationMustBeDifferent && sourceHost.equalsIgnoreCase(destinationHost) ) {
				throw new CommandFailedException("Source and destination hosts are identical.  This is not allowed. src="+sourceHost+",dest="+destinationHost);
			}

	        srcConn = new RemoteDbConnection();
	        s_logger.info(jobID+" CopyMediaImpl::ExecutePreProcessing(), init connection to "+sourceHost+",projectName="+projectName);
	        srcConn.init(sourceHost, projectName);
	        s_logger.info(jobID+" CopyMediaImpl::ExecutePreProcessing(), logging to "+sourceHost+" using ("+username+",****)");
	        if (!loginHelper(srcConn)){
	        	throw new CommandFailedException("Failed to login to source host "+sourceHost);
	        }
	    
	        s_logger.info(jobID+" Login succeeded("+username+") and resolving moniker="+moniker+",id="+mobid);
	        // The node is looked up by mob id or moniker with retries; a null result means it
	        // could not be found.
	        topLevelNode = Util.resolveNodeFromIDOrMonikerWithRetry(srcConn, mobid, moniker);
			if (topLevelNode==null) {
				// An auto job whose node is gone records code 1 and cleans up instead of failing
				// the job.
				if (Util.isAutoMediaServiceJob(display_name))
				{
					s_logger.info("Failed to find moniker for "+AutoMediaServiceSignature+" jobs");
					setResultString("Ignore invalid moniker from Auto Daemon");
					setLastErrorInternal(1,"Ignore invalid moniker from Auto Daemon");
					this.cleanup();
					return;
				}
			    else {
			    	throw new CommandFailedException("The selected node is null");
			    }
			}
			
			//a deleted node is resolved again from its moniker
			if(topLevelNode instanceof DeletedFileNode) {
				// If the moniker lookup does not return a DbNode, the deleted node is kept as it
				// is.
				Node n=Util.getNodeFromMonikerWithRetry(srcConn, moniker);
				if(n instanceof DbNode) {
					topLevelNode=(DbNode)n;
				}
			}


			isEWC = "0".equals(topLevelNode.properties().getString(AvPropertyKeys.MOB_COMPLETE_FORWARD, "1"));
			
			// chained ingest
			disableEWCCopy = srcConn.getProjectNode().properties().getBoolean(PropertyKey.get(DisableEWCCopyKey), false);
			s_logger.info(jobID+ " CopyMediaImpl::ExecutePreProcessing() isEWC=" + isEWC + ",disableEWCCopy=" + disableEWCCopy);
			// This return comes before the destination connection exists, so no destination folder
			// is created for a refused EWC clip.
			if(disableEWCCopy && isEWC) {
				setLastErrorInternal(2, DisableEWCCopyMsg);
				setResultString(DisableEWCCopyMsg);
				s_logger.info(jobID+" CopyMediaImpl::ExecutePreProcessing() EWCCopy is disabled and clip is in EWC mode, return warning");
				return;
			}
            	
	        destConn = new RemoteDbConnection();
	        // The destination database name is derived from the job ID and the destination folder.
	        String dbName = Util.getDestinationDbName(jobID, destinationFolder);

	        s_logger.info(jobID+" CopyMediaImpl::ExecutePreProcessing(), init connection to "+destinationHost+" dbname="+dbName);
	        destConn.init(destinationHost, dbName);
	        s_logger.info(jobID+" CopyMediaImpl::ExecutePreProcessing(), logging to "+destinationHost+" using ("+username+",****)");
	        if (!loginHelper(destConn)){
	        	throw new CommandFailedException("Failed to login to remote host "+destinationHost);
	        }
	    
	        // Kept for GetStatusLoop, which imports or versions file assets into this folder.
	        destinationFolderNode=Util.createDestinationFolder(jobID, destConn, destinationFolder);
	        
            String mimeType = topLevelNode.getMimeType();
            
            // Membership in the Avid mime type set decides which copy path runs for the rest of
            // the job.
            isAvidAsset=AvConstants.getAvidMimeTypes().contains(mimeType);
            
            if (isAvidAsset)
            {
    	        String storageServerName="";
	        	// A UNC workspace gives the storage server directly; otherwise its name is looked
	        	// up in the destination database.
	        	if(workspace.isInputValidUNC()){
    	        	storageServerName=workspace.getHostname();
    	        }else{
    	            DbIsisNameRetriever r=new DbIsisNameRetriever();
    	            r.execute(destConn, workspace.getWs());
    	            storageServerName=r.getStorageServerName();
    	        }

                //check the free space on the destination workspace
                if(!useSrcWS.equals("true")) {
        	        populateFreeDiskSpace(storageServerName);
                }

                String sessionID=Util.generateSessionID();
            	// getImpl must run before the setters below, because it replaces raInterface with
            	// a new instance.
            	getImpl(storageServerName);
            	//populate the rest of the attributes
                raInterface.setPartition(workspace.getWs());
                raInterface.setTempDirectory(tempDir);
                raInterface.setResolution(resolution);
                raInterface.setSourceHost(sourceHost);
                raInterface.setDestinationFolder(destinationFolder);
                raInterface.setSessionID(sessionID);
                raInterface.setDETInterface(det);
                raInterface.setJobID(jobID);
    			raInterface.setDestinationFreeDiskSpace(freeDiskSpace);
    			raInterface.setIsEWCEnabled(isEWC);
                raInterface.executeCopy(srcConn, destConn, topLevelNode, username,password, projectName, destinationHost);
                // The delegate's error code, error text and result string become this job's.
                setLastErrorInternal(raInterface.getLastError(),raInterface.getLastErrorString());
                setResultString(raInterface.getResultString());
            }
            else if (topLevelNode instanceof VersionControlFileNode)
            {
            	//file assets are copied in GetStatusLoop
            } else	{
               // Nodes that are neither Avid media nor version-controlled files end the job with
               // COMMAND_FAILED_EXCEPTION_CAUGHT.
               throw new CommandFailedException("Node is not a VersionControlFileNode and it is a "+topLevelNode.getClass().getName());
            }
        }
        catch(CustomStatusException e){
        	// A CustomStatusException reports only its message, with code -3; the other handlers
        	// report the full stack trace.
        	s_logger.info(jobID+" CopyMediaImpl::ExecutePreProcessing Failed because of CustomStatusException");
            s_logger.severe(Util.getStackTraceAsString(e));
            
            setResultString(e.getMessage());
            setLastErrorInternal(-3,e.getMessage());
            this.cleanup();
        }
        catch (CommandFailedException e)
        {
        	s_logger.info(jobID+" CopyMediaImpl::ExecutePreProcessing Failed");
            s_logger.severe(Util.getStackTraceAsString(e));
            setResultString(Util.getStackTraceAsString(e));
            setLastErrorInternal(ArchiveRestoreErrorCodes.COMMAND_FAILED_EXCEPTION_CAUGHT,Util.getStackTraceAsString(e));
            this.cleanup();
        }
        catch (OperationVetoException e)
        {
        	s_logger.info(jobID+" CopyMediaImpl::ExecutePreProcessing Failed");
            s_logger.severe(Util.getStackTraceAsString(e));
            setResultString(Util.getStackTraceAsString(e));
            setLastErrorInternal(ArchiveRestoreErrorCodes.OPERATION_VETO_EXCEPTION_CAUGHT,Util.getStackTraceAsString(e));
            this.cleanup();
        }
        catch (Exception e)
        {
        	s_logger.info(jobID+" CopyMediaImpl::ExecutePreProcessing Failed");
            s_logger.severe(Util.getStackTraceAsString(e));
            setResultString(Util.getStackTraceAsString(e));
            setLastErrorInternal(ArchiveRestoreErrorCodes.EXCEPTION_EXCEPTION_CAUGHT,Util.getStackTraceAsString(e));
            this.cleanup();
        }
    }
	
	/**
	 * Protected hook that builds the Avid copy delegate, turning the text flags into booleans by
	 * comparing them with "true".
	 */
	protected void getImpl(String storageServerName)
	{
    	raInterface=new CopyMediaAvidAssetImpl(moveAudio.equals("true"), storageServerName, useSrcWS.equals("true"),username,password, copyPrecomputeMedia, targetAudio);		
	}

	/**
	 * Puts srcPath into an existing destination asset as a new version. It checks out a local
	 * copy, overwrites that file, then checks in with CreateVersionPolicy.ALWAYS. The local path
	 * is kept in tempDestFile for cleanup. Exceptions reach the handlers in GetStatusLoop.
	 */
	protected void CreateVersionFileAsset(VersionControlFileNode node, ResponseHandler rh, String srcPath ) throws CommandFailedException, OperationVetoException, IOException {
		//get a local version of the file so we can copy the srcPath File on top of it
		CheckOutCommand coP = CheckOutCommand.create();
		coP.setSessionDependent(true);
		coP.setGetLocalCopy(true);
		coP.executeCheckOut(rh, node);

		//copy srcPath to the node's local file
		PlatformFile pFile = node.getLocalFile();
		tempDestFile = pFile.getAbsolutePath();
		// REPLACE_EXISTING is needed because the checkout has already put a file at the target
		// path.
		Files.copy(new File(srcPath).toPath(), new File(tempDestFile).toPath(), StandardCopyOption.REPLACE_EXISTING);

		//check the node in again, always creating a new version of this asset
		CheckInCommand ciP = CheckInCommand.create();
		ciP.setCreateVersionPolicy(CreateVersionPolicy.ALWAYS);
		ciP.executeCheckIn(rh, node);
	}

	
    /**
     * For Avid assets the superclass result is returned. A file asset with copying switched off
     * returns 2 at 99 percent. Otherwise it returns 2 after a copy, or -1 on failure or cancel;
     * cancel also sets state 4.
     */
    @Override    
    protected int GetStatusLoop()
    {
        //-----------------------------------------
        //determine if this was an avid asset or not
        //-----------------------------------------
        if (isAvidAsset)
        {
            return super.GetStatusLoop();
        }
        else if (copyFileAsset == false) {
            s_logger.info(jobID + "CopyMediaImpl::execute found file asset but file asset checkbox is unchecked so no copy will be performed");
            // Left at 99 rather than 100.
            setCurrentPercentage(99);
        	return 2;
        } 
        else
        {
        	int state=-1;
            try
            {
            	// The display name is only logged.
            	String name=topLevelNode.properties().getString(PropertyKey.DISPLAY_NAME_FORWARD, "");
            	s_logger.info(jobID + "CopyMediaImpl::execute display name="+name);
            	
            	
            	
            	//extract the file(s) that got imported in to a temporary folder
                //get the location of the file to be imported
            	//from the selected file on the source host
                VersionControlFileNode asset=(VersionControlFileNode)topLevelNode;

                ResponseHandler rh = new ResponseHandler();
                // The latest version is extracted under tempDir; the returned path is kept in
                // tempSrcFile so cleanup can delete it.
                String oldPath=Util.getLatest(asset, tempDir);
                tempSrcFile=oldPath;
                s_logger.info(jobID + "CopyMediaImpl::execute "+this+","+tempDir+",UNC path="+oldPath);

                setCurrentPercentage(50);
                // Cancellation is checked once, after extraction and before writing to the
                // destination; state stays -1, so a cancelled run returns -1 with state 4.
                if (isCancelFlag()) {

        			s_logger.info(jobID + " CopyMediaImpl::GetStatusLoop job is cancelled because isCancelFlag is true");

        			setCurrentPercentage(100);
        			setCurrentState(4);
                } else {
	                File f=new File(oldPath);
	                // Without this check a failed extraction would only surface inside the import
	                // or version step.
	                if(!f.exists()){
	                	throw new CommandFailedException("File not found "+oldPath);
	                }

	                // check if the remote item is a file asset with versions, if so
	                // create another version in case of a copy, else simply copy the file into the target folder
	                Node remoteAsset = AvUtil.findFirstChild(destinationFolderNode, asset.getName());	                
	                if (remoteAsset != null) {
			        	if(!(remoteAsset instanceof VersionControlFileNode)) {
			            	throw new CommandFailedException("Remote asset is not a VersionControlFileNode");
			        	}

			        	VersionControlFileNode remoteVersionControlFileNode = (VersionControlFileNode) remoteAsset;
			        	CreateVersionFileAsset(remoteVersionControlFileNode, rh, oldPath);
	                }
	                else {
	                    // With no child of that name in the destination folder, the file is
	                    // imported as a new asset.
	                    Util.ImportFile(destinationFolderNode, f, this.getClass().getSimpleName());
	                }
	                setCurrentPercentage(99);
	                state=2;
                }
            }
            catch (CommandFailedException e)
            {
            	s_logger.info(jobID+" CopyMediaImpl::ExecutePreProcessing Failed");
                s_logger.severe(Util.getStackTraceAsString(e));
                setResultString(Util.getStackTraceAsString(e));
                setLastErrorInternal(ArchiveRestoreErrorCodes.COMMAND_FAILED_EXCEPTION_CAUGHT,Util.getStackTraceAsString(e));
                this.cleanup();
                // The current state is set to -1 to match the returned value.
                setCurrentState(-1);
            }
            catch (OperationVetoException e)
            {
            	s_logger.info(jobID+" CopyMediaImpl::ExecutePreProcessing Failed");
                s_logger.severe(Util.getStackTraceAsString(e));
                setResultString(Util.getStackTraceAsString(e));
                setLastErrorInternal(ArchiveRestoreErrorCodes.OPERATION_VETO_EXCEPTION_CAUGHT,Util.getStackTraceAsString(e));
                this.cleanup();
                setCurrentState(-1);
            }
            catch (Exception e)
            {
            	s_logger.info(jobID+" CopyMediaImpl::ExecutePreProcessing Failed");
                s_logger.severe(Util.getStackTraceAsString(e));
                setResultString(Util.getStackTraceAsString(e));
                setLastErrorInternal(ArchiveRestoreErrorCodes.EXCEPTION_EXCEPTION_CAUGHT,Util.getStackTraceAsString(e));
                this.cleanup();
                setCurrentState(-1);
            }
            return state;
        }
    }

    /**
     * On success, an Avid job runs the delegate's post-processing, takes its error code and closes
     * the DET. A file asset job only sets a result string. The finally block logs both connections
     * out in every case and nulls them, so a later cleanup finds nothing to log out.
     */
    @Override
    protected void ExecutePostProcessing(boolean success)
    {
        s_logger.info("ExecutePostProcessing("+success+")");
        // The local result only feeds setLastErrorInternal; the method returns nothing.
        int result=2;
        try
        {
	        if (isAvidAsset)
	        {
	            if (success)
	            {
	                raInterface.postProcessing(srcConn, destConn, mobid, moniker);
	            	result=raInterface.getLastError();
	                setLastErrorInternal(result,raInterface.getLastErrorString());
	                setResultString(raInterface.getResultString());
	            	
	            	DETClose();

	            }
	        }
            else if (success) {
            	if (copyFileAsset==true) {
            		setResultString("Asset was copied successfully");
            	} else {
            		setResultString("Asset was not copied because file asset checkbox is unchecked");
            	}
	        }
        }
        catch (Exception e)
        {
            s_logger.severe(Util.getStackTraceAsString(e));
            
            result=-1;
            // The error is overwritten only for a successful run, so a failed run keeps its
            // earlier error.
            if( success ) {
                setLastErrorInternal(result,Util.getStackTraceAsString(e));
            }
            
        }
        finally
        {
			if(srcConn!=null){
				Util.noExceptionLogout(srcConn);
				srcConn=null;
			}
			if(destConn!=null){
				Util.noExceptionLogout(destConn);
				destConn=null;
			}
        }
    }
 
	/**
	 * Called from the failure paths of ExecutePreProcessing and GetStatusLoop. Temporary files and
	 * the delegate's own temporary data are removed only when Util.isDeleteTemp allows. The
	 * finally block logs out and nulls the connections even if deletion throws.
	 */
	@Override
	protected void cleanup()
	{
		s_logger.info(jobID+" CopyMediaImpl::cleanup()");
		try{
			if(Util.isDeleteTemp()){
				if(raInterface!=null){
					raInterface.cleanup();
				}
				Util.recursiveDelete(tempDir, 0L);
				AvCommand.deleteFileIgnoreException(tempSrcFile);
				AvCommand.deleteFileIgnoreException(tempDestFile);
			}
		}
		finally{
			if(srcConn!=null){
				Util.noExceptionLogout(srcConn);
				srcConn=null;
			}
			if(destConn!=null){
				Util.noExceptionLogout(destConn);
				destConn=null;
			}
		}
	}

	/**
	 * Returns the text flag, which is "false" after setupParameters when the parameter was
	 * missing.
	 */
	public String getMoveAudio() {
		return moveAudio;
	}

	public String getUseSrcWS() {
		return useSrcWS;
	}

	@Override
	public synchronized void setCancelFlag(boolean cancelFlag) {
		s_logger.info("CopyMediaImpl::setCancelFlag("+cancelFlag+")");
		super.setCancelFlag(cancelFlag);
		if(cancelFlag && raInterface!=null){
			s_logger.info("CopyMediaImpl::setCancelFlag calling interface setCancel()");
			raInterface.setCancel();			
		}
	}
}
