/*
 * Archives one asset. execute reads the asset's metadata file into a temp directory and gets its
 * master mobs from the DET interface. It then works out which online file mobs still need
 * archiving, checks the asset into the archive database, and pushes an XML job to DET, either
 * directly or on a worker thread when EWC is enabled. postProcessing runs after the transfer: it
 * parses DET's result XML, counts results whose status is "1" against the IDs recorded during
 * execute, and writes status properties to both the online and archive databases. Outcomes build
 * up in a CustomStatusReporter and surface through lastError, lastErrorString and resultString,
 * which callers read through the getters.
 */
package com.dratetro.dms.archivemgr.archive;

import com.dratetro.dms.archivemgr.algorithm.SharedStorageFileRetryHelper;
import com.dratetro.dms.archivemgr.db.DbObjectFactory;
import com.dratetro.dms.archivemgr.db.DefaultDbOperationsImpl;
import com.dratetro.dms.archivemgr.db.IDbObject;
import com.dratetro.dms.archivemgr.db.IDbObjectFactory;
import com.dratetro.dms.archivemgr.db.IDbOperations;
import com.dratetro.dms.archivemgr.db.IRemoteDbConnection;
import com.dratetro.dms.archivemgr.det.DETFileXMLParser;
import com.dratetro.dms.archivemgr.det.DETFileXMLParser.Result;
import com.dratetro.dms.archivemgr.det.DETInterface;
import com.dratetro.dms.archivemgr.det.DETPushXMLGenerator;
import com.dratetro.dms.archivemgr.filesystem.ISharedStorageFileClassFactory;
import com.dratetro.dms.archivemgr.filesystem.SharedStorageFileClassFactory;
import com.dratetro.dms.archivemgr.util.ArchiveRestoreFileMobInfo;
import com.dratetro.dms.archivemgr.util.CustomStatusException;
import com.dratetro.dms.archivemgr.util.CustomStatusReporter;
import com.dratetro.dms.archivemgr.util.FmobInfo;
import com.dratetro.dms.archivemgr.util.IArchiveRestoreFileMobInfo;
import com.dratetro.dms.archivemgr.util.MmobInfo;
import com.dratetro.dms.archivemgr.util.OnlineFmobInfo;
import com.dratetro.dms.archivemgr.util.Util;
import com.dratetro.dms.archiveservice.ArchiveErrorSetting;
import com.dratetro.workgroup.abplugins.interfaces.AvCommand;
import com.dratetro.workgroup.abplugins.metadata.locator;
import com.dratetro.workgroup.abplugins.util.AvPropertyKeys;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.OperationVetoException;
import net.nxn.JXDK.PropertyKey;
import net.nxn.JXDK.connection.PropertyList;

public class ArchiveAvidAssetImpl implements ArchiveAssetInterface {

	private static final Logger s_logger = Logger.getLogger(ArchiveAvidAssetImpl.class.getPackage().getName());

	/**
	 * Fallback segment size handed to dbOp.getPropertyArchiveSegmentSize when execute reads
	 * frameSkipOffset from the online system.
	 */
	public static final int defaultFrameSkipOffset = 1800;
	public static final long CANCEL_TIME_OUT = 30 * 1000L;
	/**
	 * Node property read in execute; when it is true on the node, composeXML labels every pushed
	 * entry with the display resolution "PCM".
	 */
	public static final String FakePCMForSGLKeyName = "ArchivePCMName";

	public static final String ResultString_Success = "All media files are archived successfully";
	/**
	 * generateResultString returns one of these two texts; on failure, postProcessing appends the
	 * failed count and a path to the failure text.
	 */
	public static final String ResultString_Failure = "Failed to archive";

	protected String assetID = null;
	protected String name = null;
	/**
	 * Set in each execute from the online property and passed to DET when generating frame index
	 * and segment files.
	 */
	protected int frameSkipOffset;

	/**
	 * IDs expected to come back as archived: reset clears it, convertDETFileMob receives it, and
	 * AddMetadataFile appends the asset ID. postProcessing treats its size as the number of
	 * successful results it needs.
	 */
	protected ArrayList<String> archivedFileMobIDList;
	/**
	 * Temp paths filled by execute; cleanup deletes both when Util.isDeleteTemp allows it.
	 */
	protected String headframeFile = null;
	protected String aafFile = null;

	protected String tempDir = new String();
	protected String sessionID = null;
	/**
	 * Only ever switched to true by execute, and reset does not clear it, so once the archive
	 * property turns it on it stays on for later runs of this instance.
	 */
	protected boolean alwaysArchiveRestore = false;

	protected DETInterface det = null;
	protected String sourceHost = null;
	protected String partition = null;
	protected String resolution = null;
	/**
	 * Set only by setCancel and polled at several checkpoints in execute; reset does not clear it,
	 * so a cancelled instance returns early from every later execute.
	 */
	private boolean cancelFlag = false;
	protected String jobID = new String();
	protected long freeDiskSpace = 0L;
	protected boolean isEWC = false;
	/**
	 * XML built by executeArchiveAux; run pushes this stored value, so it must be composed before
	 * run is called.
	 */
	protected String returnXML = null;
	/**
	 * Thread started for the EWC push; cleanup joins it and then drops the reference.
	 */
	protected Thread workingThread = null;
	protected boolean skipMotionEffect = false;

	/**
	 * Passed through to checkinAMWithRetry as the archive-side destination.
	 */
	protected String destinationFolder;

	protected CustomStatusReporter statusReporter = null;

	/**
	 * for OOD
	 */
	protected ISharedStorageFileClassFactory ssfCF = SharedStorageFileClassFactory
			.getInstance();

	/**
	 * for OOD
	 */
	protected IDbOperations dbOp = new DefaultDbOperationsImpl();

	/**
	 * for parsing metadata purpose
	 */
	protected ArchiveDataConverter archiveDC = new ArchiveDataConverter("");

