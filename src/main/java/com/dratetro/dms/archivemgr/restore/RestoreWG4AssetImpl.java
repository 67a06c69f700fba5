/*
 * Restores a WG4 asset from an archive through a DET pull, then places the returned files and
 * registers them. execute builds the pull XML from the node's WG4 ID and archive tape and ID, and
 * starts the transfer. As a side effect, composeXML fills the creating and media directory fields
 * that postProcessing and cleanup rely on, so execute must run first on the same instance.
 * postProcessing creates the destination folder, then sorts each returned file: media files are
 * moved and their new paths recorded by file mob ID, metadata files are checked in using those
 * paths, and clone files are deleted. It then updates the file mobs and clip status, and cleanup
 * removes the temporary directories.
 */
package com.dratetro.dms.archivemgr.restore;

import com.dratetro.dms.archivemgr.algorithm.SharedStorageFileRetryHelper;
import com.dratetro.dms.archivemgr.db.CreateInterplayFolderRetry;
import com.dratetro.dms.archivemgr.db.IRemoteDbConnection;
import com.dratetro.dms.archivemgr.db.RemoteDbConnection;
import com.dratetro.dms.archivemgr.det.DETFileXMLParser;
import com.dratetro.dms.archivemgr.det.DETInterface;
import com.dratetro.dms.archivemgr.det.DETPullWG4XMLGenerator;
import com.dratetro.dms.archivemgr.filesystem.SharedStorageFileClassFactory;
import com.dratetro.dms.archivemgr.util.TimeBasedCreatingNameFilter;
import com.dratetro.dms.archivemgr.util.Util;
import com.dratetro.workgroup.abplugins.commands.UpdateClipStatusCommand;
import com.dratetro.workgroup.abplugins.interfaces.AvCommand;
import com.dratetro.workgroup.abplugins.interfaces.AvCreateFolderCmd;
import com.dratetro.workgroup.abplugins.util.AvPropertyKeys;
import com.dratetro.workgroup.abplugins.util.AvUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.DbNode;
import net.nxn.JXDK.FolderNode;
import net.nxn.JXDK.Node;
import net.nxn.JXDK.OperationVetoException;
import net.nxn.JXDK.PropertyKey;
import net.nxn.JXDK.ResponseHandler;

public class RestoreWG4AssetImpl implements RestoreAssetInterface {
	/**
	 * Named after the package, so it shares a logger with other classes that use the same name.
	 */
	private static final Logger s_logger = Logger.getLogger(RestoreWG4AssetImpl.class.getPackage().getName());
	private String tempDir = null;
	private String destFolderPath = null;
	private String sessionID = null;
	private String workspace = null;
	private String nonUNCWorkspace = null;
	private DETInterface det = null;
	private String name = null;
	/**
	 * Set by setCancel. It is read only in execute, after the XML is built and before the DET
	 * start.
	 */
	private boolean cancelFlag = false;
	private String jobID;
	/**
	 * Passed as the last argument to CreateInterplayFolderRetry.execute when the destination
	 * folder is created.
	 */
	private int increment = 1000;
	/*
	 * Media sub-folder names looked for in archived file paths
	 */
	public static final String OMFI_FOLDER_NAME = "OMFI MediaFiles";
	public static final String MXF_FOLDER_NAME = "Avid MediaFiles";

	protected String lastErrorString;
	/**
	 * Starts at 1 on each execute, then takes the DET Start return code. It becomes -3 on a
	 * missing media file or an exception, and -1 when nothing was restored.
	 */
	protected int lastError;
	protected String resultString = "";
	private ArrayList<String> tempFileList = new ArrayList<>();
	/**
	 * DET writes all pulled files into this creating directory. It stays empty until composeXML
	 * runs, and cleanup deletes it.
	 */
	private String MXFCreatingDirectory = new String();
	private String OMFMediaDirectory = new String();
	/**
	 * Derived from the creating directory by Util.findMediaDirectory. Restored MXF files are moved
	 * here.
	 */
	private String MXFMediaDirectory = new String();

	protected SharedStorageFileClassFactory ssfCF = SharedStorageFileClassFactory.getInstance();

	@Override
	public void setMultiAMs(List<RemoteDbConnection> archiveConnList) {

	}

	@Override
	public void setTempDirectory(String tempDir) {
		this.tempDir = tempDir;
	}

	/**
	 * The resolution, partial-restore, DRS, always-archive and free-space settings are accepted
	 * here and discarded.
	 */
	@Override
	public void setResolution(String res) {
	}

	@Override
	public void setPartialRestore(int pr) {
	}

