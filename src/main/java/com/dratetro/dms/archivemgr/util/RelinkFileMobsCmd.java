/*
 * Relinks a batch of archive-restored file mobs to their master mobs inside one folder
 * transaction. execute checks that the target is a folder node, records its project node and hands
 * over to executeRelinkFileMob. That method finds the master mobs in bulk and pre-fetches any file
 * mobs that already exist. For each element, calculateFileMob then fills a MasterMobInfoSet and
 * adds FileMobInfoSets. All file mob sets are written in one bulk command, then all master mob
 * sets in another, and the transaction is rolled back if either command throws. execute does
 * nothing unless setRelinkFileMobList has supplied a non-empty list, and setWorkspace chooses the
 * workspace that is appended to each master mob.
 */
package com.dratetro.dms.archivemgr.util;

import com.dratetro.workgroup.abplugins.commands.FileMobInfo;
import com.dratetro.workgroup.abplugins.commands.FileMobInfoBulkResultGet;
import com.dratetro.workgroup.abplugins.commands.FileMobInfoBulkResultSet;
import com.dratetro.workgroup.abplugins.commands.FileMobInfoSet;
import com.dratetro.workgroup.abplugins.commands.GetFileMobInfoBulkCommand;
import com.dratetro.workgroup.abplugins.commands.MasterMobInfoBulkResultSet;
import com.dratetro.workgroup.abplugins.commands.MasterMobInfoSet;
import com.dratetro.workgroup.abplugins.commands.SetFileMobInfoBulkCommand;
import com.dratetro.workgroup.abplugins.commands.SetMasterMobInfoBulkCommand;
import com.dratetro.workgroup.abplugins.interfaces.AvCommand;
import com.dratetro.workgroup.abplugins.metadata.locator;
import com.dratetro.workgroup.abplugins.util.AvPropertyKeys;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.DbNode;
import net.nxn.JXDK.FileNode;
import net.nxn.JXDK.FolderNode;
import net.nxn.JXDK.JXDKUtilities;
import net.nxn.JXDK.Node;
import net.nxn.JXDK.OperationVetoException;
import net.nxn.JXDK.ProjectNode;
import net.nxn.JXDK.PropertyKey;
import net.nxn.JXDK.ResponseHandler;
import net.nxn.JXDK.connection.PropertyList;
import net.nxn.common.LocalizationHelper;

/**
 * Low level class to process a list of FileMobs being prepared to be relinked
 * in a workspace.
 */
public class RelinkFileMobsCmd {
	/**
	 * Input batch, replaced by each call to setRelinkFileMobList. The output ID string of each
	 * element's locator serves as its file mob ID in every lookup and write.
	 */
	protected List<IArchiveRestoreFileMobInfo> filemobList;

	private static final Logger s_logger = Logger.getLogger(RelinkFileMobsCmd.class.getPackage().getName());

	// default list of property pre-fetch information when getting a FileMob
	// bulk info
	private static ArrayList<PropertyKey> FMOBPropertyList = new ArrayList<PropertyKey>();
	static {
		// calculateFileMob reads the affinity back from these pre-fetched nodes; without this key
		// an existing file mob would report the master mob ID as its affinity.
		FMOBPropertyList.add(AvPropertyKeys.FILEMOBAFFINITYDIRECT);
		FMOBPropertyList.add(PropertyKey.FLAGS_DIRECT);
	}

	/**
	 * Set by execute before executeRelinkFileMob runs; all three bulk command helpers pass it, so
	 * calling them before execute would send a null project node.
	 */
	protected ProjectNode projectNode = null;

	/**
	 * Appended to each found master mob's pipe-delimited workspace list; stays an empty string if
	 * setWorkspace is never called.
	 */
	private String workspace = "";

	public void setRelinkFileMobList(List<IArchiveRestoreFileMobInfo> filemobList) {
		this.filemobList = filemobList;
	}
	public void setWorkspace(String ws) {
		workspace = ws;
	}

