/*
 * Plans and carries out the restore of one archived asset. execute reads the asset's metadata file
 * to find its master clips and looks up their file mobs on the archive connections. It queues
 * either whole media files or only the ranges the cuts use into xmlGenerationList, filemobSegments
 * and buildMediaFileInfoList, checks the metadata into the online project, sends a DET pull
 * request built from the queue and may start a JIT rewrapper thread. postProcessing later verifies
 * what DET restored, rebuilds partial media, moves files into the final folder and updates file
 * mob status in bulk, and cleanup deletes temporary files. All of this is per-job state that reset
 * clears at the start of execute.
 */
package com.dratetro.dms.archivemgr.restore;

import com.dratetro.dms.archivemgr.SupportedPartialMediaCreationList;
import com.dratetro.dms.archivemgr.algorithm.MIScanVerifier;
import com.dratetro.dms.archivemgr.algorithm.SharedStorageFileRetryHelper;
import com.dratetro.dms.archivemgr.db.DbObjectFactory;
import com.dratetro.dms.archivemgr.db.IDbObject;
import com.dratetro.dms.archivemgr.db.IRemoteDbConnection;
import com.dratetro.dms.archivemgr.db.RemoteDbConnection;
import com.dratetro.dms.archivemgr.det.DETFileMobSegmentXMLParser;
import com.dratetro.dms.archivemgr.det.DETFileXMLParser;
import com.dratetro.dms.archivemgr.det.DETInterface;
import com.dratetro.dms.archivemgr.det.DETPullXMLGenerator;
import com.dratetro.dms.archivemgr.det.FileMobSegment;
import com.dratetro.dms.archivemgr.det.FileStruct;
import com.dratetro.dms.archivemgr.det.PartialMediaResultWithFmobID;
import com.dratetro.dms.archivemgr.filesystem.ISharedStorageFile;
import com.dratetro.dms.archivemgr.filesystem.ISharedStorageFileClassFactory;
import com.dratetro.dms.archivemgr.filesystem.SharedStorageFileClassFactory;
import com.dratetro.dms.archivemgr.util.ArchiveRestoreErrorCodes;
import com.dratetro.dms.archivemgr.util.ArchiveRestoreFileMobInfo;
import com.dratetro.dms.archivemgr.util.BuildMediaFileInfo;
import com.dratetro.dms.archivemgr.util.CreateFolderWithMaxFileCountStrategy;
import com.dratetro.dms.archivemgr.util.CustomStatusReporter;
import com.dratetro.dms.archivemgr.util.FMobIDInfo;
import com.dratetro.dms.archivemgr.util.FmobIDDbNodeImpl;
import com.dratetro.dms.archivemgr.util.GetFileMobsCmd;
import com.dratetro.dms.archivemgr.util.IArchiveRestoreFileMobInfo;
import com.dratetro.dms.archivemgr.util.IFmobIDPath;
import com.dratetro.dms.archivemgr.util.InOut;
import com.dratetro.dms.archivemgr.util.MIFilemobQuery;
import com.dratetro.dms.archivemgr.util.MmobCutInfo;
import com.dratetro.dms.archivemgr.util.RelinkFileMobsCmd;
import com.dratetro.dms.archivemgr.util.TimeBasedCreatingNameFilter;
import com.dratetro.dms.archivemgr.util.TrackInOutList;
import com.dratetro.dms.archivemgr.util.Util;
import com.dratetro.dms.restoreservice.RestoreErrorSetting;
import com.dratetro.workgroup.abplugins.archivemgr.DETFileMob;
import com.dratetro.workgroup.abplugins.commands.FileMobInfoSet;
import com.dratetro.workgroup.abplugins.commands.MasterMobInfoBulkResultGet;
import com.dratetro.workgroup.abplugins.commands.SequenceBulkWalker;
import com.dratetro.workgroup.abplugins.interfaces.AvCheckinFolderCmd;
import com.dratetro.workgroup.abplugins.interfaces.AvCommand;
import com.dratetro.workgroup.abplugins.interfaces.AvCreateFolderCmd;
import com.dratetro.workgroup.abplugins.metadata.UID;
import com.dratetro.workgroup.abplugins.metadata.locator;
import com.dratetro.workgroup.abplugins.util.AvConstants;
import com.dratetro.workgroup.abplugins.util.AvPropertyKeys;
import com.dratetro.workgroup.common.localization.LocalizationHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipInputStream;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.DbNode;
import net.nxn.JXDK.FolderNode;
import net.nxn.JXDK.JXDKUtilities;
import net.nxn.JXDK.Node;
import net.nxn.JXDK.OperationVetoException;
import net.nxn.JXDK.ProjectNode;
import net.nxn.JXDK.PropertyKey;
import net.nxn.JXDK.ResponseHandler;
import net.nxn.JXDK.connection.PropertyList;

public class RestoreAvidAssetImpl implements RestoreAssetInterface {

	/**
	 * Logger is named after the package rather than the class, so its level is set for the package
	 * as a whole.
	 */
	private static final Logger s_logger = Logger.getLogger(RestoreAvidAssetImpl.class.getPackage().getName());
	
	/**
	 * Requested resolution, passed to the archive file mob lookup strategies; isSpecificResolution
	 * treats ALLQUALITY, HIGHESTQUALITY and LOWESTQUALITY as non-specific.
	 */
	private String resolution = null;
	
    /**
     * Local folder that receives the checked-out AAF or OMF, headframe, frame index and
     * segmentation files, and the per-segment metadata files named in InsertSegmentInfoPerTrack.
     */
    private String tempDir = null;
	
    /**
     * Slash-separated folder path in the online project. checkinDestination creates it one element
     * at a time, and createDestFolder adds a name_jobID subfolder under it for partial clips.
     */
    private String destFolderPath = null;

    protected String sessionID = null;

   /**
    * Nonzero selects executePartialRestore. It is forced to 0 when the top node is a master clip,
    * when OMF metadata is read, or when no master mob cut list comes out of the AAF. The value is
    * also handed to the XML generator.
    */
   protected int partialRestore;

	/**
	 * When true, the required-file strategies receive it so the archive is used whatever MI
	 * reports; for the partial path this is signalled by giving the strategy a null command.
	 */
	private boolean alwaysArchiveRestore = false;

	/**
	 * Destination workspace, used for the DET request, for init's media destination folders and in
	 * disk-space error messages.
	 */
	private String workspace = null;

	/**
	 * Same destination in non-UNC form; only the relink command in createFileMobsIfNeeded uses it.
	 */
	private String nonUNCWorkspace = null;

	/**
	 * Free space on the destination in megabytes, compared with the estimates from both disk
	 * checks; -1 makes isFreeSpaceCheckSkipped return true.
	 */
	private long freeDiskSpace = 0;

	protected DETInterface det = null;

	/**
	 * Set by setCancel. execute tests it at four points inside its locked section and returns null
	 * early, and getStatusLoopExtraProcessing copies it into the rewrapper.
	 */
	private boolean cancelFlag = false;

	private String jobID;

	/**
	 * With lastError, reports the outcome to the caller; reset sets lastError to 1, and later
	 * steps may set it to 0, 1, 2, 3, -1, -3, -10 or codes from ArchiveRestoreErrorCodes.
	 */
	protected String lastErrorString;

	protected int lastError;

	// message to end user eg "no file was resquired", "restore was successfull"
	protected String resultString = "";

	// List of BuildMediaFileInfo used for partial restore for generating
	// metadata and mxf file
	private List<BuildMediaFileInfo> buildMediaFileInfoList = new ArrayList<BuildMediaFileInfo>();

	// List of FileMobSegment corresponding to DETGenerateXML filemobs
	private ArrayList<FileMobSegment> filemobSegments = new ArrayList<FileMobSegment>();

	// used to find filemob id to path mapping after DETP: XML generation, add
	// segment info
	private ArrayList<FileStruct> xmlGenerationList = new ArrayList<FileStruct>();

	/**
	 * Paths that cleanupHandleCurrentJob deletes when Util.isDeleteTemp is true: the metadata
	 * file, the temporary AAF, the headframe, any replacement AAF from executeHandleFoxBig10, and
	 * per-segment metadata files.
	 */
	private ArrayList<String> tempFileList = new ArrayList<String>();

	/**
	 * Ids of file mobs created by rewrapping, from both the JIT rewrapper and
	 * buildAndAddPartialMMOBs; when drsFlag is set, PostProcessingForPartialRestore passes them to
	 * MIScanVerifier.
	 */
	private List<String> newPartialFmobIDList = new ArrayList<String>();

	// To prevent multiple filemobs from the same master with same filenames
	// getting overwritten
	private int duplicate_filename_count = 0;

	/**
	 * Three seconds expressed in milliseconds, passed to each MIScanVerifier.execute call.
	 */
	private int timeoutIncrement = 3*1000;

	/**
	 * Metadata file used for checkin and for building partial media. It ends up as the
	 * re-checked-out AAF, the temporary AAF, the OMF file or a replacement from
	 * executeHandleFoxBig10.
	 */
	private String aafFile = null;

	/**
	 * Asset node given to execute; its name becomes assetID, and its mime type decides between
	 * master clip and cut list handling.
	 */
	private DbNode topLevelNode = null;

	protected String name = null;

	protected String assetID = null;

	/**
	 * Media destination folders built by init from workspace and jobID, and null until init runs.
	 * Files are routed to a folder by extension through
	 * Util.retrieveMediaDestinationFolderBasedOnMetadataType, and cleanup deletes these folders.
	 */
	private List<String> mediaDestFolderList = null;
	
	/**
	 * Set when a master clip's database id differs from the single id found in its AAF;
	 * executeFullRestore then restores the top node itself instead of looking ids up.
	 */
	private boolean mobIDInconsistencyDetected = false;

	/**
	 * Per-folder file cap for CreateFolderWithMaxFileCountStrategy; postProcessing reloads it from
	 * the project properties.
	 */
	private int maxFileCount = Util.maxFileCount;

	/**
	 * Set when no master clip, or no required video or audio, is found in the archive. It changes
	 * the lastError and result messages in triggerDETStart and suppresses the count messages in
	 * executeFullRestore.
	 */
	private boolean failedToFindMediaInAM = false;
	
	/**
	 * When true, a failed rebuild or missing restored files leave lastError untouched. It is read
	 * from the project after checkin and before composeXML passes it to the generator.
	 */
	private boolean bestEffortRestoreFlag = false;

	/**
	 * Project property names read in execute and executeInitParams; each falls back to a default
	 * when unset.
	 */
	private PropertyKey bestEffortRestorePropertyKey = PropertyKey.get("archiveBestEffortRestore");
	
	private PropertyKey oldCreatingFolderTimeStampPropertyKey = PropertyKey.get("creatingFolderCleanupTimeStamp");

	private PropertyKey jitRestorePropertyKey = PropertyKey.get("restoreJIT");

	private PropertyKey createPartialClipForRestoreKey = PropertyKey.get("createPartialClipForRestore");

	
	/**
	 * Read from the project in execute with default -1; cleanupHandlePreviousJobs multiplies it by
	 * 1000 for TimeBasedCreatingNameFilter.
	 */
	private int oldCreatingFolderTimeStamp = -1;

	/**
	 * MI query built by runMINoException and used by the required-file strategies and
	 * MIScanVerifier; it is not assigned when construction throws.
	 */
	private MIFilemobQuery query = null;
	
	/**
	 * Defaults to true and is reloaded from the project in execute. When set, a
	 * PartialRestoreJITMediaRewrapper thread starts after the DET request and is cancelled in
	 * post-processing and cleanup.
	 */
	private boolean jitRestoreFlag = true;

	/**
	 * Archive connections searched for master mobs; when empty, findAllMmobNodeMap searches only
	 * the archive connection given to execute.
	 */
	protected List<RemoteDbConnection> archiveConnList = new ArrayList<RemoteDbConnection>();
	
	/**
	 * Created anew by each execute; only the nothing-to-restore branch of triggerDETStart uses it.
	 */
	protected CustomStatusReporter statusReporter = null;
	
	/**
	 * Factory for shared storage wrappers behind every exists, length and move check in this
	 * class; setSsfCF replaces it.
	 */
	protected ISharedStorageFileClassFactory ssfCF = SharedStorageFileClassFactory.getInstance(); 
	
	/**
	 * Final folder for rebuilt partial media, chosen by calculateFinalMediaDir once planning has
	 * filled xmlGenerationList.
	 */
	String newFinalMediaDir = "";
	
	/**
	 * File mob records from the JIT rewrapper and from buildAndAddPartialMMOBs, written to the
	 * online database in one bulk call.
	 */
	List<FileMobInfoSet>  rewrappedFileMobInfoSet = new ArrayList<FileMobInfoSet>();

	
	
	/**
	 * When true, post-processing waits on MIScanVerifier for the restored file mobs and logs its
	 * result.
	 */
	private boolean drsFlag = false;
	
	/**
	 * Read in executeInitParams before planning. When true, each queued segment gets its own
	 * metadata file and is checked in as a new clip; when false, rebuilt media is registered as
	 * file mobs through bulk property updates.
	 */
	private boolean createPartialClipForRestoreFlag = false;

	/**
	 * Thread running rewrapper; set only by startPartialRestoreJITMediaRewrapper and joined in
	 * PostProcessingForPartialRestore.
	 */
	private  Thread rewrapperThread = null;

	private PartialRestoreJITMediaRewrapper rewrapper = null;

	/**
	 * Run by VerifySuccessfulFullRestore on each verified full-restore file; created in execute
	 * only when an archive connection is given, otherwise null and skipped.
	 */
	protected MXFConverter udevc158834AudioConverter = null;

	/**
	 * MI connection URL from the project; executeInitParams fails the job when it is null or
	 * empty, and the partial status strategy receives it.
	 */
	private String MiURI = "";

	private PropertyKey miURLKeyName = PropertyKey.get("com.dratetro.workgroup.settings.MIConnectionURL");

	private static PropertyKey freeSpaceCheckPropertyKey = PropertyKey.get("freeSpaceCheck");

	/**
	 * Result of getFreeDiskCheckToggle; false skips both disk-space checks.
	 */
	private boolean freeSpaceCheck = true;

	/**
	 * System property name checked by getFreeDiskCheckToggle.
	 */
	private static  String FREE_SPACE_CHECK = "com.dratetro.dms.RestoreAvidAssetImpl.FreeSpaceCheck";


    public RestoreAvidAssetImpl() {
       oldCreatingFolderTimeStamp = -1;
    }

	/**
	 * Replaces the list reference; an empty list means only the single archive connection is
	 * searched.
	 */
	@Override
	public void setMultiAMs(List<RemoteDbConnection> archiveConnList) {
		this.archiveConnList = archiveConnList;
	}
	
	@Override
	public void setTempDirectory(String path) {

		tempDir = path;
	}

	@Override
	public void setResolution(String res) {

		resolution = res;
	}

	@Override
	public void setPartialRestore(int partial) {
		partialRestore = partial;

	}

	@Override
	public void setDestinationFolder(String f) {

		destFolderPath = f;
	}

    @Override
    public void setSessionID(String s) {
        sessionID = s;
    }

	@Override
	public void setAlwaysArchiveRestore(boolean a) {

		alwaysArchiveRestore = a;
	}

	@Override
	public void setDestinationWorkspace(String ws) {

		workspace = ws;
	}

	@Override
	public void setDestinationNonUNCWorkspace(String ws) {

		nonUNCWorkspace = ws;
	}

	@Override
	public void setDestinationFreeDiskSpace(long f) {

		freeDiskSpace = f;
	}

	@Override
	public void setDETInterface(DETInterface d) {

		det = d;
	}

	@Override
	public void setDrsFlag(boolean f) {

		drsFlag = f;
	}


	
	@Override
	public String getLastErrorString() {

		return lastErrorString;
	}

	@Override
	public String getResultString() {

		return resultString;
	}

	@Override
	public int getLastError() {

		return lastError;
	}

	@Override
	public void setCancel() {

		cancelFlag = true;
	}

	@Override
	public void setJobID(String jobId) {

		jobID = jobId;
	}

	public void setSsfCF(ISharedStorageFileClassFactory ssfCF) {
		this.ssfCF = ssfCF;
	}

	/**
	 * @return the buildMediaFileInfoList
	 */
	public List<BuildMediaFileInfo> getBuildMediaFileInfoList() {
		// Read-only view of the live list, so it reflects later removals made by
		// updatePartialRestoredMediaFiles.
		return Collections.unmodifiableList(buildMediaFileInfoList);
	}

	/**
	 * Looks up the entry through FileStruct's equals against a probe built from id alone,
	 * returning the stored instance or null when none matches.
	 */
	public static FileStruct findFS(List<FileStruct> list, String id) {

		FileStruct fs = null;

		int index = list.indexOf(new FileStruct(id));

		if (index != -1) {

			fs = list.get(index);

		}

		return fs;

	}