	/**
	 * Master mobs read from the metadata file by executeHandleSkipMotionEffect;
	 * getArchiveFileMobList reads this field, so it must be set first.
	 */
	private ArrayList<MmobInfo> mmobList;
	protected String lastErrorString;
	/**
	 * reset sets it to 1 at the start of each run. executeArchive then supplies 0, 1, 2 or
	 * det.Start's result, postProcessing uses -1 for failures, and setCustomizeErrorAndMessage
	 * maps reporter status to 1 or 2.
	 */
	protected int lastError;
	protected String resultString;
	private boolean FakePCMForSGLFlag = false; // this flag is to have PCM location in the XML pushed to DET
	protected IDbObjectFactory dbObjFactory = DbObjectFactory.getInstance();
	/**
	 * Static, so one value is shared by all instances; preprocessing fills it while it is null and
	 * createArchiveFindOnlineMediaFilesStrategy reads it.
	 */
	private static String storageServerName = null;

	/**
	 * Splits an online file mob list into the entries still to archive and those already present
	 * on the archive side.
	 */
	protected ArchiveFindRequiredArchiveFMOBStrategy<OnlineFmobInfo> requiredArchiveFMobStrategy;

	/**
	 * The status reporter is built from the ArchiveErrorSetting singleton; the database, converter
	 * and storage collaborators come from field initializers.
	 */
	public ArchiveAvidAssetImpl() {
		this.archivedFileMobIDList = new ArrayList<String>();
		this.requiredArchiveFMobStrategy = new ArchiveFindRequiredArchiveFMOBStrategy<OnlineFmobInfo>();
		this.statusReporter = new CustomStatusReporter(ArchiveErrorSetting
				.getInstance());
	}

	protected String getProviderDisplayName() {
		return "Archive";
	}

	public DETInterface getDETInterface(){
		return this.det;
	}
	
	public void setTempDirectory(String path) {
		this.tempDir = path;
	}

	public void setDestinationFolder(String destinationFolder) {
		this.destinationFolder = destinationFolder;
	}

	public void setSessionID(String s) {
		this.sessionID = s;
	}

	public void setDETInterface(DETInterface d) {
		this.det = d;
	}

	public void setSourceHost(String h) {
		this.sourceHost = h;
	}

	public void setPartition(String p) {
		this.partition = p;
	}

	public void setResolution(String r) {
		this.resolution = r;
	}

	/* 
	 * (non-Javadoc)
	 * @see com.dratetro.dms.archivemgr.archive.ArchiveAssetInterface#getLastErrorString()
	 */
	public String getLastErrorString() {
		return this.lastErrorString;
	}

	/* 
	 * (non-Javadoc)
	 * @see com.dratetro.dms.archivemgr.archive.ArchiveAssetInterface#getResultString()
	 */
	public String getResultString() {
		return this.resultString;
	}

	/* 
	 * (non-Javadoc)
	 * @see com.dratetro.dms.archivemgr.archive.ArchiveAssetInterface#getLastError()
	 */
	public int getLastError() {
		return this.lastError;
	}

	/* 
	 * (non-Javadoc)
	 * @see com.dratetro.dms.archivemgr.archive.ArchiveAssetInterface#setCancel()
	 */
	public void setCancel() {

		s_logger.info("ArchiveAvidAssetImpl::setCancel is called");
		this.cancelFlag = true;
	}

	/* 
	 * (non-Javadoc)
	 * @see com.dratetro.dms.archivemgr.archive.ArchiveAssetInterface#setJobID(java.lang.String)
	 */
	public void setJobID(String jobId) {
		this.jobID = jobId;
	}

	/* 
	 * (non-Javadoc)
	 * @see com.dratetro.dms.archivemgr.archive.ArchiveAssetInterface#setDestinationFreeDiskSpace(long)
	 */
	public void setDestinationFreeDiskSpace(long f) {
		this.freeDiskSpace = f;
	}

	/* 
	 * (non-Javadoc)
	 * @see com.dratetro.dms.archivemgr.archive.ArchiveAssetInterface#setIsEWCEnabled(boolean)
	 */
	public void setIsEWCEnabled(boolean isEWC) {
		this.isEWC = isEWC;
	}

	public boolean isEWC() {
		return this.isEWC;
	}

	/* 
	 * (non-Javadoc)
	 * @see com.dratetro.dms.archivemgr.archive.ArchiveAssetInterface#setSkipMotionEffect(boolean)
	 */
	public void setSkipMotionEffect(boolean skip) {
		this.skipMotionEffect = skip;
	}

	/*
	 * (non-Javadoc)
	 * @see com.dratetro.dms.archivemgr.archive.ArchiveAssetInterface#cleanup()
	 */
	public void cleanup() {
		// Temp metadata and headframe files are removed only when Util.isDeleteTemp is set; delete
		// errors are ignored.
		if (Util.isDeleteTemp()) {
			AvCommand.deleteFileIgnoreException(this.aafFile);
			AvCommand.deleteFileIgnoreException(this.headframeFile);
		}

		if (workingThread != null) {
			try {
				long tid = workingThread.getId();
				s_logger.fine(jobID + "ArchiveAvidAssetImpl::::cleanup before join for " + tid + "," + workingThread.getName());
				// Waits at most 3000 ms; the reference is cleared even when the worker is still
				// running after the timeout.
				workingThread.join(3000);
				workingThread = null;
				s_logger.fine(jobID + "ArchiveAvidAssetImpl::::cleanup after join for " + tid);
			} catch (Exception ex) {
				s_logger.severe(jobID + "ArchiveAvidAssetImpl::::cleanup caught exception: " + ex);
			}
		}
	}

