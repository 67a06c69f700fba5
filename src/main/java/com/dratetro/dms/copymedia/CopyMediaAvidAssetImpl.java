/*
 * Copies an asset's media to a workspace on a destination shared-storage host and checks the
 * metadata file in against the new locations. It extends an inherited archive job and overrides
 * its hooks for the copy: destination folders, which file mobs to copy, XML for the copy engine,
 * checking and moving copied files, and status updates. executeCopy stores the node and runs the
 * inherited job. When the asset is still being written (the EWC case), a daemon timer checks in
 * the metadata file at intervals until postProcessing or cleanup cancels it. handleEWC sets
 * copyStartedWhileEWC, which then changes the file-list, verify, post-processing and cleanup
 * steps. A class-wide lock lets only one executeCopy or postProcessing run at a time across all
 * instances.
 */
package com.dratetro.dms.copymedia;

import com.dratetro.dms.CopyMediaService.CopyMediaErrorSetting;
import com.dratetro.dms.archivemgr.algorithm.SharedStorageFileRetryHelper;
import com.dratetro.dms.archivemgr.archive.ArchiveAvidAssetImpl;
import com.dratetro.dms.archivemgr.archive.ArchiveFindRequiredArchiveFMOBStrategy;
import com.dratetro.dms.archivemgr.db.CopyDbOperationsImpl;
import com.dratetro.dms.archivemgr.db.DbObjectFactory;
import com.dratetro.dms.archivemgr.db.DefaultDbObjectNode;
import com.dratetro.dms.archivemgr.db.IDbObject;
import com.dratetro.dms.archivemgr.db.IRemoteDbConnection;
import com.dratetro.dms.archivemgr.det.DETFileXMLParser.Result;
import com.dratetro.dms.archivemgr.filesystem.ISharedStorageFile;
import com.dratetro.dms.archivemgr.filesystem.SharedStorageFileClassFactory;
import com.dratetro.dms.archivemgr.util.CreateFolderWithMaxFileCountStrategy;
import com.dratetro.dms.archivemgr.util.CustomStatusReporter;
import com.dratetro.dms.archivemgr.util.IArchiveRestoreFileMobInfo;
import com.dratetro.dms.archivemgr.util.MmobInfo;
import com.dratetro.dms.archivemgr.util.TimeBasedCreatingNameFilter;
import com.dratetro.dms.archivemgr.util.Util;
import com.dratetro.dms.copymedia.det.DETCopyXMLGenerator;
import com.dratetro.dms.movemedia.MmobMetadataUpdater;
import com.dratetro.workgroup.abplugins.commands.FileMobInfoSet;
import com.dratetro.workgroup.abplugins.commands.UpdateClipStatusCommand;
import com.dratetro.workgroup.abplugins.metadata.locator;
import com.dratetro.workgroup.abplugins.util.AvConstants;
import com.dratetro.workgroup.abplugins.util.AvPropertyKeys;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.DbNode;
import net.nxn.JXDK.FolderNode;
import net.nxn.JXDK.Node;
import net.nxn.JXDK.OperationVetoException;
import net.nxn.JXDK.PropertyKey;
import net.nxn.JXDK.ResponseHandler;
import net.nxn.JXDK.connection.PropertyList;

public class CopyMediaAvidAssetImpl extends ArchiveAvidAssetImpl {
	private static final Logger s_logger = Logger.getLogger(CopyMediaAvidAssetImpl.class.getPackage().getName());
	/**
	 * Destination folders for this job, built in preprocessing from the destination host,
	 * partition and job ID. In the EWC case, entry 0 is later replaced by the MXF media folder.
	 */
	private ArrayList<String> mediaDestFolderList = new ArrayList<>();
	/**
	 * Media folders chosen by CreateMediaDirectories, or for MXF also by getArchiveFileMobList in
	 * the EWC case. VerifyFileExists moves files into them.
	 */
	private String MXFMediaDir = null;
	private String OMFMediaDir = null;
	/**
	 * Largest file count per directory. It is re-read from the project properties in executeCopy
	 * and CreateMediaDirectories, so this default only holds until then.
	 */
	private int maxFileCount = Util.maxFileCount;
	private boolean audioIncluded = true;
	/**
	 * When true, each file goes to a matching workspace on the destination host instead of the
	 * single partition, and folders are tracked per workspace in wsToFolderMap.
	 */
	private boolean useSourceWS = false;
	private String destSSHost;
	private String username;
	private String password;
	/**
	 * Destination paths recorded in source-workspace mode; cleanup deletes each of them.
	 */
	private UniquePathSet mediaPathSet = new UniquePathSet();
	public static final String DestinationWorkspaceHost = "CopyServer";
	/**
	 * Set only by handleEWC when EWC turns out enabled. It makes VerifyFileExists skip its checks,
	 * keeps cleanup from deleting destination folders, and routes postProcessing to the metadata
	 * check-in branch.
	 */
	private boolean copyStartedWhileEWC = false;
	/**
	 * Node passed to executeCopy. getArchiveFileMobList reads it, so it is set before the
	 * inherited execute runs.
	 */
	private DbNode node;
	/**
	 * Created in composeXML and kept so postProcessing can read the locator list it built.
	 */
	private DETCopyXMLGenerator xmlGenerator = null;
	/**
	 * Workspace name to media folder, filled by CreateMediaDirectories in source-workspace mode
	 * and cleared by reset.
	 */
	private Map<String, String> wsToFolderMap = new HashMap<>();
	private static PropertyKey oldCreatingFolderTimeStampPropertyKey = PropertyKey.get("creatingFolderCleanupTimeStamp");
	private static PropertyKey copyPrecomputeMediaPropertyKey = PropertyKey.get("copyPrecomputeMedia");
	/**
	 * Project timestamp read after the job runs; cleanup uses it to filter which old creating
	 * folders to delete.
	 */
	private int oldCreatingFolderTimeStamp = -1;
	private boolean copyPrecomputeMediaFromProfile;
	private String targetAudio = null;
	/**
	 * Daemon timer, so it never keeps the JVM alive. A java.util.Timer cannot take new tasks once
	 * cancelled, so each instance can start the periodic check-in only once.
	 */
	private Timer AAFTransportTimer = new Timer(true);
	protected String AAFId = null;
	/**
	 * System property naming the check-in period in seconds. getCopyAAFInterval falls back to the
	 * default of 180 when it is absent, empty or not a number.
	 */
	public static final String COPY_AAF_INTERVAL = "com.dratetro.dms.CopyMediaAvidAssetImpl.CopyAAFInterval";
	public static final int DEFAULT_COPY_AAF_INTERVAL = 180;

