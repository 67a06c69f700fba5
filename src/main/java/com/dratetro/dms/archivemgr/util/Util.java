package com.dratetro.dms.archivemgr.util;

import com.dratetro.dms.archivemgr.algorithm.CheckoutRetryImpl;
import com.dratetro.dms.archivemgr.algorithm.SharedStorageFileRetryHelper;
import com.dratetro.dms.archivemgr.db.DefaultDbOperationsImpl;
import com.dratetro.dms.archivemgr.db.IDbObject;
import com.dratetro.dms.archivemgr.db.IRemoteDbConnection;
import com.dratetro.dms.archivemgr.det.FileMobSegment;
import com.dratetro.dms.archivemgr.det.FileStruct;
import com.dratetro.dms.archivemgr.filesystem.ISharedStorageFile;
import com.dratetro.dms.archivemgr.filesystem.ISharedStorageFileClassFactory;
import com.dratetro.dms.utils.algorithm.IRetryOperation;
import com.dratetro.dms.utils.algorithm.RetryOperation;
import com.dratetro.workgroup.abplugins.archivemgr.AutoArchiveConfiguration;
import com.dratetro.workgroup.abplugins.commands.FileMobInfo;
import com.dratetro.workgroup.abplugins.commands.FileMobInfoBulkResultGet;
import com.dratetro.workgroup.abplugins.commands.FileMobInfoSet;
import com.dratetro.workgroup.abplugins.commands.GetFileMobInfoBulkCommand;
import com.dratetro.workgroup.abplugins.commands.SetFileMobInfoBulkCommand;
import com.dratetro.workgroup.abplugins.interfaces.AvCheckoutCmd;
import com.dratetro.workgroup.abplugins.interfaces.AvCommand;
import com.dratetro.workgroup.abplugins.interfaces.AvCreateFolderCmd;
import com.dratetro.workgroup.abplugins.metadata.locator;
import com.dratetro.workgroup.abplugins.util.AvPropertyKeys;
import com.dratetro.workgroup.abplugins.util.AvUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.nxn.JXDK.AbstractAssetFileNode;
import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.DbNode;
import net.nxn.JXDK.FileNode;
import net.nxn.JXDK.FolderNode;
import net.nxn.JXDK.HistoryNode;
import net.nxn.JXDK.JXDKUtilities;
import net.nxn.JXDK.LinkNode;
import net.nxn.JXDK.Node;
import net.nxn.JXDK.OperationVetoException;
import net.nxn.JXDK.ProjectNode;
import net.nxn.JXDK.PropertyKey;
import net.nxn.JXDK.PropertyNotSetException;
import net.nxn.JXDK.ResponseHandler;
import net.nxn.JXDK.VersionControlFileNode;
import net.nxn.JXDK.commands.CreateLinkCommand;
import net.nxn.JXDK.commands.GetLatestVersionCommand;
import net.nxn.JXDK.commands.ImportCommand;
import net.nxn.JXDK.commands.UpdatePolicy;
import net.nxn.JXDK.connection.PropertyList;
import net.nxn.common.StreamUtilities;
import net.nxn.platform.PlatformFile;
import net.nxn.platform.PlatformManager;

public class Util {
	public static final String CREATING_FOLDER = "Creating";

	public static final int maxFileCount = 5000;

	public static final String AutoMediaServiceSignature = "(Auto)";

	private static final Logger s_logger = Logger.getLogger(Util.class.getPackage().getName());

	public static final PropertyKey SourceMonikerPropertyKey = PropertyKey.get("SourceMoniker", 0);

	public static final PropertyKey MaxFileCountPerDirectory = PropertyKey.get("MaxFileCountPerDirectory", 0);
	public static final PropertyKey ArchivePartitionKey = PropertyKey.get("ArchivePartition", 0);

	private static String localHostName = null;

	public static final PropertyKey filesizeunitKey = PropertyKey.get("filesizeunit");

	public static final String unitSizeKB = "KB";

	private static final boolean useFormatDescriptor = true;

	private Util() {

	}

	public static String getAMHost(ProjectNode n) throws net.nxn.JXDK.OperationVetoException, CommandFailedException {
		AutoArchiveConfiguration a = new AutoArchiveConfiguration(n);
		s_logger.info("Util::getAMHost, finished AutoArchiveConfiguration constructor");
		String amHost = a.getArchiveManagerHostname();
		s_logger.info("Util::getAMHost, amHost name=" + amHost);
		return amHost;
	}

	/**
	 * Checks out the node/file with retry.
	 * @param node
	 * @param tempDirString
	 * @param checkoutType
	 * @return this method checks-out node/file based on checkoutType to tempDirString.
	 * @throws CommandFailedException
	 */
	public static Object checkoutWithRetry(DbNode node, String tempDirString, String checkoutType) throws CommandFailedException {
		return checkoutWithRetry(JXDKUtilities.getProjectNode(node), node.getName(), tempDirString, checkoutType);
	}

	/**
	 * The outcome depends on the last exception recorded by the retry implementation, not on what
	 * execute throws. An exception from execute is only logged. If the implementation recorded
	 * none, the result is returned, even when it is null.
	 */
	public static Object checkoutWithRetry(ProjectNode pNode, String id, String tempDirString, String checkoutType) throws CommandFailedException {

		RetryOperation<Object> retryOp = new RetryOperation<Object>();
		CheckoutRetryImpl impl = new CheckoutRetryImpl(pNode, id, tempDirString, checkoutType);
		Object result = null;

		try {
			result = retryOp.execute(impl);
		} catch (Exception e) {
			// this is a case where retry doesn't matter but we have a stack trace
			s_logger.log(Level.INFO, " Util::checkoutWithRetry2, caught Exception", e);
		}

		if (impl.getLastException() != null) {
			throw impl.getLastException();
		}

		return result;
	}

	public static Object checkoutWithRetry(IRemoteDbConnection conn, String id, String tempDirString, String checkoutType)
			throws CommandFailedException {
		return checkoutWithRetry(conn.getProjectNode(), id, tempDirString, checkoutType);
	}

	/**
	 * Writes <name>.jpg into tempDirString. A node with no headframe returns null rather than
	 * throwing.
	 */
	public static String checkoutHeadframe(DbNode node, String tempDirString) throws CommandFailedException, net.nxn.JXDK.OperationVetoException {
		synchronized (Util.class) {

			String tempFile = null;
			try {
				tempFile = tempDirString + "/" + node.getName() + ".jpg";
				AvCommand.getHeadframe(node, new File(tempFile));
				return tempFile;
			} catch (PropertyNotSetException e) {
				// this is not an error, it means there is no headframe
				s_logger.log(Level.FINE, "no headframe", e);
				return null;
			}
		}
	}

	/**
	 * Util.class is the same lock used by checkoutHeadframe and synchronizedCreateFolder, so
	 * checkouts, headframe fetches and folder creation all run one at a time across threads.
	 */
	public static Object checkout(ProjectNode pNode, String id, String tempDirString, String checkoutType)
			throws CommandFailedException, net.nxn.JXDK.OperationVetoException {

		synchronized (Util.class) {

			try {
				// The "node" type returns the command's result directly and ignores tempDirString.
				// Every other type writes an AAF file named <id>.aaf into tempDirString.
				if (checkoutType.equals("node")) {

					AvCheckoutCmd abcheckout = new AvCheckoutCmd();
					abcheckout.setMergeDRM(true);
					abcheckout.setId(id);
					abcheckout.setType(checkoutType);
					return abcheckout.execute(null, pNode);
				}

				String tempFile = null;
				tempFile = tempDirString + "/" + id + ".aaf";

				// create aaf file
				AvCheckoutCmd coCmd = AvCheckoutCmd.create();
				coCmd.setMergeDRM(true);

				coCmd.setId(id);
				coCmd.setOutputFile(tempFile);
				coCmd.execute(new ResponseHandler(), pNode);
				File f = new File(tempFile);
				// Null is returned only when neither the .aaf file nor its .new variant exists.
				if (!f.exists()) {
					f = new File(tempFile + ".new");
					if (!f.exists()) {
						tempFile = null;
					}
				}

				// if it was checked out properly
				// then return the location as a string
				return tempFile;

			} catch (PropertyNotSetException e) {
				s_logger.log(Level.FINE, e.getMessage(), e);
				return null;
			}
		}
	}

	/**
	 * Returns only the first match; the cast assumes fast mob-id lookups yield FileNodes.
	 */
	public static FileNode findFMOB(IRemoteDbConnection conn, String id) throws CommandFailedException {
		// find the node that matches the uid
		List<AbstractAssetFileNode> aList = AvUtil.fastMobIDLookup(conn.getProjectNode(), id);

		if (aList.isEmpty()) {
			return null;
		}
		return (FileNode) aList.get(0);
	}

	/**
	 * Updates the status of the node with the given id without media info.
	 *
	 * @param conn
	 * @param id
	 * @throws CommandFailedException
	 * @throws OperationVetoException
	 */
	public static void UpdateMmobStatusNoMI(IRemoteDbConnection conn, String id) throws CommandFailedException, net.nxn.JXDK.OperationVetoException {
		DefaultDbOperationsImpl impl = new DefaultDbOperationsImpl();
		impl.updateNodeStatusNoMI(conn, id);
	}

	/**
	 * The host name is looked up once and cached
	 * @return the local host name
	 */
	public static synchronized String getLocalHostName() {
		try {
			if (localHostName == null) {
				localHostName = InetAddress.getLocalHost().getHostName().toUpperCase();
			}
		} catch (UnknownHostException e) {
			// this should not happen
			s_logger.log(Level.FINE, e.getMessage(), e);
			localHostName = "localhost";
		}
		return localHostName;
	}