	/**
	 * Extension point for extra master mob properties; the base version returns an empty list, so
	 * putAll in calculateFileMob adds nothing.
	 */
	protected PropertyList addMasterMobProperty() {
		s_logger.fine("RelinkFileMobsCmd::addMasterMobProperty()");
		return new PropertyList();
	}

	/**
	 * Builds the updates for one element. The element's file mob ID is looked up in the
	 * pre-fetched map. If a node exists, the method publishes only format details to the master
	 * mob. Otherwise it gives a new file mob an affinity and a status of "1". Both paths append to
	 * fmobInfoList and attach that list and the master mob properties to setMMOBInfo, and each
	 * path that returns gives true.
	 */
	protected boolean calculateFileMob(FolderNode parentNode, String mastermobid, IArchiveRestoreFileMobInfo archiveFileMob,
			Map filemobMap, MasterMobInfoSet setMMOBInfo, ArrayList<FileMobInfoSet> fmobInfoList,
			AvCommand.PipeDelimitedString currentWorkspaceList)
			throws CommandFailedException, OperationVetoException {
		s_logger.fine("RelinkFileMobsCmd::calculateFileMobs(" + mastermobid + "," + archiveFileMob.getFMOBID() + ","
				+ setMMOBInfo + ")");
		String currentVideoResolution = "";
		PropertyList mmobPropList = new PropertyList();
		PropertyList propList = new PropertyList();
		locator loc = archiveFileMob.getLocator();
		String id = loc.getOutputIDString();

		// set workspace property on MMOB
		if (currentWorkspaceList != null && currentWorkspaceList.toString().length() > 0) {
			s_logger.info("RelinkFileMobsCmd::patchFileMobUsage, set property on the MMOB for "
					+ AvPropertyKeys.WORKSPACE.getPropertyName() + "=" + currentWorkspaceList);
			// A null or empty list is skipped, so the master mob's workspace property is then left
			// out of the update.
			mmobPropList.put(AvPropertyKeys.WORKSPACE, currentWorkspaceList);
		}

		// get from map with pre-fetched FMOB attributes
		FileMobInfoBulkResultGet.FileMobInfoResultGet fileMobInfo = (FileMobInfoBulkResultGet.FileMobInfoResultGet) filemobMap.get(id);
		String affinityid = mastermobid;
		if (fileMobInfo != null) {
			DbNode fmobNode = (DbNode) fileMobInfo.getNode();
			if (fmobNode != null) {
				affinityid = fmobNode.properties().getString(AvPropertyKeys.FILEMOBAFFINITYDIRECT, mastermobid);
				s_logger.fine("RelinkFileMobsCmd::File mob already exists in db, no need to add and only update binary's and mmob relationship");
				WriteBinaryForFileMob((FileNode) fmobNode, archiveFileMob);
				createFileMobProperties(archiveFileMob, propList);
				FileMobInfoSet fmobInfo = new FileMobInfoSet(id, propList);
				fmobInfoList.add(fmobInfo);
				setMMOBInfo.setFileMobInfoUpdateList(fmobInfoList);
				String tt = loc.getType();
				// The first letter of the locator type picks the master mob details. "V" stores
				// the format as the current video resolution; "A" stores the audio format, rate
				// and bit depth; any other type adds none.
				if (tt.startsWith("V")) {
					currentVideoResolution = loc.getFormat();
					mmobPropList.put(AvPropertyKeys.CURRENT_VIDEO_RES, currentVideoResolution);
					s_logger.fine("RelinkFileMobsCmd::createFileMobAux::put("
							+ AvPropertyKeys.CURRENT_VIDEO_RES.getPropertyName() + ", " + currentVideoResolution + ")");
				} else if (tt.startsWith("A")) {
					mmobPropList.put(AvPropertyKeys.AUDIO_FORMAT, loc.getFormat());
					try {
						// Locale.US keeps a dot as the decimal separator whatever the default
						// locale is, so a sample rate of "48000" is stored as "48000.00".
						mmobPropList.put(AvPropertyKeys.AUDIO_SR, String.format(Locale.US, "%.2f", Float.valueOf(loc.getSampleRate())));
						// Bit depth is the sample size times 8, so "3" gives 24. If parseInt
						// throws here, AUDIO_SR has already been put and remains in the update.
						mmobPropList.put(AvPropertyKeys.AUDIO_BIT_DEPTH, Integer.parseInt(loc.getSampleSize()) * 8);
					} catch (NumberFormatException e) {
						// non-numeric sample rate or size: audio details are not published
					}
				}
				// Extension properties are merged after the computed values, just before the list
				// is attached to the set.
				mmobPropList.putAll(addMasterMobProperty());
				setMMOBInfo.setPropertyUpdateList(mmobPropList);
				return true;
			}
		}

		// Reached only when the map has no entry, or a null node, for this ID, so these properties
		// describe a file mob that will be created.
		propList.put(AvPropertyKeys.FILEMOBAFFINITYDIRECT, affinityid);
		propList.put(AvPropertyKeys.FILEMOBSTATUS, "1");
		s_logger.fine("RelinkFileMobsCmd::createFileMobAux::put(" + AvPropertyKeys.FILEMOBSTATUS.getPropertyName() + ", 1)");
		// get all FileMob properties
		createFileMobProperties(archiveFileMob, propList);
		FileMobInfoSet fmobInfo = new FileMobInfoSet(id, propList);
		fmobInfoList.add(fmobInfo);
		// Unlike the existing-node branch, only video types add a master mob property here; audio
		// types publish no format, rate or depth.
		if (loc.getType().startsWith("V")) {
			currentVideoResolution = loc.getFormat();
			mmobPropList.put(AvPropertyKeys.CURRENT_VIDEO_RES, currentVideoResolution);
			s_logger.fine("RelinkFileMobsCmd::createFileMobAux::put(" + AvPropertyKeys.CURRENT_VIDEO_RES.getPropertyName() + ", "
					+ currentVideoResolution + ")");
		}
		// add optional properties
		mmobPropList.putAll(addMasterMobProperty());

		setMMOBInfo.setPropertyUpdateList(mmobPropList);
		setMMOBInfo.setFileMobInfoUpdateList(fmobInfoList);
		s_logger.info("RelinkFileMobsCmd::File mob does not exist in db and add id=" + id);
		return true;
	}