	/**
	 * Builds one relink record for each file mob in mmobFileNodeMap that has a FileStruct in
	 * xmlGenerationList, using a locator built from both whose size Util adjusts. Null entries and
	 * file mobs with no FileStruct are logged and skipped. One RelinkFileMobsCmd then runs on
	 * destNode with nonUNCWorkspace, even when the record list is empty.
	 */
	private void createFileMobsIfNeeded(HashMap<String, TrackInOutList> mmobFileNodeMap, FolderNode destNode)
			throws CommandFailedException, OperationVetoException {
		ArrayList<IArchiveRestoreFileMobInfo> archiveFileMobList = new ArrayList<IArchiveRestoreFileMobInfo>();
		Iterator<Map.Entry<String, TrackInOutList>> iter = mmobFileNodeMap.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, TrackInOutList> prop = iter.next();
			String mmobid = prop.getKey();
			TrackInOutList filemobNodeList = prop.getValue();
			for (int i = 0; i < filemobNodeList.size(); i++) {
				DbNode fmobNode = filemobNodeList.get(i);
				if (fmobNode != null) {
					s_logger.info("createFileMobsIfNeeded, mmobid=" + mmobid + ",filemobid=" + fmobNode.getName());

					FileStruct fs = findFS(xmlGenerationList, fmobNode.getName());
					
					if (fs != null) {
						
						locator loc = Util.createLocatorFromFilemobAndFileStructAndAdjustSize(fmobNode, fs);
						
						ArchiveRestoreFileMobInfo m = new ArchiveRestoreFileMobInfo(loc, mmobid, false);

						archiveFileMobList.add(m);

						s_logger.info("patchFileMobUsage, fmobNode.getName()=" + fmobNode.getName() + ",path="
								+ m.getLocator().getLocator());
					} else {

						s_logger.info("patchFileMobUsage, NOT adding because of partial file. fmobNode.getName()="
								+ fmobNode.getName());
					}
				} else {
					s_logger.info("createFileMobsIfNeeded, mmobid=" + mmobid + ",filemob=null");
				}

			}
		}
		RelinkFileMobsCmd cmd = new RelinkFileMobsCmd();
		cmd.setRelinkFileMobList(archiveFileMobList);
		cmd.setWorkspace(nonUNCWorkspace);
		cmd.execute(new ResponseHandler(), destNode);

	}

	/**
	 * Runs checkinFolder once and, on CommandFailedException, up to three more times. Because
	 * checkinFolder turns OperationVetoException into CommandFailedException, vetoes are retried
	 * as well. The first failure is only logged; if all retries fail, the last exception is
	 * rethrown.
	 */
	void checkinFolderRetry(IRemoteDbConnection amConn, String aafFile,
			String headframeFile, FolderNode destNode, HashMap<String, TrackInOutList> mmobFileNodeMap)
			throws CommandFailedException, OperationVetoException {

		boolean needsRetry = false;
		
		try {
			
			checkinFolder(amConn, aafFile, headframeFile, destNode, mmobFileNodeMap);
			
		} catch (CommandFailedException m ) {
			
			
			
			needsRetry = true;
			
			s_logger.log(Level.FINE, m.getMessage(), m);
			
		} 
		
		final int RETRY_MAX = 3;
		
		CommandFailedException ex = null;
		
		for (int retry_num = 0; needsRetry && retry_num < RETRY_MAX; retry_num++) {
			
			// Pause is the clock's milliseconds modulo 5, giving 0 to 4 seconds; a reading ending
			// in 7 gives 7 % 5 = 2 seconds, and 0 means no pause.
			long  numOfSecond = System.currentTimeMillis() % 5;
			
	          // Log warning.
			
            s_logger.info("RestoreAvidAssetImpl::checkinFolderRetry, caught CommandFailedException" +
                    ", retrying in " + numOfSecond + " seconds");
            
               // Sleep for a few seconds (not too long).
            try {
                Thread.sleep(numOfSecond * 1000); // milliseconds
            } catch (InterruptedException doNotCareHere) {
            }
			
			

			try {
				
				// Cleared before each attempt so that a successful retry ends the loop.
				needsRetry = false;
				
				checkinFolder(amConn, aafFile, headframeFile, destNode, mmobFileNodeMap);
				
				
			} catch (CommandFailedException m) {
				
				needsRetry = true;
				
				ex =  m;

				s_logger.log(Level.FINE, m.getMessage(), m);
				
			} 
			
		}
		
		// needsRetry is still true only when the last retry failed, and ex then holds that
		// failure.
		if(needsRetry && null != ex){
			
			throw ex;
			
		}		

	}

	/**
	 * Checks the asset node out of the archive by assetID and returns its user-defined categories,
	 * so checkinFolder can put them back; returns an empty string when there is no archive
	 * connection.
	 */
	private String getCategory(IRemoteDbConnection amConn) throws CommandFailedException, OperationVetoException {

		if(null == amConn) {
			
			return "";
			
		}
		
		Node amNode = (Node) Util.checkoutWithRetry(amConn,assetID, "", "node");

		String category = amNode.properties().getString(AvPropertyKeys.USER_DEFINED_CATEGORIES, "");

		s_logger.info("RestoreImpl::checkinFolder category=" +category);
		
		return category;
		
	}
	
	/**
	 * Reads the project switch for per-segment partial clips; false when the connection is null or
	 * the property is unset.
	 */
	boolean getWWE_02985184_Flag(IRemoteDbConnection onlineConn) throws CommandFailedException, OperationVetoException {

		if(null == onlineConn){
			
			return false;
		}
		
		boolean createPartialClipForRestore=onlineConn.getProjectNode().properties().getBoolean(createPartialClipForRestoreKey, false);
		
		s_logger.info("RestoreAvidAssetImpl::getWWE_02985184_Flag createPartialClipForRestore=" + createPartialClipForRestore);
		
		return createPartialClipForRestore;
		
	}
		
	/**
	 * Checks aafFile, plus the headframe when given, into destNode, copies the archive asset's
	 * categories onto the new node, then relinks restored file mobs. Both exception types are
	 * logged and rethrown as CommandFailedException with a localized message prefixed by the asset
	 * name. A null destNode fails at once with the folder-creation message.
	 */
	private void checkinFolder(IRemoteDbConnection amConn, String aafFile, String headframeFile, FolderNode destNode,
			HashMap<String, TrackInOutList> mmobFileNodeMap) throws CommandFailedException,
			OperationVetoException {

		if (destNode == null) {

			throw new CommandFailedException(LocalizationHelper.formatMessage(
					"com.dratetro.dms.archivemgr.restore.RestoreAvidAssetImpl.FailedToCreateFolder", destFolderPath));
		}

		try {
			DbNode node = null;
			s_logger.info("Checkin using AvCheckinFromRestoreCmd for full restore");
			AvCheckinFromRestoreCmd abCmd = null;

			abCmd = new AvCheckinFromRestoreCmd();

			abCmd.setBinaryFile(aafFile);
			if (headframeFile != null) {

				abCmd.setHeadframeFile(headframeFile);
			}

			node = (DbNode) abCmd.execute(null, destNode);

			//category will be lost during checkin
			try{
				
				// An empty result, including the no-archive case, leaves the checked-in node's
				// categories as the checkin set them.
				String category = getCategory(amConn);
				
				
				if(category.length()!=0){
					
					node.properties().set(AvPropertyKeys.USER_DEFINED_CATEGORIES, category);
					
				
					s_logger.info("RestoreImpl::checkinFolder Overriding "
							+AvPropertyKeys.USER_DEFINED_CATEGORIES.getPropertyName()
							 +" with " +category);
					
				}
			
			}catch(Throwable t){
		
				//if it can't be done, it's ok to skip this part
				s_logger.log(Level.FINE,t.getMessage(),t);
				
			}
			
			// Relinking sits in the same try, so its failures are reported as checkin failures and
			// make checkinFolderRetry repeat the whole checkin.
			createFileMobsIfNeeded(mmobFileNodeMap, destNode);

		} catch (CommandFailedException e) {
			s_logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CommandFailedException(LocalizationHelper.formatMessage(
					"com.dratetro.dms.archivemgr.restore.RestoreAvidAssetImpl.FailedToCheckin", name + ": " + e.getMessage()), e);

		} catch (OperationVetoException e) {
			s_logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CommandFailedException(LocalizationHelper.formatMessage(
					"com.dratetro.dms.archivemgr.restore.RestoreAvidAssetImpl.FailedToCheckin", name + ": " + e.getMessage()), e);

		}

	}

	/**
	 * Creates the folder chain for destFolderPath under the online project, then checks in through
	 * checkinFolderRetry and logs the elapsed time. For example, "Restored/Jobs" becomes the list
	 * ["Restored", "Jobs"], and a leading slash adds an empty first element. Folder creation
	 * errors are logged with their stack trace and rethrown with only the localized folder
	 * message.
	 */
	private void checkinDestination(IRemoteDbConnection conn, IRemoteDbConnection amConn, String aafFile,
			String headframeFile, HashMap<String, TrackInOutList> mmobFileNodeMap) throws CommandFailedException,
			OperationVetoException {

		long startTime = System.currentTimeMillis();

		FolderNode destNode = null;
		try {
			s_logger.info("Destination Folder =" + destFolderPath);

			String[] destPathArray = destFolderPath.split("/");
	
			AvCreateFolderCmd createFolderCmd = AvCreateFolderCmd.create();
			createFolderCmd.setPathList(Arrays.asList(destPathArray));
	
			destNode = (FolderNode) createFolderCmd.execute(new ResponseHandler(), conn.getProjectNode());
			

		} catch (CommandFailedException e) {
			s_logger.severe(Util.getStackTraceAsString(e));
			throw new CommandFailedException(LocalizationHelper.formatMessage(
					"com.dratetro.dms.archivemgr.restore.RestoreAvidAssetImpl.FailedToCreateFolder", destFolderPath));

		} catch (OperationVetoException e) {
			s_logger.severe(Util.getStackTraceAsString(e));
			throw new CommandFailedException(LocalizationHelper.formatMessage(
					"com.dratetro.dms.archivemgr.restore.RestoreAvidAssetImpl.FailedToCreateFolder", destFolderPath));

		}
		checkinFolderRetry(amConn, aafFile, headframeFile, destNode, mmobFileNodeMap);
					

		long endTime = System.currentTimeMillis();

		s_logger.info("CheckInAAF took " + (endTime - startTime) + " msec");

	}

	/**
	 * Checks one metadata file into destNode as a new clip, logs and rethrows either exception
	 * unchanged, and logs the elapsed time.
	 */
	private void checkinFolderNewClip(String aafFile, FolderNode destNode) throws CommandFailedException,
			OperationVetoException {

		long startTime = System.currentTimeMillis();

		try {
			s_logger.info("checkinFolderNewClip");

			AvCheckinFolderCmd abCmd = null;

			abCmd = AvCheckinFolderCmd.create();

			abCmd.setBinaryFile(aafFile);

			abCmd.execute(null, destNode);

		} catch (CommandFailedException e) {
			s_logger.severe(Util.getStackTraceAsString(e));
			throw e;

		} catch (OperationVetoException e) {
			s_logger.severe(Util.getStackTraceAsString(e));
			throw e;

		}

		long endTime = System.currentTimeMillis();

		s_logger.info("CheckInToFolderNewClip took " + (endTime - startTime) + " msec");

	}
	
	/**
	 * Same pattern as checkinFolderRetry: one attempt plus up to three retries after 0 to 4 second
	 * pauses. checkinFolderNewClip rethrows OperationVetoException unchanged, so a veto leaves
	 * this method at once without retrying.
	 */
	protected void checkinFolderNewClipRetry(String aafFile,FolderNode destNode) throws CommandFailedException,OperationVetoException {
		
		
		boolean needsRetry = false;
		
		try {
			
			checkinFolderNewClip(aafFile, destNode);
			
		} catch (CommandFailedException m ) {
			
			
			
			needsRetry = true;
			
			s_logger.log(Level.FINE, m.getMessage(), m);
			
		} 
		
		final int RETRY_MAX = 3;
		
		CommandFailedException ex = null;
		
		for (int retry_num = 0; needsRetry && retry_num < RETRY_MAX; retry_num++) {
			
			long  numOfSecond = System.currentTimeMillis() % 5;
			
	          // Log warning.
			
            s_logger.info("RestoreAvidAssetImpl::checkinFolderRetry, caught CommandFailedException" +
                    ", retrying in " + numOfSecond + " seconds");
            
               // Sleep for a few seconds (not too long).
            try {
                Thread.sleep(numOfSecond * 1000); // milliseconds
            } catch (InterruptedException doNotCareHere) {
            }
			
			

			try {
				
				needsRetry = false;
				
				checkinFolderNewClip(aafFile,destNode);
				
			} catch (CommandFailedException m) {
				
				needsRetry = true;
				
				ex =  m;

				s_logger.log(Level.FINE, m.getMessage(), m);
				
			} 
			
		}
		
		if(needsRetry && null != ex){
			
			throw ex;
			
		}		
		
		
		
	}			
					

	/**
	 * Builds the DET pull request from the queued FileStructs, with the asset name and id, the
	 * partial and best-effort flags, det's vendor XML, the session id and the job id.
	 * bestEffortRestoreFlag must already be loaded, which execute does before triggerDETStart
	 * calls this.
	 */
	private String composeXML(String workspace, ArrayList<FileStruct> filemobSegmentList)
			throws OperationVetoException, CommandFailedException, IOException {

		DETPullXMLGenerator g = new DETPullXMLGenerator(name, assetID);

		g.setPartialRestore(partialRestore);

		g.setBestEffortRestore(bestEffortRestoreFlag);

		return g.generate(filemobSegmentList, workspace,det.getVendorXML(), "", sessionID,jobID);
	}

	/** checks that the frame index file (unless fixed frame) and the segmentation file needed for partial restore exist */
	boolean EnsurePartialRestoreInfo(DETFileMob fMob,String vcidOrLabel) {
		
		// Both checks always run, so both problems get logged. For non-fixed-frame formats the
		// frame index file must exist and be larger than 1024 bytes; a file of exactly 1024 bytes
		// is rejected. The segmentation file only has to exist.
		boolean result = true;

		String fitFn = fMob.getFrameIndexFilename();

		String segFn = fMob.getSegment();

		if(!SupportedPartialMediaCreationList.isFixedFrame(vcidOrLabel)){
			
	        File fitFile = new File(fitFn);
	        
	        ISharedStorageFile ifitFile = ssfCF.create(fitFile);
	        
			if (!ifitFile.exists() || ifitFile.length() <= 1024)  {
	
				s_logger.info("RestoreAvidAssetImpl::EnsurePartialRestoreInfo invalid FIT file, no partial restore, fitFn="
						+ fitFn);
	
				result = false;
	
	}
			
		}

        File segFile = new File(segFn);
        
        ISharedStorageFile isegFile = ssfCF.create(segFile);
        
        if (!isegFile.exists()) {

			s_logger.info("RestoreAvidAssetImpl::EnsurePartialRestoreInfo invalid segmentation file, no partial restore, segFn="
							+ segFile);

			result = false;
		}


		return result;
	}

	/** checks out the frame index and segmentation files of the file mob into tmpDir */
		public static DETFileMob	retrieveDETFileMob(DbNode n, String tmpDir,String vcidOrLabel)
			throws CommandFailedException, OperationVetoException {


		// Writes the node's compressed frame index and segmentation properties into new temp files
		// in tmpDir, whose names start with the node name and end with the track type and .fit or
		// .xml. Fixed-frame formats get no frame index file and an empty fitPath. The locator,
		// format and size properties travel in the returned DETFileMob, and any IOException
		// becomes a CommandFailedException.
		File outputDir = new File(tmpDir);

		try {

			String tt = n.properties().getString(AvPropertyKeys.FILE_MOB_TYPEDIRECT, "");
						
	    	String fitPath = "";

	    	if(!SupportedPartialMediaCreationList.isFixedFrame(vcidOrLabel)){

	    	File fiFile = null;
	    	
				fiFile = File.createTempFile(n.getName(), "." + tt + ".fit", outputDir);

			AvCommand.getCompressedBinary(n, fiFile, AvPropertyKeys.FILE_MOB_FRAME_INDEX_DIRECT,
					ZipInputStream.class.getName());

				fitPath = fiFile.getAbsolutePath();

	    	}

			File segmentFile = File.createTempFile(n.getName(), "." + tt + ".xml", outputDir);
			AvCommand.getCompressedBinary(n, segmentFile, AvPropertyKeys.FILE_MOB_SEGMENT_DIRECT,
					ZipInputStream.class.getName());

			String loc = n.properties().getString(AvPropertyKeys.FILE_MOB_LOCATORDIRECT, "");

			String format = n.properties().getString(AvPropertyKeys.FILEMOBFORMATDIRECT, "");
			long size = n.properties().getLong(AvPropertyKeys.FILEMOBSIZEDIRECT, 0);
			return new DETFileMob(n.getName(), loc, segmentFile.getAbsolutePath(), fitPath, format, size);

		} catch (IOException e) {

			s_logger.log(Level.SEVERE, "Failed to checkout DETFileMob", e);
			throw new CommandFailedException(e);
		}

	}

			/**
			 * Returns the DETFileMob only when checkout succeeds and EnsurePartialRestoreInfo
			 * accepts its files. Checkout failures are logged at INFO and also give null, which
			 * findPartialRestorableFmob treats as restoring the file mob whole.
			 */
			private DETFileMob getFileMobInfo(DbNode n, String tmpDir,String vcidOrLabel) throws CommandFailedException,
			OperationVetoException {

		s_logger.info("RestoreAvidAssetImpl::getFileMobInfo(" + n + "," + tmpDir + ")");
		DETFileMob fMob = null;
		String name = null;
		try {

			name = n.getName();

			fMob = retrieveDETFileMob(n, tmpDir,vcidOrLabel);

		} catch (CommandFailedException e) {

			s_logger.log(Level.INFO, "Filemobid=" + name + " cannot be partial restored", e);
		} catch (OperationVetoException e) {

			s_logger.log(Level.INFO, "Filemobid=" + name + " cannot be partial restored", e);
		}

		if (fMob != null && EnsurePartialRestoreInfo(fMob,vcidOrLabel)) {

			return fMob;
		} else {

			return null;
		}

	}

	/**
	 * Chooses the path by partialRestore. Either path fills the queued lists and returns a map
	 * from master mob id to file mob nodes, which checkinDestination later uses for relinking.
	 */
	private HashMap<String, TrackInOutList> executeRestore(IRemoteDbConnection onlineConn, 
			RemoteDbConnection amConn, ArrayList<MmobCutInfo> mmobs, String tempDir,
			String resolution) throws CommandFailedException, OperationVetoException, IOException {

		s_logger.info("RestoreAvidAssetImpl::executeRestore(" + onlineConn.getProjectNode().getName() + "," + amConn + "," + mmobs.size() + "," + tempDir + ","
				+ resolution + ")");

		if (partialRestore != 0) {

			return executePartialRestore(mmobs, onlineConn, amConn, tempDir, resolution);

		} else {

			return executeFullRestore(mmobs, onlineConn, amConn, tempDir, resolution);
		}

	}

	/**
	 * Parses the segmentation XML into segmentList with qmOffset applied; addPartialSegment uses
	 * the returned value as the file mob's start time-code offset.
	 */
	private long getFileMobSegmentList(ArrayList<FileMobSegment> segmentList, String id, String seg, long qmOffset)
			throws CommandFailedException {

		s_logger.info("RestoreAvidAssetImpl::getFileMobSegmentList(" + id + "," + seg + ")");

		DETFileMobSegmentXMLParser p = new DETFileMobSegmentXMLParser(id, seg);
		p.setQmOffset(qmOffset);

		return p.parse(segmentList);

	}


	/**
	 * Delegates with the resolution field; the strategy fills mmobInOutMap, and the count it
	 * returns is compared with the number of unique ids to report ids not found.
	 */
	private int retrieveAMFilemobs(ArrayList<String> uniqueMMOBIDs, Map<String, List<Node>> mmobNodeMap,
			HashMap<DbNode, HashMap<String, TrackInOutList>> mmobInOutMap) throws CommandFailedException,
			OperationVetoException {
		
		PartialRestoreFindAMFMOBByResolutionStrategy s = new PartialRestoreFindAMFMOBByResolutionStrategy();
		
		return s.execute(uniqueMMOBIDs, mmobNodeMap, mmobInOutMap,resolution);
		
	}

	/**
	 * Checks out the file mob's AAF into tempDir and, when that path does not exist, switches to
	 * the same path with ".new" appended if that one exists. A null checkout result is returned as
	 * null; otherwise a path is returned whether or not either file was found.
	 */
	String checkoutFMOBAAF(DbNode filemob) throws CommandFailedException, OperationVetoException {

		String oldfilemobAAF = (String) Util.checkoutWithRetry(filemob,tempDir, "aaf");

		if (oldfilemobAAF != null) {
		File oldfmobAAFFile = new File(oldfilemobAAF);
		if (!oldfmobAAFFile.exists()) {

				s_logger.info("RestoreAvidAssetImpl::checkoutFMOBAAF, failed to find " + oldfilemobAAF
						+ " trying .new");

				String oldfilemobAAFNew = oldfilemobAAF + ".new";

			File oldfmobAAFNewFile = new File(oldfilemobAAFNew);
			if (!oldfmobAAFNewFile.exists()) {

				s_logger.info("Failed to checkout file mob aaf " + oldfilemobAAFNew);
			} else {
					
					oldfilemobAAF = oldfilemobAAFNew;
			}
		}
		} else {

			s_logger.info("Failed to checkout file mob aaf " + oldfilemobAAF);

		}

		return oldfilemobAAF;

		}

	/**
	 * Returns one RestoreDETFileMob per node in fmobNodeList, in order. An entry allows partial
	 * restore only when its resolution supports partial media creation, the master mob is a master
	 * clip, getFileMobInfo yields valid frame index and segmentation files, and the file mob's AAF
	 * checks out. Other nodes keep a plain entry, and an empty input gives an empty list.
	 */
	List<RestoreDETFileMob> findPartialRestorableFmob(String mimeType, TrackInOutList fmobNodeList, String trackType)
			throws CommandFailedException, OperationVetoException {
		s_logger.info("RestoreAvidAssetImpl::findPartialRestorableFmob(" + mimeType + "," + fmobNodeList.size() + ","
				+ trackType + ")");

	
		List<RestoreDETFileMob> detfilemobList = new ArrayList<RestoreDETFileMob>();
		try {

			if (fmobNodeList.size() > 0) {
				int counter = 1;

				for (DbNode element : fmobNodeList) {
					RestoreDETFileMob detfilemob = new RestoreDETFileMob(element);
					
					String resolutionID = element.properties().getString(AvPropertyKeys.RESOLUTIONUIDDIRECT, "");
					String format = element.properties().getString(AvPropertyKeys.FILEMOBFORMATDIRECT, "");
					
					String vcidOrLabel = Util.getVCIDOrLabel(resolutionID,format);

		
					if (SupportedPartialMediaCreationList.canCreatePartialMedia(vcidOrLabel)) {

						if (mimeType.equalsIgnoreCase(AvConstants.AB_PROPERTY_MIME_TYPE_MASTERCLIP)) {


							DETFileMob detFMob = getFileMobInfo(element, tempDir,vcidOrLabel);
							if (detFMob != null) {

								String fn = checkoutFMOBAAF(element);
								if (fn != null) {

									s_logger.info("RestoreAvidAssetImpl::findPartialRestorableFmob, " + counter
											+ "/" + fmobNodeList.size()
											+ " Found a detfilemob to allow partial restore for " + element.getName());

									// Replaces the plain entry rather than adding one, keeping the
									// result one-to-one with fmobNodeList.
									detfilemob = new RestoreDETFileMob(detFMob, element, fn, true);

								} else {

									s_logger.info("RestoreAvidAssetImpl::findPartialRestorableFmob, " + counter
											+ "/" + fmobNodeList.size() + " fail to find aaf for file mob "
											+ element.getName());
								}

							} else {

								s_logger.info("RestoreAvidAssetImpl::findPartialRestorableFmob, " + counter + "/"
										+ fmobNodeList.size() + " detfilemob does not exist for " + element.getName());
							}

						} else {

							s_logger.info("RestoreAvidAssetImpl::findPartialRestorableFmob, " + counter + "/"
									+ fmobNodeList.size() + " only clip can be partially restored, mimeType="
									+ mimeType);
						}
					} else {

						s_logger.info("RestoreAvidAssetImpl::findPartialRestorableFmob, " + counter + "/"
								+ fmobNodeList.size() + " resolution cannot be partially restored: " + resolutionID);
					}

					detfilemobList.add(detfilemob);

					counter++;
				}
			} else {
				s_logger.info("RestoreAvidAssetImpl::findPartialRestorableFmob No file mob found, could be of dup'ed master clip for track="+ trackType);
				
			}

		} catch (Exception e) {

			s_logger.log(Level.INFO, "RestoreAvidAssetImpl::retrieveDETFileMob, caught an exception " + e.getMessage(),
					e);
			// An empty list makes the caller request the whole track.
			detfilemobList.clear();

		}

		s_logger.info("RestoreAvidAssetImpl::findPartialRestorableFmob, returning size=" + detfilemobList.size());

		return detfilemobList;
	}
	
	/**
	 * Estimates the bytes a partial restore needs: all queued partial segment sizes, plus the
	 * largest segment once more, plus the full size of every file mob in mmobFileNodeMap.
	 * FileStructs with an empty id or filename add nothing.
	 * calculateDiskSpaceThrowExceptionIfNeeded converts this to megabytes and compares it with
	 * freeDiskSpace.
	 */
	private void ensureEnoughFreeDiskOnWorkspaceForPartialRestore(ArrayList<FileStruct> archiveList, Map<String, TrackInOutList> mmobFileNodeMap) throws CommandFailedException {


		long totalSize = 0;
		long totalMediaSize = 0;
		long totalFullMediaSize = 0;
		long largestMediaSize = 0;

		if(isFreeSpaceCheckSkipped()){
			
			s_logger.info("RestoreAvidAssetImpl::ensureEnoughFreeDiskOnWorkspaceForPartialRestore returning. freeSpaceCheck="+freeSpaceCheck+",freeDiskSpace="+freeDiskSpace);
			return;
		}

		for (int i = 0; i < archiveList.size(); i++) {

			FileStruct fm = archiveList.get(i);

			String mfName = fm.getFn();
			
			String id = fm.getID();

			if (Util.isNullOrEmpty(id)	|| (Util.isNullOrEmpty(mfName)) ) {

				s_logger.fine("RestoreAvidAssetImpl::ensureEnoughFreeDiskOnWorkspaceForPartialRestore, id/mfName is null/empty");

			} else {
				
			// make sure there is enough disk space
			ArrayList<FileStruct.FileStructSegment> segments = fm.getSegments();
			if (partialRestore != 0) {

					if (fm.getSegments().size() > 0) {

					for (int j = 0; j < segments.size(); j++) {
						FileStruct.FileStructSegment s = segments.get(j);
							s_logger.fine("RestoreAvidAssetImpl::ensureEFD, segment[" + j + "]=" + s.toString());

						long startOffset = s.getStartOffset();
						long endOffset = s.getEndOffset();
						// Offsets are inclusive, so a segment from 0 to 1,048,575 counts as
						// 1,048,576 bytes.
						long size = (endOffset - startOffset + 1);
						totalMediaSize += size;
						if (size > largestMediaSize)
							largestMediaSize = size;
							s_logger.fine("RestoreAvidAssetImpl::ensureEFD, totalMediaSize=" + totalMediaSize
									+ ",largestMediaSize=" + largestMediaSize);

					}

				}
			}
			}

			}
		
		
			// File mobs queued whole are counted here at their archive size; partially restored
			// ones count only through their segments above.
			totalFullMediaSize = calculateFullRestoreDiskSpaceSize(mmobFileNodeMap, totalFullMediaSize);

			s_logger.info("RestoreAvidAssetImpl::ensureEnoughFreeDiskOnWorkspaceForPartialRestore, totalFullMediaSize="
					+ totalFullMediaSize + "bytes, partial MediaSize="
					+ (totalMediaSize + largestMediaSize) + " bytes");			

			calculateDiskSpaceThrowExceptionIfNeeded(totalMediaSize,totalFullMediaSize,largestMediaSize);
			

	}

	/**
	 * Adds 10% headroom and converts bytes to megabytes of 1024 × 1024 bytes, truncating. Example:
	 * 300 MB of segments, a largest segment of 100 MB and 600 MB of whole files give (300 + 100 +
	 * 600) × 1.1 = 1100 MB, so the restore fails when freeDiskSpace is under 1100.
	 */
	private void calculateDiskSpaceThrowExceptionIfNeeded(long totalMediaSize, long totalFullMediaSize, long largestMediaSize)
			throws CommandFailedException {
		long totalSize;
		totalSize = (long) ((totalMediaSize + largestMediaSize + totalFullMediaSize) * 1.1 / (1024.0 * 1024.0));

		s_logger.info("RestoreAvidAssetImpl::ensureEnoughFreeDiskOnWorkspaceForPartialRestore, total size=" + totalSize
				+ "Mbytes, free=" + freeDiskSpace + "Mbytes");
		
		if (freeDiskSpace < totalSize) {
		
			throw new CommandFailedException("Not Enough Diskspace on workspace " + workspace + " required="
					+ totalSize + "Mbytes, free=" + freeDiskSpace + "Mbytes");

		}		
	}

	/**
	 * Either a false freeSpaceCheck or a freeDiskSpace of -1 disables both disk checks.
	 */
	private boolean isFreeSpaceCheckSkipped() {
		return !freeSpaceCheck || freeDiskSpace == -1;
	}

	/**
	 * Converts each file mob's stored size to kilobytes according to its unit property, multiplies
	 * by 1024, adds it to the passed starting total and returns bytes.
	 */
	private long calculateFullRestoreDiskSpaceSize(Map<String, TrackInOutList> mmobFileNodeMap, long totalFullMediaSize)
			throws CommandFailedException {
		Iterator<Map.Entry<String, TrackInOutList>> iter = mmobFileNodeMap.entrySet().iterator();
		
		while (iter.hasNext()) {
			Map.Entry<String, TrackInOutList> prop =  iter.next();
			TrackInOutList list = prop.getValue();
			
			for(DbNode filemobNode : list){
				Long size = filemobNode.properties().getLong(AvPropertyKeys.FILEMOBSIZEDIRECT, 0);
				String unitSize = filemobNode.properties().getString(Util.filesizeunitKey, "");

				Long sizeInKB = Util.getAMFileSizeWithUnitInKB(size, unitSize);
				totalFullMediaSize += sizeInKB * 1024;// size is in KBytes
			}
			
		}
		return totalFullMediaSize;
	}

	/**
	 * Queues every file mob of the track as a whole file: the required-file strategy maps each
	 * file mob name to whether it is already available, and InsertFullSegmentInfoPerTrack queues
	 * only those that are not. Every node is appended to dbNodeList either way. Returns true if
	 * anything was queued.
	 */
	private boolean insertAll(TrackInOutList ioList, String mmobid, TrackInOutList dbNodeList) throws CommandFailedException, OperationVetoException {

		s_logger.info("RestoreAvidAssetImpl::insertAll, cannot partial restore and performing a full restore for this filemob");

            RestoreFindRequiredArchiveFMOBStrategy strategy = createRestoreFindRequiredArchiveFMOBStrategy();
            
			HashMap<String, Boolean> miPathMap = strategy.execute(query, CreateFmobIDWrapper(ioList), alwaysArchiveRestore);

		boolean inserted = false;

		for (int j = 0; j < ioList.size(); j++) {

			DbNode fmobNode = ioList.get(j);
			s_logger.info("RestoreAvidAssetImpl::insertAll, result of GetFileMobsCmd filemobNode=" + fmobNode.getName());

			boolean tempInserted = InsertFullSegmentInfoPerTrack(fmobNode,  mmobid, miPathMap);
			
			if (tempInserted) {

				inserted = true;
			}

			dbNodeList.add(fmobNode);
		}
		
		return inserted;

	}
	
	/**
	 * Partial-restore planning: finds each unique master mob on the archive connections, builds
	 * per-node and per-track in/out ranges, adds the archive file mobs by resolution and merges
	 * duplicate master mobs. It then decides per track whether to queue partial segments or whole
	 * files. It appends a count line to resultString and runs the partial disk check before
	 * returning the id-to-file-mob map.
	 */
	private HashMap<String, TrackInOutList> executePartialRestore(ArrayList<MmobCutInfo> mmobs, IRemoteDbConnection onlineConn,
			RemoteDbConnection amConn, String tempDir, String resolution) throws CommandFailedException,
			OperationVetoException, IOException {

		s_logger.info("RestoreAvidAssetImpl::executePartialRestore(" + mmobs.size() + "," + tempDir + ")");


		ArrayList<String> uniqueMMOBIDs = getUniqueMMOBs(mmobs);

		int  numMMOBInserted = 0;

		Map<String, List<Node>> mmobNodeMap = findAllMmobNodeMap(amConn, uniqueMMOBIDs);

		RestoreBuildMMOBStrategy buildMMobStrategy = new RestoreBuildMMOBStrategy();

		HashMap<DbNode, HashMap<String, TrackInOutList>> mmobInOutMap = buildMMobStrategy.execute(mmobs, mmobNodeMap);

		int total_found = retrieveAMFilemobs(uniqueMMOBIDs, mmobNodeMap, mmobInOutMap);
		
		RestoreDupMMOBMergeStrategy dupStrategy = new RestoreDupMMOBMergeStrategy();
		
		dupStrategy.execute(mmobInOutMap);

		
        HashMap<String,TrackInOutList> mmobFileNodeMap = new HashMap<String,TrackInOutList>();

        RestoreFindRequiredArchiveFMOBStrategy fullStatusStrategy = new RestoreFindRequiredArchiveFMOBStrategy();
        
        PartialRestoreFindRequiredArchiveFMOBStrategy partialStatusStrategy = new PartialRestoreFindRequiredArchiveFMOBStrategy();


		s_logger.info("RestoreAvidAssetImpl::executePartialRestore, after HandleDupMergeSegments uniqueMMOBIDs.size()="
				+ uniqueMMOBIDs.size());
		for (int i = 0; i < uniqueMMOBIDs.size(); i++) {

			String mmobid = uniqueMMOBIDs.get(i);

			s_logger.info("RestoreAvidAssetImpl::executePartialRestore, processing id=" + mmobid
					+ ",mmobNodeMap.size()=" + mmobNodeMap.size());

			List<Node> mmobNodeList = mmobNodeMap.get(mmobid);

			
			// Ids with no archive node are skipped and get no entry in mmobFileNodeMap.
			if (mmobNodeList == null||mmobNodeList.size()==0) {
				continue;
			}  

			// Carried through every node and track of this id, so the id is counted once in
			// numMMOBInserted when anything at all was queued for it.
			boolean inserted_mmob =false;
			//there could be multiple that needs to be restored, if one fails,be silent about the other
			for(Node node : mmobNodeList){
				
				DbNode mmobNode = (DbNode)node;
	
			if (mmobNode == null) {
				
					
					s_logger.info("RestoreAvidAssetImpl::executePartialRestore, failed to find mmobNodeMap");
	                continue;
	            }

				HashMap<String, TrackInOutList> mmobNodeValueMap = mmobInOutMap.get(mmobNode);
	            if(mmobNodeValueMap==null){
	            	
	       		 s_logger.info("RestoreAvidAssetImpl::executePartialRestore, failed to find mmobNodeValueMap");
	       		 continue;
	       		 
	       		 }
	            
	            
	            
				long qmOffset = mmobNode.properties().getLong(AvPropertyKeys.QM_OFFSET_TO_SOURCE, -1);
	            s_logger.info("qmOffset=" + qmOffset);
	            // The filemobs of every archive node of this master mob go into one list.
	            TrackInOutList filemobDBNodeList = mmobFileNodeMap.get(mmobid);
	            if (filemobDBNodeList == null) {
	            	filemobDBNodeList = new TrackInOutList();
	            }
	            s_logger.info("RestoreAvidAssetImpl::executePartialRestore, mmobNodeValueMap.size()="+ mmobNodeValueMap.size());
	            
				// executePartialRestoreAux advances iter by exactly one entry per call, which is
				// what ends this loop.
				Iterator<Map.Entry<String, TrackInOutList>> iter = mmobNodeValueMap.entrySet().iterator();
				while (iter.hasNext()) {
					inserted_mmob = executePartialRestoreAux(fullStatusStrategy, partialStatusStrategy,
							mmobid, inserted_mmob,
							mmobNode, qmOffset, filemobDBNodeList, iter);
				}
		
				mmobFileNodeMap.put(mmobid, filemobDBNodeList);
		
			} 
				
			if(inserted_mmob){
				
				numMMOBInserted++;
				
			}
			

		}
		
		// Example: 5 unique ids, 4 found and 2 with something queued give "2 of 5 items needs
		// restore, 1 of 5 not found"; with all 5 found, "2 of 5 items needs restore".
		if (total_found != uniqueMMOBIDs.size()) {

			resultString += numMMOBInserted + " of " + (uniqueMMOBIDs.size())
					+ " items needs restore, " +(uniqueMMOBIDs.size() - total_found) + " of " + uniqueMMOBIDs.size()
					+ " not found\n";
		} else {
			resultString += numMMOBInserted + " of " + uniqueMMOBIDs.size() + " items needs restore\n";
		}

		// Runs after all ids are planned, so the estimate covers every queued segment and file
		// mob.
		ensureEnoughFreeDiskOnWorkspaceForPartialRestore(xmlGenerationList, mmobFileNodeMap);

		return mmobFileNodeMap;
	}

	/**
	 * Takes the next track entry from iter and queues its media, whole when the track has no
	 * in/out ranges, otherwise through executePartialRestoreSegment. Returns inserted_mmob, set to
	 * true when this track queued anything.
	 */
	private boolean executePartialRestoreAux(RestoreFindRequiredArchiveFMOBStrategy fullStatusStrategy,
			PartialRestoreFindRequiredArchiveFMOBStrategy partialStatusStrategy, String mmobid, boolean inserted_mmob,
			DbNode mmobNode, long qmOffset, TrackInOutList filemobDBNodeList,
			Iterator<Map.Entry<String, TrackInOutList>> iter) throws CommandFailedException, OperationVetoException {
		Map.Entry<String, TrackInOutList> prop = iter.next();
		String trackType = prop.getKey();
		TrackInOutList ioList = prop.getValue();
		
		boolean inserted = false;
		String tt = trackType;
		s_logger.info("RestoreAvidAssetImpl::executePartialRestore processing track=" + trackType+ ", ioList.size()="+ ioList.size());

			s_logger.info("RestoreAvidAssetImpl::executePartialRestore ioList is TrackInOutList, checking ioOutArrayList first");
			ArrayList<InOut> inOutArrayList = ioList.getInOutList();
			if ((inOutArrayList == null)	|| (inOutArrayList.size() <= 0)) {

				s_logger.info("RestoreAvidAssetImpl::executePartialRestore insertingAll track because inOutArrayList ==null || inOutArrayList.size() == 0");
				inserted = insertAll(ioList,  mmobid, filemobDBNodeList);
			} else {
				inserted = executePartialRestoreSegment(fullStatusStrategy, partialStatusStrategy, mmobid,
						mmobNode, qmOffset, filemobDBNodeList, ioList, inserted, tt, inOutArrayList);
			}

		
			
		if (inserted) {

			inserted_mmob = true;
		}
		return inserted_mmob;
	}

	/**
	 * Checks each file mob of the track for partial-restore support. Those that allow it have
	 * their uncovered ranges merged into segments; the rest are queued whole and added to
	 * filemobDBNodeList. When the list is empty, as after an exception in
	 * findPartialRestorableFmob, the whole track goes through insertAll.
	 */
	private boolean executePartialRestoreSegment(RestoreFindRequiredArchiveFMOBStrategy fullStatusStrategy,
			PartialRestoreFindRequiredArchiveFMOBStrategy partialStatusStrategy, String mmobid, DbNode mmobNode,
			long qmOffset, TrackInOutList filemobDBNodeList, TrackInOutList ioList, boolean inserted, String tt,
			ArrayList<InOut> inOutArrayList) throws CommandFailedException,
			OperationVetoException {
		s_logger.info("RestoreAvidAssetImpl::executePartialRestore inOutArrayList is not null, inOutArrayList.size()="
				+ inOutArrayList.size());

		List<RestoreDETFileMob> detfilemobList = findPartialRestorableFmob( mmobNode.getMimeType(), ioList, tt);

		if (detfilemobList.size() > 0) {

			for (RestoreDETFileMob detfilemob : detfilemobList) {
				
				DbNode filemobNode = detfilemob.getFilemob();
				
				s_logger.info("RestoreAvidAssetImpl::executePartialRestore found detfilemob=" + detfilemob);

				if (detfilemob.isAllowPartial()) {

					s_logger.info("RestoreAvidAssetImpl::executePartialRestore detfilemob.isAllowPartial() return true for "+ filemobNode.getName());

		
					

					IDbObject fmobDbObj = DbObjectFactory.getInstance().create(filemobNode) ;
		
					IDbObject mmobDbObj = DbObjectFactory.getInstance().create(mmobNode) ;	
		 
					if (alwaysArchiveRestore) {
						
						//passing null indicates alwaysArchiveRestore
						partialStatusStrategy.setCmd(null);
					}

					// The returned ranges, not all of ioList, are what addPartialSegment turns
					// into segments for this file mob.
					List<InOut> uncoveredInOutList = partialStatusStrategy.execute(MiURI, mmobDbObj, ioList, tt, filemobNode);

					// The call comes before || inserted, so it still runs once inserted is already
					// true.
					inserted = addPartialSegment( uncoveredInOutList, qmOffset, tt, detfilemob.getSegment(),
							detfilemob.getFrameIndexFilename(), detfilemob.getFMOBaaf(), fmobDbObj, mmobNode.getName()) || inserted;

				} else {

					// detfile mob can't be restored, insert entire filemob

					s_logger.info("RestoreAvidAssetImpl::executePartialRestore inserting full track because of detfilemob.isAllowPartial() returns false for "
							+ filemobNode.getName());

					// The status map is computed from every entry of detfilemobList, not only this
					// file mob.
					HashMap<String, Boolean> fullmiFileExistsMap = fullStatusStrategy.execute(query, detfilemobList, alwaysArchiveRestore); 

					inserted = InsertFullSegmentInfoPerTrack( filemobNode, mmobid,fullmiFileExistsMap) || inserted;

					// Only file mobs handled whole are added here, so partially restored ones are
					// left out of the full-size disk estimate and of relinking in
					// createFileMobsIfNeeded.
					filemobDBNodeList.add(filemobNode);

				}

			}

		} else {

			s_logger.info("RestoreAvidAssetImpl::executePartialRestore insertingAll track because of detfilemobList.size == 0");

			inserted = insertAll(ioList,  mmobid, filemobDBNodeList);

		}
		return inserted;
	}


	/**
	 * Turns one file mob's uncovered ranges into queued segments. The ranges are adjusted for
	 * long-GOP resolutions, the segmentation file is parsed, and FileMobSegmentMergeStrategy
	 * merges both into segments. Each segment is then queued by InsertSegmentInfoPerTrack with the
	 * frame index and AAF paths. Returns true if any segment was new; the mmobid argument receives
	 * the master mob node's name.
	 */
	boolean addPartialSegment(List<InOut> uncoveredInOutList, long qmOffset,  String tt, String segmentFn,
			String fiFn, String fmobAAF, IDbObject fmobDbObj, String mmobid) throws CommandFailedException,
			OperationVetoException {
		
		boolean inserted = false;
		ArrayList<FileMobSegment> allSegments = new ArrayList<FileMobSegment>();
		
		String vcid = fmobDbObj.getString(AvPropertyKeys.RESOLUTIONUIDDIRECT,"");
		
		//if long gop, patch uncoveredInOutList
		FileMobSegmentLongGOPAdjustmentStrategy adjustmentStrategy = new FileMobSegmentLongGOPAdjustmentStrategy();
		
		adjustmentStrategy.execute(vcid, uncoveredInOutList);
		
		long startTimeCodeOffset = getFileMobSegmentList(allSegments, fmobDbObj.getID(), segmentFn, qmOffset);

		s_logger.info("RestoreAvidAssetImpl::addPartialSegment det.getFileMobOffsetFromFile returned " + startTimeCodeOffset);

				
		//reconcile
		FileMobSegmentMergeStrategy fmobMergeStrategy = new FileMobSegmentMergeStrategy();
		
		ArrayList<FileMobSegment> segmentList = fmobMergeStrategy.merge(fmobDbObj.getID(),  allSegments, uncoveredInOutList,  startTimeCodeOffset);
		s_logger.info("RestoreAvidAssetImpl::addPartialSegment segmentList.size()=" + segmentList.size());
        if (segmentList.size()>0) {
        	

			for(FileMobSegment seg : segmentList){
				
				
				s_logger.info("RestoreAvidAssetImpl::addPartialSegment, found segment="+seg);
				
				boolean tmp = InsertSegmentInfoPerTrack(fmobDbObj, seg, mmobid, fiFn, tt, startTimeCodeOffset, fmobAAF);

				if (tmp) {

					inserted = true;
				}
				
			}


		}
		return inserted;
	}


	/**
	 * Matches on id only. Whole-file requests use the file mob name as id, so a second request for
	 * the same file mob finds the first and is skipped.
	 */
	private boolean IsSegmentAlreadyRequested(FileMobSegment seg) {

		for (int i = 0; i < filemobSegments.size(); i++) {

			FileMobSegment s = filemobSegments.get(i);
			if (s.getID().equals(seg.getID())){
	
					return true;
				}
			}
			return false;

	}

	/**
	 * Appends "-" and the shared counter whenever a queued path contains fn; the last match wins.
	 * Example: with fn "a.mxf", two matching paths and the counter at 0, the result is "a.mxf-1"
	 * and the counter ends at 2. reset sets the counter back to 0.
	 */
	private String generateUniqueFilepath(String fn) {

		String newFn = fn;

		Iterator<FileStruct> iter = xmlGenerationList.iterator();

		while (iter.hasNext()) {

			FileStruct element = iter.next();
			String path = element.getFn();
			if (path.indexOf(fn) != -1) {
				newFn = fn + "-" + duplicate_filename_count++;
			}

		}

		return newFn;

	}

	/**
	 * Overridable factory used by insertAll and addMasterMob; executePartialRestore constructs its
	 * strategy directly.
	 */
	public  RestoreFindRequiredArchiveFMOBStrategy createRestoreFindRequiredArchiveFMOBStrategy() {
		return  new RestoreFindRequiredArchiveFMOBStrategy();
	}
	/**
	 * Overridable; builds the whole-file FileStruct keyed by the file mob node's name.
	 */
	protected FileStruct createFileStruct(DbNode node, String mfName, String videoResolution, String mmobid,
			String partition) throws CommandFailedException, OperationVetoException {
		return new FileStruct(node.getName(), mfName, videoResolution, mmobid,partition);
	}

	/**
	 * Queues one whole file mob. Nothing is queued when miPathMap says it is already available, or
	 * when a segment with the same id is in filemobSegments. Otherwise it builds a target path in
	 * the extension's media folder from the original filename, made unique, and adds a 0-to-1
	 * segment and a FileStruct. miPathMap must contain the node's name, since the Boolean is
	 * unboxed.
	 */
	private boolean InsertFullSegmentInfoPerTrack(DbNode node,
			String mmobid, HashMap<String, Boolean> miPathMap) throws CommandFailedException, OperationVetoException {

		boolean inserted = false;

		if (!miPathMap.get(node.getName())) {

			UID uid = new UID(node.getName());

			// Fallback filename when the node has no original filename: the node's UID in OMF id
			// form plus ".mxf".
			String defaultFN = uid.toOMFIDString() + ".mxf";

			String origFilename = node.properties().getString(AvPropertyKeys.FILE_MOB_ORIGINAL_FILENAME,
					defaultFN);

			String videoResolution = node.properties().getString(AvPropertyKeys.FILEMOBFORMATDIRECT, "");
			String partition = node.properties().getString(Util.ArchivePartitionKey, "");

			FileMobSegment seg = new FileMobSegment(node.getName(), 0, 1, -1, -1);

				if (!IsSegmentAlreadyRequested(seg)) {

				String[] fnAndExt = Util.splitFilenameAndExtension(origFilename);
				// The name is rejoined with its extension, and the extension alone picks the
				// destination folder.
				String filenameStrAndExt = fnAndExt[0]+"."+fnAndExt[1];
				String ext = fnAndExt[1];

				String mediaDestFolder = Util.retrieveMediaDestinationFolderBasedOnMetadataType(mediaDestFolderList,ext);				
				
				//since we want to replace FN only use string!
				filenameStrAndExt = generateUniqueFilepath(filenameStrAndExt);
		

				// Backslash separator; calculateFinalMediaDir takes the text before the last
				// backslash as the folder.
				String mfName = mediaDestFolder + "\\" + filenameStrAndExt;

				FileStruct fs  = createFileStruct(node, mfName, videoResolution, mmobid,partition);

				s_logger.info("RestoreAvidAssetImpl::InsertFullSegmentInfoPerTrack, filenameStr.ext ="+filenameStrAndExt);
				s_logger.info("RestoreAvidAssetImpl::InsertFullSegmentInfoPerTrack, mediaDestFolder ="+mediaDestFolder);
				s_logger.info("RestoreAvidAssetImpl::InsertFullSegmentInfoPerTrack, adding loc =" + mfName);
				s_logger.info("RestoreAvidAssetImpl::InsertFullSegmentInfoPerTrack, adding seg =" + seg);
				s_logger.info("RestoreAvidAssetImpl::InsertFullSegmentInfoPerTrack, adding fs =" + fs);
				s_logger.info("RestoreAvidAssetImpl::InsertFullSegmentInfoPerTrack, adding partition =" + partition);
				
				filemobSegments.add(seg);
				xmlGenerationList.add(fs);

				inserted = true;
				
			} else {

				s_logger.info("RestoreAvidAssetImpl::InsertFullSegmentInfoPerTrack, file mob seg is already in list, seg="
						+ seg);

			}

		} else {

			s_logger.info("RestoreAvidAssetImpl::InsertFullSegmentInfoPerTrack, file mob already found by MI, id="
					+ node.getName());

		}

		return inserted;
	}


	/**
	 * Adds seg's start and end offsets, with rawMediaFn, to the FileStruct that has the same id,
	 * or to a new FileStruct built from fn, resolution, mmobid and partition. Returns false only
	 * when the matching FileStruct already contains that segment, so callers skip duplicates.
	 */
	private boolean insertPartialSegmentsIfNeeded(FileMobSegment seg, String rawMediaFn, String fn, String resolution,
			String mmobid, String partition) {

		boolean isSegmentInserted = true;

		boolean found = false;

			long start = seg.getStartOffset();
			long end = seg.getEndOffset();

		for (int i=0; i<xmlGenerationList.size() && !found; i++){

			FileStruct fs = xmlGenerationList.get(i);

				if (seg.getID().equals(fs.getID())) {


				s_logger.info("RestoreAvidAssetImpl::mergePartialSegments, before fs.new FileStructSegment");
					FileStruct.FileStructSegment fss = fs.new FileStructSegment(rawMediaFn, start, end);

				if (fs.containSegment(fss)) {

					isSegmentInserted = false;
				} else {

					fs.addSegment(fss);
				}

					//even if duplicate, log it so user knows it's being accounted for
				s_logger.info("RestoreAvidAssetImpl::mergePartialSegments, Adding FileStructSegment "+fss);

					found = true;
					break;
				}
			}

			if(!found){

				s_logger.info("RestoreAvidAssetImpl::mergePartialSegments, Not found Adding new FileStruct ");

				FileStruct fs = new FileStruct(seg.getID(), fn, resolution, mmobid, partition);

					s_logger.info("RestoreAvidAssetImpl::mergePartialSegments, before fs.new FileStructSegment");
					FileStruct.FileStructSegment fss = fs.new FileStructSegment(rawMediaFn, start, end);
					fs.addSegment(fss);
					s_logger.info("RestoreAvidAssetImpl::mergePartialSegments, Adding FileStructSegment "+fss);
					xmlGenerationList.add(fs);
			}

		return isSegmentInserted;

		}

		/**
		 * Converts seg into a BuildMediaFileInfo through the adaptor, passing the current list
		 * size as its index, and merges the segment into xmlGenerationList. Only a new segment is
		 * recorded in filemobSegments and buildMediaFileInfoList, and, when per-segment clips are
		 * on, given its own metadata file, which is queued for deletion. Returns whether the
		 * segment was new.
		 */
		boolean InsertSegmentInfoPerTrack(IDbObject node, FileMobSegment seg, String mmobid,
			String fiFn, String tt, long startOffset, String oldfilemobAAF) throws CommandFailedException,
			OperationVetoException {

		s_logger.info("RestoreAvidAssetImpl::InsertSegmentInfoPerTrack(," + node.getID() + "," + seg + "," + mmobid + ","
				+ fiFn + "," + tt + "," + startOffset + ")");

		boolean inserted = false;

		BuildMediaFileInfo buildMFInfo = DbNodeToBuildMediaFileInfoAdaptor.getInstance().execute(node, seg, mmobid, fiFn, tt,
				startOffset, oldfilemobAAF, Collections.unmodifiableList(mediaDestFolderList), tempDir,buildMediaFileInfoList.size());

		if (insertPartialSegmentsIfNeeded(seg, buildMFInfo.getRawFile(), buildMFInfo.getFakeTrackFilename(), buildMFInfo
				.getVideoFormat(), mmobid, buildMFInfo.getPartition())){

			s_logger.info("RestoreAvidAssetImpl::InsertSegmentInfoPerTrack, Segment is inserted, oldfilemobAAF="
					+ oldfilemobAAF);

			// don't insert seg if it's a dup
			filemobSegments.add(seg);
				
			if(createPartialClipForRestoreFlag){
				
				// Example: segment id X, start 10, count 3 and two entries already queued give
				// tempDir + "\X_10_3_2.aaf"; the list size keeps names distinct for equal
				// segments.
				String newMetadataFile = tempDir + "\\" + seg.getID() + "_" + seg.getSegmentStart() + "_"
				+ seg.getSegmentCount() +"_"+buildMediaFileInfoList.size()+".aaf";

				buildMFInfo.setMetadataFile(newMetadataFile);

				s_logger.info("RestoreAvidAssetImpl::InsertSegmentInfoPerTrack, Adding newMetadataFile " + newMetadataFile);

				// clean up newMetadataFile too
				tempFileList.add(newMetadataFile);
			
			}		

				buildMediaFileInfoList.add(buildMFInfo);
			inserted = true;
		} else {

			s_logger.info("RestoreAvidAssetImpl::InsertSegmentInfoPerTrack, Segment is not inserted because it is already accounted for");
		}

		return inserted;
	}
		
	/**
	 * With something queued, sends the DET pull request; 0 from Start sets lastError 0, or 3 when
	 * media was missing in the archive, and any other value gives FAILURE_IN_NATIVE_CODE. With
	 * nothing queued, missing archive media gives MEDIA_FILES_NOT_ARCHIVED; otherwise the status
	 * reporter's no-file message is used, with lastError 1 when its status is 1 and 2 otherwise.
	 */
	private void triggerDETStart() throws OperationVetoException, CommandFailedException, IOException {

		s_logger.info("RestoreAvidAssetImpl::triggerDETStart()");

		if (xmlGenerationList.size() != 0) {

			String returnXML = composeXML(workspace, xmlGenerationList);

			s_logger.info("RestoreAvidAssetImpl::triggerDETStart, returnXML=" + returnXML);

			s_logger.info("RestoreAvidAssetImpl::triggerDETStart, Triggering DET Start");

			if (det.Start(DETInterface.DETPull, returnXML) == 0) {

				if (!failedToFindMediaInAM) {
				resultString = "Third party vendor is processing job";

				lastError = 0;

			} 
				else {

					lastError = 3; 
				}

			} else {

				lastError = ArchiveRestoreErrorCodes.FAILURE_IN_NATIVE_CODE;
			}

		} else {
			
			if (failedToFindMediaInAM) {
				lastError = ArchiveRestoreErrorCodes.MEDIA_FILES_NOT_ARCHIVED;
				lastErrorString = "Media was not archived so cannot be restored";
			} else {
			// we never got the chance to ask for something, but that's ok
			
					statusReporter.setStatus(RestoreErrorSetting.NO_FILE_REQUIRED);

					lastErrorString = statusReporter.getMessage();

					s_logger.info(lastErrorString);

					resultString = lastErrorString;

			if (statusReporter.getStatus() != 1) {
				lastError = 2;
			} else {
				lastError = 1;
			}

		}
			
		}

	}

	/**
	 * Keeps the first occurrence of each master mob id in input order; for example A, B, A becomes
	 * A, B.
	 */
	private ArrayList<String> getUniqueMMOBs(ArrayList<MmobCutInfo> mmobs) {

		s_logger.info("RestoreAvidAssetImpl::getUniqueMMOBs, mmobs.size=" + mmobs.size());
		ArrayList<String> uniqueMMOBIDs = new ArrayList<String>();
		
		Iterator<MmobCutInfo> iter = mmobs.iterator();
		while (iter.hasNext()) {
			MmobCutInfo element = iter.next();
			String mmobid = element.getMmobid();
			if (!uniqueMMOBIDs.contains(mmobid)) {

				s_logger.fine("RestoreAvidAssetImpl::getUniqueMMOBs, inserting=" + mmobid);
				uniqueMMOBIDs.add(mmobid);
			} else {

				s_logger.fine("RestoreAvidAssetImpl::getUniqueMMOBs, not inserting=" + mmobid);
			}

		}

		s_logger.info("RestoreAvidAssetImpl::getUniqueMMOBs, uniqueMMOBIDs.size=" + uniqueMMOBIDs.size());
		return uniqueMMOBIDs;
	}

	
	/**
	 * Reports inconsistency only for a master clip opened from the archive itself: archive
	 * connection present, the top node's project node the same object as the archive's, and
	 * exactly one unique id whose value differs from the node's name. Every other case returns
	 * false.
	 */
	private boolean IsMobIDInconsistent(IRemoteDbConnection amConn, ArrayList<MmobCutInfo> mmobs) throws CommandFailedException {

		boolean result = false;
		
		String mimeType = topLevelNode.getMimeType();

		ArrayList<String> uniqueMMOBIDs = getUniqueMMOBs(mmobs);
		
		if (amConn != null && mimeType.equals(AvConstants.AB_PROPERTY_MIME_TYPE_MASTERCLIP)) {
			s_logger.info("RestoreAvidAssetImpl::IsMobIDInconsistent, restoring master clip");
			ProjectNode pNode = JXDKUtilities.getProjectNode(topLevelNode);
			
			ProjectNode amNode = amConn.getProjectNode();
			
			if(pNode != null && amNode == pNode) {
				
				s_logger.info("RestoreAvidAssetImpl::IsMobIDInconsistent, restoring from AM, uniqueMMOBIDs.size()"+uniqueMMOBIDs.size());
				
				if (uniqueMMOBIDs.size() == 1) {
	
					String mmobid = uniqueMMOBIDs.get(0);
	
					String idFromNode = topLevelNode.getName();
					
					if (!idFromNode.equals(mmobid)) {
	
						s_logger.severe("RestoreAvidAssetImpl::IsMobIDInconsistent, inconsistent mobid detected, dbid="
								+ topLevelNode.getName() + ",aafid=" + mmobid);
						result = true;
					} else {
	
						s_logger.info("RestoreAvidAssetImpl::IsMobIDInconsistent, mobid consistent");
					}
	
				}
				
			}
		}

		return result;
	}	

	/**
	 * Overridable; delegates to RestoreFindAMFMOBByResolutionStrategy, returning track key to file
	 * mob list.
	 */
	protected HashMap<String, TrackInOutList> populateAMMMOBMap(List<Node> mmobNodeListInArchive, String res, String displayName,
			String mimeType) throws CommandFailedException, OperationVetoException {
		
		RestoreFindAMFMOBByResolutionStrategy s = new RestoreFindAMFMOBByResolutionStrategy();
		
		return s.execute(mmobNodeListInArchive, res,displayName,mimeType);
		
	}

    /**
     * Wraps each node as an FMobIDInfo so the required-file strategy can read its id and path.
     */
    private ArrayList<FMobIDInfo> CreateFmobIDWrapper(TrackInOutList nodeList) throws CommandFailedException, OperationVetoException {
		
		ArrayList<FMobIDInfo> fmobIDInfoList = new ArrayList<FMobIDInfo>();
		
		for (DbNode dbNode : nodeList ) { 
			
			fmobIDInfoList.add(new FmobIDDbNodeImpl(dbNode));
			
		}
		return fmobIDInfoList;
	}
	
	
	/**
	 * Comparison ignores case, so "highestquality" also counts as non-specific when it matches the
	 * constant.
	 */
	boolean isSpecificResolution(String res) {

		boolean result = true;

		if (res.equalsIgnoreCase(GetFileMobsCmd.ALLQUALITY) || res.equalsIgnoreCase(GetFileMobsCmd.HIGHESTQUALITY) || res.equalsIgnoreCase(GetFileMobsCmd.LOWESTQUALITY)) {

			result = false;
		}

		return result;
	}


	/**
	 * For a specific resolution, requires a non-empty ALLVIDEOTRACKS entry or, failing that, a
	 * non-empty entry keyed by the resolution itself; otherwise throws naming the clip.
	 */
	void CheckForSpecificVideoIsArchived(String res, Map<String, TrackInOutList> mmobNodeValueMap,String displayName	) throws CommandFailedException {

		if (!isSpecificResolution(res)) {

			return;
		}
        TrackInOutList dbNodeList = mmobNodeValueMap.get(GetFileMobsCmd.ALLVIDEOTRACKS);
		if (dbNodeList == null || dbNodeList.isEmpty()) {
            dbNodeList = mmobNodeValueMap.get(res);
			if (dbNodeList == null || dbNodeList.isEmpty()) {
				throw new CommandFailedException("Failed to find any video for resolution: " + res + " on " + displayName );
			}
		}

	}
	
	/**
	 * Queues all file mobs of one master mob for full restore. The first archive node supplies
	 * display name, mime type and audio-only flag. An empty track map, or missing video at a
	 * specific resolution, throws, and executeFullRestore does not catch this, so the job stops.
	 * Each track is checked against MI and queued whole; every returned file mob is recorded under
	 * mmobid.
	 */
	private boolean addMasterMob(IRemoteDbConnection onlineConn, List<Node> mmobNodeListInArchive,
			HashMap<String, TrackInOutList> mmobFileNodeMap, String mmobid) throws CommandFailedException,
			OperationVetoException {

		boolean inserted = false;

		String res = resolution;

        DbNode mmobNodeInArchive = (DbNode)mmobNodeListInArchive.get(0);
		
		String displayName = mmobNodeInArchive.properties().getString(PropertyKey.DISPLAY_NAME_FORWARD,"");
		
		String mimeType = mmobNodeInArchive.getMimeType();
	
		HashMap<String, TrackInOutList> mmobNodeValueMap = populateAMMMOBMap(mmobNodeListInArchive, res, displayName, mimeType);
	
		dumpHashMap(mmobNodeValueMap);
				
		String audioOnly = mmobNodeInArchive.properties().getString(PropertyKey.AUDIOONLY,"no");

		boolean audioOnlyBoolean = getAudioOnly(audioOnly);

		if (mmobNodeValueMap.size() < 1) {

			throw new CommandFailedException("getFileMobsByResolution returns 0 file mob");
		}

		if (!audioOnlyBoolean) {

			CheckForSpecificVideoIsArchived(res, mmobNodeValueMap,displayName);

		}
        TrackInOutList allDbNodeList = new TrackInOutList();
		boolean foundVideo = false;
		boolean foundAudio = false;

		Iterator<Map.Entry<String, TrackInOutList>> iter = mmobNodeValueMap.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, TrackInOutList> prop = iter.next();
			TrackInOutList DbNodeList = prop.getValue();

			s_logger.fine("RestoreAvidAssetImpl::addMasterMob, result of GetFileMobsCmd DbNodeList.size()=" + DbNodeList.size());
			
            RestoreFindRequiredArchiveFMOBStrategy strategy = createRestoreFindRequiredArchiveFMOBStrategy();
            
			HashMap<String, Boolean> miPathMap = strategy.execute(query, CreateFmobIDWrapper(DbNodeList), alwaysArchiveRestore);

			for (int j = 0; j < DbNodeList.size(); j++) {

				DbNode filemobNode = DbNodeList.get(j);
				
				if(filemobNode != null) {
				
					String trackType = filemobNode.properties().getString(AvPropertyKeys.TRACKTYPEDIRCT, "");

					s_logger.info("RestoreAvidAssetImpl::addMasterMob, result of GetFileMobsCmd filemobNode="+ filemobNode.getName() + ",trackType="+trackType);

					boolean tempInserted = InsertFullSegmentInfoPerTrack(filemobNode, mmobid,
						miPathMap);
					if (tempInserted) {

						inserted = true;
					}

					// Track types are classified by first letter only; a value starting with
					// neither V nor A sets no flag.
					if (trackType.startsWith("V")) {

					foundVideo = true;
				}

					if (trackType.startsWith("A")) {

					foundAudio = true;
				}
				
			}
			}

			// multiple filemob could be returned
			allDbNodeList.addAll(DbNodeList);

		}
		
		addMasterMobHandleResult(inserted, displayName, audioOnlyBoolean, allDbNodeList, foundVideo, foundAudio);

		mmobFileNodeMap.put(mmobid, allDbNodeList);

		return inserted;
	}

	/**
	 * Only the exact, case-sensitive "yes" means audio only; the default "no" and anything else
	 * give false.
	 */
	private boolean getAudioOnly(String audioOnly) {
		boolean audioOnlyBoolean = false;
		if (audioOnly.equals("yes")) {

			audioOnlyBoolean = true;

		}
		return audioOnlyBoolean;
	}

	/**
	 * Marks media as missing when no file mobs came back at all, or when something was queued but
	 * no audio track, for audio-only clips, or no video track, otherwise, was among them. When
	 * file mobs exist but nothing was queued, no flag is set.
	 */
	private void addMasterMobHandleResult(boolean inserted, String displayName,
			boolean audioOnlyBoolean, TrackInOutList allDbNodeList, boolean foundVideo, boolean foundAudio) {
		if (allDbNodeList.size() > 0) {

			s_logger.info("RestoreAvidAssetImpl::addMasterMob, " + "foundVideo=" + foundVideo + ",foundAudio="
					+ foundAudio +  ",audioOnlyBoolean=" + audioOnlyBoolean + ",fileInserted" + inserted);

			if (inserted) {

			if (audioOnlyBoolean) {

				if (!foundAudio) {

					failedToFindMediaInAM = true;

					resultString = "Audio media not present in Archive Engine for Clip " + displayName;

				}
			} else {

				if (!foundVideo) {

					failedToFindMediaInAM = true;

					resultString = "Video resolution not present in Archive Engine for Clip " + displayName;

				}
			}
			}
		} else {

			failedToFindMediaInAM = true;

			resultString = "Video resolution not present in Archive Engine for Clip " + displayName;

	}
	
	}

	/**
	 * Sums each file mob's archive size in kilobytes and adds 10% headroom before converting to
	 * megabytes. Example: two file mobs of 512,000 KB give 1,024,000 × 1.1 / 1024 = 1100 MB, so
	 * the job fails when freeDiskSpace is under 1100.
	 */
	private void ensureEnoughFreeDiskOnWorkspaceForFullRestore(HashMap<String, TrackInOutList> mmobFileNodeMap) throws CommandFailedException {

		long totalSize = 0;
		long totalMediaSize = 0;

		if(isFreeSpaceCheckSkipped()){
			
			s_logger.info("RestoreAvidAssetImpl::ensureEnoughFreeDiskOnWorkspaceForPartialRestore returning. freeSpaceCheck="+freeSpaceCheck+",freeDiskSpace="+freeDiskSpace);
			return;
		}
		
		Iterator<Map.Entry<String, TrackInOutList>> iter = mmobFileNodeMap.entrySet().iterator();
		
		while (iter.hasNext()) {

			Map.Entry<String, TrackInOutList> prop = iter.next();

			TrackInOutList DbNodeList = prop.getValue();

			for (int j = 0; j < DbNodeList.size(); j++) {

				DbNode filemobNode = DbNodeList.get(j);
				Long size = filemobNode.properties().getLong(AvPropertyKeys.FILEMOBSIZEDIRECT, 0);
				String unitSize = filemobNode.properties().getString(Util.filesizeunitKey, "");
				Long sizeInKB = Util.getAMFileSizeWithUnitInKB(size, unitSize);
				totalMediaSize += sizeInKB;// size is in KBytes

			}
		}

		totalSize = (long) ((totalMediaSize * 1.1) / 1024.0);

		s_logger.info("RestoreAvidAssetImpl::ensureEnoughFreeDiskOnWorkspaceForFullRestore, total size=" + totalSize
				+ "Mbytes");

		if (freeDiskSpace < totalSize) {

			throw new CommandFailedException("Not Enough Diskspace on workspace " + workspace + " required="
					+ totalSize + "Mbytes, free=" + freeDiskSpace + "Mbytes");

	}

	}

	/**
	 * Searches every connection in archiveConnList, or just amConn when that list is empty, and
	 * maps each id to the master mob nodes found.
	 */
	private Map<String, List<Node>> findAllMmobNodeMap(RemoteDbConnection amConn, List<String> ids) throws CommandFailedException,
	OperationVetoException {
		List<RemoteDbConnection> connList = new ArrayList<RemoteDbConnection>(1);
		if(archiveConnList.size() > 0) {
			connList = archiveConnList;
		}
		else {
			connList.add(amConn);
		}
		BulkFindMultiAMStrategy s = new BulkFindMultiAMStrategy();
		return s.execute(connList, ids);
	}

	/**
	 * Full-restore planning. After a mob id inconsistency, the top node itself is queued;
	 * otherwise each unique id is looked up on the archive connections and passed to addMasterMob.
	 * When no id is found, media is marked missing. Count lines are appended to resultString only
	 * when no media is missing, and the full disk check always runs last.
	 */
	private HashMap<String, TrackInOutList> executeFullRestore(ArrayList<MmobCutInfo> mmobs, IRemoteDbConnection onlineConn,
			RemoteDbConnection amConn, String tempDir, String resolution) throws CommandFailedException, OperationVetoException,
			IOException {

		s_logger.info("RestoreAvidAssetImpl::executeFullRestore, mmobs.size()=" + mmobs.size());

		int numInsertedMMOB = 0;
		HashMap<String, TrackInOutList> mmobFileNodeMap  =new HashMap<String, TrackInOutList>();

		if (mobIDInconsistencyDetected) {

			executeFullRestoreHandleInconsistency(onlineConn, numInsertedMMOB, mmobFileNodeMap);

		} else {
			
			ArrayList<String> uniqueMMOBIDs = getUniqueMMOBs(mmobs);

			Map<String, List<Node>> mmobNodeMap = findAllMmobNodeMap(amConn, uniqueMMOBIDs);

			int total_found = 0;
			for (int i = 0; i < uniqueMMOBIDs.size(); i++) {

				String mmobid = uniqueMMOBIDs.get(i);

				List<Node> mmobNodeList = mmobNodeMap.get(mmobid);

				if (mmobNodeList != null && mmobNodeList.size()>0) {
					
					s_logger.info("RestoreAvidAssetImpl::executeFullRestore, mmobNodeList.size()=" + mmobNodeList.size());
					
					total_found++;
				
					if(addMasterMob(onlineConn, mmobNodeList, mmobFileNodeMap,mmobid)){
						
						numInsertedMMOB++;
					}	

		} else {

					s_logger.info("RestoreAvidAssetImpl::executeFullRestore, mastermob is not found, mmobid="+mmobid);
			}
		}

			// Example: 3 unique ids all found, 2 with something queued, append "2 of 3 items will
			// be restored"; with only 2 found the line also says "1 of 3 not found".
			if (total_found == 0) {
			
				s_logger.info("Failed to find any clips in AM because total_found == 0");

				failedToFindMediaInAM = true;

				resultString = "Video resolution not present in Archive Engine for Requested asset";
	
		}

			
			if(!failedToFindMediaInAM ) {

			if (total_found != uniqueMMOBIDs.size()) {

					//check failedToFindMediaInAM in case this is from mobid inconsistency
					resultString += numInsertedMMOB + " of " + uniqueMMOBIDs.size()
						+ " items will be restored, " + (uniqueMMOBIDs.size() - total_found) + " of "
						+ uniqueMMOBIDs.size() + " not found\n";
			} else {
					resultString = resultString+numInsertedMMOB + " of " + uniqueMMOBIDs.size()
						+ " items will be restored\n";
			}
			
		}
			
		}
		ensureEnoughFreeDiskOnWorkspaceForFullRestore(mmobFileNodeMap);

		return mmobFileNodeMap;
	}

	/**
	 * Queues the top-level node as the only master mob and appends a "1 of 1" or "0 of 1" line
	 * unless media was found missing; numInsertedMMOB is a copy, so the caller's count does not
	 * change.
	 */
	private void executeFullRestoreHandleInconsistency(IRemoteDbConnection onlineConn, int numInsertedMMOB,
			HashMap<String, TrackInOutList> mmobFileNodeMap) throws CommandFailedException, OperationVetoException {
		s_logger.severe("RestoreAvidAssetImpl::executeFullRestore, mobidinconsistencydetected," + topLevelNode);
		
		List<Node> mmobNodeList = new ArrayList<Node>(1);
		
		mmobNodeList.add(topLevelNode);

		
		if(addMasterMob(onlineConn, mmobNodeList, mmobFileNodeMap, topLevelNode.getName())){
			
			numInsertedMMOB++;

			if (!failedToFindMediaInAM){
			resultString +=  " 1 of 1 clip(s) will be restored\n";
		}

		} else {
			if (!failedToFindMediaInAM){
				resultString +=  " 0 of 1 clip(s) will be restored\n";
			}
			
		}

	}
	
	/**
	 * Keeps only build entries whose partial media is usable. Entries the JIT rewrapper already
	 * handled are removed and counted. Entries DET reported are kept and counted only when the
	 * file exists and is at least the size derived from its segment; every other entry is removed.
	 * Returns the count.
	 */
	int updatePartialRestoredMediaFiles(List<DETFileXMLParser.PartialRestoredResult> partialRestoredList) {

		int successTotal = 0;
		// Walks backwards so remove(i) only shifts entries already visited.
		for (int i = buildMediaFileInfoList.size()-1; i >=0; i--) {

			BuildMediaFileInfo info = buildMediaFileInfoList.get(i);	

			String partialFn = info.getRawFile();

			DETFileXMLParser.PartialRestoredResult r = new DETFileXMLParser.PartialRestoredResult(partialFn);

			long expected_size = Util.findExpectedFileSize(info.getSeg());

			if(info.isRewrapped()){
				
				s_logger.info("RestoreAvidAssetImpl::updatePartialRestoredMediaFiles, already rewrap file and removing partialFn=" + partialFn);
				
				buildMediaFileInfoList.remove(i);

				successTotal++;

			
			} else if (partialRestoredList.contains(r)) {

	 		 File f = new File(partialFn);
			long actual_size = SharedStorageFileRetryHelper.length(ssfCF.create(f));

			boolean fileExists = SharedStorageFileRetryHelper.exists(ssfCF.create(f));

			s_logger.info("RestoreAvidAssetImpl::updatePartialRestoredMediaFiles actual=" + actual_size +",expected="+expected_size+", on path="+partialFn);
			if (fileExists && actual_size >= expected_size) {
		
				s_logger.info("RestoreAvidAssetImpl::updatePartialRestoredMediaFiles, file was restored successfully for path=" + partialFn);

				successTotal++;
			} else {
				
				if (fileExists) {

					s_logger.severe("RestoreAvidAssetImpl::updatePartialRestoredMediaFiles, filesize was too small, expected="
							+ expected_size + "bytes, actual=" + actual_size + "bytes for path=" + partialFn);

					} else {

					s_logger.severe("RestoreAvidAssetImpl::updatePartialRestoredMediaFiles, file was not found for path="
							+ partialFn);

				}

				s_logger.info("RestoreAvidAssetImpl::updatePartialRestoredMediaFiles, removing partialFn=" + partialFn);
				
				buildMediaFileInfoList.remove(i);
					
			}
			

		} else {
			
				s_logger.info("RestoreAvidAssetImpl::updatePartialRestoredMediaFiles failed to find path from returned XML=" + partialFn);

				s_logger.info("RestoreAvidAssetImpl::updatePartialRestoredMediaFiles, removing partialFn=" + partialFn);

				buildMediaFileInfoList.remove(i);

		}

		}


		return successTotal;
	}
		
		/**
		 * Creates the folder destFolderPath/name_jobID in the online project; either failure is
		 * logged and rethrown with the localized folder message.
		 */
		FolderNode createDestFolder(IRemoteDbConnection onlineConn) throws CommandFailedException, OperationVetoException
	{
			String partialFolderName = name + "_" + jobID;
			
			FolderNode destNode = null;

			s_logger.info("RestoreAvidAssetImpl::createDestFolder, destFolderPath=" + destFolderPath + "/" + partialFolderName);

		try {

			destNode = Util.createDestFolder(onlineConn.getProjectNode(), destFolderPath + "/" + partialFolderName);

		} catch (CommandFailedException e) {

				s_logger.severe(Util.getStackTraceAsString(e));
			throw new CommandFailedException(LocalizationHelper.formatMessage(
					"com.dratetro.dms.archivemgr.restore.RestoreAvidAssetImpl.FailedToCreateFolder", destFolderPath));

		} catch (OperationVetoException e) {

				s_logger.severe(Util.getStackTraceAsString(e));
			throw new CommandFailedException(LocalizationHelper.formatMessage(
					"com.dratetro.dms.archivemgr.restore.RestoreAvidAssetImpl.FailedToCreateFolder", destFolderPath));

		}
			
			return destNode;
	}
	
		/**
		 * Package-private wrapper around det.buildOneMediaFile used by
		 * buildAndCheckinPartialMMOBs; buildAndAddPartialMMOBs calls det directly.
		 */
		PartialMediaResultWithFmobID createOneMediaFileWithMetadata(BuildMediaFileInfo element,String mediaDestFolder)
	{
			return det.buildOneMediaFile(aafFile,  element,mediaDestFolder);
	}
		
		/**
		 * Rebuilds each remaining partial file with its metadata, checks that metadata into the
		 * name_jobID folder as a new clip, optionally deletes the raw file and moves the rebuilt
		 * file into newFinalMediaDir. A failure does not stop the loop; only the last error
		 * message is kept, and lastError becomes -10 unless best effort is on.
		 */
		boolean buildAndCheckinPartialMMOBs(IRemoteDbConnection onlineConn, List<BuildMediaFileInfo> buildMediaFileInfoList) throws  CommandFailedException, OperationVetoException{

		boolean result = true;

		String errorMsg = "";
			
			FolderNode destNode = createDestFolder(onlineConn);
				
			String mediaDestFolder = Util.retrieveMediaDestinationFolderBasedOnMetadataType(mediaDestFolderList,"mxf");
			
			s_logger.info("RestoreAvidAssetImpl::buildAndCheckinPartialMMOBs, aafFile="+aafFile+", mediaDestFolder="+mediaDestFolder);
			
			int numOfFilesToRewrap =  buildMediaFileInfoList.size();
			int i = 0;

		for (BuildMediaFileInfo element : buildMediaFileInfoList) {

				String statusString = "Rewrapping " +( ++i) + " of " + numOfFilesToRewrap + " remaining files";

				resultString = statusString;

				s_logger.info("RestoreAvidAssetImpl::buildAndCheckinPartialMMOBs Loop: " + statusString);

			PartialMediaResultWithFmobID retVal = createOneMediaFileWithMetadata(element, mediaDestFolder); 

			s_logger.info("RestoreAvidAssetImpl::buildAndCheckinPartialMMOBs, returns error=" + retVal.getErrorMsg()
					+ ", newPartialMXF=" + retVal.getPartialFn() + ", file=" + element.getRawFile() + ", newfmobid="
					+ retVal.getFmobid());

			if (retVal.getErrorMsg().length() > 0) {

				result = false;

				errorMsg = retVal.getErrorMsg();

			} else {

					String newMetadataFile = element.getMetadataFile();

				s_logger.info("Partial MMOB=" + newMetadataFile);

					checkinFolderNewClipRetry(newMetadataFile, destNode);

				String rawFile = element.getRawFile();

				if (Util.isDeleteTemp()) {

					AvCommand.deleteFileIgnoreException(rawFile);

					s_logger.info("Deleted temp partial file=" + rawFile);

				}

					// move temp partial media file into correct folder
					ISharedStorageFile partialMediaFile = ssfCF.create(new File(retVal.getPartialFn()));

					Util.MoveToDirectory(partialMediaFile, newFinalMediaDir);

				}
			}
			
		if (result == false) {
			if(!bestEffortRestoreFlag){
			
				lastError = -10;

				lastErrorString = "Media File Re-wrapping failed " + errorMsg;

			}
		}

			return result;
		}
		
		/**
		 * Rebuilds each remaining partial file, records a FileMobInfoSet pointing into
		 * newFinalMediaDir for its new file mob id, optionally deletes the raw file, and moves the
		 * rebuilt file there. The bulk update then writes all collected records. Failures are
		 * handled as in buildAndCheckinPartialMMOBs, with -10 unless best effort.
		 */
		boolean buildAndAddPartialMMOBs(IRemoteDbConnection onlineConn, List<DETFileXMLParser.PartialRestoredResult> restoredList, List<FileMobInfoSet> fmobInfoList)
			throws  CommandFailedException, OperationVetoException
	{
		boolean result = true;

		String errorMsg = "";
			
			String mediaDestFolder = Util.retrieveMediaDestinationFolderBasedOnMetadataType(mediaDestFolderList,"mxf");

			int numOfFilesToRewrap =  buildMediaFileInfoList.size();

			s_logger.info("RestoreAvidAssetImpl::buildAndAddPartialMMOBs, aafFile="+aafFile+", mediaDestFolder="+mediaDestFolder+",numOfFilesToRewrap="+numOfFilesToRewrap);

			int i = 0;
			for (BuildMediaFileInfo element : buildMediaFileInfoList) {

				String statusString = "Rewrapping " + (++i) + " of " + numOfFilesToRewrap + " files";

				resultString = statusString;

				s_logger.info("RestoreAvidAssetImpl::buildAndAddPartialMMOBs Loop: " + statusString);

			PartialMediaResultWithFmobID retVal = det.buildOneMediaFile(aafFile, element, mediaDestFolder);

			s_logger.info("RestoreAvidAssetImpl::buildAndAddPartialMMOBs, returns error=" + retVal.getErrorMsg()
					+ ", newPartialMXF=" + retVal.getPartialFn() + ", file=" + element.getRawFile() + ", newfmobid="
					+ retVal.getFmobid());

			if (retVal.getErrorMsg().length() > 0) {

				result = false;

				errorMsg = retVal.getErrorMsg();

			} else {

					String resultFmobid = retVal.getFmobid();

					ISharedStorageFile ff = ssfCF.create(new File(retVal.getPartialFn()));

					FileMobInfoSet filemobInfoSet = Util.buildFileMob(ff, newFinalMediaDir, element, resultFmobid);

					fmobInfoList.add(filemobInfoSet);

				String rawFile = element.getRawFile();

				if (Util.isDeleteTemp()) {
					
					ISharedStorageFile rawFileInterface= ssfCF.create(new File(rawFile));

					Util.deleteFileIgnoreException(rawFileInterface);

					s_logger.info("Deleted temp partial file=" + rawFile);

				}

					// move temp partial media file into correct folder
					ISharedStorageFile partialMediaFile = ssfCF.create(new File(retVal.getPartialFn()));

					Util.MoveToDirectory(partialMediaFile, newFinalMediaDir);

					newPartialFmobIDList.add(retVal.getFmobid());
			 	
				}

			}

		//call it even if it fails for cleanup purpose
		if(onlineConn!=null)
			{
				
	     // PostProcessingForPartialRestore passes rewrappedFileMobInfoSet as fmobInfoList, so this
	     // single call writes both the JIT records and those built in the loop.
	     Util.callSetFileMobInfoBulk(onlineConn,rewrappedFileMobInfoSet);

			s_logger.info("RestoreAvidAssetImpl::PostProcessingForPartialRestore added " + rewrappedFileMobInfoSet.size() + " file mobs");
			}

			if (result == false) {
				if(!bestEffortRestoreFlag){
				lastError = -10;

				lastErrorString = "Media File Re-wrapping failed " + errorMsg;

			}
		}

			return result;
	}
		
		/**
		 * For each DET result with an id, moves the file into an MXF or OMF folder, created as
		 * needed for the result count and maxFileCount, and builds an update setting its status to
		 * "0" and its locator to the new path. When drsFlag is set and any ids were collected, it
		 * waits on MIScanVerifier and only logs the outcome or an exception.
		 */
		List<FileMobInfoSet> collectFmobStatusInfo(List<DETFileXMLParser.Result> restoredList, String uncWS) {

		List<FileMobInfoSet> fmobInfoList = new ArrayList<FileMobInfoSet>();

		CreateFolderWithMaxFileCountStrategy s = new CreateFolderWithMaxFileCountStrategy();

		// creates new folder if needed
		String newMXFDir = s.execute(Util.retrieveMediaDestinationFolderBasedOnMetadataType(mediaDestFolderList, "mxf"), restoredList.size(), maxFileCount);

		String newOMFDir = s.execute(Util.retrieveMediaDestinationFolderBasedOnMetadataType(mediaDestFolderList, "omf"), restoredList.size(), maxFileCount);

		List<String> fmobidList = new ArrayList<String>();

		for (int i = 0; i < restoredList.size(); i++) {

			DETFileXMLParser.Result r = restoredList.get(i);

			String id = r.getID();

			if (id != null && id.length() > 0) {

					String newFilePath = r.getPath();

					newFilePath = Util.flipFileSeparator(newFilePath);

					File f = new File(newFilePath);

					ISharedStorageFile ssFile = ssfCF.create(f);

				// The type is the path's last three characters, for example "mxf" from "clip.mxf";
				// anything other than mxf, ignoring case, goes to the OMF folder.
				String type = newFilePath.substring(newFilePath.length() - 3, newFilePath.length());

				s_logger.info("RestoreAvidAssetImpl::collectFmobStatusInfo restoredList.path=" + newFilePath + ", type="
						+ type);

					String newDir;
					if (type.equalsIgnoreCase("mxf")) {
					newDir = newMXFDir;
				} else {
					newDir = newOMFDir;
				}

					newFilePath = Util.MoveToDirectory(ssFile, newDir);
				
				s_logger.info("RestoreAvidAssetImpl::collectFmobStatusInfo, Setting fmobid=" + id + "to online and locr=" + newFilePath);

				PropertyList propList = new PropertyList();

				propList.put(AvPropertyKeys.FILEMOBSTATUS, "0");
				propList.put(AvPropertyKeys.FILE_MOB_LOCATORDIRECT, newFilePath);

					FileMobInfoSet fmobInfo = new FileMobInfoSet(id, propList);

				fmobInfoList.add(fmobInfo);

				fmobidList.add(id);

			}
		}

			if (fmobidList.size() > 0 && drsFlag) {

				try {

					resultString = "Waiting for MI to scan";

			s_logger.info("RestoreAvidAssetImpl::VerifySuccessfulFullRestore, waiting for MI to scan");

					boolean r = MIScanVerifier.execute(query, fmobidList, timeoutIncrement);

			s_logger.info("RestoreAvidAssetImpl::VerifySuccessfulFullRestore, MI scan finished, result=" + r);
				} catch (Exception e) {

			s_logger.log(Level.INFO, "RestoreAvidAssetImpl::VerifySuccessfulFullRestore, MI scan got exception", e);
		}
		}

		return fmobInfoList;
	}
		



		/**
		 * Moves and describes the restored files, then writes all their file mob updates in one
		 * bulk call.
		 */
		private void UpdateFmobFull(IRemoteDbConnection conn, ArrayList<DETFileXMLParser.Result> restoredList, String uncWS)
			throws CommandFailedException, OperationVetoException {

		List<FileMobInfoSet> fmobInfoList = collectFmobStatusInfo(restoredList, uncWS);

		Util.callSetFileMobInfoBulk(conn, fmobInfoList);
	}

		
	/**
	 * Polls every 10 seconds while the rewrapper is busy; total counts seconds, so maxWait 600
	 * allows at most 60 sleeps, about ten minutes.
	 */
	void waitForRewrappingToFinish(int maxWait) {
		
		long increment = 10;
		
		for (long total = 0; rewrapper.isCurrentlyRewrapping() && total < maxWait; total += increment) {
		
				s_logger.info("PostProcessingForPartialRestore, waiting for current rewrapping to finish(" + total + ")ms");
			
			try {
				Thread.sleep(increment*1000);
			} catch (Exception e) {
				s_logger.log(Level.FINEST,e.getMessage(),e);
			}
			
		}
	}

		/**
		 * Post-processing for a partial restore. It first stops the JIT rewrapper and takes over
		 * its results, then verifies DET's whole-file results and prunes partial entries.
		 * Remaining partial files are rebuilt as clips or new file mobs and file mob status is
		 * updated. Returns 2 only when the rebuild succeeded, else -1.
		 */
		private int PostProcessingForPartialRestore(IRemoteDbConnection onlineConn,DETFileXMLParser p) throws CommandFailedException,
				OperationVetoException {
				
		int fullRestoreTotal = 0;
		int partialRestoreTotal = 0;
		int result = -1;

		int maxWait = 600;

			resultString = "Verifying media files";
				
			// Cancel first, then wait, so the rewrapper starts nothing new and its lists are
			// complete before they are read.
			if(jitRestoreFlag	&& rewrapper !=null ){

				s_logger.info("PostProcessingForPartialRestore, setting rewrapper cancelFalg to true");

				rewrapper.setCancel(true);
					
				waitForRewrappingToFinish(maxWait);
				
				 List<FileMobInfoSet> fmobInfoSetList = rewrapper.getFmobInfoList(); 
				
				 rewrappedFileMobInfoSet.addAll(fmobInfoSetList);
				
				 newPartialFmobIDList.addAll(Util.getIdListFromFileMobInfoSetList(fmobInfoSetList));

				 
				List<String> fileRewrappedList = rewrapper.getRewrappedList();
					
				s_logger.info("PostProcessingForPartialRestore, fmobInfoSetList.size()=" + fmobInfoSetList.size()+ ", fileRewrappedList.size()"+fileRewrappedList.size());
					
				handleJITRewrapMetadata(onlineConn, fileRewrappedList,buildMediaFileInfoList);
					
				long tid = rewrapperThread.getId();
					
				//it's enough to wait for the thread to go dead
				s_logger.info(jobID +"PostProcessingForPartialRestore before join for JIT "+tid+","+rewrapperThread.getName());
				
				try {
					// Waits at most 30 seconds; a thread still running after that is left alone.
					rewrapperThread.join(30*1000);
					
				} catch (Exception e) {
					
					s_logger.log(Level.INFO, e.getMessage(),e );
				}
				
				s_logger.info(jobID +"PostProcessingForPartialRestore after join for JIT "+tid);

			
			}
			
		// Verified with MXFConverter.NULL_CONVERTER rather than the converter that
		// PostProcessingForFullRestore uses.
		ArrayList<DETFileXMLParser.Result> restoredList = p.getFullRestoredResultList();

		fullRestoreTotal = this.VerifySuccessfulFullRestore(restoredList,MXFConverter.NULL_CONVERTER);

		ArrayList<DETFileXMLParser.PartialRestoredResult> partialRestoredList = p.getPartialRestoreResultList();

		partialRestoreTotal = updatePartialRestoredMediaFiles(partialRestoredList);
		

			boolean r = false;

		if (createPartialClipForRestoreFlag) {
		
		r = buildAndCheckinPartialMMOBs(onlineConn,buildMediaFileInfoList);
		
		} else {
		
		r = buildAndAddPartialMMOBs(onlineConn,partialRestoredList, rewrappedFileMobInfoSet);
		
		}
		
		// result stays -1 after a failed rebuild even in best-effort mode; best effort only spares
		// lastError.
		if (r) {	
		
					result = 2;
		
		}
		
		UpdateMobStatus(onlineConn, restoredList);

		resultString = "All media files(" + (fullRestoreTotal + partialRestoreTotal) + ") were restored successfully.";

		s_logger.info("RestoreAvidAssetImpl::PostProcessingForPartialRestore, result=" + (fullRestoreTotal+partialRestoreTotal)+ " restored successfully: "
				+ fullRestoreTotal + " Full and " + partialRestoreTotal + " Partial");


			if (drsFlag) {

				try {
			// we might be totally offline
				s_logger.info("RestoreAvidAssetImpl::PostProcessingForPartialRestore, waiting for MI to scan");

					boolean rFromMI = MIScanVerifier.execute(query, newPartialFmobIDList, timeoutIncrement);

				s_logger.info("RestoreAvidAssetImpl::PostProcessingForPartialRestore, MI scan finished, result=" + rFromMI);
			} catch (Exception e) {

				s_logger.log(Level.INFO, "RestoreAvidAssetImpl::PostProcessingForPartialRestore, MI scan got exception",
						e);
			}

		}
			
		return result;
	}
		
		/**
		 * Marks each build entry whose raw file the JIT rewrapper already handled, so
		 * updatePartialRestoredMediaFiles counts and removes it rather than rebuilding it, and
		 * checks in its clip when per-segment clips are on.
		 */
		protected void handleJITRewrapMetadata(IRemoteDbConnection onlineConn, List<String> fileRewrappedList,
			List<BuildMediaFileInfo> buildMediaFileInfoList) throws CommandFailedException, OperationVetoException {
		
			 for (BuildMediaFileInfo element : buildMediaFileInfoList) {
		
				 if(fileRewrappedList	.contains(element.getRawFile())){
					 s_logger.info(jobID+"handleJITRewrap rewrapped by JIT path="+element.getRawFile());
					 element.setRewrapped(true);
					 createPartialClipForJIT(onlineConn, element);
			 }			 
			
		 }
		}
			
		/**
		 * Checks in a JIT-rewrapped segment's metadata as a new clip in the name_jobID folder;
		 * does nothing unless per-segment clips are on.
		 */
		protected void createPartialClipForJIT(IRemoteDbConnection onlineConn, BuildMediaFileInfo element) throws CommandFailedException, OperationVetoException {
			
			if(createPartialClipForRestoreFlag){
				
				FolderNode destNode = createDestFolder(onlineConn);

				String newMetadataFile = element.getMetadataFile();

				s_logger.info("createPartialClipForJIT Checking in JIT Partial MMOB=" + newMetadataFile);

				checkinFolderNewClipRetry(newMetadataFile, destNode);
				
			}
			
		}

		/**
		 * Counts results whose file exists and is non-empty, running mxfConverter on each such
		 * file when it is non-null; missing or empty files are only logged.
		 */
		int  VerifySuccessfulFullRestore(List <? extends IFmobIDPath> restoredList,MXFConverter mxfConverter) {

		int successTotal = 0;
		for (int i = 0; i < restoredList.size(); i++) {

			IFmobIDPath r = restoredList.get(i);

			String newFilePath = r.getPath();

			s_logger.info("RestoreAvidAssetImpl::VerifySuccessfulFullRestore Checking on path=" + newFilePath);

			File ff = new File(newFilePath);

			ISharedStorageFile f = ssfCF.create(ff);

			if (f.exists() && f.length() > 0) {

				s_logger.info("RestoreAvidAssetImpl::VerifySuccessfulFullRestore, file was restored successfully for path="
						+ newFilePath);

				successTotal++;
				
				if(mxfConverter != null) {
					
					mxfConverter.execute(det, ff.getAbsolutePath());
				}

			} else {

				s_logger.info("RestoreAvidAssetImpl::VerifySuccessfulFullRestore, file was not restored, path="
						+ newFilePath);

			}

		}
		return successTotal;
	}

		/**
		 * Writes the restored file mobs' status and locators, then updates the master mob status,
		 * whose failures are only logged. Any other exception sets resultString and
		 * lastErrorString to the stack trace and lastError to -3. Returns 2 on success, else -1.
		 */
		private int UpdateMobStatus(IRemoteDbConnection onlineConn,
			ArrayList<DETFileXMLParser.Result> restoredList) {
		int result = -1;
		try {

			UpdateFmobFull(onlineConn, restoredList, workspace);
			

			try{
				Util.UpdateMmobStatusNoMI(onlineConn,assetID);
			
			} catch (CommandFailedException e) {

				if (s_logger != null) {

					s_logger.log(Level.SEVERE,"UpdateMmobStatusNoMI failed" +e.getMessage(), e);

				}

			} catch (OperationVetoException e) {

				if (s_logger != null) {

					s_logger.log(Level.SEVERE,"UpdateMmobStatusNoMI failed" +e.getMessage(), e);

				}

			}

			result = 2;

		} catch (Exception e) {

			s_logger.info("RestoreAvidAssetImpl::PostProcessingForFullRestore Failed");

			s_logger.severe(Util.getStackTraceAsString(e));
			resultString = Util.getStackTraceAsString(e);
			lastErrorString = Util.getStackTraceAsString(e);
			lastError = -3;
		}

		return result;
	}

		/**
		 * Verifies DET's whole-file results, converting them with the audio converter, and updates
		 * database status. When every file was found the message reports all restored; otherwise
		 * "Restored n of m" is appended, and unless best effort is on, result and lastError become
		 * -1. Example: 3 of 4 files found appends "Restored 3 of 4".
		 */
		private int PostProcessingForFullRestore(IRemoteDbConnection onlineConn,DETFileXMLParser p) {
		int successTotal = 0;
		int result = -1;

		ArrayList<DETFileXMLParser.Result> restoredList = p.getResultList();

		// convert audio if needed
		successTotal = this.VerifySuccessfulFullRestore(restoredList,udevc158834AudioConverter);

		s_logger.info("RestoreAvidAssetImpl::PostProcessing, resultString=" + resultString);

		result = UpdateMobStatus(onlineConn, restoredList);

		if (successTotal == restoredList.size()) {
			
			resultString = "All media files(" + successTotal + ") were restored successfully.";
			
		} else {
			
			resultString += "Restored " + successTotal + " of " + restoredList.size();
				}

		if (successTotal != restoredList.size() ) {
			
			
				if(!bestEffortRestoreFlag){
				result = -1;
				lastError = result;
				lastErrorString = "Failed to find all media files from restore";				
			}
		}
		return result;
	}
	
	

	
	/**
	 * Runs after DET reports back: reloads maxFileCount from the project, then dispatches on
	 * whether the parsed result is a partial restore. The lock is the same class-wide lock used by
	 * execute's planning, so across all instances only one of these runs at a time.
	 */
	@Override
	public int postProcessing(IRemoteDbConnection onlineConn, DETFileXMLParser p)
			throws CommandFailedException, OperationVetoException {

		// when multiple restore job is running POD, JIT restore may run while another is verifying
		// and/or updating database, this may cause metadata corruption
		
			synchronized (RestoreAvidAssetImpl.class) {

			maxFileCount = onlineConn.getProjectNode().properties().getInt(Util.MaxFileCountPerDirectory, Util.maxFileCount);

				if (p.getPartialRestore()) {

			s_logger.info("Found Partial Restore files");

				return PostProcessingForPartialRestore(onlineConn,p);

		} else {

			s_logger.info("Found Full Restore files");
					
				return PostProcessingForFullRestore(onlineConn,p);

		}
			}
	}

		/**
		 * Clears per-job lists and flags so a reused instance starts clean; lastError starts at 1
		 * and both strings start empty.
		 */
		private void reset() {

		buildMediaFileInfoList.clear();
		filemobSegments.clear();
		xmlGenerationList.clear();
		tempFileList.clear();
		duplicate_filename_count = 0;
		mobIDInconsistencyDetected = false;
		failedToFindMediaInAM = false;
		lastError = 1;
		lastErrorString = "";
		resultString = "";
		rewrappedFileMobInfoSet.clear();
	}

	/**
	 * Walks the node's sequence in bulk and returns one cut info per master clip id and per
	 * rendered effect id, without in/out ranges; an id found in both maps is added twice, and
	 * getUniqueMMOBs later drops the repeat.
	 */
	protected ArrayList<MmobCutInfo> getMmobCutInfoFromDb(DbNode node) throws CommandFailedException,
			OperationVetoException {

		ArrayList<MmobCutInfo> mmobs = new ArrayList<MmobCutInfo>();

		SequenceBulkWalker seqWalker = new SequenceBulkWalker();

		List<Node> nodeList = new ArrayList<Node>();

		nodeList.add(node);

		SequenceBulkWalker.SequenceBulkWalkerResultGet result = new SequenceBulkWalker.SequenceBulkWalkerResultGet();

		seqWalker.getMasters(ResponseHandler.NULL_RESPONSE_HANDLER, nodeList, result);

		Map<String, MasterMobInfoBulkResultGet.MasterMobInfoResultGet> clipMap = result.getResultMap(AvConstants.AB_PROPERTY_MIME_TYPE_MASTERCLIP);

		Map<String, MasterMobInfoBulkResultGet.MasterMobInfoResultGet> renderMap = result
				.getResultMap(AvConstants.AB_PROPERTY_MIME_TYPE_RENDEREDEFFECT);

		for (String id : clipMap.keySet()) {

			MmobCutInfo cutInfo = new MmobCutInfo(id);

			mmobs.add(cutInfo);
		}

		for (String id : renderMap.keySet()) {

			MmobCutInfo cutInfo = new MmobCutInfo(id);

			mmobs.add(cutInfo);
		}

		return mmobs;
	}

	
	
	/**
	 * Builds the media destination folders from workspace and jobID; must run before planning,
	 * which routes queued files into these folders.
	 */
	void init() {
		
		mediaDestFolderList = Util.generateAvidPath(workspace, jobID);
	
	}
	
	/**
	 * Uses only the first queued FileStruct's folder and asks for room for every queued entry;
	 * returns an empty string when nothing is queued.
	 */
	String calculateFinalMediaDir() {
		
		if (xmlGenerationList.size() > 0) {

			FileStruct r = xmlGenerationList.get(0);

			String newFilePath = r.getFn();
			
			// The path is built with '\\', so its folder is the text before the last one.
			String parent = newFilePath.substring(0, newFilePath.lastIndexOf('\\'));
			
			CreateFolderWithMaxFileCountStrategy s = new CreateFolderWithMaxFileCountStrategy();
			
			return s.execute(parent, xmlGenerationList.size(), maxFileCount);
		}
		
		return "";
	}
	
	
	
	/**
	 * Fails with a message naming the missing setting when s is null or empty.
	 */
	void verifyNonEmptyString(String tag, String s) throws CommandFailedException, OperationVetoException {
		
		if(s == null || (s.isEmpty())){
			
			throw new CommandFailedException(tag+" is null or empty.  Please set "+ tag+" in Interplay Engine");
		}
		
	}

	/**
	 * Runs the planning half of a restore. Under the class-wide lock it reads settings and
	 * metadata, builds the media folders, checks out the headframe, opens MI, plans the restore
	 * and checks the metadata in, returning null early whenever cancelFlag is set. Outside the
	 * lock it prepares the audio converter, sends the DET request and starts the JIT rewrapper. It
	 * always returns null, and results go to lastError and resultString.
	 */
	@Override
	public Object execute(IRemoteDbConnection onlineConn, RemoteDbConnection archiveConn, DbNode node) throws CommandFailedException,
			OperationVetoException, IOException {

		reset();
		
		statusReporter = new CustomStatusReporter(RestoreErrorSetting.getInstance());

		topLevelNode = node;

		ArrayList<MmobCutInfo> mmobs = null;
			
			resultString = "Retrieving Metadata from database";
		
			synchronized (RestoreAvidAssetImpl.class) {
				
				mmobs = executeInitParams(onlineConn,archiveConn);
				
				if(cancelFlag){
                    s_logger.info(jobID + " RestoreAvidAssetImpl::execute Got Cancel flag = true, returning");
                    return null;
				}

				// run here because we need workspace
				init();
		
			s_logger.info("RestoreAvidAssetImpl::execute freeDiskSpace=" + freeDiskSpace + "Mbytes");
		
				String headframeFile = executeHandleHeadframe();
			
				if(cancelFlag){
                    s_logger.info(jobID + " RestoreAvidAssetImpl::execute Got Cancel flag = true, returning");
                    return null;
				}				

				runMINoException(onlineConn);
		
				// Planning fills xmlGenerationList, which calculateFinalMediaDir reads next.
				HashMap<String, TrackInOutList> mmobFileNodeMap = executeRestore(onlineConn,archiveConn, mmobs, tempDir, resolution);

            	newFinalMediaDir = calculateFinalMediaDir();
				
			

				if(cancelFlag){
                    s_logger.info(jobID + " RestoreAvidAssetImpl::execute Got Cancel flag = true, returning");
                    return null;
				}
		
				// Must run before checkinDestination, so that a replacement aafFile is what gets
				// checked in and what DET and the rewrapper later receive.
				executeHandleFoxBig10(archiveConn,node,mmobs);
		

				// checkin the folder on the destination side
				resultString = "Checking metadata into online database";
				
				checkinDestination(onlineConn,archiveConn, aafFile , headframeFile, mmobFileNodeMap);

				// These settings are read after checkin but before triggerDETStart and the
				// rewrapper start, which depend on them.
				bestEffortRestoreFlag = onlineConn.getProjectNode().properties().getBoolean(bestEffortRestorePropertyKey, false);
				
                oldCreatingFolderTimeStamp = onlineConn.getProjectNode().properties().getInt(oldCreatingFolderTimeStampPropertyKey, -1);
		
			
				jitRestoreFlag = onlineConn.getProjectNode().properties().getBoolean(jitRestorePropertyKey, true);
				if(cancelFlag){
                    s_logger.info(jobID + " RestoreAvidAssetImpl::execute Got Cancel flag = true, returning");
                    return null;
				}				

			}
			// Outside the lock, so the DET request and rewrapper start of one instance can overlap
			// with other instances' planning.
			if (archiveConn != null) {

				udevc158834AudioConverter = new MXFConverter(archiveConn,node);

			}			
			s_logger.info("Before triggerDETStart, resultString="+resultString+",bestEffortRestoreFlag="+bestEffortRestoreFlag);
			resultString = "Sending job request to third party vendor";
			triggerDETStart();
			
			s_logger.info("RestoreAvidAssetImpl::execute, DETPull returns " + lastError);
		
			// Hands the rewrapper the build list, aafFile, the mxf destination folder and
			// newFinalMediaDir planned above.
			startPartialRestoreJITMediaRewrapper();

		return null;
	}

	/**
	 * Checks out the asset's headframe into tempDir; a null result means no headframe is checked
	 * in, and a non-null path is queued for deletion.
	 */
	private String executeHandleHeadframe() throws CommandFailedException, OperationVetoException {

		String headframeFile = null;
		headframeFile = Util.checkoutHeadframe(topLevelNode, tempDir);

		if (headframeFile != null) {

			tempFileList.add(headframeFile);
		}
		return headframeFile;
	}

	/**
	 * Reads project settings and the metadata before planning. A missing MI URL, a missing
	 * metadata file or no master mob list throws. Metadata type defaults to "AAF". The metadata
	 * file is queued for deletion, and assetID and name are set from the top node after the
	 * metadata is read.
	 */
	private ArrayList<MmobCutInfo> executeInitParams(IRemoteDbConnection onlineConn, IRemoteDbConnection archiveConn) throws CommandFailedException, OperationVetoException {
		
		
		String metadataType = topLevelNode.properties().getString(AvPropertyKeys.META_DATA_TYPE, "AAF");
		
		MiURI = onlineConn.getProjectNode().properties().getString(miURLKeyName, "");

		verifyNonEmptyString(miURLKeyName.getPropertyName(), MiURI);
		
		boolean freeSpaceCheckFromDb=onlineConn.getProjectNode().properties().getBoolean(freeSpaceCheckPropertyKey, true);

		s_logger.info("RestoreAvidAssetImpl::execute, freeSpaceCheckfromDb is " + freeSpaceCheckFromDb);
		
		freeSpaceCheck=getFreeDiskCheckToggle(freeSpaceCheckFromDb);

		createPartialClipForRestoreFlag=getWWE_02985184_Flag(onlineConn);
		
		ArrayList<MmobCutInfo> mmobs = getMMobsFromMetadata(archiveConn, metadataType);

		s_logger.info("RestoreAvidAssetImpl::outputFile=" + aafFile);

		if (aafFile == null) {

			throw new CommandFailedException("Failed to checkout metadata file for " + name);

		}

		if (mmobs == null) {

			throw new CommandFailedException("Failed to find master clip inside aaf file: " + aafFile);
		}

		try {

			File aafFileFile = new File(aafFile);
			s_logger.info("aafFile size = " + aafFileFile.length());

		} catch (Exception e) {

			s_logger.log(Level.FINEST,e.getMessage(), e);
		}

		tempFileList.add(aafFile);
		
		assetID = topLevelNode.getName();
		
		name = topLevelNode.properties().getString(PropertyKey.DISPLAY_NAME_FORWARD, "");

		s_logger.info("display name=" + name + ",sessionid=" + sessionID + ",mmobs=" + mmobs.size());
		
		return mmobs;
	}

	/**
	 * Only a type equal to "AAF", ignoring case, reads AAF; any other value is read as OMF.
	 */
	private ArrayList<MmobCutInfo> getMMobsFromMetadata(IRemoteDbConnection archiveConn, String metadataType) throws CommandFailedException {
		ArrayList<MmobCutInfo> mmobs;
		if (metadataType.equalsIgnoreCase("AAF")) {
			mmobs = getMMOBsFromAAF(archiveConn);
			
		} else {
			mmobs = getMMOBsFromOMF();
		}
		return mmobs;
	}

	/**
	 * Replaces query with a fresh MI query; when that throws, the error is logged and query keeps
	 * its previous value.
	 */
	private void runMINoException(IRemoteDbConnection onlineConn) {
		try {

			resultString = "Querying Media Indexer";

			query = new MIFilemobQuery(onlineConn.getProjectNode());

	} catch (Exception e) {

		s_logger.log(Level.SEVERE, e.getMessage() +  "MI throws exceptions, assuming offline", e);
	}

	}

	/**
	 * With an archive connection, lets ConditionalDRMRemover produce a new metadata file; a
	 * non-null result replaces aafFile and is queued for deletion.
	 */
	private void executeHandleFoxBig10(IRemoteDbConnection archiveConn, DbNode node,ArrayList<MmobCutInfo> mmobs) {
		if (archiveConn != null) {

			String newAAFFile = ConditionalDRMRemover.getInstance().execute(archiveConn, node, mmobs, aafFile);
			
			if (newAAFFile != null) {

				tempFileList.add(newAAFFile);
				
				aafFile = newAAFFile;

			}
		}
	}

	/**
	 * Writes the top node's AAF to tempDir/<name>.tmp.aaf and derives the master mob list. A
	 * master clip is its own single entry and forces full restore. Otherwise DET reads the cut
	 * list, and when that is empty the list comes from the database and partial restore is turned
	 * off. Any failure there becomes a CommandFailedException. mobIDInconsistencyDetected and
	 * aafFile are then set.
	 */
	private ArrayList<MmobCutInfo> getMMOBsFromAAF(IRemoteDbConnection archiveConn) throws CommandFailedException {

		String tempAAFFile = tempDir + "/" + topLevelNode.getName() + ".tmp.aaf";

		File tempAAF = new File(tempAAFFile);
		AvCommand.getAAFBinary(topLevelNode, tempAAF);
		s_logger.info("RestoreAvidAssetImpl::execute, temp aaf is " + tempAAFFile);

		if (!tempAAF.exists()) {

			throw new CommandFailedException("Failed to checkout, please re-try the operation, asset="+topLevelNode.getDbPath());

		}
	
		ArrayList<MmobCutInfo> mmobs;

		if (topLevelNode.getMimeType().equalsIgnoreCase(AvConstants.AB_PROPERTY_MIME_TYPE_MASTERCLIP)) {
				
			s_logger.info("RestoreAvidAssetImpl::execute topLevelNode is master mob, use full restore");
			partialRestore = 0;
			MmobCutInfo cutInfo = new MmobCutInfo(topLevelNode.getName());
			mmobs = new ArrayList<MmobCutInfo>();
			mmobs.add(cutInfo);

		} else {

			resultString = "Analyzing AAF";

			mmobs = det.getMasterMobCutList(tempAAFFile);

				if (mmobs == null || mmobs.size() < 1) {
				
					partialRestore = 0;
				
					s_logger.info("Cannot partial restore because failed to find master clip inside aaf file: "
						+ tempAAFFile + ", trying to use database information");
			
				try {
					// fall back to the master clips known to the database
                    mmobs = getMmobCutInfoFromDb(topLevelNode);

					if (mmobs == null || mmobs.size() < 1) {
						throw new CommandFailedException("Failed to get mmobs from aaf and database"
								+ topLevelNode.getName());
					}

				} catch (Exception e) {

						s_logger.log(Level.INFO, "Failed to find master clips using database information: "
								+ topLevelNode.getName(), e);
						throw new CommandFailedException(e.getMessage(), e);
				}
			}

		}
		
		getMMobsFromAAFHandleMobIDInconsistency(archiveConn, mmobs, tempAAFFile);

		return mmobs;
	}

	/**
	 * Sets aafFile according to the mob id check on the master mob list.
	 */
	private void getMMobsFromAAFHandleMobIDInconsistency(IRemoteDbConnection archiveConn, ArrayList<MmobCutInfo> mmobs,
			String tempAAFFile) throws CommandFailedException {
		// test mobid consistency (can't do this when trying to cover cases when master clip has no partial restore info)

		if (!IsMobIDInconsistent(archiveConn, mmobs)) {

			
			s_logger.info("RestoreAvidAssetImpl::execute, mob id is consistent");

			// In the consistent case the asset's AAF is checked out again and the temporary AAF
			// is left to cleanup. In the inconsistent case the temporary AAF already on disk is kept.
			aafFile = (String) Util.checkoutWithRetry(topLevelNode,tempDir, "aaf");

			tempFileList.add(tempAAFFile);

		} else {

			s_logger.info("RestoreAvidAssetImpl::execute, mob id is inconsistent");

			aafFile = tempAAFFile;

			mobIDInconsistencyDetected = true;
			
		}
	}

	/**
	 * Writes the top node's metadata to tempDir/<name>.omf, reads the master mob list through DET,
	 * makes that file aafFile and turns partial restore off; a null list throws.
	 */
	private ArrayList<MmobCutInfo> getMMOBsFromOMF() throws CommandFailedException {
		ArrayList<MmobCutInfo> mmobs;
		String tempOMFFile = tempDir + "/" + topLevelNode.getName() + ".omf";

		s_logger.info("RestoreAvidAssetImpl::execute, this is OMF metadata, filename=" + tempOMFFile);

		AvCommand.getAAFBinary(topLevelNode, new File(tempOMFFile));

		resultString = "Analyzing OMF";

			mmobs = det.getMasterMobSegmentListOMF(tempOMFFile);

		if (mmobs == null) {

			throw new CommandFailedException("Failed to find master clip inside omf file: " + tempOMFFile);
		}

		aafFile = tempOMFFile;

		partialRestore = 0;
		return mmobs;
	}

	/**
	 * Both sources must allow the check. Only the exact system property value "false" disables it,
	 * so "False" or "0" leave it on; an unset property also leaves it on.
	 */
	boolean getFreeDiskCheckToggle(boolean freeSpaceCheckFromDb) {

		boolean freeSpaceCheckFromFile = true;
		String freeSpaceCheckStr = System.getProperty(FREE_SPACE_CHECK);
		s_logger.info(jobID + " freeSpaceCheckStr=" + freeSpaceCheckStr);

		if (freeSpaceCheckStr != null) {

			if (freeSpaceCheckStr.equals("false")) {
				
				freeSpaceCheckFromFile = false;
				
			}
		}

		boolean freeSpaceCheckTmp = freeSpaceCheckFromDb && freeSpaceCheckFromFile;
		
		s_logger.info(jobID + " freeSpaceCheck returns=" + freeSpaceCheckTmp);
		
		return freeSpaceCheckTmp;
		
	}

	/**
	 * Deletes this job's temp files and media folders when Util.isDeleteTemp is true, removes old
	 * creating folders, and cancels any JIT rewrapper. Folder exceptions are swallowed, including
	 * those from a null mediaDestFolderList when execute returned before init.
	 */
	@Override
	public void cleanup() {
		s_logger.info("RestoreAvidAssetImpl::cleanup");

		cleanupHandleCurrentJob();

		cleanupHandlePreviousJobs();
		
		if(jitRestoreFlag){
			
			s_logger.info("RestoreAvidAssetImpl::cleanup, setting rewrapper cancelFalg to true, just make sure the thread goes dead");
			
			if(rewrapper!=null){
			rewrapper.setCancel(true);
		}
			
	}	

	}

	/**
	 * For each media destination folder, removes old creating folders using a filter built from
	 * oldCreatingFolderTimeStamp × 1000.
	 */
	private void cleanupHandlePreviousJobs() {
		try {

			s_logger.info("RestoreAvidAssetImpl::cleanup, mediaDestFolderList.size()=" + mediaDestFolderList.size());

			if (mediaDestFolderList.size() > 0) {

				s_logger.info("RestoreAvidAssetImpl::cleanup, mediaDestFolderList[0]=" + mediaDestFolderList.get(0));

			}

			Iterator<String> iter = mediaDestFolderList.iterator();
			while (iter.hasNext()) {
				String element = iter.next();

				// deletes old creating folders
				Util.deleteOldCreatingFolders(element, new TimeBasedCreatingNameFilter(oldCreatingFolderTimeStamp*1000));

			}

		} catch (Exception e) {
			s_logger.log(Level.FINEST,	e.getMessage(), e);
			// squelch all exceptions, non-fatal & unlikely
		}
	}

	/**
	 * Deletes each temp file ignoring errors, then deletes each media destination folder
	 * recursively.
	 */
	private void cleanupHandleCurrentJob() {
		if (Util.isDeleteTemp()) {
			// clean up
			for (int i = 0; i < tempFileList.size(); i++) {

				String fn = tempFileList.get(i);

				s_logger.info("RestoreAvidAssetImpl::Deleting temp file " + fn);

				AvCommand.deleteFileIgnoreException(fn);

			}

			// both MI and AM can have timeframe where the checked out files are protected, but eventually get released
			// be silent, what else can we do about this?

			try {
				Iterator<String> iter = mediaDestFolderList.iterator();
				while (iter.hasNext()) {
					String element = iter.next();
					Util.recursiveDelete(element, 0);

				}

			} catch (Exception e) {
				s_logger.log(Level.FINEST,e.getMessage(), e);
				// squelch all exceptions, non-fatal & unlikely
			}

		}
	}

	/**
	 * Logs each track key and its file mob count for diagnosis.
	 */
	private void dumpHashMap(HashMap<String, TrackInOutList> mmobNodeValueMap) {

		s_logger.info("dumpHashMap: mmobNodeValueMap.size()=" + mmobNodeValueMap.entrySet().size());
		
		Iterator<Map.Entry<String, TrackInOutList>> iter = mmobNodeValueMap.entrySet().iterator();
		while (iter.hasNext()) {
			
			Map.Entry<String, TrackInOutList> prop = iter.next();
			String trackType = prop.getKey();
			TrackInOutList valueList = prop.getValue();
			s_logger.info("dumpHashMap: key=" + trackType + ",value.size()=" + valueList.size());
		}
	}

	/**
	 * Starts the JIT rewrapper on a new thread when jitRestoreFlag is set, using the mxf media
	 * destination folder; otherwise only logs.
	 */
	private void startPartialRestoreJITMediaRewrapper() {
		if (jitRestoreFlag) {

			s_logger.info("getStatusLoopExtraProcessing, starting JIT Restore Thread");

			String mediaDestFolder = Util.retrieveMediaDestinationFolderBasedOnMetadataType(mediaDestFolderList,
					"mxf");

			rewrapper = new PartialRestoreJITMediaRewrapper(ssfCF, det, buildMediaFileInfoList, aafFile,
					mediaDestFolder, newFinalMediaDir);

			rewrapperThread = new Thread(rewrapper);
			 
			rewrapperThread.start();

		} else {

			s_logger.info("getStatusLoopExtraProcessing, NOT running JIT Restore");

		}
	}

	/**
	 * Copies cancelFlag into the rewrapper when JIT is on and a rewrapper exists, so a cancel
	 * reaches the background thread.
	 */
	@Override
	public void getStatusLoopExtraProcessing() {
		if (jitRestoreFlag) {
			
			s_logger.info("getStatusLoopExtraProcessing, setting rewrapper cancelFalg to " + cancelFlag);

			if(rewrapper!=null){
				
				rewrapper.setCancel(cancelFlag);
				
			}

		}
	}
}