	/**
	 * Keeps the profile settings for the job. The status reporter is given the copy error
	 * settings, so status codes set later come from that set.
	 */
	public CopyMediaAvidAssetImpl(boolean audioIncluded, String destSSHost, boolean useSrcWS, String username, String password, boolean cpm,
			String targetAudio) {
		this.audioIncluded = audioIncluded;
		statusReporter = new CustomStatusReporter(CopyMediaErrorSetting.getInstance());
		useSourceWS = useSrcWS;
		this.destSSHost = destSSHost;
		this.username = username;
		this.password = password;
		oldCreatingFolderTimeStamp = -1;
		copyPrecomputeMediaFromProfile = cpm;
		this.targetAudio = targetAudio;
	}

	public String getAAFId() {
		return AAFId;
	}

	@Override
	protected String getProviderDisplayName() {
		return "Copy";
	}

	@Override
	protected void preprocessing(IRemoteDbConnection onlineConn, IRemoteDbConnection remoteConn, IDbObject node)
			throws CommandFailedException, OperationVetoException, IOException {
		// The base preprocessing runs first, since partition and jobID read below are presumably
		// set by it. The ID is captured here so executeCopy can hand it to the timer task.
		super.preprocessing(onlineConn, remoteConn, node);
		//retrieve id now
		AAFId = node.getID();
		// Builds a UNC root, e.g. host ss1 and partition ws1 give \\ss1\ws1.
		String uncWS = "\\\\" + destSSHost + "\\" + partition;

		mediaDestFolderList = Util.generateAvidPath(uncWS, jobID, DestinationWorkspaceHost);
		// Fails early with a configuration hint if the workspace cannot be written, before any db
		// operations object exists.
		Util.verifyWorkspaceIsWritable(ssfCF, uncWS, "please check workspace name in Media Service Profile or Shared Storage connection on the "
				+ getProviderDisplayName() + " provider server");
		// Created with the current copyStartedWhileEWC value; getArchiveFileMobList builds a new
		// one for the EWC case.
		dbOp = new CopyDbOperationsImpl(mediaDestFolderList, uncWS, copyStartedWhileEWC);
	}

	@Override
	protected String composeXML(IRemoteDbConnection archiveConn, ArrayList<IArchiveRestoreFileMobInfo> archiveList)
			throws OperationVetoException, CommandFailedException, IOException {
		// In source-workspace mode, each planned destination path is recorded so cleanup can
		// delete it. The same helper is used in VerifyFileExists, so both compute the same path
		// for a locator.
		if (useSourceWS) {
			for (IArchiveRestoreFileMobInfo fm : archiveList) {
				locator loc = fm.getLocator();
				String locatorPath = loc.getLocator();
				String destFn = Util.generateUniqueFilepathOnExtForUseSourceWorkspace(destSSHost, locatorPath, jobID, DestinationWorkspaceHost);
				mediaPathSet.add(destFn);
			}
		}
		// Kept in a field because the EWC branch of postProcessing needs the locator list this
		// generator builds.
		xmlGenerator = new DETCopyXMLGenerator(name, assetID, useSourceWS);
		xmlGenerator.setDestSSHost(destSSHost);
		xmlGenerator.setMediaDestFolderList(mediaDestFolderList);
		return xmlGenerator.generate(archiveList, "", det.getVendorXML(), "", jobID, isEWC);
	}