	/**
	 * Copies the locator's descriptive fields into pList only for elements not flagged
	 * isAlreadyExists. For flagged elements pList is left as the caller built it, so an existing
	 * file mob's update carries no new metadata.
	 */
	protected void createFileMobProperties(IArchiveRestoreFileMobInfo archiveFileMob, PropertyList pList)
			throws CommandFailedException, OperationVetoException {
		if (!archiveFileMob.isAlreadyExists()) {
			locator loc = archiveFileMob.getLocator();
			String tt = loc.getType();
			String format = loc.getFormat();
			// common properties
			pList.put(PropertyKey.DISPLAY_NAME_FORWARD, loc.getName());
			s_logger.fine("RelinkFileMobsCmd::createFileMobProperties::put("
					+ PropertyKey.DISPLAY_NAME_FORWARD.getPropertyName() + ", " + loc.getID() + ", " + loc.getName() + ")");
			String path = loc.getLocator();
			// A null or empty locator path leaves FILE_MOB_LOCATORDIRECT unset instead of writing
			// a blank value.
			if (path != null && path.length() > 0) {
				pList.put(AvPropertyKeys.FILE_MOB_LOCATORDIRECT, path);
				s_logger.fine("RelinkFileMobsCmd::createFileMobProperties::put("
						+ AvPropertyKeys.FILE_MOB_LOCATORDIRECT.getPropertyName() + ", " + path + ")");
			}
			pList.put(AvPropertyKeys.FILE_MOB_TYPEDIRECT, tt);
			s_logger.fine("RelinkFileMobsCmd::createFileMobProperties::put("
					+ AvPropertyKeys.FILE_MOB_TYPEDIRECT.getPropertyName() + ", " + loc.getType() + ")");
			pList.put(AvPropertyKeys.FILEMOBFORMATDIRECT, format);
			s_logger.fine("RelinkFileMobsCmd::createFileMobProperties::put("
					+ AvPropertyKeys.FILEMOBFORMATDIRECT.getPropertyName() + ", " + loc.getFormat() + ")");
			pList.put(AvPropertyKeys.FILEMOBSIZEDIRECT, loc.getSize());
			s_logger.fine("RelinkFileMobsCmd::createFileMobProperties::put(" + AvPropertyKeys.FILEMOBSIZEDIRECT.getPropertyName()
					+ ", " + loc.getSize() + ")");
			pList.put(AvPropertyKeys.RESOLUTIONUIDDIRECT, loc.getResolutionUID());
			s_logger.fine("RelinkFileMobsCmd::createFileMobProperties::put("
					+ AvPropertyKeys.RESOLUTIONUIDDIRECT.getPropertyName() + ", " + loc.getResolutionUID() + ")");
            pList.put(AvPropertyKeys.REMOTEDIRECT, "1");
			s_logger.fine("RelinkFileMobsCmd::createFileMobProperties::put("+ AvPropertyKeys.REMOTEDIRECT	.getPropertyName() + ", 1)");
            pList.put(AvPropertyKeys.FILEMOBARCHIVEFILEASSETRESOLUTIONDIRECT,"1");
            s_logger.fine("RelinkFileMobsCmd::createFileMobProperties::put("+AvPropertyKeys.FILEMOBARCHIVEFILEASSETRESOLUTIONDIRECT.getPropertyName()+", 1)");

			// This is a plain string comparison, so only exactly "0" is skipped; "0.0" would be
			// stored, and a null sample rate throws NullPointerException.
			if (!loc.getSampleRate().equals("0")) {
				pList.put(AvPropertyKeys.SAMPLE_RATE_DIRECT, loc.getSampleRate());
				s_logger.fine("RelinkFileMobsCmd::createFileMobProperties::put("
						+ AvPropertyKeys.SAMPLE_RATE_DIRECT.getPropertyName() + ", " + loc.getSampleRate() + ")");
			}
			if (!loc.getSampleSize().equals("0")) {
				pList.put(AvPropertyKeys.SAMPLE_SIZE_DIRECT, loc.getSampleSize());
				s_logger.fine("RelinkFileMobsCmd::createFileMobProperties::put("
						+ AvPropertyKeys.SAMPLE_SIZE_DIRECT.getPropertyName() + ", " + loc.getSampleSize() + ")");
			}
		} else {
			s_logger.fine("RelinkFileMobsCmd::createFileMobProperties already exists and do not update metadata");
		}
	}