	/*
	 * Given the list from DET xml, update the status in DB
	 */
	protected void updateOnlineAssetStatus(IRemoteDbConnection conn, ArrayList<Result> archiveList, String id) {

		// Writes the archived and remote flags as "1" for every result in archiveList through dbOp
		// on the online connection. Every exception is logged and swallowed, so postProcessing
		// always goes on to the archive-side update. The id argument is not read.
		s_logger.fine(jobID + " ArchiveAvidAssetImpl::updateOnlineAssetStatus, archiveList.size()= "
						+ archiveList.size());
		try {
			PropertyList propList = new PropertyList();
			// mark the asset on the online site as archived and remote
			propList.put(AvPropertyKeys.ARCHIVEDDIRECT, "1");
			propList.put(AvPropertyKeys.REMOTEDIRECT, "1");
			this.dbOp.setJobID(jobID);
			this.dbOp.updateFileMobStatus(conn, archiveList, propList);
			s_logger.info(jobID + " ArchiveAvidAssetImpl::updateOnlineAssetStatus does not update online asset status by design");
		
	} catch (OperationVetoException ov) {
		s_logger.severe(Util.getStackTraceAsString(ov));
	} catch (CommandFailedException e) {
		s_logger.severe(Util.getStackTraceAsString(e));
	} catch (Exception e) {
		s_logger.severe(Util.getStackTraceAsString(e));
		}
	}

	/*
	 * Mark the item which has been sucessfully archived on archive server
	 */
	protected void updateArchiveAssetStatus(IRemoteDbConnection amConn, ArrayList<Result> archiveList)
			throws CommandFailedException, OperationVetoException {

		// Marks results on the archive database with file mob status "0" and remote flag "0", adds
		// the partition when one was set, then refreshes the asset node by assetID, which execute
		// obtained from checkinAMWithRetry. Despite the throws clause, every exception is caught
		// and logged here.
		s_logger.fine(jobID + " ArchiveAvidAssetImpl::updateArchiveAssetStatus, archiveList.size()= "
						+ archiveList.size());
		try {
			PropertyList propList = new PropertyList();
			propList.put(AvPropertyKeys.FILEMOBSTATUS, "0");

			propList.put(AvPropertyKeys.REMOTEDIRECT, "0");
			// if partition is not null, it indicates the file is not archived in normal way
			if (this.partition != null && this.partition.length() > 0) {
				s_logger.info(jobID + " ArchiveAvidAssetImpl::updateArchiveAssetStatus, setting partition to "
								+ this.partition);
				propList.put(Util.ArchivePartitionKey, this.partition);
			}

			this.dbOp.setJobID(jobID);
			this.dbOp.updateFileMobStatus(amConn, archiveList, propList);
			this.dbOp.updateNodeStatusNoMI(amConn, this.assetID);
		} catch (OperationVetoException ov) {
			s_logger.severe(Util.getStackTraceAsString(ov));
		} catch (CommandFailedException e) {
			s_logger.severe(Util.getStackTraceAsString(e));
		} catch (Exception e) {
			s_logger.severe(Util.getStackTraceAsString(e));
		}
	}

	protected boolean VerifyFileExists(Result r) {
		// A result counts as archived only when its status is exactly "1"; a null or any other
		// status gives false.
		String stat = r.getStatus();
		if (stat != null && stat.equals("1"))
			return true;
		else
			return false;
	}

	/**
	 * Empty hook that postProcessing calls before counting results; subclasses can override it to
	 * act on the parsed list.
	 */
	protected void CreateMediaDirectories(IRemoteDbConnection onlineConn, List<Result> list) 
	throws CommandFailedException, OperationVetoException {
	}

    protected String generateResultString(boolean success) {
        if (success) {
            return ResultString_Success;
        } else {
            return ResultString_Failure;
        }
    }

	public int postProcessing(IRemoteDbConnection onlineConn, IRemoteDbConnection archiveConn, String id, String moniker)
			throws CommandFailedException, OperationVetoException {

		// Reads DET's result XML, counts successes, updates both databases and sets lastError and
		// resultString from the counts. The result is returned and also kept in lastError.
		s_logger.info(jobID + " ArchiveAvidAssetImpl::PostProcessing entering");

		try {

			// Without a DET interface there is no result to read, so the method fails at once with
			// -1.
			if (this.det == null) {
				s_logger.severe(jobID + " ArchiveAvidAssetImpl::postProcessing det is NULL");
				this.lastError = -1;
				return lastError;
			}

			String detResult = det.getResult();
			s_logger.info(jobID + " ArchiveAvidAssetImpl::PostProcessing DETResult=" + detResult);
			if (detResult != null) {

                Reader xmlStringReader = new StringReader(detResult);
                DETFileXMLParser p = new DETFileXMLParser(xmlStringReader);
				p.parse();
				ArrayList<Result> archiveList = p.getResultList();
				int successTotal = 0;
				// Keeps only the path of the last failing result, so the message names one file
				// even when several fail.
				String failedPath = "";
				CreateMediaDirectories(onlineConn, archiveList);
				for (int i = 0; i < archiveList.size(); i++) {
					Result r = archiveList.get(i);
					boolean fileExists = VerifyFileExists(r);
					if (fileExists) {
						successTotal++;
					} else {
						failedPath = r.getPath();
						// Any status other than "1", including null, is normalized to "0" before
						// the list goes to both status updates.
						r.setStatus("0");
						s_logger.severe(jobID + " ArchiveAvidAssetImpl::PostProcessing, Failed to process="
								+ failedPath);
					}
				}
				// update the asset status in the online system
				updateOnlineAssetStatus(onlineConn, archiveList, id);

				// update the asset status in the archive system
				updateArchiveAssetStatus(archiveConn, archiveList);

				// Example: with 3 expected IDs and 2 results of status "1", the else branch builds
				// "Failed to archive 1 files, including <last failed path>" and sets lastError to
				// -1. Equal counts leave the outcome to the status reporter through
				// setCustomizeErrorAndMessage.
				if (successTotal == archivedFileMobIDList.size()) {
					setCustomizeErrorAndMessage(generateResultString(true));
				} else {
					this.resultString = generateResultString(false) + " "
							+ (archivedFileMobIDList.size() - successTotal) + " files, including " + failedPath;
					this.lastErrorString = this.resultString;
					s_logger.severe(jobID + " ArchiveAvidAssetImpl::PostProcessing " + this.lastErrorString);
					lastError = -1;
				}
				s_logger.info(jobID + " ArchiveAvidAssetImpl::PostProcessing, resultString=" + resultString);
			} else {
				// Appended rather than replaced, so any text already in resultString comes before
				// this message.
				this.resultString += "Failed to parse the result XML";
				this.lastErrorString = this.resultString;
				s_logger.severe(jobID + " ArchiveAvidAssetImpl::PostProcessing " + this.lastErrorString);
				lastError = -1;
			}
		} catch (Exception e) {
			// Any exception, including a parse failure, replaces resultString with the stack trace
			// and sets -1.
			this.resultString = Util.getStackTraceAsString(e);
			this.lastErrorString = this.resultString;

			s_logger.severe(Util.getStackTraceAsString(e));
			lastError = -1;
		}

		s_logger.fine(jobID + " ArchiveAvidAssetImpl::PostProcessing exiting with " + lastError);
		return lastError;

	}