	@Override
	public int postProcessing(IRemoteDbConnection onlineConn, IRemoteDbConnection archiveConn, String id, String moniker)
			throws CommandFailedException, OperationVetoException {
		s_logger.info(jobID + " CopyAvidAssetImpl::PostProcessing, copyStartedWhileEWC=" + copyStartedWhileEWC + ",id=" + id);
		// Locks on the class, so this cannot overlap executeCopy in any instance.
		synchronized (CopyMediaAvidAssetImpl.class) {

			// EWC branch: the metadata file is checked out, its network locators are rewritten
			// into a .tmp copy, and one file is checked in. The inherited post-processing is not
			// run in this branch.
			if (copyStartedWhileEWC) {
				// Cleared before the check-in calls, so both pass isEWC as false.
				isEWC = false;
				aafFile = (String) Util.checkoutWithRetry(node, tempDir, "aaf");
				s_logger.info(jobID + " CopyAvidAssetImpl::PostProcessing, temp aafFile=" + aafFile);
				if (aafFile == null) {
					throw new CommandFailedException("Failed to find metadata file for " + name);
				}
				String tempFile = aafFile + ".tmp";
				ArrayList<locator> ewcLocList = xmlGenerator.getLocList();
				for (locator locator : ewcLocList) {
					s_logger.info("CopyMediaAvidAssetImpl::postProcessing EWC locator, id=" + locator.getID() + ",loc=" + locator.getLocator());
				}
				int r = det.updateNetworkLocators(aafFile, tempFile, ewcLocList);
				// A result of 0 or -3 counts as success and the rewritten .tmp file is checked in.
				// Any other value checks in the checked-out file unchanged, so a check-in still
				// happens.
				if (0 != r && -3 != r) {
					s_logger.info("CopyMediaAvidAssetImpl::postProcessing updating aaf failed, checking in the original");
					//still need to check in the original aaf file
					IDbObject remoteNode = DbObjectFactory.getInstance().create(archiveConn, assetID, "");
					dbOp.checkinAMWithRetry(remoteNode, aafFile, null, new ArrayList<>(), sourceHost, archiveConn, destinationFolder, isEWC);
				} else {
					s_logger.info("CopyMediaAvidAssetImpl::postProcessing updating aaf succeeded");
					//check in tempFile as the main file
					IDbObject remoteNode = DbObjectFactory.getInstance().create(archiveConn, assetID, "");
					dbOp.checkinAMWithRetry(remoteNode, tempFile, null, new ArrayList<>(), sourceHost, archiveConn, destinationFolder, isEWC);
				}

				// The final check-in is done, so the periodic check-in timer is stopped. A failure
				// to cancel is only logged and the method still returns 0.
				try {
					s_logger.info(jobID + "CopyMediaAvidAssetImpl::postProcessing AAFTransportTimer.cancel()");
					AAFTransportTimer.cancel();
				} catch (Exception ex) {
					s_logger.severe(jobID + "CopyMediaAvidAssetImpl::postProcessing caught exception during workingThreadForAAFTransport: " + ex);
				}

				return 0;
			}
			//endif copyStartedWhileEWC
			return super.postProcessing(onlineConn, archiveConn, id, moniker);
		}
	}

	public static int getCopyAAFInterval() {
		String copyAAFIntervalStr = System.getProperty(COPY_AAF_INTERVAL);
		s_logger.info("executeCopy creating worker thread for workingThreadForAAFTransport, copyAAFIntervalStr=" + copyAAFIntervalStr);
		int copyAAFInterval = DEFAULT_COPY_AAF_INTERVAL; // 3 minutes default
		// Falls back to 180 seconds on a null, empty or non-numeric value, e.g. "abc" gives 180
		// and "60" gives 60. Zero or a negative value is returned as is; executeCopy then
		// schedules no timer.
		if (copyAAFIntervalStr != null && !copyAAFIntervalStr.isEmpty()) {
			try {
				copyAAFInterval = Integer.parseInt(copyAAFIntervalStr);
			} catch (NumberFormatException e) {

			}
		}
		s_logger.info("copyAAFInterval=" + copyAAFInterval);
		return copyAAFInterval;
	}

	public Object executeCopy(IRemoteDbConnection onlineConn, IRemoteDbConnection archiveConn, DbNode node, String username, String password,
			final String projectName, final String destinationHost) throws CommandFailedException, OperationVetoException, IOException {
		// The class lock serializes whole copy runs across instances, and postProcessing uses the
		// same lock.
		synchronized (CopyMediaAvidAssetImpl.class) {
			maxFileCount = onlineConn.getProjectNode().properties().getInt(Util.MaxFileCountPerDirectory, Util.maxFileCount);
			s_logger.info("CopyMediaAvidAssetImpl::executeCopy maxFileCount=" + maxFileCount + ",isEWC=" + isEWC);

			// Must be set before the inherited execute, because getArchiveFileMobList passes this
			// node to the online file mob strategy.
			this.node = node;
			IDbObject dbObj = new DefaultDbObjectNode(node);
			super.execute(onlineConn, archiveConn, dbObj);

			// Read after the run and used only by cleanup, which filters old creating folders with
			// it.
			oldCreatingFolderTimeStamp = onlineConn.getProjectNode().properties().getInt(oldCreatingFolderTimeStampPropertyKey, -1);
			s_logger.info("executeCopy, oldCreatingFolderTimeStamp=" + oldCreatingFolderTimeStamp);
			// isEWC may have been set during the run by handleEWC. If so, a task that checks in
			// the metadata file is scheduled with the method's username and password. Those
			// arguments shadow the fields of the same names.
			if (isEWC) {
				try {
					final int copyAAFInterval = getCopyAAFInterval();
					if (copyAAFInterval > 0) {
						CopyAvidAssetCheckinTimerTask worker = new CopyAvidAssetCheckinTimerTask(this.dbOp, AAFId, jobID, tempDir, username, password,
								sourceHost, projectName, destinationHost, destinationFolder);
						// The first run and the period are both interval times 1000 ms, e.g. 180
						// seconds gives a run every 180000 ms. A scheduling failure is logged and
						// does not fail the copy.
						this.AAFTransportTimer.schedule(worker, copyAAFInterval * 1000, copyAAFInterval * 1000);
					}
				} catch (Exception e) {
					s_logger.log(Level.SEVERE, "executeCopy failed to spawn workingThreadForAAFTransport", e);
				}
			}

		}
		return null;
	}