	/**
	 * Sends every collected FileMobInfoSet in a single command against projectNode. The returned
	 * per-file-mob result map goes to WriteBinaryForFileMobList.
	 */
	protected Map callSetFileMobInfoBulk(ResponseHandler handler, ArrayList fmobList)
			throws CommandFailedException, OperationVetoException {
		s_logger.info("RelinkFileMobsCmd::callSetFileMobInfoBulk(" + fmobList.size() + ")");
		SetFileMobInfoBulkCommand command = SetFileMobInfoBulkCommand.create(fmobList);
		FileMobInfoBulkResultSet result = command.executeSetFileMobInfoBulk(handler, projectNode);
		return result.getFileMobSetInfoResults();
	}

	/**
	 * The returned result map is not used by executeRelinkFileMob.
	 */
	protected Map callSetMasterMobInfoBulk(ResponseHandler handler, ArrayList mmobList)
			throws CommandFailedException, OperationVetoException {
		s_logger.info("RelinkFileMobsCmd::callSetMasterMobInfoBulk(" + mmobList.size() + ")");
		SetMasterMobInfoBulkCommand setMMOBCmd = SetMasterMobInfoBulkCommand.create(mmobList);
		MasterMobInfoBulkResultSet setMMOBResult = setMMOBCmd.executeSetMasterMobInfoBulk(handler, projectNode);
		Map setMMOBNodeMap = setMMOBResult.getResults();
		return setMMOBNodeMap;
	}