	/*
	 * The operation compose XML information to be passed to DET.
	 */
	protected String composeXML(IRemoteDbConnection archiveConn,
			ArrayList<IArchiveRestoreFileMobInfo> archiveList)
			throws OperationVetoException, CommandFailedException, IOException {

		// Builds the DET push XML from the asset name, assetID, DET's vendor XML, partition,
		// session and job IDs.
		DETPushXMLGenerator g = new DETPushXMLGenerator(this.name, this.assetID);

		// Only the list is copied; the info objects are the same, so entries in archiveList also
		// carry the "PCM" resolution afterwards.
		if (this.FakePCMForSGLFlag) {
			List<IArchiveRestoreFileMobInfo> infoList = new ArrayList<IArchiveRestoreFileMobInfo>();
			infoList.addAll(archiveList);
			for (IArchiveRestoreFileMobInfo info : infoList) {
				info.setDisplayResolution("PCM");
			}

			return g.generate(infoList, "", this.det.getVendorXML(),
					this.partition, this.sessionID, this.jobID);
		} else {
			return g.generate(archiveList, "", this.det.getVendorXML(),
					this.partition, this.sessionID, this.jobID);
		}
	}

	private ArrayList<IArchiveRestoreFileMobInfo> constructDETFileMob(
			ArrayList<OnlineFmobInfo> onlineFmobList,
			ArrayList<FmobInfo> detFmobInfoList) throws CommandFailedException,
			OperationVetoException {

		return archiveDC.convertDETFileMob(onlineFmobList, detFmobInfoList,
				this.archivedFileMobIDList);
	}

	/**
	 * Uses the static storage server name, which is only filled once preprocessing has run.
	 */
	public ArchiveFindOnlineMediaFilesStrategy createArchiveFindOnlineMediaFilesStrategy() {
		return new ArchiveFindOnlineMediaFilesStrategy(
				ArchiveAvidAssetImpl.storageServerName);
	}

	protected ArrayList<FmobInfo> generateFrameIndex(String tmpDir,
			int frameSkipOffset, ArrayList<OnlineFmobInfo> onlineFmobList) {

		// Reads this.tempDir rather than the tmpDir argument; the only caller passes this.tempDir,
		// so both are the same.
		return det.getFileMobFrameIndexAndSegmentList(this.tempDir,
				frameSkipOffset, onlineFmobList);
	}

	protected void getArchiveFileMobList(
			IRemoteDbConnection amConn,
			IRemoteDbConnection onlineConn,
			ArrayList<IArchiveRestoreFileMobInfo> archiveFileMobList,
			ArrayList<IArchiveRestoreFileMobInfo> metadataFmobForAddFileMobList)
			throws OperationVetoException, CommandFailedException {

		// Uses mmobList set earlier in execute. When findRequiredArchiveFileMobInfos returns
		// false, the method returns with archiveFileMobList untouched. Otherwise it has DET
		// generate frame index and segment data, converts the result to archive entries, and
		// copies the DET info into the metadata list used for checkin.
		s_logger.fine(jobID
				+ " ArchiveAvidAssetImpl::execute returned from getMasterMobIDList, mmobList size="
				+ mmobList.size());
		ArrayList<OnlineFmobInfo> onlineFmobList = new ArrayList<OnlineFmobInfo>();
		if (!findRequiredArchiveFileMobInfos(amConn, onlineConn, mmobList,
				onlineFmobList, metadataFmobForAddFileMobList))
			return;

		/*
		 * Generate frame index and segment files if possible.
		 */
		ArrayList<FmobInfo> detFmobInfoList = generateFrameIndex(this.tempDir,
				this.frameSkipOffset, onlineFmobList);
		
		// construct DETFileMob information
		archiveFileMobList.addAll(constructDETFileMob(onlineFmobList,
				detFmobInfoList));
		s_logger.info(jobID
				+ " After constructDETFileMob, archiveFileMobList.size()="
				+ archiveFileMobList.size());

		// An empty result sets EMPTY_METADATA; executeArchive then returns 1 or 2 from the
		// reporter status without starting DET.
		if (archiveFileMobList.isEmpty())
			this.statusReporter.setStatus(ArchiveErrorSetting.EMPTY_METADATA);

		archiveDC.addDETFileMobInfoToMetadataList(archiveFileMobList,
				metadataFmobForAddFileMobList);
	}

	protected void reset() {
		// Clears per-run results before each execute; cancelFlag, alwaysArchiveRestore and assetID
		// are not touched.
		this.resultString = "";
		this.lastError = 1;
		this.lastErrorString = "";
		this.archivedFileMobIDList.clear();
		this.headframeFile = this.aafFile = null;
		this.statusReporter.reset();
		// A fresh converter is built for every run, carrying the jobID set before execute.
		archiveDC = new ArchiveDataConverter(jobID); // DO NOT REMOVE this line
	}