	@Override
	protected boolean VerifyFileExists(Result r) {
		s_logger.info("CopyMediaAvidAssetImpl::VerifyFileExists r=" + r);
		String existingPath = r.getPath();
		// In the EWC case each result is treated as present without any check or move.
		if (copyStartedWhileEWC) {
			return true;
		}

		String destFn;
		// The destination path is derived from the source path in the same way as in composeXML.
		// In source-workspace mode it is recorded again; the set keeps it unique.
		if (useSourceWS) {
			destFn = Util.generateUniqueFilepathOnExtForUseSourceWorkspace(destSSHost, existingPath, jobID, DestinationWorkspaceHost);
			mediaPathSet.add(destFn);
		} else {
			destFn = Util.generateUniqueFilepathOnExt(mediaDestFolderList, existingPath);
		}
		destFn = Util.flipFileSeparator(destFn);
		s_logger.info("CopyMediaAvidAssetImpl::VerifyFileExists destFn=" + destFn);
		File destFile = new File(destFn);
		ISharedStorageFile ssFile = SharedStorageFileClassFactory.getInstance().create(destFile);
		if (!SharedStorageFileRetryHelper.exists(ssFile)) {
			s_logger.info("CopyMediaAvidAssetImpl::VerifyFileExists return false");
			return false;
		}
		s_logger.info("CopyMediaAvidAssetImpl::VerifyFileExists return true");

		//the file exists at the destination, move it into the media directory for its type
		int len = destFn.length();
		// The type is the last three characters, e.g. ...\clip01.mxf gives mxf. Any other
		// extension goes to the OMF folder.
		String type = destFn.substring(len - 3, len);
		s_logger.fine("CopyMediaAvidAssetImpl::VerifyFileExists restoredList.path=" + destFn + ", type=" + type);
		String newDir;
		// These folders come from CreateMediaDirectories, so that step must run before this one
		// for the target folder to be set.
		if (useSourceWS) {
			String workspace = Util.getWorkspaceFromPath(existingPath);
			newDir = wsToFolderMap.get(workspace);
		} else if (type.equalsIgnoreCase("mxf")) {
			newDir = MXFMediaDir;
		} else {
			newDir = OMFMediaDir;
		}
		String newFilePath = newDir + "\\" + Util.getFileName(destFn);

		boolean moveResult = destFile.renameTo(new File(newFilePath));
		s_logger.info("Result=" + moveResult + "," + "Moving media files from " + destFile.getAbsolutePath() + " to " + newFilePath);
		// A file that could not be moved counts as not copied; otherwise the result points at the
		// media directory path.
		if (!moveResult) {
			return false;
		}
		r.setFilename(newFilePath);

		return true;
	}

	protected Map<String, String> CalculateMaxDirForUseSourceWS(List<Result> list, int maxFileCount) {
		Map<String, String> wsFolderMap = new HashMap<>();
		for (Result r : list) {
			String existingPath = r.getPath();
			String workspace = Util.getWorkspaceFromPath(existingPath);
			// One folder per distinct workspace, computed from the first result found in it. Each
			// call is sized with the whole list, not the per-workspace count. For example, results
			// in workspaces A, A and B give two entries, each created with size 3.
			if (wsFolderMap.get(workspace) == null) {
				CreateFolderWithMaxFileCountStrategy folderStrategy = new CreateFolderWithMaxFileCountStrategy();
				final String dir = folderStrategy
						.execute(Util.generateUniqueFilepathOnExtForUseSourceWorkspace(destSSHost, existingPath, jobID, DestinationWorkspaceHost),
								list.size(), maxFileCount);
				wsFolderMap.put(workspace, dir);
			}
		}
		return wsFolderMap;
	}

	@Override
	protected void CreateMediaDirectories(IRemoteDbConnection onlineConn, List<Result> list) throws CommandFailedException, OperationVetoException {
		// Re-reads the per-directory limit in case the project property changed since executeCopy.
		maxFileCount = onlineConn.getProjectNode().properties().getInt(Util.MaxFileCountPerDirectory, Util.maxFileCount);
		int size = list.size();
		// Both the MXF and OMF folders are sized for the whole result list, because the type of
		// each file is not known until VerifyFileExists.
		if (!useSourceWS) {
			CreateFolderWithMaxFileCountStrategy s = new CreateFolderWithMaxFileCountStrategy();
			MXFMediaDir = s.execute(Util.retrieveMediaDestinationFolderBasedOnMetadataType(mediaDestFolderList, "mxf"), size, maxFileCount);
			OMFMediaDir = s.execute(Util.retrieveMediaDestinationFolderBasedOnMetadataType(mediaDestFolderList, "omf"), size, maxFileCount);
		} else {
			wsToFolderMap = CalculateMaxDirForUseSourceWS(list, maxFileCount);
		}
	}