	@Override
	public void setDestinationFolder(String f) {
		this.destFolderPath = f;
	}

	@Override
	public void setSessionID(String s) {
		this.sessionID = s;
	}

	@Override
	public void setDrsFlag(boolean f) {
	}

	@Override
	public void setAlwaysArchiveRestore(boolean flag) {
	}

	@Override
	public void setDestinationWorkspace(String ws) {
		this.workspace = ws;
	}

	@Override
	public void setDestinationNonUNCWorkspace(String ws) {
		this.nonUNCWorkspace = ws;
	}

	@Override
	public void setDestinationFreeDiskSpace(long freeDiskSpace) {
	}

	@Override
	public void setDETInterface(DETInterface d) {
		this.det = d;
	}

	@Override
	public String getLastErrorString() {
		return this.lastErrorString;
	}

	@Override
	public String getResultString() {
		return this.resultString;
	}

	@Override
	public int getLastError() {
		return this.lastError;
	}

	@Override
	public void setCancel() {
		this.cancelFlag = true;
	}

	@Override
	public void setJobID(String jobId) {
		this.jobID = jobId;
	}

	/**
	 * Builds the pull request for a single vendor asset ID (tape name plus archive ID). It also
	 * sets MXFCreatingDirectory, OMFMediaDirectory and MXFMediaDirectory, which categorizeFiles
	 * and cleanup use later. det must already be set, because its vendor XML is embedded.
	 */
	private String composeXML(String workspace, String name, String id, String tapename, String archiveid) throws IOException {
		DETPullWG4XMLGenerator g = new DETPullWG4XMLGenerator(name, id);
		DETPullWG4XMLGenerator.WG4Identifiers vendorAssetID = g.new WG4Identifiers(tapename, archiveid);
		ArrayList<DETPullWG4XMLGenerator.WG4Identifiers> idList = new ArrayList<>();
		idList.add(vendorAssetID);

		MXFCreatingDirectory = Util.generateAvidMXFCreatingFolder(workspace, jobID);
		OMFMediaDirectory = Util.generateAvidOMFMediaFolder(workspace);
		// Separators are flipped before the MXF media directory is derived, so that directory is
		// computed from the flipped path.
		MXFCreatingDirectory = Util.flipFileSeparator(MXFCreatingDirectory);
		OMFMediaDirectory = Util.flipFileSeparator(OMFMediaDirectory);
		MXFMediaDirectory = Util.findMediaDirectory(MXFCreatingDirectory);

		return g.generate(idList, MXFCreatingDirectory, det.getVendorXML(), "", this.sessionID, this.jobID);
	}

	@Override
	public Object execute(IRemoteDbConnection onlineConn, RemoteDbConnection archiveConn, DbNode node) throws CommandFailedException, OperationVetoException, IOException {

		// Clears the previous run's results, so a reused instance does not report stale text.
		this.resultString = "";
		this.lastError = 1;
		this.lastErrorString = "";

		// A node without a WG4UID fails before any XML is built or any transfer starts.
		String id = node.properties().getString(PropertyKey.get("WG4UID"), "");
		if (id.length() == 0) {
			throw new CommandFailedException("Failed to find WG4UID");
		}

		this.name = node.properties().getString(PropertyKey.DISPLAY_NAME_FORWARD, "");
		// The tape name and archive ID are read without a default and may be null; they are passed
		// on as they are.
		String tapename = node.properties().getString(AvPropertyKeys.WG4ARCHIVETAPEIDFORWARD);
		String archiveid = node.properties().getString(AvPropertyKeys.WG4ARCHIVEIDFORWARD);
		String returnXML = composeXML(this.workspace, this.name, id, tapename, archiveid);

		// Cancellation is checked only at this point; a cancel that arrives after the DET start is
		// not seen here.
		if (this.cancelFlag) {
			s_logger.info(this.jobID + " " + "RestoreWG4AssetImpl::execute Got Cancel flag = true, returning");
			return null;
		}
		s_logger.info("RestoreWG4AssetImpl::triggerDETStart, Triggering DET Start, XML=" + returnXML);
		// The DET start code is stored as lastError; the method itself always returns null.
		this.lastError = det.Start(DETInterface.DETPull, returnXML);

		return null;
	}

	/**
	 * A clone file has a "Clone-" prefix and no extension: "Clone-abc" is one, "Clone-abc.omf" is
	 * not.
	 */
	private boolean IsCloneFile(String archivedFilename) {
		return (archivedFilename.startsWith("Clone-") && Util.getFileExtension(archivedFilename).length() == 0);
	}