	/**
	 * create the target dir, dont worry if it already exists
	 *
	 * @param path
	 */
	public static void createFolderIfNeeded(String path) {
		if (path != null) {
			File mediaDir = new File(path);
			if (mediaDir.exists() == false) {
				s_logger.info("creating media directory based on =" + mediaDir);
				if (mediaDir.mkdirs()) {
					s_logger.fine("created media directory " + mediaDir);
				} else {
					s_logger.info("failed to create media directory " + mediaDir);
				}
			}
		} else {
			s_logger.info("got a null pointer in createFolderIfNeeded");
		}
	}

	/**
	 * generate the folder name without creating it
	 *
	 * example: \\host\workspace\Avid MediaFiles\MXF\hostname.1\Creating\sessionID
	 *
	 * @param uncWS - UNC WORKSPACE PATH
	 * @param sessionID - SESSION ID
	 * @param hostname - HOSTNAME
	 *
	 * @return - String path
	 */
	public static String generateAvidMXFCreatingFolderString(String uncWS, String sessionID, String hostname) {
		return uncWS + "\\" + //
				"Avid MediaFiles\\MXF\\" + //
				hostname + ".1\\" + //
				CREATING_FOLDER + "\\" + //
				sessionID;
	}

	/**
	 * generate the folder name without creating it
	 *
	 * example: \\host\workspace\OMFI MediaFiles\hostname\Creating\sessionID
	 *
	 * @param uncWS - UNC WORKSPACE PATH
	 * @param sessionID - SESSION ID
	 * @param hostname - HOSTNAME
	 *
	 * @return - String path
	 */
	public static String generateAvidOMFCreatingFolderString(String uncWS, String sessionID, String hostname) {
		return uncWS + "\\" + //
				"OMFI MediaFiles\\" + //
				hostname + "\\" + //
				CREATING_FOLDER + "\\" + //
				sessionID;
	}

	/**
	 * generate the Avid folder name to store MXF files and create it if necessary
	 */
	public static String generateAvidMXFCreatingFolder(String uncWS, String sessionID, String hostname) {
		String mxfPath = generateAvidMXFCreatingFolderString(uncWS, sessionID, hostname);
		createFolderIfNeeded(mxfPath);
		return mxfPath;
	}

	/**
	 * Same as generateAvidMXFCreatingFolder but automatically calculate the host name
	 *
	 * @param uncWS
	 * @param sessionID
	 * @return
	 */
	public static String generateAvidMXFCreatingFolder(String uncWS, String sessionID) {
		return generateAvidMXFCreatingFolder(uncWS, sessionID, getLocalHostName());
	}

	/**
	 * generate the Avid folder name to store OMFI MOB files
	 */
	public static String generateAvidOMFCreatingFolder(String uncWS, String sessionID, String hostname) {
		String omfPath = generateAvidOMFCreatingFolderString(uncWS, sessionID, hostname);
		createFolderIfNeeded(omfPath);
		return omfPath;
	}

	/**
	 * Same as generateAvidOMFCreatingFolder but automatically calculate the host name
	 *
	 * @param uncWS
	 * @param sessionID
	 * @return
	 */
	public static String generateAvidOMFCreatingFolder(String uncWS, String sessionID) {
		return generateAvidOMFCreatingFolder(uncWS, sessionID, getLocalHostName());
	}

	/**
	 * generate the Avid folder name to store OMFI MOB files
	 */
	public static String generateAvidOMFMediaFolder(String uncWS) {
		String omfPath = uncWS + "\\OMFI MediaFiles\\" + getLocalHostName();
		createFolderIfNeeded(omfPath);

		return omfPath;
	}

	/**
	 * @param uncWS
	 * @param sessionID
	 * @return a list of strings that represent the MXF path and OMF Path for given
	 * uncWS.
	 */
	public static ArrayList<String> generateAvidPath(String uncWS, String sessionID) {
		// MXF must be added first and OMF second, because
		// retrieveMediaDestinationFolderBasedOnMetadataType picks by index.
		ArrayList<String> list = new ArrayList<>();
		list.add(generateAvidMXFCreatingFolder(uncWS, sessionID));
		list.add(generateAvidOMFCreatingFolder(uncWS, sessionID));
		return list;
	}

	/**
	 * @param uncWS - the UNC workspace path
	 * @param sessionID - current session id
	 * @param fixedHostname - hostname argument defined by the user in command line
	 *
	 * @return a list of strings that represent the MXF path and OMF Path using
	 * fixedHostname value instead of the actual machine hostname
	 */
	public static ArrayList<String> generateAvidPath(String uncWS, String sessionID, String fixedHostname) {
		ArrayList<String> list = new ArrayList<>();
		list.add(generateAvidMXFCreatingFolder(uncWS, sessionID, fixedHostname));
		list.add(generateAvidOMFCreatingFolder(uncWS, sessionID, fixedHostname));
		return list;
	}

	/**
	 * remove the last part of a path
	 *
	 * @param fn the path to get parent from.
	 * @return the parent folder path.
	 */
	public static String getParentFolderPath(String fn) {
		if (fn != null) {
			String parent = fn;
			fn = flipToForwardSeparator(fn);
			int index = fn.lastIndexOf("/");
			if (index != -1) {
				parent = parent.substring(0, index);
			}
			return parent;
		}
		return fn;
	}

	/**
	 * Move the destination one level higher and add the original filename to it.
	 *
	 * @param dest
	 * @param fileName
	 * @return
	 */
	public static String getMoveUpFolderName(String dest, String fileName) {
		String result = Util.findMediaDirectory(dest);
		if (result.isEmpty() == true) {
			return dest;
		}
		return result + "/" + fileName;
	}

	/**
	 * Given a full path.  This method will remove the path and return the filename
	 *
	 * @param fn
	 * @return
	 */
	public static String getFileName(String fn) {
		// sanity check
		if (fn == null) {
			return fn;
		}
		String filename = fn;

		fn = Util.flipToForwardSeparator(fn);
		int index = fn.lastIndexOf("/");
		if (index != -1) {
			filename = filename.substring(index + 1, fn.length());
		}
		return filename;

	}

	/**
	 * This function will take a Path, and return a String [] of size 2 that has the
	 * filename separate from the ext
	 *
	 * @param uncFn
	 * @return
	 */

	public static String[] splitFilenameAndExtension(String uncFn) {
		String[] retArray = new String[2];

		String filename = Util.getFileName(uncFn);
		String choppedFilename;
		String ext;

		if (filename == null) {
			return retArray;
		}

		// get the extension
		int dotPlace = filename.lastIndexOf('.');
		if (dotPlace >= 0) {
			choppedFilename = filename.substring(0, dotPlace);
			ext = filename.substring(dotPlace + 1);
		} else {
			choppedFilename = filename;
			ext = "";
		}

		retArray[0] = choppedFilename;
		retArray[1] = ext;

		return retArray;
	}

	public static String flipFileSeparator(String path) {
		if (path != null && path.length() > 0) {
			return path.replace('/', '\\');	 // windows separators
		} else {
			return path;
		}
	}

	public static String flipToForwardSeparator(String path) {
		if (path != null && path.length() > 0) {
			return path.replace('\\', '/'); //  UNIX style separators
		} else {
			return path;
		}
	}

	/**
	 * @param mediaDestFolderList - contains a list of ALL media destionation, this method
	 * 								will choose which one to return based on the given type -type-
	 * @param type the file extension
	 * @return - the proper destination, either MXF or OMFI path
	 */
	public static String retrieveMediaDestinationFolderBasedOnMetadataType(List<String> mediaDestFolderList, String type) {
		if (type.equalsIgnoreCase("mxf")) {
			return mediaDestFolderList.get(0);
		} else {
			return mediaDestFolderList.get(1);
		}
	}

	/**
	 * @param mediaDestFolderList - the MXF and OMF destination folders
	 * @param origFilename original file name
	 *
	 * @return the new file name
	 */
	public static String generateUniqueFilepathOnExt(List<String> mediaDestFolderList, String origFilename) {
		//Returns a String[] of size to, the separated filename,ext
		String[] fnAndExt = Util.splitFilenameAndExtension(origFilename);
		String filenameStrAndExt = fnAndExt[0] + "." + fnAndExt[1];
		String ext = fnAndExt[1];
		//get dest based on the type of file
		String mediaDestFolder = retrieveMediaDestinationFolderBasedOnMetadataType(mediaDestFolderList, ext);
		String mfName = mediaDestFolder + "\\" + filenameStrAndExt;

		return mfName;
	}

	/**
	 * @param destSSHost
	 * @param origFilename original file name
	 * @param sessionID
	 * @param fixedHostname - hostname argument defined by the user in command line
	 *
	 * @return the new file name
	 */
	public static String generateUniqueFilepathOnExtForUseSourceWorkspace(
			String destSSHost,
			String origFilename,
			String sessionID,
			String fixedHostname) {

		//Returns a String[] of size to, the separated filename,ext
		String[] fnAndExt = Util.splitFilenameAndExtension(origFilename);
		String filenameStrAndExt = fnAndExt[0] + "." + fnAndExt[1];
		String ext = fnAndExt[1];
		String uncWS = getUNCWorkspaceFromPathWithDestSSHost(destSSHost, origFilename);

		// do OMF or MXF
		String folderPath;
		if (ext.equalsIgnoreCase("mxf")) {
			folderPath = Util.generateAvidMXFCreatingFolder(uncWS, sessionID, fixedHostname);
		} else { // every other file
			folderPath = Util.generateAvidOMFCreatingFolder(uncWS, sessionID, fixedHostname);
		}

		return folderPath + "\\" + filenameStrAndExt;
	}