	@Override
	protected void updateArchiveAssetStatus(IRemoteDbConnection amConn, ArrayList<Result> archiveList)
			throws CommandFailedException, OperationVetoException {
		// Updates for all successful results are collected and sent in one bulk call. Only results
		// whose status equals "1" are included; the rest are only logged.
		ArrayList<FileMobInfoSet> fmobInfoList = new ArrayList<>();
		//update filemob status on pam
		for (int i = 0; i < archiveList.size(); i++) {
			Result r = archiveList.get(i);
			String id = r.getID();
			String stat = r.getStatus();
			if (stat.equals("1")) {
				s_logger.info("CopyMediaAvidAssetImpl::updateArchiveFileMobStatus, updating id " + id + " to be archived and file location=" + r.getPath());
				PropertyList propList = new PropertyList();
				propList.put(AvPropertyKeys.FILEMOBSTATUS, "0");
				propList.put(AvPropertyKeys.REMOTEDIRECT, "0");
				propList.put(AvPropertyKeys.FILE_MOB_LOCATORDIRECT, r.getPath());
				final FileMobInfoSet fmobInfo = new FileMobInfoSet(id, propList);
				fmobInfoList.add(fmobInfo);
			} else {
				s_logger.info("id=" + id + " failed to be archived");
			}
		}
		Util.callSetFileMobInfoBulk(amConn, fmobInfoList);
		//update the status of the asset

		s_logger.info(jobID + "updateNodeStatusNoMI, id=" + assetID);
		Node assetNode = (Node) Util.checkoutWithRetry(amConn, assetID, "", "node");
		s_logger.info(jobID + "updateNodeStatusNoMI, node=" + assetNode);
		// If the asset does not resolve to a top-level node, no metadata update or clip status
		// update is sent.
		DbNode topLevelNode = Util.resolveDbNode(assetNode);
		if (topLevelNode != null) {
			MmobMetadataUpdater updater = new MmobMetadataUpdater();
			Node clipNodeToDescribe = topLevelNode;
			// The metadata updater runs only when the destination folder can be created. The clip
			// status update runs either way.
			FolderNode destFolderNode = Util.createDestinationFolder(jobID, amConn, destinationFolder);
			if (null != destFolderNode) {
				updater.execute(new ResponseHandler(), destFolderNode, Collections.singletonList(clipNodeToDescribe));
			}
			//send an update to PAM server 
			s_logger.info(jobID + "updateArchiveAssetStatus, Before node status=" + topLevelNode.properties().direct().getString(AvPropertyKeys.MEDIA_STATUS, ""));
			UpdateClipStatusCommand clipStatusCmd = UpdateClipStatusCommand.create();
			// The media indexer is switched off for this status command. The before and after logs
			// record the media status it produced.
			clipStatusCmd.setAllowUseMediaIndexer(false);
			clipStatusCmd.execute(new ResponseHandler(), topLevelNode);
			s_logger.info(jobID + "updateArchiveAssetStatus, After node status=" + topLevelNode.properties().direct().getString(AvPropertyKeys.MEDIA_STATUS, ""));
		}
	}

	@Override
	protected void reset() {
		super.reset();
		// Also clears the per-workspace folder map, so a reused instance does not move files into
		// the previous job's folders.
		wsToFolderMap.clear();
	}

	@Override
	protected void updateOnlineAssetStatus(IRemoteDbConnection conn, ArrayList<Result> archiveList, String id) {
		// Only the REMOTEDIRECT property is set on the online file mobs; the asset's own status is
		// left unchanged. Every exception is logged and not rethrown, so a failure here does not
		// fail the job.
		try {
			//send an update to PAM server
			PropertyList propList = new PropertyList();
			propList.put(AvPropertyKeys.REMOTEDIRECT, "1");
			dbOp.setJobID(jobID);
			dbOp.updateFileMobStatus(conn, archiveList, propList);

			s_logger.info(jobID + " CopyMediaAvidAssetImpl::updateOnlineAssetStatus does not update online asset status by design");
		} catch (OperationVetoException ov) {
			s_logger.severe(Util.getStackTraceAsString(ov));
		} catch (CommandFailedException e) {
			s_logger.severe(Util.getStackTraceAsString(e));
		} catch (Exception e) {
			s_logger.severe(Util.getStackTraceAsString(e));
		}

	}