	/**
	 * Keeps IDs in first-seen order and skips null elements. Duplicates are filtered with
	 * List.contains, so the cost grows with the square of the list size. IDs A, B, A give [A, B].
	 */
	protected ArrayList<String> getUniqueMMobIDList(List<IArchiveRestoreFileMobInfo> aList) {
		ArrayList<String> mmobIDList = new ArrayList<String>();
		for (Iterator iter = aList.iterator(); iter.hasNext();) {
			IArchiveRestoreFileMobInfo element = (IArchiveRestoreFileMobInfo) iter.next();
			if (element != null) {
				String mmobid = element.getMMOBID();
				if (!mmobIDList.contains(mmobid)) {
					mmobIDList.add(element.getMMOBID());
				}
			}

		}
		return mmobIDList;
	}

	/**
	 * calculateFileMob looks up entries in the returned map by the locator output ID string, the
	 * same key getFileMobInfoList sends.
	 */
	protected Map callGetFileMobInfoBulk(ResponseHandler handler, ArrayList<FileMobInfo> fmobList, ArrayList<PropertyKey> pList)
			throws CommandFailedException, OperationVetoException {
		s_logger.fine("RelinkFileMobsCmd::callGetFileMobInfoBulk(" + fmobList.size() + ")");
		GetFileMobInfoBulkCommand command = GetFileMobInfoBulkCommand.create(fmobList, pList);
		FileMobInfoBulkResultGet result = command.executeGetFileMobInfoBulkCommand(handler, projectNode);
		return result.getFileMobInfos();
	}

	/**
	 * Builds one FileMobInfo per element, duplicates included. A null element throws
	 * NullPointerException here, although getUniqueMMobIDList skipped it.
	 */
	protected ArrayList<FileMobInfo> getFileMobInfoList() {
		ArrayList<FileMobInfo> fmobList = new ArrayList<FileMobInfo>();
		for (Iterator iter = this.filemobList.iterator(); iter.hasNext();) {
			IArchiveRestoreFileMobInfo element = (IArchiveRestoreFileMobInfo) iter.next();
			String fmobid = element.getLocator().getOutputIDString();
			fmobList.add(new FileMobInfo(fmobid));
		}
		return fmobList;
	}

	private void WriteBinaryForFileMob(FileNode filemob, IArchiveRestoreFileMobInfo element) throws CommandFailedException {

	}

	/**
	 * Extension point that receives the file mob write results; it runs after the file mob write
	 * and before the master mob write, inside the transaction.
	 */
	protected void WriteBinaryForFileMobList(Map setFMOBBulkResultMap) throws CommandFailedException {

	}