	private void AddMetadataFile(ArrayList<IArchiveRestoreFileMobInfo> archiveFileMobList) {

		s_logger.fine("ArchiveAvidAssetImpl::execute Add MetadataFile aafFile=" + this.aafFile);
		// The metadata file is added as an archive entry only when aafFile is non-empty. Its size
		// is read through the retry helper, and the entry is keyed by assetID, so this must follow
		// checkin.
		if (this.aafFile != null && this.aafFile.length() > 0) {
			long filesize = SharedStorageFileRetryHelper
					.length(this.ssfCF.create(new File(this.aafFile)));
			locator l = new locator(this.assetID, this.aafFile, this.name,
					"Asset", "142", "Metadata", Long.toString(filesize));
			IArchiveRestoreFileMobInfo info = new ArchiveRestoreFileMobInfo(l,
					filesize, this.assetID, "", "", "", 0L);
			info.setRawSize(filesize);
			archiveFileMobList.add(info);
			// Adding assetID raises by one the number of successes postProcessing will expect.
			this.archivedFileMobIDList.add(this.assetID);
		}
	}

	private int executeArchive(IRemoteDbConnection archiveConn, ArrayList<IArchiveRestoreFileMobInfo> archiveFileMobList, String archiveMetadata)
			throws CommandFailedException, OperationVetoException, IOException {

		s_logger.info(jobID + " ArchiveAvidAssetImpl::executeArchive Creating XML, archiveFileMobList.size()="	+ archiveFileMobList.size());
		// Only the exact property value "T" adds the metadata file to the push.
		if (archiveMetadata != null && archiveMetadata.equals("T")) {
			AddMetadataFile(archiveFileMobList);
		}

		if (!archiveFileMobList.isEmpty()) {
			return executeArchiveAux(archiveConn, archiveFileMobList);
		} else {
			// Nothing to push, so no DET job starts: a reporter status of 1 returns 1 and any
			// other status returns 2.
			if (this.statusReporter.getStatus() == 1) {
				return 1;
			} else {
				return 2;
			}
		}
	}

	private int executeArchiveAux(IRemoteDbConnection archiveConn,	ArrayList<IArchiveRestoreFileMobInfo> archiveFileMobList) throws OperationVetoException,
			CommandFailedException, IOException {

		// The XML is stored in returnXML so that run can push it later on the worker thread.
		returnXML = composeXML(archiveConn, archiveFileMobList);
		s_logger.info(jobID + " ArchiveAvidAssetImpl::executeArchive det.Start isEWC=" + isEWC + ", with XML=" + returnXML);
		// In EWC mode a worker thread is given this instance, and the method returns 0 after a
		// 2-second pause. An interrupt during the pause is ignored and still yields 0.
		if (this.isEWC) {
			// handle EWC here
			ArchiveAvidAssetWorker worker = new ArchiveAvidAssetWorker(this, s_logger);
			workingThread = new Thread(worker);
			workingThread.start();

			try {
				Thread.sleep(2000);
			} catch (InterruptedException ex) {
			}
			return 0;
		} else {
			// Otherwise det.Start's return value becomes the result of executeArchive and so
			// lastError.
			return this.det.Start(DETInterface.DETPush, returnXML);
		}
	}

	/**
	 * Pushes the stored returnXML to DET and ignores the value det.Start returns.
	 */
	public void run() {
		this.det.Start(DETInterface.DETPush, returnXML);
	}

	public Object execute(IRemoteDbConnection onlineConn,
			IRemoteDbConnection archiveConn, IDbObject node)
			throws CommandFailedException, OperationVetoException, IOException {

		// reset and the dbOp setup happen before the cancel check, so even a cancelled run clears
		// the previous results.
		reset();
		dbOp.setJobID(jobID);
		this.dbOp.setSharedStorageFileClassFactory(this.ssfCF);
		// This return is outside the try, so executeCleanup does not run and the messages stay as
		// reset left them.
		if (cancelFlag) {
			s_logger.info(jobID
					+ " ArchiveAvidAssetImpl::execute Got Cancel flag = true, returning");
			return null;
		}

		ArrayList<IArchiveRestoreFileMobInfo> archiveFileMobList = new ArrayList<IArchiveRestoreFileMobInfo>();

		try {
			// Must come before findRequiredArchiveFileMobInfos, whose media strategy needs the
			// storage server name fetched here.
			preprocessing(onlineConn, archiveConn, node);

			this.name = node.getString(PropertyKey.DISPLAY_NAME_FORWARD, "");
			s_logger.info(jobID + " ArchiveAvidAssetImpl::execute display name="
							+ this.name);
			
			this.aafFile = node.getMetadataFile(this.tempDir);
			s_logger.info(jobID + " ArchiveAvidAssetImpl::execute, temp aafFile="
							+ this.aafFile);
			
			// Without a metadata file nothing can be archived; the exception still passes through
			// the finally cleanup.
			if (this.aafFile == null) {
				throw new CommandFailedException(
						"Failed to find metadata file for " + this.name);
			}

			// Fills mmobList, which the next log line and getArchiveFileMobList dereference.
			executeHandleSkipMotionEffect();
			s_logger.fine(jobID
					+ " ArchiveAvidAssetImpl::execute returned from det.getMasterMobList, mmobList size="
					+ this.mmobList.size());
			handleEWC(onlineConn, mmobList, node);
			executeHandleHeadframe(node);
			// Cancels inside the try still run executeCleanup through the finally block.
			if (cancelFlag) {
				s_logger.info(jobID
						+ " ArchiveAvidAssetImpl::execute Got Cancel flag = true, returning");
				return null;
			}

			this.frameSkipOffset = dbOp.getPropertyArchiveSegmentSize(onlineConn, defaultFrameSkipOffset);
			s_logger.fine(jobID
					+ " ArchiveAvidAssetImpl::execute calling getFileMobFrameIndexAndSegmentList("
					+ this.aafFile + "," + this.tempDir + ","
					+ this.frameSkipOffset);
			// A false property never switches alwaysArchiveRestore back off; only a true value
			// changes it.
			boolean alwaysArchiveRestoreTmp = getPropertyAlwaysArchiveRestore(archiveConn);
			if (alwaysArchiveRestoreTmp)
				this.alwaysArchiveRestore = true;

			s_logger.fine(jobID
					+ " ArchiveAvidAssetImpl::execute alwaysArchiveRestore="
					+ this.alwaysArchiveRestore);

			ArrayList<IArchiveRestoreFileMobInfo> metadataFmobForAddFileMobList = new ArrayList<IArchiveRestoreFileMobInfo>();

			// The archive connection is passed first because the callee names it amConn.
			getArchiveFileMobList(archiveConn, onlineConn, archiveFileMobList,
					metadataFmobForAddFileMobList);
			if (cancelFlag) {
				s_logger.info(jobID
						+ " ArchiveAvidAssetImpl::execute Got Cancel flag = true, returning");
				return null;
			}

			s_logger.info(jobID
					+ " ArchiveAvidAssetImpl::execute checkinAM, metadataFmobForAddFileMobList.size()="
					+ metadataFmobForAddFileMobList.size());
			// assetID is assigned only here; AddMetadataFile and the archive-side status update in
			// postProcessing both depend on it.
			this.assetID = dbOp.checkinAMWithRetry(node, this.aafFile, this.headframeFile,
					metadataFmobForAddFileMobList, this.sourceHost, archiveConn,
					this.destinationFolder, this.isEWC);

			String archiveMetadata = getPropertyArchiveMetadata(archiveConn);
			if (cancelFlag) {
				s_logger.info(jobID
						+ " ArchiveAvidAssetImpl::execute Got Cancel flag = true, returning");
				return null;
			}

			// Read before executeArchive because composeXML checks this flag when building the
			// XML.
			this.FakePCMForSGLFlag = node.getBoolean(
					PropertyKey.get(ArchiveAvidAssetImpl.FakePCMForSGLKeyName),
					false);
			s_logger.info(jobID
					+ " ArchiveAvidAssetImpl::execute PCMForSGLFlag="
					+ this.FakePCMForSGLFlag);
			this.lastError = executeArchive(archiveConn, archiveFileMobList,
					archiveMetadata);
			s_logger.info(jobID + " ArchiveAvidAssetImpl::execute lastError="
					+ this.lastError);

		} finally {
			// Runs on success, on exceptions and on cancels inside the try, replacing the result
			// strings with the status reporter's message.
			executeCleanup(archiveFileMobList);
		}

		// Always null; callers read the outcome through getLastError, getLastErrorString and
		// getResultString.
		return null;
	}