	public void ensureEnoughFreeDiskForMirror(ArrayList<IArchiveRestoreFileMobInfo> archiveFileMobList, String ssHost)
			throws CommandFailedException {
		Map<String, Long> wsRequiredSize = new HashMap<>();
		// Sums file sizes per source workspace, taken from each locator path, since in mirror mode
		// each workspace copies to a workspace of the same name.
		for (IArchiveRestoreFileMobInfo aFMOB : archiveFileMobList) {
			long size = aFMOB.getSize();
			String workspace = Util.getWorkspaceFromPath(aFMOB.getLocator().getLocator());
			Long item = wsRequiredSize.get(workspace);

			if (item == null) {
				s_logger.info("wsRequiredSize.put(" + workspace + ", " + size + ")");
				wsRequiredSize.put(workspace, size);
			} else {

				s_logger.info("wsRequiredSize.put(" + workspace + ", " + (item + size) + ")");
				wsRequiredSize.put(workspace, item + size);
			}
		}

		for (Map.Entry<String, Long> entry : wsRequiredSize.entrySet()) {
			Long size = entry.getValue();
			String wsName = entry.getKey();
			String destUNCWS = "\\\\" + ssHost + "\\" + wsName;
			//verify the workspace exists and available
			Util.verifyWorkspaceIsWritable(ssfCF, destUNCWS, destUNCWS + " is not writable, please check your configuration");
			long availableSpaceMB = populateFreeDiskSpace(ssHost, wsName);
			// The sum is treated as KB, increased by 10% and converted to MB. For example, 2048000
			// becomes 2252800, which is 2200 MB.
			long totalSizeInKB = (long) (1.1 * size);
			long totalSizeInMB = totalSizeInKB / 1024;
			s_logger.info("availableSpaceMB=" + availableSpaceMB + ",totalSizeInMB=" + totalSizeInMB);
			//if the free space could not be retrieved (-1), the check is skipped
			if (availableSpaceMB != -1 && availableSpaceMB < totalSizeInMB) {
				throw new CommandFailedException("Not Enough Diskspace on workspace " + destUNCWS + " required=" + totalSizeInMB + "Mbytes, free="
						+ availableSpaceMB + "Mbytes");
			}
		}
	}

	protected long populateFreeDiskSpace(String storageServerName, String wsName) {
		long freeDiskSpace = -1;
		try {
			// On CommandFailedException the result stays -1; callers treat that as unknown.
			freeDiskSpace = det.getFreeSpaceFromWorkspace(storageServerName, username, password, wsName);
			s_logger.info("populateFreeDiskSpace found " + freeDiskSpace + " bytes on " + storageServerName + "," + wsName);
		} catch (CommandFailedException e) {
			s_logger.severe(jobID + "CopyMediaAvidAssetImpl::VerifyWorkspacename failed to retrieve free diskspace");
			freeDiskSpace = -1;
		}
		return freeDiskSpace;
	}