	/**
	 * The path must contain a "//" or "\\" pair before the media folder names are checked at all.
	 * For example, "/Gold/steps2.omf" returns false straight away.
	 */
	boolean IsMediaFile(String archivedFilename) {
		int doubleSlashIndex = archivedFilename.indexOf("//");
		int doubleBackSlashIndex = archivedFilename.indexOf("\\\\");
		if (doubleSlashIndex == -1 && doubleBackSlashIndex == -1)
			return false;

		return Util.isFolderInPath(archivedFilename, OMFI_FOLDER_NAME) || Util.isFolderInPath(archivedFilename, MXF_FOLDER_NAME);
	}

	/**
	 * An extension of "mxf" in any case runs the DET MXF conversion in place, then moves the file
	 * into the MXF media directory; any other file goes to the OMF media directory. Returns the
	 * new path.
	 */
	private String ProcessingMediaFile(String existingFilepath, String filename) {
		s_logger.info("RestoreWG4AssetImpl::ProcessingMediaFile(" + filename + ")");
		String ext = Util.getFileExtension(filename);
		String destinationFilepath = "";
		s_logger.info("RestoreWG4AssetImpl::ProcessingMediaFile existingFilepath=" + existingFilepath);

		if (ext.equalsIgnoreCase("mxf")) {
			s_logger.info("RestoreWG4AssetImpl::ProcessingMediaFile Running MXF Fix Tool on file=" + existingFilepath);
			det.MXFConvertInterface(existingFilepath);
			s_logger.info("RestoreWG4AssetImpl::ProcessingMediaFile DONE Running MXF Fix Tool on file=" + existingFilepath);
			destinationFilepath = MXFMediaDirectory + "\\" + filename;
		} else {
			destinationFilepath = OMFMediaDirectory + "\\" + filename;
		}
		if (destinationFilepath.length() > 0) {
			Util.MoveFile(existingFilepath, destinationFilepath);
		}

		return destinationFilepath;
	}

	/**
	 * Keeps the text before the first "^^": "A1B2^^7" gives "A1B2", and an ID without "^^" is
	 * returned whole.
	 */
	private String getFileMobID(String sglID) {
		int index = sglID.indexOf("^^");
		if (index != -1) {
			return sglID.substring(0, index);
		} else {
			return sglID;
		}
	}

	/**
	 * Returns false if any media file is missing; a missing metadata file is only logged. Entries
	 * are handled in result-list order, so a metadata file's check-in sees only the media mapped
	 * before it.
	 */
	private boolean categorizeFiles(FolderNode destinationFolder, DETFileXMLParser resultParser, ArrayList<DbNode> nodeList, HashMap<String, String> fmobIDNewPathMap) {
		boolean result = true;
		String metadataFile = null;
		ArrayList<DETFileXMLParser.Result> resultList = resultParser.getResultList();
		Iterator<DETFileXMLParser.Result> iter = resultList.iterator();
		while (iter.hasNext()) {
			DETFileXMLParser.Result element = iter.next();
			String archivedFilename = element.getPath();
			String destinationFilepath = new String();
			// archivedFilename is from the archive server, while fn and existingFilepath
			// are in the creating directory
			// archivedFilename : "/Gold/steps2.omf", existingFilepath = creating
			// directory+\+steps2.omf
			String fn = Util.getFileName(archivedFilename);
			// Only the file name is kept from the archived path, so two entries with the same name
			// resolve to the same creating-directory file.
			String existingFilepath = MXFCreatingDirectory + "\\" + fn;
			File fexistingFilepath = new File(existingFilepath);

			if (IsMediaFile(archivedFilename)) {
				s_logger.info("RestoreWG4AssetImpl::categorizeFiles this is media file " + archivedFilename);
				if (SharedStorageFileRetryHelper.exists(this.ssfCF.create(fexistingFilepath))) {
					destinationFilepath = ProcessingMediaFile(existingFilepath, fn);

					// The map is keyed by file mob ID, so a repeated ID overwrites the earlier
					// path.
					String id = getFileMobID(element.getID());
					s_logger.info("RestoreWG4AssetImpl::categorizeFiles adding " + id + "," + destinationFilepath + " to HashMap");
					fmobIDNewPathMap.put(id, destinationFilepath);
				} else {
					this.lastErrorString = "Failed to find id=" + element.getID() + " media file=" + destinationFilepath;
					// The failure is recorded but the loop continues, so the remaining files are
					// still processed.
					this.lastError = -3;
					result = false;
				}

			} else if (!IsCloneFile(fn)) {
				s_logger.info("RestoreWG4AssetImpl::categorizeFiles this is metadataFile fn=" + archivedFilename);
				if (SharedStorageFileRetryHelper.exists(this.ssfCF.create(fexistingFilepath))) {
					metadataFile = existingFilepath;
					DbNode node = checkinDestination(destinationFolder, metadataFile, fmobIDNewPathMap);
					// The metadata file is deleted whether or not the check-in succeeded.
					AvCommand.deleteFileIgnoreException(metadataFile);

					if (node != null) {
						nodeList.add(node);
					}
				} else {
					s_logger.info("RestoreWG4AssetImpl::categorizeFiles,cannot find file fn=" + existingFilepath);
				}
			} else {
				s_logger.info("RestoreWG4AssetImpl::categorizeFiles, this is Clone file fn=" + archivedFilename);
				s_logger.info("RestoreWG4AssetImpl::categorizeFiles, deleting fn=" + existingFilepath);
				// Clone files are removed from the creating directory instead of being restored.
				AvCommand.deleteFileIgnoreException(existingFilepath);
			}
		}
		return result;
	}