	private void executeHandleHeadframe(IDbObject node) {
		try {
			// A headframe is optional: failures are logged at FINEST and headframeFile stays null
			// for checkin.
			this.headframeFile = node.getHeadframeFile(this.tempDir);
		} catch (CommandFailedException e) {
			s_logger.log(Level.FINEST, "no headframe", e);
		} catch (OperationVetoException e) {
			s_logger.log(Level.FINEST, "no headframe", e);
		}
	}

	private void executeHandleSkipMotionEffect() {
		if (this.skipMotionEffect) {
			this.mmobList = det
					.getMasterMobListSkipMotionEffect(this.aafFile);
		} else {
			this.mmobList = det.getMasterMobList(this.aafFile);
		}
	}

	private void executeCleanup(
			ArrayList<IArchiveRestoreFileMobInfo> archiveFileMobList) {
		// This overwrites whatever resultString held, including the "Found N of M" text added by
		// findRequiredArchiveFileMobInfos.
		this.lastErrorString = this.statusReporter.getMessage();
		this.resultString = lastErrorString;

		// Deletes the frame index, segment and binary temp files of every entry collected in this
		// run.
		if (Util.isDeleteTemp()) {
			for (int i = 0; i < archiveFileMobList.size(); i++) {
				IArchiveRestoreFileMobInfo fmob = archiveFileMobList.get(i);
				AvCommand.deleteFileIgnoreException(fmob.getFrameIndexFn());
				AvCommand.deleteFileIgnoreException(fmob.getSegment());
				AvCommand.deleteFileIgnoreException(fmob.getBinaryFn());
			}
		}

	}

	// hook for subclasses; does nothing by default
	protected void handleEWC(IRemoteDbConnection onlineConn,
			List<MmobInfo> mmobList, IDbObject node)
			throws CommandFailedException {
	}

	/*
	 * Set the result message and error code from the status reporter.
	 */
	private void setCustomizeErrorAndMessage(String successMsg) {
		// Reporter status 1 gives lastError 1 with the reporter's message alone. Status -1 also
		// gives 1, with successMsg appended. Any other status gives 2.
		this.resultString = this.statusReporter.getMessage();
		if (this.statusReporter.getStatus() == 1) {
			this.lastError = 1;
		} else if (this.statusReporter.getStatus() == -1) {
			this.lastError = 1;
			this.resultString += " " + successMsg;
		} else {
			this.lastError = 2;
		}

		s_logger.info(jobID + " ArchiveAvidAssetImpl::setCustomizeErrorAndMessage "
				+ this.resultString + ", set lastError=" + this.lastError);
	}

	/*
	 * set ssfCF
	 */
	protected void setSsfCF(ISharedStorageFileClassFactory ssfCF) {
		// Replaces the storage file factory; execute hands it to dbOp and the media strategy
		// receives it, so set it before execute.
		this.ssfCF = ssfCF;
	}

	/*
	 * set dbOp
	 */
	protected void setDbOp(DefaultDbOperationsImpl dbOp) {
		// Replaces the database operations object; execute sets its job ID and storage factory at
		// the start of each run.
		this.dbOp = dbOp;
	}