	/**
	 * Runs the whole relink between beginTransaction and endTransaction and always returns null. A
	 * CommandFailedException or OperationVetoException from any step rolls back and is rethrown to
	 * the caller.
	 */
	protected Object executeRelinkFileMob(ResponseHandler handler, FolderNode parentNode)
			throws CommandFailedException, OperationVetoException {
		s_logger.fine("RelinkFileMobsCmd::executeRelinkFileMob(" + handler + ", " + parentNode + ")");
		FolderNode folderNode = parentNode;
		try {
			ArrayList<String> mmobIDList = getUniqueMMobIDList(filemobList);
			ArrayList<MasterMobInfoSet> setMMOBInfoList = new ArrayList<MasterMobInfoSet>();
			ArrayList<FileMobInfoSet> setFMOBInfoList = new ArrayList<FileMobInfoSet>();
			// The transaction is opened before the lookups, so the bulk find, the pre-fetch and
			// both writes all run inside it.
			folderNode.beginTransaction(handler);
			Map<String, Node> onlineMMOBNodeMap = Util.bulkFind(JXDKUtilities.getProjectNode(parentNode), mmobIDList);
			// get FMOB attributes
			Map filemobMap = callGetFileMobInfoBulk(handler, getFileMobInfoList(), FMOBPropertyList);
			Iterator<IArchiveRestoreFileMobInfo> iter = filemobList.iterator();
			while (iter.hasNext()) {
				IArchiveRestoreFileMobInfo element = iter.next();
				String mmobid = element.getMMOBID();
				// An element whose master mob was not found is only logged; it adds nothing to
				// either bulk write.
				DbNode mmobNode = (DbNode) onlineMMOBNodeMap.get(mmobid);
				if (mmobNode != null) {
					String mimeType = mmobNode.getMimeType();
					s_logger.fine("RelinkFileMobsCmd::executeRelinkFileMob, mastermob id=" + mmobid + ",MimeType=" + mimeType);
					// start from the MMOB's workspace list and append the current workspace
					AvCommand.PipeDelimitedString currentWorkspaceList = new AvCommand.PipeDelimitedString(mmobNode.properties().getString(
							AvPropertyKeys.WORKSPACE, null));
					currentWorkspaceList.setTail(false);
					currentWorkspaceList.add(workspace);
					// One set is made per element, so two elements that share a master mob ID
					// produce two master mob entries for that ID.
					MasterMobInfoSet setMMOBInfo = new MasterMobInfoSet(folderNode, mmobid, mimeType);
					ArrayList<FileMobInfoSet> setFMOBInfoListTmp = new ArrayList<FileMobInfoSet>();
					// compute file mobs if needed
					if (calculateFileMob(parentNode, mmobid, element, filemobMap, setMMOBInfo, setFMOBInfoListTmp,
							currentWorkspaceList)) {
						setMMOBInfoList.add(setMMOBInfo);
					}
					setFMOBInfoList.addAll(setFMOBInfoListTmp);
				} else {
					s_logger.fine("executeRelinkFileMob did not find mmob=" + mmobid);
				}
			}
			// File mobs are written first and master mobs last, both within the same transaction.
			Map setFMOBBulkResultMap = callSetFileMobInfoBulk(handler, setFMOBInfoList);
			// write to binaries if needed
			WriteBinaryForFileMobList(setFMOBBulkResultMap);
			callSetMasterMobInfoBulk(handler, setMMOBInfoList);

			folderNode.endTransaction(handler);
			s_logger.fine("executeRelinkFileMob::end transaction, folderNode=" + folderNode);
		} catch (CommandFailedException e) {
			s_logger.severe("executeRelinkFileMob Rolling back transaction on folderNode=" + folderNode + ","
					+ Util.getStackTraceAsString(e));
			folderNode.rollbackTransaction(handler);
			s_logger.severe("executeRelinkFileMob Finished rolling back transaction on folderNode=" + folderNode);
			throw e;
		} catch (OperationVetoException e) {
			s_logger.severe("executeRelinkFileMob Rolling back transaction on folderNode=" + folderNode + ","
					+ Util.getStackTraceAsString(e));
			folderNode.rollbackTransaction(handler);
			s_logger.severe("executeRelinkFileMob Finished rolling back transaction on folderNode=" + folderNode);
			throw e;
		}
		return null;
	}

	/**
	 * Synchronizing on the class object lets only one relink run at a time across all instances in
	 * the JVM. A null handler is replaced with a new one, and a node that is not a FolderNode
	 * throws CommandFailedException with a localized message.
	 */
	public Object execute(ResponseHandler handler, Node node) throws CommandFailedException, OperationVetoException {
		synchronized (RelinkFileMobsCmd.class) {
			s_logger.info("RelinkFileMobsCmd starts");
			if (handler == null) {
				handler = new ResponseHandler();
			}
			s_logger.info("RelinkFileMobsCmd::folder node=" + node);
			if (node == null || !(node instanceof FolderNode)) {
				String errorStr = LocalizationHelper.getString("com.dratetro.workgroup.abplugins.exception.InvalidInputParameters");
				s_logger.severe(errorStr);
				throw new CommandFailedException(errorStr);
			}
			if (filemobList != null && filemobList.size() > 0) {
				s_logger.info("RelinkFileMobsCmd::filemobList.size()=" + filemobList.size());
				// projectNode must be set here, before executeRelinkFileMob, because each bulk
				// command helper passes it.
				projectNode = JXDKUtilities.getProjectNode(node);
				executeRelinkFileMob(handler, (FolderNode) node);
			}
			s_logger.info("RelinkFileMobsCmd completed successfully");
			return null;
		}
	}

}