	/**
	 * Returns null on any check-in exception. The file mobs' locators in the metadata are
	 * translated through fmobIDPathMap, so only media mapped before this call are repointed.
	 */
	private DbNode checkinDestination(FolderNode destinationFolder, String existingFilepath, Map<String, String> fmobIDPathMap) {
		Object node = null;
		try {
			s_logger.info("RestoreWG4AssetImpl::checkinDestination on metadataFile=" + existingFilepath);
			// The check-in is given the non-UNC form of the workspace.
			AvCheckinFolderWG4Cmd abCmd = new AvCheckinFolderWG4Cmd(this.nonUNCWorkspace);
			abCmd.setFmobIDPathMap(fmobIDPathMap);
			abCmd.setBinaryFile(existingFilepath);
			node = abCmd.execute(null, destinationFolder);
			s_logger.info("RestoreWG4AssetImpl::checkinDestination finished");
		} catch (Exception e) {
			// If execute threw, node is still null here, so the message names null.
			s_logger.log(Level.SEVERE, "RestoreWG4AssetImpl::checkinDestination, " + "updating name failed for " + node, e);
		}
		return (DbNode) node;
	}

	/**
	 * Runs the clip status update for each checked-in node with the media indexer disabled. The
	 * first failure stops the loop and propagates.
	 */
	private void updateStatus(ArrayList<DbNode> nodeList) throws CommandFailedException, OperationVetoException {

		s_logger.info("RestoreWG4AssetImpl::updateStatus starts");

		Iterator iter = nodeList.iterator();
		while (iter.hasNext()) {
			DbNode element = (DbNode) iter.next();
			s_logger.info("RestoreWG4AssetImpl::updateStatus," + " updating status for id=" + element.getName());
			UpdateClipStatusCommand cmd = UpdateClipStatusCommand.create();
			cmd.setAllowUseMediaIndexer(false);
			cmd.execute(new ResponseHandler(), element);
		}
	}