	protected void preprocessing(IRemoteDbConnection onlineConn,
			IRemoteDbConnection archiveConn, IDbObject node)
			throws CommandFailedException, OperationVetoException, IOException {

		// the storage server name is looked up once and shared by all instances
		if (ArchiveAvidAssetImpl.storageServerName == null) {
			// Only a null value triggers the lookup, so if dbOp returns null the lookup is
			// repeated on the next run.
			ArchiveAvidAssetImpl.storageServerName = getPropertyStorageServerName(onlineConn);
			s_logger.info("ArchiveAvidAssetImpl::preprocessing, sharedstoragename="+ArchiveAvidAssetImpl.storageServerName);
		}
	}

	protected String getPropertyStorageServerName(IRemoteDbConnection onlineConn)
			throws CommandFailedException, OperationVetoException{
		return dbOp.getPropertyStorageServerName(onlineConn);
	}

	protected String getPropertyArchiveMetadata(IRemoteDbConnection amConn)
			throws CommandFailedException, OperationVetoException {
		return dbOp.getPropertyArchiveMetadata(amConn);
	}

	private boolean getPropertyAlwaysArchiveRestore(IRemoteDbConnection amConn)
			throws CommandFailedException {
		return dbOp.getPropertyAlwaysArchiveRestore(amConn);
	}

	private void CheckForEWC(ArrayList<MmobInfo> mmobList,
			Map<String, IDbObject> onlineMMOBNodeMap)
			throws CommandFailedException {

		// check for EWC
		int totalMobInComplete = 0;
		// Checks every master mob before failing, so one exception reports the total count of
		// incomplete clips; mobs without an online node are skipped.
		for (MmobInfo mmobInfo : mmobList) {
			String mmobid = mmobInfo.getMMOBID();
			IDbObject mmobNode = onlineMMOBNodeMap.get(mmobid);
			if (mmobNode != null) {
				String displayName = mmobNode.getString(
						PropertyKey.DISPLAY_NAME_FORWARD, "");
				if (!Util.IsMobComplete(mmobNode)) {
					s_logger.fine(jobID
							+ " ArchiveAvidAssetImpl::CheckForEWC IS EWC clip="
							+ displayName + ", id=" + mmobid);
					// we want to report all the EWC clips at once,
					// so, do not throw exception at this time;
					// instead, count them here
					totalMobInComplete++;
				} else {
					s_logger.fine(jobID
							+ " ArchiveAvidAssetImpl::CheckForEWC NOT EWC clip="
							+ displayName + ", id=" + mmobid);
				}
			} else {
				s_logger.fine(jobID
						+ " ArchiveAvidAssetImpl::CheckForEWC mmobNode=NULL");
			}
		}

		// Example: two incomplete clips throw "Cannot archive 2 clip(s) while it is being
		// ingested", which ends execute before any file mob is resolved.
		if (totalMobInComplete != 0) {
			throw new CommandFailedException("Cannot archive "
					+ totalMobInComplete + " clip(s) while it is being ingested");
		}

	}