	/**
	 * Using the base directory and the existing path, generate the desired
	 * file path to store the file in.
	 *
	 * @param existingPath original input path.
	 * @param dir The desired base directory where the file will be placed.
	 *
	 * @return the new file name
	 */
	public static String generateFilePath(String existingPath, String dir) {
		//Returns a String[] of size to, the separated filename,ext
		String[] fnAndExt = Util.splitFilenameAndExtension(existingPath);
		String filenameStrAndExt = fnAndExt[0] + "." + fnAndExt[1];
		String destFn = dir + "\\" + filenameStrAndExt;
		return destFn;
	}

	/**
	 * @param op
	 * @param id
	 * @return formats cookie XML file name with << hostName^cmd^jobid.xml >>
	 */
	public static String createCookieXMLFileName(String op, String id) {
		String hostname = "localhost";
		try {
			hostname = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			s_logger.log(Level.FINE, e.getMessage(), e);
		}

		return hostname + "^" + op + "^" + id + ".xml";
	}

	/**
	 * @param creatingfolder
	 * @return the top level of the media folder based on the Creating folder path
	 */
	public static String findMediaDirectory(String creatingfolder) {
		String newPath = null;
		int index = creatingfolder.indexOf(Util.CREATING_FOLDER);
		if (index != -1) {
			// return with out the trailing folder separator
			newPath = creatingfolder.substring(0, index - 1);
			return newPath;
		} else {
			return "";
		}
	}

	/**
	 * Move all files out of the Creating folder to the master dir.
	 * Enforce the maxFileCount
	 *
	 * @param path path to the Creating folder to be cleanup up
	 * @param numOfFiles
	 * @param maxFileCount
	 * @param filter - name filter to be passed in to move only specified files
	 */
	public static String MoveAllOutOfCreatingFolder(String path, int numOfFiles, int maxFileCount, FilenameFilter filter) {

		CreateFolderWithMaxFileCountStrategy strategy = new CreateFolderWithMaxFileCountStrategy();
		String newDir = strategy.execute(path, numOfFiles, maxFileCount);

		MoveToNewFolder(path, filter, newDir);
		return newDir;
	}