	@Override
	protected void getArchiveFileMobList(IRemoteDbConnection amConn, IRemoteDbConnection onlineConn,
			ArrayList<IArchiveRestoreFileMobInfo> archiveFileMobList, ArrayList<IArchiveRestoreFileMobInfo> metadataFmobForAddFileMobList)
			throws OperationVetoException, CommandFailedException {
		s_logger.info("CopymediaAvidAssetImpl::getArchiveFileMobList(" + amConn.getProjectNode().getName() + "," + onlineConn.getProjectNode().getName() + ")");

		// Collects the metadata file mobs found by the strategy; they are appended to the caller's
		// list after it runs.
		ArrayList<IArchiveRestoreFileMobInfo> tmpList = new ArrayList<> ();

		CopyMediaFindOnlineFMOBByResolutionStrategy copyMediaFindOnlineFMOBByResolutionStrategy = getCopyMediaFindOnlineFMOBByResolutionStrategy();
		copyMediaFindOnlineFMOBByResolutionStrategy.setAudioIncluded(audioIncluded);
		copyMediaFindOnlineFMOBByResolutionStrategy.setMetadataFmobForAddFileMobList(tmpList);
		copyMediaFindOnlineFMOBByResolutionStrategy.setTargetAudioResolution(targetAudio);
		boolean copyPrecomputeMediaFromDb = onlineConn.getProjectNode().properties().getBoolean(copyPrecomputeMediaPropertyKey, false);
		// Precompute media is copied if either the project property or the profile asks for it.
		boolean copyPrecomputeMedia = copyPrecomputeMediaFromDb || copyPrecomputeMediaFromProfile;
		s_logger.info(jobID + " CopyMediaAvidAssetImpl::getArchiveFileMobList, copyPrecomputeMedia=" + copyPrecomputeMedia);
		copyMediaFindOnlineFMOBByResolutionStrategy.setCopyPrecomputeMedia(copyPrecomputeMedia);

		// Looks up online file mobs for the stored node at the chosen resolution, with the
		// destination UNC root as target.
		ArrayList<IArchiveRestoreFileMobInfo> onlineFmobList = copyMediaFindOnlineFMOBByResolutionStrategy.execute(node, resolution, "\\\\" + destSSHost
				+ "\\" + partition, statusReporter);

		metadataFmobForAddFileMobList.addAll(tmpList);

		s_logger.info(jobID + " CopyMediaAvidAssetImpl::getArchiveFileMobList, onlineFmobList.size()=" + onlineFmobList.size()
				+ "metadataFmobForAddFileMobList.size()=" + metadataFmobForAddFileMobList.size());

		//if there are files to be copied, find the ones that still need copying
		if (!onlineFmobList.isEmpty()) {
			ArrayList<IArchiveRestoreFileMobInfo> alreadyCopiedList = new ArrayList<IArchiveRestoreFileMobInfo>();
			// Splits the online list: required mobs are returned, and mobs already at the
			// destination are added to alreadyCopiedList.
			ArchiveFindRequiredArchiveFMOBStrategy<IArchiveRestoreFileMobInfo> requiredArchiveFMobStrategy = new ArchiveFindRequiredArchiveFMOBStrategy<IArchiveRestoreFileMobInfo>();
			ArrayList<IArchiveRestoreFileMobInfo> requiredArchiveList;
			if (isEWC == false) {
				requiredArchiveList = requiredArchiveFMobStrategy.execute(amConn, onlineFmobList, alreadyCopiedList, this.alwaysArchiveRestore);
			} else {
				//in EWC scenario, always archive/restore is forced on
				requiredArchiveList = requiredArchiveFMobStrategy.execute(amConn, onlineFmobList, alreadyCopiedList, true);
			}

			// IDs of required mobs are recorded in the inherited archivedFileMobIDList.
			for (IArchiveRestoreFileMobInfo aFMOB : requiredArchiveList) {
				archivedFileMobIDList.add(aFMOB.getFMOBID());
			}

			//now check alreadyCopiedList and set status
			for (IArchiveRestoreFileMobInfo aFMOB : alreadyCopiedList) {
				s_logger.info(jobID + " CopyMediaAvidAssetImpl::getArchiveFileMobList, set isAlreadyExist on " + aFMOB.getFMOBID());

				aFMOB.setAlreadyExists(true);
				// Matches by equals through indexOf, so only an equal entry in the metadata list
				// is flagged as well.
				int indexAFmob = metadataFmobForAddFileMobList.indexOf(aFMOB);
				if (indexAFmob != -1) {
					IArchiveRestoreFileMobInfo addInfo = metadataFmobForAddFileMobList.get(indexAFmob);
					addInfo.setAlreadyExists(true);
					s_logger.info(jobID + " CopyMediaAvidAssetImpl::getArchiveFileMobList, set isAlreadyExist on metadataFmobForAddFileMobList");
				}
			}

			s_logger.info(jobID + " CopyMediaAvidAssetImpl::getArchiveFileMobList, requiredArchiveList.size()=" + requiredArchiveList.size());
			if (!requiredArchiveList.isEmpty()) {
				archiveFileMobList.addAll(requiredArchiveList);
			} else {
				// In the EWC case, nothing required leaves the status unset, because more media
				// may still arrive.
				if (copyStartedWhileEWC) {
					s_logger.info(jobID + " CopyMediaAvidAssetImpl::getArchiveFileMobList EWC is enabled and so we are not setting default status");
				} else {
					statusReporter.setStatus(CopyMediaErrorSetting.NO_FILE_REQUIRED);
				}
			}
		} else {
			//it is possible nothing needs to be copied because the selected resolution does not have anything on-share
			if (!copyPrecomputeMedia && copyMediaFindOnlineFMOBByResolutionStrategy.isPrecomputeMediaExists()) {
				statusReporter.setStatus(CopyMediaErrorSetting.NO_FILE_REQUIRED);
			} else {
				statusReporter.setStatus(CopyMediaErrorSetting.MEDIA_FILE_CANNOT_BE_FOUND);
			}
		}

		//ensure that we have enough space to contain the restored list
		if (useSourceWS) {
			ensureEnoughFreeDiskForMirror(archiveFileMobList, destSSHost);
		} else {
			Util.ensureEnoughFreeDiskOnWorkspace(archiveFileMobList, freeDiskSpace, partition);
		}
		// In the EWC case the MXF folder is chosen here and written to entry 0 of the destination
		// list, so the list must not be empty. The new db operations object is built with the
		// partition.
		if (copyStartedWhileEWC) {
			CreateFolderWithMaxFileCountStrategy maxFileStrategy = new CreateFolderWithMaxFileCountStrategy();
			MXFMediaDir = maxFileStrategy.execute(Util.retrieveMediaDestinationFolderBasedOnMetadataType(mediaDestFolderList, "mxf"),
					archiveFileMobList.size(), this.maxFileCount);
			mediaDestFolderList.set(0, MXFMediaDir);
			s_logger.info("DETCopyXMLGenerator::generateFileList EWC MXFMediaDir=" + MXFMediaDir);

			//recreate the db operations with the updated media destination folder
			dbOp = new CopyDbOperationsImpl(mediaDestFolderList, partition, copyStartedWhileEWC);
		}
	}

	/**
	 * Protected factory that returns a new strategy on each call, so a subclass can supply its
	 * own.
	 */
	protected CopyMediaFindOnlineFMOBByResolutionStrategy getCopyMediaFindOnlineFMOBByResolutionStrategy() {
		return new CopyMediaFindOnlineFMOBByResolutionStrategy();
	}

	@Override
	protected String generateResultString(boolean success) {
		if (success) {
			return "All media files are copied successfully";
		} else {
			return "Failed to copy";
		}
	}

	@Override
	protected String getPropertyArchiveMetadata(IRemoteDbConnection archiveConn) throws CommandFailedException, OperationVetoException {
		// Returns the same value for every connection; the connection is not read.
		return "F";
	}