	// @param mmobList the master mobs found in the metadata
	// @param requiredMediaFmobList to hold the media file mobs that need to be archived
	// @return whether this operation is successful
	private boolean findRequiredArchiveFileMobInfos(
			IRemoteDbConnection amConn,
			IRemoteDbConnection onlineConn,
			ArrayList<MmobInfo> mmobList,
			ArrayList<OnlineFmobInfo> requiredMediaFmobList,
			ArrayList<IArchiveRestoreFileMobInfo> metadataFmobForAddFileMobList)
			throws CommandFailedException, OperationVetoException {

		// Duplicate master mob IDs are collapsed for the node lookup; an empty result sets
		// EMPTY_METADATA and returns false.
		ArrayList<String> mmobIDs = archiveDC.getUniqueIDsFromArray(mmobList);
		boolean returnVal = true;
		if (mmobIDs.size() > 0) {
			int total_mmob_not_found = 0;
			int total_mmob = 0;
			Map<String, IDbObject> onlineMMOBNodeMap = dbObjFactory.create(
					onlineConn, mmobIDs);

			ArchiveFindOnlineMediaFilesStrategy onlineMediaFilesStrategy = createArchiveFindOnlineMediaFilesStrategy();

			// Runs before the per-clip loop, so one clip still being ingested stops the whole
			// asset.
			CheckForEWC(mmobList, onlineMMOBNodeMap);

			// Iterates mmobList itself, not the unique IDs, so a repeated master mob is processed
			// again and counted again in the clip total.
			for (MmobInfo mmobInfo : mmobList) {

				String mmobid = mmobInfo.getMMOBID();
				IDbObject mmobNode = onlineMMOBNodeMap.get(mmobid);
				if (mmobNode != null) {
					String displayName = mmobNode.getString(
							PropertyKey.DISPLAY_NAME_FORWARD, "");
					String audioOnly = mmobNode.getString(
							PropertyKey.AUDIOONLY, "no");

					s_logger.info(jobID
							+ " ArchiveAvidAssetImpl::findRequiredArchiveFileMobInfos Processing clip="
							+ displayName + ", id=" + mmobid + "audioOnly=" + audioOnly);

					boolean audioOnlyBoolean = false;
					// Only the exact value "yes" marks a clip as audio-only; the default "no" and
					// any other value mean false.
					if (audioOnly.equals("yes"))
						audioOnlyBoolean = true;

					final boolean mediaOnly = true;
					List<OnlineFmobInfo> onlineFmobPerMMOBList = dbOp
							.findOnlineFMobStrategy(onlineConn, mmobInfo, mmobNode, this.resolution, audioOnlyBoolean, mediaOnly);

					s_logger.fine(jobID
							+ " ArchiveAvidAssetImpl::findRequiredArchiveFileMobInfos, onlineFmobPerMMOBList.size()="
							+ onlineFmobPerMMOBList.size());

					if (onlineFmobPerMMOBList.size() > 0) {
						// Filled by the strategy with file mobs already on the archive side;
						// convertToARFMI receives it together with the required ones.
						ArrayList<OnlineFmobInfo> alreadyArchivedFileMobList = new ArrayList<OnlineFmobInfo>();

						/* onlineFmobPerMMOBList is the list which is passed to evaluate which files are needed to be archived. The returned list,
						* requiredArchiveList is the list whose files are to be archived.
						* alreadyArchivedFileMobList is the info of fmob which is already archived */
						ArrayList<OnlineFmobInfo> requiredArchiveList = requiredArchiveFMobStrategy.execute(amConn,
								onlineFmobPerMMOBList, alreadyArchivedFileMobList, this.alwaysArchiveRestore);


						/** filter out the partial segment filemobs */
						ArchivePartialMediaFilter filter = new ArchivePartialMediaFilter(this.det);
						filter.execute(requiredArchiveList);

						// Metadata entries are added here before the online media check, so they
						// remain even when that check later fails for this clip.
						archiveDC.convertToARFMI(metadataFmobForAddFileMobList, requiredArchiveList, alreadyArchivedFileMobList);
						s_logger.fine(jobID
								+ " ArchiveAvidAssetImpl::findRequiredArchiveFileMobInfos, requiredArchiveList.size()="
								+ requiredArchiveList.size());

						// The online media check runs only when some file mobs still need
						// archiving.
						if (requiredArchiveList.size() > 0) {
							total_mmob = findRequiredArchiveFileMobInfosAux(
									onlineConn, requiredMediaFmobList,
									metadataFmobForAddFileMobList, total_mmob,
									onlineMediaFilesStrategy, displayName,
									audioOnlyBoolean, requiredArchiveList);
						}

						s_logger.fine(jobID
								+ " ArchiveAvidAssetImpl::findRequiredArchiveFileMobInfos, Adding "
								+ requiredArchiveList.size() + " filemobs");
					} else {
						s_logger.fine(jobID
								+ " ArchiveAvidAssetImpl::findRequiredArchiveFileMobInfos did not find any file for master mob="
								+ mmobid + ",name=" + displayName);
						// Replaces any earlier lastErrorString with this clip's name; later
						// failures in the helper append to it.
						this.lastErrorString = "Failed to find any media for ClipName: "
								+ displayName;
						this.statusReporter
								.setStatus(
										ArchiveErrorSetting.MEDIA_FILE_CANNOT_BE_FOUND,
										lastErrorString);
					}
				} else { // mmobNode is null
					// Counts master mobs with no online node; they add nothing to the required
					// list.
					total_mmob_not_found++;
					s_logger.severe(jobID
							+ " ArchiveAvidAssetImpl::findRequiredArchiveFileMobInfos master mob does not exist="
							+ mmobid);
				}
			}

			// if all master mob is not found in Avid system. ERROR
			if (total_mmob_not_found == onlineMMOBNodeMap.size()) {
				// Compares the missing master mob count with the number of entries in the node
				// map; when equal, the reporter gets EMPTY_METADATA and the method reports
				// failure.
				s_logger.severe(jobID
						+ " ArchiveAvidAssetImpl::findRequiredArchiveFileMobInfos, failed to find any master mob inside AAF");
				this.statusReporter.setStatus(
						ArchiveErrorSetting.EMPTY_METADATA,
						"Archiving an empty subclip, sequence or shotlist is not allowed");
				returnVal = false;
			} else {

				// Example: 2 clips resolved out of 3 master mob entries append "Found 2 of 3
				// clip(s) need to be archived".
				this.resultString += "Found " + total_mmob + " of "
						+ mmobList.size() + " clip(s) need to be archived\n";
				s_logger.info(jobID
						+ " ArchiveAvidAssetImpl::findRequiredArchiveFileMobInfos, resultString="
						+ resultString);
			}
		} else {
			s_logger.severe(jobID
					+ " ArchiveAvidAssetImpl::findRequiredArchiveFileMobInfos, failed to find any master mob inside AAF");
			this.statusReporter.setStatus(ArchiveErrorSetting.EMPTY_METADATA,
					"Archiving an empty subclip, sequence or shotlist is not allowed");
			returnVal = false;
		}

		// Checked last and on every path, so even a successful scan returns false with
		// NO_FILE_REQUIRED when no clip contributed file mobs.
		if (requiredMediaFmobList.size() == 0) {
			this.statusReporter
					.setStatus(ArchiveErrorSetting.NO_FILE_REQUIRED);
			returnVal = false;
		}
		return returnVal;
	}

	private int findRequiredArchiveFileMobInfosAux(IRemoteDbConnection onlineConn,
			ArrayList<OnlineFmobInfo> requiredMediaFmobList,
			ArrayList<IArchiveRestoreFileMobInfo> metadataFmobForAddFileMobList,
			int total_mmob,
			ArchiveFindOnlineMediaFilesStrategy onlineMediaFilesStrategy,
			String displayName, boolean audioOnlyBoolean,
			ArrayList<OnlineFmobInfo> requiredArchiveList)
			throws CommandFailedException, OperationVetoException,
			CustomStatusException {

		// The strategy gets the same storage factory as dbOp before it checks the files online.
		onlineMediaFilesStrategy.setFileSystemInterface(this.ssfCF);
		if (!onlineMediaFilesStrategy.execute(onlineConn, requiredArchiveList,
				audioOnlyBoolean, metadataFmobForAddFileMobList)) {
			// Failures add up across clips: after "ClipName: A", a failure on B gives "ClipName:
			// A,ClipName: B", and the reporter receives the whole string.
			if (this.lastErrorString != null
					&& this.lastErrorString.length() > 0) {
				this.lastErrorString += ",ClipName: " + displayName;
			} else {
				this.lastErrorString = "ClipName: " + displayName;
			}
			this.statusReporter.setStatus(
					ArchiveErrorSetting.MEDIA_FILE_CANNOT_BE_FOUND,
					this.lastErrorString);
		} else {
			// Only clips whose media check passes are counted and have their file mobs added to
			// the required list.
			total_mmob++;
			requiredMediaFmobList.addAll(requiredArchiveList);
		}
		return total_mmob;
	}

	public IDbOperations getDbOp() {
		return this.dbOp;
	}

}