	/**
	 * Moves the entries of path that pass the filter into newDir.
	 *
	 * @param path The directory whose entries are moved.
	 * @param filter Filter applied to filenames
	 * @param newDir The destination directory
	 */
	protected static void MoveToNewFolder(String path, FilenameFilter filter, String newDir) {
		File parent = new File(path);
		File[] files = parent.listFiles(filter);

		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				File ff = files[i];
				MoveToDirectory(ff, newDir);
			}
		}
	}

	/**
	 * Moves the files of MXFDirectory out: mxf files into the new MXF folder,
	 * all other files into the new OMF folder
	 *
	 * @param MXFDirectory mxf folder path
	 * @param OMFDirectory omf folder path
	 * @param numOfFiles total number of files to be moved out
	 * @param maxFileCount maximum number of files allowed inside destination folder
	 */
	public static void MoveAllOutOfCreatingFolder(String MXFDirectory, String OMFDirectory, int numOfFiles, int maxFileCount) {

		CreateFolderWithMaxFileCountStrategy strategy = new CreateFolderWithMaxFileCountStrategy();
		String newMXFDir = strategy.execute(MXFDirectory, numOfFiles, maxFileCount);
		String newOMFDir = strategy.execute(OMFDirectory, numOfFiles, maxFileCount);

		File parent = new File(MXFDirectory);
		File[] files = parent.listFiles();

		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				File ff = files[i];
				String name = ff.getName();
				String ext = getFileExtension(name);
				if (ext.equalsIgnoreCase("mxf")) {
					String tmpNewPath = newMXFDir + "\\" + ff.getName();
					boolean result = ff.renameTo(new File(tmpNewPath));
					s_logger.info("Moving media files from " + ff.getAbsolutePath() + " to " + tmpNewPath + "," + result);
				} else {
					MoveToDirectory(ff, newOMFDir);
				}
			}
		}
	}

	/**
	 * This methos will return only the file extension
	 *
	 * @param filename
	 * @return the extension
	 */
	static public String getFileExtension(final String filename) {
		int index = filename.lastIndexOf('.');
		String ext = "";
		if (index == -1) {
			ext = "";
		} else {
			ext = filename.substring(index + 1, filename.length());
		}
		return ext;
	}

	/**
	 * @return return a uniques session ID
	 */
	static public String generateSessionID() {
		return Long.toString(System.currentTimeMillis());
	}

	/**
	 * @return the stack trace of a java.lang.Throwable
	 */
	public static String getStackTraceAsString(Throwable e) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		return sw.toString();
	}

	/**
	 * TruncateMessageTo511
	 * Truncates string msg, if it is longer than 400 characters, to 400 characters long,
	 * and then appends "..." to it.
	 */
	public static String TruncateMessageTo511(String msg) {
		// 511 is hard limit on size of pref, leaving some margin here
		if (msg == null) {
			return "";
		} else if (msg.length() > 400) {
			return msg.substring(0, 400) + "...";
		} else {
			return msg;
		}

	}

	/**
	 * At most 153 characters come back: 150 plus "...". Null gives "".
	 */
	public static String TruncateMessageTo255(String msg) {
		// 255 is hard limit on size of pref, leaving some margin here
		if (msg == null) {
			return "";
		} else if (msg.length() > 150) {
			return msg.substring(0, 150) + "...";
		} else {
			return msg;
		}

	}

	/**
	 * A link resolves to its target; any node that is neither a link nor a DbNode gives null.
	 */
	public static DbNode resolveDbNode(Node n) throws CommandFailedException {
		DbNode asset = null;

		// check if it is a link node
		if (n instanceof LinkNode) {
			asset = (DbNode) ((LinkNode) n).getTarget();
		} else if (n instanceof DbNode) {
			asset = (DbNode) n;
		}

		return asset;
	}

	/**
	 * Integer division: any unit other than "KB" is treated as bytes, so 1536 gives 1.
	 */
	public static Long getAMFileSizeWithUnitInKB(Long size, String unit) {
		Long fsize = size;
		if (unit.equalsIgnoreCase(Util.unitSizeKB) == false) {
			// default unit size is Bytes
			fsize = fsize / 1024;
		}
		return fsize;
	}

	/**
	 * The stored size is converted from bytes to KB unless the unit property is "KB", so an empty
	 * unit counts as bytes. A non-numeric size throws NumberFormatException. The locator comes
	 * from fs, or "" when fs is null.
	 */
	public static locator createLocatorFromFilemobAndFileStructAndAdjustSize(DbNode filemob, FileStruct fs) throws CommandFailedException {

		// id
		String id = filemob.getName();
		// name
		String name = filemob.properties().getString(PropertyKey.DISPLAY_NAME_FORWARD, "");
		// locator
		String locatorStr = "";
		// type
		String type = filemob.properties().getString(AvPropertyKeys.FILE_MOB_TYPEDIRECT, "");
		//resolution
		String resolutionUID = filemob.properties().getString(AvPropertyKeys.RESOLUTIONUIDDIRECT, "");
		// format
		String format = filemob.properties().getString(AvPropertyKeys.FILEMOBFORMATDIRECT, "");
		// size
		String size = filemob.properties().getString(AvPropertyKeys.FILEMOBSIZEDIRECT, "");
		//unit
		String unit = filemob.properties().getString(Util.filesizeunitKey, "");
		if ((size.length() > 0) && (unit.equalsIgnoreCase(Util.unitSizeKB) == false)) {
			// default unit size is Bytes
			Long fsize = Long.valueOf(size);
			fsize = fsize / 1024;
			size = fsize.toString();
		}

		// sample rate
		String sampleRate = filemob.properties().getString(AvPropertyKeys.SAMPLE_RATE_DIRECT, "0");
		// sample size
		String sampleSize = filemob.properties().getString(AvPropertyKeys.SAMPLE_SIZE_DIRECT, "0");

		if (fs != null) {
			locatorStr = fs.getFn();
		}

		locator loc = new locator(id, locatorStr, name, type, resolutionUID, format, size, sampleRate, sampleSize);

		return loc;
	}

	/**
	 * @param filemob
	 * @return constructs a locator from a file filemob db node
	 * @throws CommandFailedException
	 */
	public static locator createLocatorFromFilemob(IDbObject filemob) throws CommandFailedException {

		// id
		String id = filemob.getID();
		// name
		String name = filemob.getString(PropertyKey.DISPLAY_NAME_FORWARD, "");
		// locator
		String locatorStr = filemob.getString(AvPropertyKeys.FILE_MOB_LOCATORDIRECT, "");
		// type
		String type = filemob.getString(AvPropertyKeys.FILE_MOB_TYPEDIRECT, "");
		//resolution
		String resolutionUID = filemob.getString(AvPropertyKeys.RESOLUTIONUIDDIRECT, "");
		// format
		String format = filemob.getString(AvPropertyKeys.FILEMOBFORMATDIRECT, "");
		// size
		String size = filemob.getString(AvPropertyKeys.FILEMOBSIZEDIRECT, "");
		// sample rate
		String sampleRate = filemob.getString(AvPropertyKeys.SAMPLE_RATE_DIRECT, "0");
		// sample size
		String sampleSize = filemob.getString(AvPropertyKeys.SAMPLE_SIZE_DIRECT, "0");

		s_logger.fine("createLocatorFromFilemob, id = " + id + ",path=" + locatorStr);

		locator loc = new locator(id, locatorStr, name, type, resolutionUID, format, size, sampleRate, sampleSize);

		return loc;
	}

	/**
	 * A killtime of 0 deletes unconditionally. Otherwise the file is deleted only if lastModified
	 * is strictly earlier than killtime, in epoch milliseconds.
	 */
	public static void deleteFileBasedOnKillTime(File file, long killtime) {
		if (killtime == 0) {
			s_logger.info("deleteFileBasedOnKillTime::Deleting " + file.getAbsolutePath());
			AvCommand.deleteFileIgnoreException(file.getAbsolutePath());
		} else {
			// check the time
			long ftime = file.lastModified();
			if (ftime < killtime) {
				s_logger.info("deleteFileBasedOnKillTime::Deleting " + file.getAbsolutePath());
				AvCommand.deleteFileIgnoreException(file.getAbsolutePath());
			}
		}
	}

	/**
	 * recursive delete of filepath, based on input killtime
	 *
	 * @param filepath
	 * @param killtime
	 */
	public static void recursiveDelete(String filepath, long killtime) {
		if ((filepath == null) || (filepath.length() == 0)) {
			return;
		}

		File file = new File(filepath);
		recursiveDelete(file, killtime);
	}

	/**
	 * A directory lists only entries accepted by TempfileNameFilter, so other entries are never
	 * visited. The directory's own delete comes last so its children go first, and any exception
	 * is logged rather than thrown.
	 */
	public static void recursiveDelete(File file, long killtime) {

		s_logger.info("recursiveDelete::Deleting " + file.getAbsolutePath() + ", killtime=" + killtime);
		try {
			if (file.exists() == false) {
				return;
			}

			if (file.isFile()) {
				deleteFileBasedOnKillTime(file, killtime);
			} else {
				// it must be a directory so, get a list of files
				TempfileNameFilter nFilter = new TempfileNameFilter();
				File[] files = file.listFiles(nFilter);

				for (int i = 0; i < files.length; i++) {
					File f = files[i];
					if (f.isFile()) {
						deleteFileBasedOnKillTime(f, killtime);
					} else if (f.isDirectory()) {
						// if it is a directory, call the recursive method
						recursiveDelete(f, killtime);
					}
				}

				// now that the directory is empty, do an empty delete
				deleteFileBasedOnKillTime(file, killtime);
			}

		} catch (Exception e) {
			s_logger.info("Caught an exception in Util::recursiveDelete " + Util.getStackTraceAsString(e));
		}

	}

	/**
	 * Creates a LinkNode to the given FileNode in the destination folder
	 * unless a child with the same name already exists there
	 *
	 * @param sourceNode the node to be linked in the destination folder
	 * @param rh the response handler used for the command
	 * @param destNode the destination folder where the link will be created
	 * @throws CommandFailedException
	 * @throws OperationVetoException
	 */
	private static void CreateLinkIfNeededAux(Node sourceNode, ResponseHandler rh, FolderNode destNode)
			throws CommandFailedException, OperationVetoException {

		destNode.children().flush();

		Node n = AvUtil.findFirstChild(destNode, sourceNode.getName());
		if (n == null) {
			CreateLinkCommand lnP = CreateLinkCommand.create((FileNode) sourceNode);
			lnP.execute(rh, destNode);
			s_logger.info("Util::CreateLinkNodeIfNeededAux created a LinkNode in folder" + destNode);
		}

	}

	/**
	 * A HistoryNode is linked through its DbParent, and nothing happens if that parent is not a
	 * FileNode. Any type other than FileNode or HistoryNode throws.
	 */
	public static void CreateLinkNodeIfNeeded(Node sourceNode, ResponseHandler rh, FolderNode destNode)
			throws CommandFailedException, OperationVetoException {
		s_logger.info("Util::CreateLinkNodeIfNeeded(" + sourceNode + "," + rh + "," + destNode + ")");
		if (sourceNode instanceof FileNode) {
			s_logger.info("Util::CreateLinkNodeIfNeeded sourceNode is FileNode");
			CreateLinkIfNeededAux(sourceNode, rh, destNode);
		} else if (sourceNode instanceof HistoryNode) {
			s_logger.info("Util::CreateLinkNodeIfNeeded sourceNode is HistoryNode");
			HistoryNode hNode = (HistoryNode) sourceNode;
			DbNode parent = hNode.getDbParent();

			if (parent instanceof FileNode) {
				s_logger.info("Util::CreateLinkNodeIfNeeded parent.dbpath=" + parent.getDbPath());
				CreateLinkIfNeededAux(parent, rh, destNode);
			}
		} else {
			throw new CommandFailedException("source node is not a FileNode");
		}
	}

	/**
	 * Rename operation. If the first rename fails, it is retried once with a
	 * time stamp prefixed to the file name.
	 *
	 * @param ff file to be moved.
	 * @param destDir Destination directory. must not start or end with a slash <br>
	 * Example: test/cameraFolder
	 * @return the destination file path
	 */
	public static String MoveToDirectory(File ff, String destDir) {

		String name = getFileName(ff.getPath());
		String destFn = destDir + "\\" + name;
		boolean r = ff.renameTo(new File(destFn));

		if (!r) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				s_logger.log(Level.FINE, e.getMessage(), e);
			}
			destFn = destDir + "\\" + Calendar.getInstance().getTimeInMillis() + name;
			r = ff.renameTo(new File(destFn));
		}

		s_logger.info("Util::MoveToDirectory(" + ff + "->" + destFn + ")=" + r);

		return destFn;
	}

	/**
	 * Unlike the File overload, this one tries the rename only once and returns the destination
	 * path whether or not it succeeded.
	 */
	public static String MoveToDirectory(ISharedStorageFile f, String destFolderPath) {

		String fn = getFileName(f.getName());
		String destFn = destFolderPath + "\\" + fn;
		File destF = new File(destFn);
		boolean retVal = f.renameTo(destF);
		s_logger.info("Util::MoveToDirectory(" + f + "->" + destF + ")=" + retVal);

		return destFn;
	}

	public static boolean MoveFile(String srcPath, String destPath) {

		File srcF = new File(srcPath);
		File destF = new File(destPath);
		boolean retVal = srcF.renameTo(destF);
		s_logger.info("Util::MoveToDirectory(" + srcF.getAbsolutePath() + "->" + destF.getAbsolutePath() + ")=" + retVal);

		return retVal;
	}

	/**
	 * Forward slashes are flipped first, so "//srv/ws/dir/f.mxf" splits like "\\srv\ws\dir\f.mxf"
	 * into ["", "", "srv", "ws", "dir", "f.mxf"] and gives "\\srv\ws". A path that is not of the
	 * \\host\share form is returned unchanged.
	 */
	public static String getUNCWorkspaceFromPath(String path) {
		if (path == null) {
			return path;
		}

		String returnPath = path;

		s_logger.fine("Util::getUNCWorkspaceFromPath(" + path + ")");

		String flippedPath = Util.flipFileSeparator(path);

		s_logger.fine("Util::getUNCWorkspaceFromPath, flippedPath=" + flippedPath);

		String splittedPath[] = flippedPath.split("\\\\");

		if (splittedPath.length >= 4) {
			// make sure unc path is well-formatted
			if (splittedPath[0].equals("") && splittedPath[1].equals("") && !splittedPath[2].equals("")
					&& !splittedPath[3].equals("")) {
				returnPath = "\\\\" + splittedPath[2] + "\\" + splittedPath[3];
			}
		}
		s_logger.fine("Util.getUNCWorkspaceFromPath, returning #" + returnPath + "#");
		return returnPath;
	}

	/**
	 * Keeps the share name from path but replaces the host with destSSHost. Example: ("dst",
	 * "\\src\ws\a.mxf") gives "\\dst\ws".
	 */
	public static String getUNCWorkspaceFromPathWithDestSSHost(String destSSHost, String path) {
		if (path == null) {
			return path;
		}

		String returnPath = path;

		s_logger.fine("Util::getUNCWorkspaceFromPathWithDestSSHost(" + destSSHost + "," + path + ")");

		String flippedPath = Util.flipFileSeparator(path);

		s_logger.fine("Util::getUNCWorkspaceFromPathWithDestSSHost, flippedPath=" + flippedPath);

		String splittedPath[] = flippedPath.split("\\\\");

		if (splittedPath.length >= 4) {
			// make sure unc path is well-formatted
			if (splittedPath[0].equals("") && splittedPath[1].equals("") && !splittedPath[2].equals("")
					&& !splittedPath[3].equals("")) {
				returnPath = "\\\\" + destSSHost + "\\" + splittedPath[3];
			}
		}
		s_logger.fine("Util.getUNCWorkspaceFromPathWithDestSSHost, returning #" + returnPath + "#");
		return returnPath;
	}

	public static String getWorkspaceFromPath(String path) {
		if (path == null) {
			return path;
		}

		String returnPath = path;

		s_logger.fine("Util::getWorkspaceFromPath(" + path + ")");

		String flippedPath = Util.flipFileSeparator(path);

		s_logger.fine("Util::getWorkspaceFromPath, flippedPath=" + flippedPath);

		String splittedPath[] = flippedPath.split("\\\\");

		if (splittedPath.length >= 4) {
			// make sure unc path is well-formatted
			if (splittedPath[0].equals("") && splittedPath[1].equals("") && !splittedPath[2].equals("")
					&& !splittedPath[3].equals("")) {
				returnPath = splittedPath[3];
			}
		}
		s_logger.fine("Util.getWorkspaceFromPath, returning #" + returnPath + "#");
		return returnPath;
	}

	public static String getSSHostFromPath(String path) {
		if (path == null) {
			return path;
		}

		String returnPath = path;

		s_logger.fine("Util::getSSHostFromPath(" + path + ")");

		String flippedPath = Util.flipFileSeparator(path);

		s_logger.fine("Util::getSSHostFromPath, flippedPath=" + flippedPath);

		String splittedPath[] = flippedPath.split("\\\\");

		if (splittedPath.length >= 4) {
			// make sure unc path is well-formatted
			if (splittedPath[0].equals("") && splittedPath[1].equals("") && !splittedPath[2].equals("")
					&& !splittedPath[3].equals("")) {
				returnPath = splittedPath[2];
			}
		}
		s_logger.fine("Util.getSSHostFromPath, returning #" + returnPath + "#");
		return returnPath;
	}

	/**
	 * Matches whole path segments ignoring case, not substrings. "Creating" matches
	 * "\\h\ws\Creating\1" but not "\\h\ws\Creatingx".
	 */
	public static boolean isFolderInPath(String path, String folderName) {
		boolean result = false;
		if (path == null) {
			return result;
		}

		s_logger.fine("Util::isFolderInPath(" + path + ")");

		String flippedPath = Util.flipFileSeparator(path);

		s_logger.fine("Util::isFolderInPath, flippedPath=" + flippedPath);

		String splittedPath[] = flippedPath.split("\\\\");

		for (int i = 0; i < splittedPath.length; i++) {
			if (splittedPath[i] != null) {
				if (splittedPath[i].equalsIgnoreCase(folderName) == true) {
					result = true;
					break;
				}
			}
		}
		s_logger.info("Util.isFolderInPath(" + path + "," + folderName + "), returning " + result);
		return result;
	}

	/**
	 * This relies on the workspace prefix being the same length in the input as in the returned
	 * value, which holds because flipping separators maps one character to one. Example:
	 * "\\srv\ws\dir\f" gives "\dir\f". For a non-UNC path the whole input is treated as the
	 * workspace, so "" is returned.
	 */
	public static String stripUNCWorkspaceFromPath(String path) {
		if (path == null) {
			return path;
		}

		s_logger.fine("Util::stripUNCWorkspaceFromPath(" + path + ")");

		String returnPath = getUNCWorkspaceFromPath(path);

		returnPath = path.substring(returnPath.length(), path.length());

		s_logger.fine("Util::stripUNCWorkspaceFromPath returnPath=" + returnPath);

		return returnPath;
	}

	public static void verifyWorkspaceIsAccessible(ISharedStorageFileClassFactory ssfCF, String path, String errorMsg) throws CommandFailedException {

		if ((path != null) && (path.length() > 0)) {

			// extract unc workspace from file path
			String uncWS = getUNCWorkspaceFromPath(path);

			File uncWSFile = new File(uncWS);

			s_logger.info("verifyWorkspacesAreAccessible, verifying uncWS=" + uncWS);

			if (!SharedStorageFileRetryHelper.exists(ssfCF.create(uncWSFile))) {
				throw new CommandFailedException("Failed to access Workspace " + uncWS + ", " + errorMsg);
			}
			s_logger.info("verifyWorkspacesAreAccessible, found uncWS=" + uncWS);
		}
	}

	public static void verifyWorkspaceIsWritable(ISharedStorageFileClassFactory ssfCF, String path, String errorMsg) throws CommandFailedException {
		if ((path != null) && (path.length() > 0)) {

			// extract unc workspace from file path
			String uncWS = getUNCWorkspaceFromPath(path);

			File uncWSFile = new File(uncWS);

			s_logger.info("verifyWorkspacesAreAccessible, verifying uncWS=" + uncWS);

			if (!SharedStorageFileRetryHelper.exists(ssfCF.create(uncWSFile))) {
				throw new CommandFailedException("Failed to access Workspace " + uncWS + ", " + errorMsg);
			}
			s_logger.info("verifyWorkspacesAreAccessible, found uncWS=" + uncWS);
		}
	}

	/**
	 * Adds a 10% margin, divides by 1024 and truncates. Example: sizes summing to 2048 give
	 * (2048*1.1)/1024 = 2.2, so 2. freeDiskSpace must be in the unit the messages call Mbytes. A
	 * value of -1 skips the check entirely.
	 */
	public static void ensureEnoughFreeDiskOnWorkspace(ArrayList<? extends IFMobSize> archiveFileMobList, long freeDiskSpace, String workspace)
			throws CommandFailedException {
		long totalSize = 0;

		long totalMediaSize = 0;

		if (freeDiskSpace == -1) // free disk space calculation is disabled
		{
			return;
		}

		for (IFMobSize archiveRestoreFileMobInfo : archiveFileMobList) {
			long filesize = archiveRestoreFileMobInfo.getSize();

			totalMediaSize += filesize;
		}

		// The cast truncates, so a small total under about 931 becomes 0 and always passes.
		totalSize = (long) ((totalMediaSize * 1.1) / 1024.0);

		s_logger.info("Util::ensureEnoughFreeDiskOnWorkspaceForFullRestore, total size=" + totalSize + "Mbytes");

		if (freeDiskSpace < totalSize) {
			throw new CommandFailedException(
					"Not Enough Diskspace on workspace " + workspace + " required=" + totalSize + "Mbytes, free=" + freeDiskSpace + "Mbytes");
		}

		return;
	}

	public static Map<String, Node> bulkFind(IRemoteDbConnection conn, List<String> ids)
			throws CommandFailedException {
		return bulkFind(conn.getProjectNode(), ids);
	}

	/**
	 * A null id list throws here, before any lookup.
	 */
	public static Map<String, Node> bulkFind(ProjectNode pNode, List<String> ids) throws CommandFailedException {
		if (ids == null) {
			throw new CommandFailedException("Util::bulk find received a null pointer");
		}
		return AvUtil.bulkFastMobIDLookup(pNode, ids);
	}

	/**
	 * @param projectNode
	 * @param onlineFmobList
	 * @param pList
	 * @return a map of <fmobid,FileMobInfoResultGet>
	 * @throws CommandFailedException
	 * @throws OperationVetoException
	 */
	public static Map<String, FileMobInfoBulkResultGet.FileMobInfoResultGet> callGetFileMobInfoBulk(ProjectNode projectNode,
																		   List<? extends FMobIDInfo> onlineFmobList, ArrayList<PropertyKey> pList)
			throws CommandFailedException, OperationVetoException {

		// extract the fmobids and make a list of FileMobInfo
		ArrayList<FileMobInfo> fmobList = new ArrayList<>();

		Iterator<? extends FMobIDInfo> iter = onlineFmobList.iterator();
		while (iter.hasNext()) {
			FMobIDInfo element = iter.next();
			String id = element.getFMOBID();
			if (id != null) {
				fmobList.add(new FileMobInfo(id));
			}
		}

		s_logger.fine("callGetFileMobInfoBulk(" + fmobList.size() + ")");

		GetFileMobInfoBulkCommand command = GetFileMobInfoBulkCommand.create(fmobList, pList);
		FileMobInfoBulkResultGet result = command.executeGetFileMobInfoBulkCommand(new ResponseHandler(), projectNode);

		return result.getFileMobInfos();
	}

	/**
	 * @param conn
	 * @param fmobInfoList
	 */
	public static void callSetFileMobInfoBulk(IRemoteDbConnection conn, List<FileMobInfoSet> fmobInfoList)
			throws CommandFailedException, OperationVetoException {

		try {
			SetFileMobInfoBulkCommand command = SetFileMobInfoBulkCommand.create(fmobInfoList);
			command.executeSetFileMobInfoBulk(new ResponseHandler(), conn.getProjectNode());

		} catch (net.nxn.JXDK.OperationVetoException ov) {
			s_logger.severe(Util.getStackTraceAsString(ov));
			throw ov;
		} catch (CommandFailedException e) {
			s_logger.severe(Util.getStackTraceAsString(e));
			throw e;
		}
	}

	/**
	 * Each attempt counts as successful only when the lookup returns non-null. Any exception that
	 * escapes the retry is wrapped in CommandFailedException.
	 */
	public static Node getNodeFromMonikerWithRetry(IRemoteDbConnection conn, final String moniker)
			throws CommandFailedException, OperationVetoException {

		RetryOperation<Node> retryOp = new RetryOperation<Node>();
		try {
			final ProjectNode pNode = conn.getProjectNode();
			return retryOp.execute(new IRetryOperation<Node>() {
				private Node result = null;

				@Override
				public Node call() throws Exception {
					result = AvUtil.getNodeFromMoniker(pNode, moniker);
					return result;
				}

				public boolean success() {
					return result != null;
				}
			});
		} catch (Exception e) {
			// this is a case where retry doesn't matter but we have a stack trace
			s_logger.log(Level.INFO, " Util::getNodeFromMonikerWithRetry, caught Exception", e);
			throw new CommandFailedException(e);
		}

	}

	/**
	 * The length must be over 64 so that charAt(63) is in range. The id must have '-' at positions
	 * 26, 33, 50 and 63.
	 */
	public static boolean isValidMobID(String id) {
		return ((id != null) && (id.length() > 0) && (id.length() > 64) && ('-' == id.charAt(26)) && ('-' == id.charAt(33))
				&& ('-' == id.charAt(50)) && ('-' == id.charAt(63)));
	}

	/**
	 * Uses the mobid if it is valid, otherwise the moniker
	 * all operations are using checkoutWithRetry, getNodeFromMonikerWithRetry
	 *
	 * @param conn
	 * @param id
	 * @param moniker
	 * @return the found Node
	 * @throws CommandFailedException
	 * @throws OperationVetoException
	 */
	public static Node getNodeFromIDOrMonikerWithRetry(IRemoteDbConnection conn, String id, String moniker)
			throws CommandFailedException, OperationVetoException {

		Node n;
		if (isValidMobID(id)) {
			// In Util.checkout the "node" type ignores the temp directory, so "" is passed here
			// and the result is cast to Node.
			n = (Node) Util.checkoutWithRetry(conn, id, "", "node");
		} else {
			n = Util.getNodeFromMonikerWithRetry(conn, moniker);
		}

		return n;
	}

	/**
	 * resolve the id/moniker into a DbNode
	 *
	 * @param conn
	 * @param id
	 * @param moniker
	 * @return the resolved DbNode, or null if the node is neither a link nor a DbNode
	 * @throws CommandFailedException
	 * @throws OperationVetoException
	 */
	public static DbNode resolveNodeFromIDOrMonikerWithRetry(IRemoteDbConnection conn, String id, String moniker)
			throws CommandFailedException, OperationVetoException {
		Node n;
		if (isValidMobID(id)) {
			n = (Node) Util.checkoutWithRetry(conn, id, "", "node");
		} else {
			n = Util.getNodeFromMonikerWithRetry(conn, moniker);
		}

		return Util.resolveDbNode(n);
	}

	/**
	 * check if the passed in mastermob is complete
	 *
	 * @param mastermob db node
	 * @return true if it passes, false if it is not complete
	 * @throws CommandFailedException
	 */
	public static boolean IsMobComplete(DbNode mastermob) throws CommandFailedException {
		if (mastermob != null) {
			String mobComplete = mastermob.properties().getString(AvPropertyKeys.MOB_COMPLETE_FORWARD, "1");
			if (mobComplete.equals("0")) {
				return false;
			}
		}

		return true;
	}

	/**
	 * check if the passed in mastermob is complete
	 *
	 * @param mastermob db node
	 * @return true if it passes, false if it is not complete
	 * @throws CommandFailedException
	 */
	public static boolean IsMobComplete(IDbObject mastermob) throws CommandFailedException {
		if (mastermob != null) {
			String mobComplete = mastermob.getString(AvPropertyKeys.MOB_COMPLETE_FORWARD, "1");
			if (mobComplete.equals("0")) {
				return false;
			}
		}

		return true;
	}

	@Deprecated
	public static String retrieveMediaDestinationFolderBasedOnMetadataType(String type, ArrayList<String> mediaDestFolderList) {
		return retrieveMediaDestinationFolderBasedOnMetadataType(mediaDestFolderList, type);
	}

	/**
	 * Replace workspace from absolute path
	 *
	 * @param fn - absolute path
	 * @param ws - workspace
	 * @return absolute path with replaced workspace
	 */
	public static String ReplaceWorkspace(String fn, String ws) {
		fn = flipFileSeparator(fn);
		String destFn = ws + Util.stripUNCWorkspaceFromPath(fn);
		return flipFileSeparator(destFn);
	}

	/**
	 * Logout the DB connection without throwing any Exception
	 *
	 * @param conn the database connection
	 */
	public static void noExceptionLogout(IRemoteDbConnection conn) {
		try {
			conn.logout();
		} catch (Exception e) {
			s_logger.fine("Logout failed to" + Util.getStackTraceAsString(e));
		}
	}

	/**
	 * Very similar to Util.checkoutHeadframe, but instead it will perform the
	 * getLatest command against the RepoNode
	 *
	 * @param node
	 * @param tempDir
	 * @return
	 * @throws CommandFailedException
	 * @throws OperationVetoException
	 */
	public static String getLatest(VersionControlFileNode node, String tempDir) throws CommandFailedException, OperationVetoException {

		GetLatestVersionCommand param = GetLatestVersionCommand.create();
		param.initFromSettings();
		param.setUpdatePolicy(UpdatePolicy.FORCE_UPDATE);
		param.execute(new ResponseHandler(), node);
		PlatformFile f = node.getLocalFile();
		String path = f.getAbsolutePath();
		File localFile = new File(path);
		if (localFile.exists() == false) {
			throw new CommandFailedException("Path does not exist " + path);
		}

		s_logger.info("Path exists " + path);

		return path;
	}

	public static void ImportFile(FolderNode destFolderNode, File f, String className) throws CommandFailedException, OperationVetoException {
		PlatformFile pf = PlatformManager.fileFromLocalPath(f.getAbsolutePath());
		ImportCommand param = ImportCommand.create(pf);
		param.setComment("Created by " + className);

		// Imports exactly this one file: no local copy, symbolic links not followed, no recursion.
		param.setCreateLocalCopy(false);
		param.setFollowSymLink(false);
		param.setRecursionEnabled(false);
		param.executeImport(new ResponseHandler(), destFolderNode);
	}

	/**
	 * This method is similar to FileUtils.copyFile except this it is copying a
	 * local file and protect against all Exceptions.
	 *
	 * @param inFilename is the path to the file to be copied
	 * @param outFilename is the path to the output file to be created
	 */
	public static void copyFileIgnoreException(String inFilename, String outFilename) {

		// sanity check
		if (inFilename == null || outFilename == null) {
			return;
		}

		FileInputStream fileStream = null;
		OutputStream ostream = null;
		try {
			File inFile = new File(inFilename);
			File outFile = new File(outFilename);

			fileStream = new FileInputStream(inFile);
			ostream = new FileOutputStream(outFile);
			s_logger.info("Copying file from " + inFile.getAbsolutePath() + " to " + outFile.getAbsolutePath());
			StreamUtilities.transfer(fileStream, ostream);

		} catch (Exception e) {
			s_logger.log(Level.INFO, "Failed to copy source file, exception=" + e.getLocalizedMessage(), e);
		} finally {
			try {
				if (fileStream != null) {
					fileStream.close();
				}
				if (ostream != null) {
					ostream.close();
				}
			} catch (IOException e) {
				s_logger.log(Level.SEVERE, "Failed to copy source file, exception:" + e.getLocalizedMessage(), e);
			}
		}
	}

	//On a Move Job if the parent folder equals the name of the destination DB skip this "folder" and start in the subfolder
	public static String getDestinationDbName(String jobID, String destinationFolder) throws CommandFailedException {

		s_logger.fine(jobID + " Destination Folder =#" + destinationFolder + "#");
		String pathArray[] = destinationFolder.split("/", 2);

		if (pathArray.length > 1) {
			String firstFolderName = pathArray[0];
			return firstFolderName;

		} else {
			return destinationFolder;
		}

	}

	/**
	 * Given a path, this method will create the folders has necessary (e.g. the
	 * specified folder does not exist in the destination database)
	 *
	 * @param jobID job id of the given job for debug purpose
	 * @param amConn online connection to the destination projectnode
	 * @param destinationFolder path as moniker
	 * @return the folder node for given destinationFolder
	 * @throws CommandFailedException
	 * @throws OperationVetoException
	 */
	public static FolderNode createDestinationFolder(String jobID, IRemoteDbConnection amConn, String destinationFolder)
			throws CommandFailedException, OperationVetoException {

		s_logger.fine(jobID + " Destination Folder =#" + destinationFolder + "#");

		String pathArray[] = destinationFolder.split("/", 2);

		FolderNode destinationFolderNode = amConn.getProjectNode();

		// create the destination folders.
		if (pathArray.length > 1) {
			String destFolderName = pathArray[1];
			s_logger.fine(jobID + " Destination Folder Name =#" + destFolderName + "#");

			String destPathArray[] = destFolderName.split("/");

			destinationFolderNode = synchronizedCreateFolder(destPathArray, destinationFolderNode);
		}
		return destinationFolderNode;
	}

	/**
	 * For a non-UNC path, getSSHostFromPath returns the whole path, so the comparison is against
	 * the full string.
	 */
	public static boolean IsOnSameSSServer(String path, String ssName) {
		String pathHost = Util.getSSHostFromPath(path);
		return ((pathHost != null) && (pathHost.equalsIgnoreCase(ssName) == true));
	}

	private static FolderNode synchronizedCreateFolder(String[] destPathArray, FolderNode folder)
			throws CommandFailedException, OperationVetoException {
		FolderNode destNode;
		// serialize folder creation across threads
		synchronized (Util.class) {
			AvCreateFolderCmd createFolderCmd = AvCreateFolderCmd.create();
			createFolderCmd.setPathList(Arrays.asList(destPathArray));
			destNode = (FolderNode) createFolderCmd.execute(new ResponseHandler(), folder);
		}
		return destNode;
	}

	public static FolderNode createDestFolder(FolderNode startingFolderNode, String path) throws CommandFailedException, OperationVetoException {
		// create the destination folders.
		s_logger.fine("Destination Folder =" + path);

		// Each segment is escaped before creation, so names containing characters JXDK treats
		// specially are kept literal.
		String destPathArray[] = path.split("/");
		for (int i = 0; i < destPathArray.length; i++) {
			destPathArray[i] = JXDKUtilities.escapeName(destPathArray[i]);
		}
		FolderNode n = synchronizedCreateFolder(destPathArray, startingFolderNode);
		return n;
	}

	/**
	 * This method will put the different list of Mob information together
	 * with no duplicates
	 *
	 * @param mobArray - contains information of each custom query
	 * @param mmobInfoList - this is the final result
	 */
	public static void InsertMasterMobCutListNoDuplicate(String[][] mobArray, ArrayList<MmobCutInfo> mmobInfoList) {

		// Each row must have at least 10 columns (0 to 9), or the reads below throw
		// ArrayIndexOutOfBoundsException. Duplicates are judged by MmobCutInfo.equals through
		// contains, so each row costs a linear scan of the list built so far.
		for (int i = 0; i < mobArray.length; i++) {

			// generate the MmobCutInfo in-place from here for each mob in the result list
			String mmobid = mobArray[i][0];
			String mmobInStr = mobArray[i][1];
			String mmobOutStr = mobArray[i][2];
			String mmobStartOffsetStr = mobArray[i][3];
			String tt = mobArray[i][4];
			String fmobID = mobArray[i][5];
			String displayName = mobArray[i][6];
			String tapeName = mobArray[i][7];
			String mmobType = mobArray[i][8];
			String slotID = mobArray[i][9];

			s_logger.fine("det.getMasterMobCutList, mmobs[" + i + "], mmobid=" + mmobid);
			s_logger.fine("det.getMasterMobCutList, mmobs[" + i + "], mmobInStr=" + mmobInStr);
			s_logger.fine("det.getMasterMobCutList, mmobs[" + i + "], mmobOutStr=" + mmobOutStr);
			s_logger.fine("det.getMasterMobCutList, mmobs[" + i + "], mmobStartOffsetStr=" + mmobStartOffsetStr);
			s_logger.fine("det.getMasterMobCutList, mmobs[" + i + "], tt=" + tt);
			s_logger.fine("det.getMasterMobCutList, mmobs[" + i + "], fmobID=" + fmobID);
			s_logger.fine("det.getMasterMobCutList, mmobs[" + i + "], displayName=" + displayName);
			s_logger.fine("det.getMasterMobCutList, mmobs[" + i + "], tapeName=" + tapeName);
			s_logger.fine("det.getMasterMobCutList, mmobs[" + i + "], mmobType=" + mmobType);
			s_logger.fine("det.getMasterMobCutList, mmobs[" + i + "], slotID=" + slotID);

			// The row stores the track type in column 4 and the fmob id in column 5, but the
			// constructor takes fmobID before tt, so the two are passed in swapped order on
			// purpose. Keep this mapping if either the query columns or the constructor change.
			MmobCutInfo newInfo = new MmobCutInfo(
					mmobid,
					mmobInStr,
					mmobOutStr,
					mmobStartOffsetStr,
					fmobID,
					tt,
					displayName,
					tapeName,
					mmobType);
			newInfo.setMmobSlotIDStr(slotID);

			// If newInfo is not already in mmobInfoList then add it
			if (mmobInfoList.contains(newInfo) == false) {
				mmobInfoList.add(newInfo);
			}
		}

	}

	/**
	 * This method maps audio track types: an even track number is first reduced
	 * to the odd number below it, then 2000 is added (A1, A2 map to A2001).
	 * A9 and A10 both map to A2010.
	 * @param trackType
	 * @return the IPV track type of a FileMob/BootStrapInfo stored on high resolution
	 * storage type
	 */
	public static String mapHighResTrackTypeToIPVTrackType(String trackType) {
		// Worked values: A1 and A2 both give A2001, A3 and A4 give A2003, and A9 and A10 both give
		// A2010. "A", "A0", negative numbers and non-numeric suffixes come back unchanged, because
		// a parse failure leaves the number at 0.
		String result = trackType;
		s_logger.info("mapHighResTrackTypeToIPVTrackType, trackType=" + trackType);
		if (trackType.startsWith("A") && (trackType.length() > 1)) {
			String trackLabelNumStr = trackType.substring(1);
			long trackLabelNumLong = 0;
			try {

				trackLabelNumLong = Long.parseLong(trackLabelNumStr);
			} catch (NumberFormatException e) {
				s_logger.info("Failed to mapHighResTrackTypeToIPVTrackType, trackType=" + trackType);
			}

			if (trackLabelNumLong > 0) {
				// 9 and 10 are mapped together to 2010
				if ((trackLabelNumLong == 9) || (trackLabelNumLong == 10)) {
					trackLabelNumLong = 2010;
				} else {
					if ((trackLabelNumLong & 0x1) == 0) {
						trackLabelNumLong -= 1;
					}

					// add 2000 to get the right numbering convention
					trackLabelNumLong += 2000;
				}

				result = "A";
				result = result + Long.toString(trackLabelNumLong);
			}
			s_logger.info("mapHighResTrackTypeToIPVTrackType, result=" + result);
		}
		return result;
	}

	/**
	 * This method maps audio track types back: an even track number is first
	 * reduced to the odd number below it, then 2000 is subtracted
	 * (A2001, A2002 map to A1; A2009 and A2010 map to A9).
	 * @param trackType
	 * @return the High Res track type of a FileMob/BootStrapInfo stored on IPV
	 * storage type
	 */
	public static String mapIPVTrackTypeToHighResTrackType(String trackType) {
		String result = trackType;
		s_logger.info("mapIPVTrackTypeToHighResTrackType, trackType=" + trackType);
		// At least four characters must follow "A", so "A123" comes back unchanged. Worked values:
		// A2001 and A2002 give A1, A2009 and A2010 give A9.
		if (trackType.startsWith("A") && (trackType.length() >= 5)) {
			String trackLabelNumStr = trackType.substring(1);
			long trackLabelNumLong = 0;
			try {

				trackLabelNumLong = Long.parseLong(trackLabelNumStr);
			} catch (NumberFormatException e) {
				s_logger.info("Failed to mapIPVTrackTypeToHighResTrackType, trackType=" + trackType);
			}

			if (trackLabelNumLong > 0) {

				// make sure track is odd!
				if ((trackLabelNumLong & 0x1) == 0) {
					trackLabelNumLong -= 1;
				}

				// subtract 2000 to get the high res numbering convention
				trackLabelNumLong -= 2000;

				result = "A";
				result = result + Long.toString(trackLabelNumLong);
			}
			s_logger.info("mapIPVTrackTypeToHighResTrackType, result=" + result);
		}
		return result;
	}

	/**
	 * @param seg FileMobSegment
	 * @return the length of the MXF file (expected size)
	 */
	public static long findExpectedFileSize(FileMobSegment seg) {
		if (seg != null) {
			long start = seg.getStartOffset();
			long end = seg.getEndOffset();

			// only positive lengths are returned
			if ((end - start) > 0) {
				return (end - start);
			}
		}
		return 0;

	}

	/**
	 * Cleanup old Creating directories (leftovers from previous sessions)
	 */
	public static void deleteOldCreatingFolders(String path, TimeBasedCreatingNameFilter nameFilter) {
		s_logger.info("Util::deleteOldCreatingFolders(" + path + "," + nameFilter + ")");
		File sessionDirectory = new File(path);
		File creatingDirectory = sessionDirectory.getParentFile();
		File[] files = creatingDirectory.listFiles(nameFilter);
		if (files == null) {
			return;
		}
		s_logger.info("Util::deleteOldCreatingFolders found " + files.length + " old directories to clean up");

		for (int i = 0; i < files.length && i < 3; i++) {
			File f = files[i];
			if (f.isDirectory()) {
				recursiveDelete(f, 0);
			}
		}
	}

	/**
	 * Cleanup old Creating directories (leftovers from previous sessions)
	 * Move their files into newDir.
	 */
	public static void moveOutOfOldCreatingFolders(String path, String newDir, TimeBasedCreatingNameFilter nameFilter) {
		s_logger.info("Util::moveOutOfOldCreatingFolders(" + path + "," + newDir + "," + nameFilter + ")");
		File sessionDirectory = new File(path);
		File creatingDirectory = sessionDirectory.getParentFile();
		File[] files = creatingDirectory.listFiles(nameFilter);
		if (files == null) {
			return;
		}
		s_logger.info("Util::moveOutOfOldCreatingFolders found " + files.length + " old directories to move up");

		for (int i = 0; i < files.length && i < 3; i++) {
			File f = files[i];
			if (f.isDirectory()) {
				MoveToNewFolder(f.getAbsolutePath(), null, newDir);
			}
		}
	}

	/*
	 * Logs runtime, heap, non-heap and memory pool usage.
	 */
	public static void LogMemoryUsage(Logger logger, String where) {
		Runtime runtime = Runtime.getRuntime();

		try {

			logger.info("LogMemoryUsage, " + where + ", Max Memory=" + runtime.maxMemory() + ",Total=" + runtime.totalMemory()
					+ ",Free=" + runtime.freeMemory());

			MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
			MemoryUsage nonHeap = ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage();
			logger.info("LogMemoryUsage, heapUsed=" + heap.getUsed() + ", heapMax=" + heap.getMax() + ",nonHeapUsed=" + nonHeap.getUsed()
					+ ",nonHeapMax=" + nonHeap.getMax());

			Iterator<MemoryPoolMXBean> iter = ManagementFactory.getMemoryPoolMXBeans().iterator();
			while (iter.hasNext()) {
				MemoryPoolMXBean item = iter.next();
				logger.info("LogMemoryUsage, name=" + item.getName() + ", type=" + item.getType() + ", peakUsage=" + item.getPeakUsage()
						+ ", usage=" + item.getUsage() + ", usageThreadhold=" + item.getUsageThreshold() + ", usageTHCount="
						+ item.getUsageThresholdCount());
			}

		} catch (Throwable e) {
			// aggressive catch is purposeful as this is never critical to the user
			s_logger.log(Level.INFO, e.getMessage(), e);
		}
	}

	/**
	 * Only the last dot is cut: "host.1" gives "host" and "a.b.c" gives "a.b".
	 */
	public static String stripLastDotFromHostName(final String hostnameWithDot) {
		String hostname = hostnameWithDot;
		int dotIndex = hostname.lastIndexOf(".");
		if (dotIndex != -1) {
			hostname = hostnameWithDot.substring(0, dotIndex);
		}
		return hostname;
	}

	/**
	 * A case-sensitive prefix match on "(Auto)".
	 */
	public static boolean isAutoMediaServiceJob(String display_name) {
		return ((display_name != null) && (display_name.startsWith(Util.AutoMediaServiceSignature) == true));
	}

	/**
	 * keepTemp keeps temporary files whenever the key is present, whatever its value, even
	 * "false". A missing or unreadable config.properties in the working directory means temp files
	 * are deleted. The return value is the inverse of keepTemp.
	 */
	public static boolean isDeleteTemp() {
		boolean keepTemp = false;
		Properties prop = new Properties();
		InputStream input = null;

		try {
			input = new FileInputStream("config.properties");
			prop.load(input);
			String temp = prop.getProperty("keepTemp");
			if (temp != null) {
				keepTemp = true;
			}

		} catch (Throwable e) {
			s_logger.log(Level.FINE, e.getMessage(), e);
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (Throwable e) {
					s_logger.log(Level.FINE, e.getMessage(), e);
				}
			}
		}
		if (keepTemp) {
			s_logger.info("Temporary File will be kept");
		} else {
			s_logger.info("Temporary File will NOT be kept");
		}
		return !keepTemp;

	}

	/**
	 * Returns false for null, for a missing file, or when the delete fails or throws.
	 */
	public static boolean deleteFileIgnoreException(ISharedStorageFile ff) {
		// sanity check
		boolean r = false;
		if (ff == null) {
			return r;
		}

		s_logger.log(Level.FINE, "Deleting File: " + ff.getName());

		try {
			if (ff.exists()) {
				r = ff.delete();
			}
		} catch (Exception e) {
			// need to get stack trace, so we can debug any failures
			s_logger.log(Level.WARNING, "Failed to delete File: " + ff.getName(), e);
		}
		return r;
	}

		/**
		 * The size is stored in KB by integer division of the byte length, so 5000 bytes gives 4.
		 * Audio track types also get sample rate, sample size and a fixed channel count of 1.
		 */
		public static FileMobInfoSet buildFileMob(ISharedStorageFile ff, String finalMediaDir, BuildMediaFileInfo element, String resultFmobid ) {
	        Level bfmLevel = Level.INFO;
	        PropertyList pList = new PropertyList();
	        s_logger.info("buildFileMob, fmobid=" + resultFmobid);
	        String tt = element.getTrackType();

	        String newFinalMediaPath = finalMediaDir + "\\" + getFileName(ff.getName());
	        pList.put(AvPropertyKeys.FILE_MOB_LOCATORDIRECT, newFinalMediaPath);
	        s_logger.log(bfmLevel, "buildFileMob::put(" + AvPropertyKeys.FILE_MOB_LOCATORDIRECT.getPropertyName() + ", " + newFinalMediaPath + ")");

	        pList.put(AvPropertyKeys.FILE_MOB_TYPEDIRECT, tt);
	        s_logger.log(bfmLevel, "buildFileMob::put(" + AvPropertyKeys.FILE_MOB_TYPEDIRECT.getPropertyName() + ", " + tt + ")");

	        pList.put(AvPropertyKeys.FILEMOBFORMATDIRECT, element.getVideoFormat());
	        s_logger.log(bfmLevel, "buildFileMob::put(" + AvPropertyKeys.FILEMOBFORMATDIRECT.getPropertyName() + ", " + element.getVideoFormat() + ")");

	        long size = ff.length();

	        s_logger.log(bfmLevel, "buildFileMob size from ff.length()=" + size + " for " + ff.getAbsolutePath());

	        size = size / 1024;

	        pList.put(AvPropertyKeys.FILEMOBSIZEDIRECT, size);
	        s_logger.log(bfmLevel, "buildFileMob::put(" + AvPropertyKeys.FILEMOBSIZEDIRECT.getPropertyName() + ", " + size + ")");

	        pList.put(AvPropertyKeys.RESOLUTIONUIDDIRECT, element.getVideoResolution());
	        s_logger.log(bfmLevel, "buildFileMob::put(" + AvPropertyKeys.RESOLUTIONUIDDIRECT.getPropertyName() + ", " + element.getVideoResolution() + ")");

	        if (tt.startsWith("A")) {
	            pList.put(AvPropertyKeys.SAMPLE_RATE_DIRECT, element.getAudioSampleRate());
	            s_logger.log(bfmLevel, "buildFileMob::put(" + AvPropertyKeys.SAMPLE_RATE_DIRECT.getPropertyName() + ", " + element.getAudioSampleRate() + ")");

	            pList.put(AvPropertyKeys.SAMPLE_SIZE_DIRECT, element.getAudioSampleSize());
	            s_logger.log(bfmLevel, "buildFileMob::put(" + AvPropertyKeys.SAMPLE_SIZE_DIRECT.getPropertyName() + ", " + element.getAudioSampleSize() + ")");

	            // one channel per audio file mob
	            pList.put(AvPropertyKeys.NUM_CHANNELS_DIRECT,1);
	            s_logger.log(bfmLevel, "buildFileMob::put(" + AvPropertyKeys.NUM_CHANNELS_DIRECT.getPropertyName() + ", " + 1 + ")");

	        }

	        // force the filemob online
	        pList.put(AvPropertyKeys.REMOTEDIRECT, "1");
	        s_logger.log(bfmLevel, "buildFileMob::put(" + AvPropertyKeys.REMOTEDIRECT.getPropertyName() + ",1)");

	        pList.put(AvPropertyKeys.FILEMOBSTATUS, "");
	        s_logger.log(bfmLevel, "buildFileMob::put(" + AvPropertyKeys.FILEMOBSTATUS.getPropertyName() + ", \"\")");

	        // keeps track of which filemob is generated from which mmob
	        pList.put(AvPropertyKeys.FILEMOBAFFINITYDIRECT, element.getMmobid());
	        s_logger.log(bfmLevel, "buildFileMob::put(" + AvPropertyKeys.FILEMOBAFFINITYDIRECT.getPropertyName() + ", " + element.getMmobid() + ")");

	        return new FileMobInfoSet(element.getMmobid(), resultFmobid, pList);

	    }

	public static List<String> getIdListFromFileMobInfoSetList(List<FileMobInfoSet> infoSetList) {
		List<String> idList = new ArrayList<String>(infoSetList.size());
		
		for (FileMobInfoSet fileMobInfoSet : infoSetList) {
			idList.add(fileMobInfoSet.getMobId());
		}
		
		return idList;
	}

	
	public static String getLabelFromFileMob(Node filemob) 
	{
		String label = "";
		try {
			label = filemob.properties().getString(AvPropertyKeys.FILEMOBFORMATDIRECT, "");
		} catch (CommandFailedException e) {
			s_logger.log(Level.SEVERE,"failed to retrieve format property",e);
		}
		return label;
	}
	
	/**
	 * Returns 0 both when the property is absent and when reading it fails.
	 */
	public static int getVCIDFromFileMob(Node filemob){
		int VCID = 0;
		try {
			VCID = filemob.properties().getInt(AvPropertyKeys.RESOLUTIONUIDDIRECT, 0);
		} catch (CommandFailedException e) {
			s_logger.log(Level.SEVERE,"failed to retrieve vcid property",e);
		}
		return VCID;
		
	}
	
	/**
	 * A failed property read yields "", so this is true when label2 is "". A null label2 gives
	 * false.
	 */
	public static boolean compareFDLabels(Node filemob, String label2) 
	{	
		String label = getLabelFromFileMob(filemob);
		
		if(label.equalsIgnoreCase(label2))
			return true;
		else
			return false;
			
	}
	
	public static boolean isVideo(Node filemob) throws CommandFailedException
	{
		String trackType = filemob.properties().getString(AvPropertyKeys.TRACKTYPEDIRCT,"");		
		if(		(trackType != null) &&  ((trackType.startsWith("V") ) || (trackType.startsWith("v"))))
			return true;
		else
			return false;
		
	}
	public static boolean isAudio(Node filemob) throws CommandFailedException
	{
		
		String trackType = filemob.properties().getString(AvPropertyKeys.TRACKTYPEDIRCT,"");
		if(		(trackType != null) && ((trackType.startsWith("A") ) || (trackType.startsWith("a")))){
			return true;
		}else{
			return false;
		}
	}
	public static boolean isAncillary(Node filemob) throws CommandFailedException
	{
		
		String trackType = filemob.properties().getString(AvPropertyKeys.TRACKTYPEDIRCT,"");
		if(		(trackType != null) && ((trackType.startsWith("D") ) || (trackType.startsWith("d")))){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * A vcid of "0", ignoring surrounding spaces, is replaced by format. A null vcid comes back as
	 * null.
	 */
	public static String getVCIDOrLabel(String vcid, String format){
		String r = vcid;
		if ((vcid != null) && vcid.trim().equals("0")) {
			r = format;
		}
		return r;
	}
	
	public static boolean isNullOrEmpty(String str){
		return (str == null) || (str.length() == 0);
	}

	/**
	 * An empty password still counts as present, and a token counts as present when non-null, even
	 * if empty. This returns true only when both the username/password pair and the token are
	 * missing.
	 */
	public static boolean isCredentialNotPresent(String username, String password, String token){
		boolean noUserPasswd = (username == null) || (username.length() == 0) || (password == null);
		boolean  notokenPresent = (token == null);
		return noUserPasswd && notokenPresent;
	}


}