	/**
	 * Makes two passes. The first collects every file mob ID for a single bulk lookup on the
	 * project node. The second sets the direct locator and clears the status of each found mob
	 * whose path is non-empty. IDs that are not found are logged only at FINE level.
	 */
	private void updateFmobs(IRemoteDbConnection conn, HashMap<String, String> fmobIDNewPathMap) throws CommandFailedException, OperationVetoException {
		s_logger.info("RestoreWG4AssetImpl::updateFmobs fmobIDNewPathMap.size()=" + fmobIDNewPathMap.size());

		ArrayList<String> idList = new ArrayList<>();
		Iterator iter = fmobIDNewPathMap.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry et = (Map.Entry) iter.next();
			String id = (String) et.getKey();
			idList.add(id);
		}
		Map<String, Node> resultMap = AvUtil.bulkFastMobIDLookup(conn.getProjectNode(), idList);
		iter = fmobIDNewPathMap.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry et = (Map.Entry) iter.next();
			String id = (String) et.getKey();
			String path = (String) et.getValue();
			DbNode fmNode = (DbNode) resultMap.get(id);
			if (fmNode != null) {
				if (path != null && path.length() > 0) {
					fmNode.properties().set(AvPropertyKeys.FILE_MOB_LOCATORDIRECT, path);
					s_logger.info("RestoreWG4AssetImpl::updateFmob fmobid=" + fmNode.getName() + "to online and path to " + path);
					fmNode.properties().remove(AvPropertyKeys.FILEMOBSTATUS);
				}
			} else {

				s_logger.fine("file mob does not exist in online db after creation must use Media Indexer to update, id=" + id);

			}
		}
	}

	@Override
	public int postProcessing(IRemoteDbConnection onlineConn, DETFileXMLParser resultParser) throws CommandFailedException, OperationVetoException {
		int result = -1;
		ArrayList<DbNode> nodeList = new ArrayList<>();
		HashMap<String, String> fmobIDNewPathMap = new HashMap<>();

		// The per-directory file limit comes from the project's MaxFileCountPerDirectory property,
		// falling back to Util.maxFileCount.
		int maxFileCount = onlineConn.getProjectNode().properties().getInt(PropertyKey.get("MaxFileCountPerDirectory"), Util.maxFileCount);
		try {
			AvCreateFolderCmd createFolderCmd = AvCreateFolderCmd.create();
			// A null folder is turned into an exception, so it ends in the catch block below with
			// -1.
			FolderNode destinationFolder = CreateInterplayFolderRetry.execute(onlineConn, this.destFolderPath, createFolderCmd, increment);
			if (destinationFolder == null) {
				throw new CommandFailedException("Failed to create Interplay Folder " + this.destFolderPath);
			}
			boolean success = categorizeFiles(destinationFolder, resultParser, nodeList, fmobIDNewPathMap);
			// Runs after media files are moved and before the file mobs are updated, using the
			// count of mapped media.
			Util.MoveAllOutOfCreatingFolder(MXFCreatingDirectory, OMFMediaDirectory, fmobIDNewPathMap.size(), maxFileCount);

			updateFmobs(onlineConn, fmobIDNewPathMap);

			// This check comes after updateFmobs, so the file mobs are already repointed even when
			// the restore then fails here.
			if (nodeList.size() == 0) {
				throw new CommandFailedException("Failed to find any metadata file");
			}
			this.resultString = this.resultString + "Restored " + nodeList.size() + " metadata file and " + fmobIDNewPathMap.size() + " total media files";
			s_logger.info("RestoreWG4AssetImpl::PostProcessing, resultString=" + this.resultString);
			updateStatus(nodeList);

			// Gives 2 only when every step completed and no media file was missing; otherwise the
			// result stays -1.
			if (success)
				result = 2;
		} catch (Exception e) {
			s_logger.info("RestoreWG4AssetImpl::PostProcessingForFullRestore Failed");

			s_logger.severe(Util.getStackTraceAsString(e));
			this.resultString = Util.getStackTraceAsString(e);
			this.lastErrorString = Util.getStackTraceAsString(e);
			this.lastError = -3;
			result = -1;
		}

		// Runs on both success and failure, so the creating directory is removed either way.
		cleanup();
		// A restore with metadata but no media files fails too.
		if (nodeList.size() == 0 || fmobIDNewPathMap.size() == 0) {
			// Overrides any earlier code, including -3, but keeps an existing error message.
			result = -1;
			this.lastError = result;
			if (this.lastErrorString.length() == 0)
				this.lastErrorString = "No media file was restored";
		}

		return result;
	}

	@Override
	public void cleanup() {
		// Files and directories are deleted only when Util.isDeleteTemp allows it; otherwise they
		// are all kept.
		if (Util.isDeleteTemp()) {
			for (int i = 0; i < this.tempFileList.size(); i++) {
				String fn = this.tempFileList.get(i);
				s_logger.info("RestoreWG4AssetImpl::Deleting temp file " + fn);
				AvCommand.deleteFileIgnoreException(fn);
			}
			try {
				// Failures are logged at FINE and ignored. Because this try block is separate, the
				// old-folder sweep below still runs.
				Util.recursiveDelete(this.MXFCreatingDirectory, 0L);// delete all files and folder and itself
				Util.recursiveDelete(this.tempDir, 0L);// delete all files and folder and itself
			} catch (Exception e) {
				s_logger.log(Level.FINE, e.getMessage(), e);
			}
			try {
				// Removes older creating folders chosen by the time-based name filter, relative to
				// this job's creating directory.
				Util.deleteOldCreatingFolders(this.MXFCreatingDirectory, new TimeBasedCreatingNameFilter());
			} catch (Exception e) {
				s_logger.log(Level.FINE, e.getMessage(), e);
			}

		}

	}

	/**
	 * Replaces the factory used for the file existence checks in categorizeFiles.
	 */
	protected void setSsfCF(SharedStorageFileClassFactory ssfCF) {
		this.ssfCF = ssfCF;
	}

	@Override
	public void getStatusLoopExtraProcessing() {
	}

}