	@Override
	public void cleanup() {
		// All deleting happens only when temporary deletion is enabled. Each stage has its own try
		// block, so a failure in one does not skip the next.
		if (Util.isDeleteTemp()) {
			Set<String> dirPathSet = mediaPathSet.getResult();
			s_logger.info("mediaDestFolderList.size()=" + mediaDestFolderList.size() + ", dirPathSet.size()=" + dirPathSet.size());

			try {
				// In the EWC case the destination folders are kept.
				if (!copyStartedWhileEWC) {
					Iterator<String> iter = mediaDestFolderList.iterator();
					while (iter.hasNext()) {
						final String element = iter.next();
						Util.recursiveDelete(element, 0);
					}
				} else {
					s_logger.info("EWC do not delete mediaDestFolder.");
				}
			} catch (Exception e) {
				// ignore
			}

			try {
				for (String dirPath : dirPathSet) {
					Util.recursiveDelete(dirPath, 0);
				}
			} catch (Exception e) {
				// ignore
			}

			//remove old creating folders below each media destination folder
			if (!copyStartedWhileEWC) {
				try {
					Iterator<String> iter = mediaDestFolderList.iterator();
					while (iter.hasNext()) {
						final String element = iter.next();
						Util.deleteOldCreatingFolders(element, new TimeBasedCreatingNameFilter(oldCreatingFolderTimeStamp));
					}
				} catch (Exception e) {
					// ignore
				}
			}
		}
		// Waits at most 3 seconds for the inherited working thread and then drops the reference,
		// even if the thread is still running.
		if (this.workingThread != null) {
			try {
				long tid = this.workingThread.getId();
				s_logger.fine(jobID + "CopyMediaAvidAssetImpl::::cleanup before join for " + tid + "," + this.workingThread.getName());
				this.workingThread.join(3000);
				s_logger.fine(jobID + "CopyMediaAvidAssetImpl::::cleanup after join for " + tid);
				this.workingThread = null;
			} catch (Exception ex) {
				s_logger.severe(jobID + "CopyMediaAvidAssetImpl::::cleanup caught exception: " + ex);
			}
		}

		try {
			s_logger.info(jobID + "CopyMediaAvidAssetImpl::cleanup AAFTransportTimer.cancel()");
			// Also cancels the check-in timer here, so it stops even when postProcessing did not
			// run. Timer.cancel has no further effect when called again.
			this.AAFTransportTimer.cancel();
		} catch (Exception ex) {
			s_logger.severe(jobID + "CopyMediaAvidAssetImpl::cleanup caught exception during workingThreadForAAFTransport: " + ex);
		}

	}

	@Override
	protected void handleEWC(IRemoteDbConnection onlineConn, List<MmobInfo> mmobList, IDbObject obj) throws CommandFailedException {

		//need to check whether this is a master clip
		String mimeType = obj.getString(PropertyKey.MIMETYPE_FORWARD, "");
		s_logger.info(jobID + " mimeType=" + mimeType);
		boolean isMasterClip = AvConstants.AB_PROPERTY_MIME_TYPE_MASTERCLIP.equals(mimeType);
		if (isEWCFlagEnabled(onlineConn, mmobList)) {
			setIsEWCEnabled(true);
			s_logger.info(jobID + " CopyMediaAvidAssetImpl::execute setting isEWC to TRUE");
			// copyStartedWhileEWC is set only if isEWC is true after setIsEWCEnabled, not merely
			// because incomplete mobs were found.
			if (this.isEWC == true) {
				//we are in EWC scenario
				copyStartedWhileEWC = true;
			}
		}
		if (!isMasterClip && isEWC == true) {
			throw new CommandFailedException("Chained ingest is only allowed for master cilp and not allowed for this asset, asset type=" + mimeType);
		}
	}

	public boolean isEWCFlagEnabled(IRemoteDbConnection onlineConn, List<MmobInfo> mmobList) throws CommandFailedException {

		List<String> mmobIDs = archiveDC.getUniqueIDsFromArray(mmobList);
		// Looks up all mobs in one bulk call; mobs with no node in the result are logged and
		// skipped.
		Map<String, Node> onlineMMOBNodeMap = Util.bulkFind(onlineConn, mmobIDs);

		//EWC is enabled only if at least one mob is incomplete
		boolean isEWCEnabled = false;

		s_logger.info(jobID + " CopyMediaAvidAssetImpl::isEWCFlagEnabled size of mmobList:" + mmobList.size());
		int totalMobIncomplete = 0; //total number of mobs which are incomplete, if 0 disable EWC
		for (Iterator mmobIter = mmobList.iterator(); mmobIter.hasNext();) {
			MmobInfo mmobInfo = (MmobInfo) mmobIter.next();
			String mmobid = mmobInfo.getMMOBID();
			DbNode mmobNode = (DbNode) onlineMMOBNodeMap.get(mmobid);
			if (mmobNode != null) {
				String displayName = mmobNode.properties().getString(PropertyKey.DISPLAY_NAME_FORWARD, "");
				if (!Util.IsMobComplete(mmobNode)) {
					s_logger.fine(jobID + " CopyMediaAvidAssetImpl::isEWCFlagEnabled IS EWC clip=" + displayName + ", id=" + mmobid);
					totalMobIncomplete++;
				} else {
					s_logger.fine(jobID + " CopyMediaAvidAssetImpl::isEWCFlagEnabled NOT EWC clip=" + displayName + ", id=" + mmobid);
				}
			} else {
				//node not exist
				s_logger.fine(jobID + " CopyMediaAvidAssetImpl::isEWCFlagEnabled mmobNode==NULL");
			}
		}
		s_logger.info(jobID + " CopyMediaAvidAssetImpl::isEWCFlagEnabled number of Incomplete Mobs:" + totalMobIncomplete);
		// EWC is enabled if at least one found mob is incomplete. For example, three mobs with one
		// missing, one complete and one incomplete give true.
		if (totalMobIncomplete == 0) {
			isEWCEnabled = false;
		} else {
			isEWCEnabled = true;
		}
		return isEWCEnabled;
	}
}
