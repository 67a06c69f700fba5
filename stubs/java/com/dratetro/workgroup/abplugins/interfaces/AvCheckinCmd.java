// Stand-in for the asset SDK's check-in command base: reads an asset's "AAF" and creates or updates its mobs (and
// their file mobs) in a folder, calling the hooks that check-in subclasses override.
package com.dratetro.workgroup.abplugins.interfaces;

import com.dratetro.standin.Settings;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.dratetro.workgroup.abplugins.commands.FileMobInfoSet;
import com.dratetro.workgroup.abplugins.commands.MasterMobInfoBulkResultGet;
import com.dratetro.workgroup.abplugins.commands.MasterMobInfoBulkResultSet;
import com.dratetro.workgroup.abplugins.commands.MasterMobInfoSet;
import com.dratetro.workgroup.abplugins.commands.SetMasterMobInfoBulkCommand;
import com.dratetro.workgroup.abplugins.commands.StandinMobs;
import com.dratetro.workgroup.abplugins.metadata.FileMob;
import com.dratetro.workgroup.abplugins.metadata.MetaDataExtractor;
import com.dratetro.workgroup.abplugins.metadata.locator;
import com.dratetro.workgroup.abplugins.metadata.mob;
import com.dratetro.workgroup.abplugins.metadata.xmltoMob;
import com.dratetro.workgroup.abplugins.util.AvPropertyKeys;
import com.dratetro.workgroup.abplugins.util.AvUtil;
import com.dratetro.workgroup.abplugins.util.WorkspaceNodeAttribute;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.DbNode;
import net.nxn.JXDK.FileNode;
import net.nxn.JXDK.FolderNode;
import net.nxn.JXDK.Node;
import net.nxn.JXDK.OperationVetoException;
import net.nxn.JXDK.ProjectNode;
import net.nxn.JXDK.PropertyKey;
import net.nxn.JXDK.PropertyMap;
import net.nxn.JXDK.ResponseHandler;
import net.nxn.JXDK.connection.PropertyList;

/**
 * execute(handler, folder) runs executeCheckIn, which: initSSServerName; parseXML (getXmlEx, modifyXML, xmltoMob);
 * for each mob, in the file's order: reads the existing master mob of its id, collectProperties (which runs
 * calculateMetadataUpdateAllowed, createUserProperties and createSystemProperties), calculateFileMobs (which runs
 * calculateFileMob and calculateAudioProperties per file mob); writes all master mobs with SetMasterMobInfoBulkCommand;
 * links each sequence to the master mobs its cuts use; handleReturnValues gives the node returned; setBinary puts the
 * AAF on the first mob's node (IsFileMobBinaryNeeded decides it for each written file mob), with the headframe and
 * the source host.
 */
public abstract class AvCheckinCmd extends AvCommand
{
	/** The property that names the server an asset was checked in from. */
	private static final PropertyKey SOURCE_SERVER = PropertyKey.get("SourceServerName");
	private static final String USER_PREFIX = "user.";

	private String binaryFile;
	private String headframeFile;
	private String sourceHost;
	private String createSequenceVersion = "T";
	private FolderNode containerNode;
	private ProjectNode projectNode;
	private String ssServerName = "";

	public void setBinaryFile(String binaryFile) throws CommandFailedException, OperationVetoException
	{
		this.binaryFile = binaryFile;
	}

	public String getBinaryFile() throws CommandFailedException
	{
		return binaryFile;
	}

	public void setHeadframeFile(String headframeFile) throws CommandFailedException, OperationVetoException
	{
		this.headframeFile = headframeFile;
	}

	public void setSourceHost(String sourceHost) throws CommandFailedException, OperationVetoException
	{
		this.sourceHost = sourceHost;
	}

	/** "T": a new version of an existing sequence; "F": none. The stand-in keeps no versions of mobs: a mob is updated in place. */
	public void setCreateSequenceVersion(String createSequenceVersion)
	{
		this.createSequenceVersion = createSequenceVersion;
	}

	/** The folder that the check-in writes into. */
	public FolderNode getContainerNode() throws CommandFailedException
	{
		return containerNode;
	}

	public ProjectNode getProjectNode() throws CommandFailedException
	{
		return projectNode;
	}

	/** Checks the binary file in into the folder; returns the node of the asset (see handleReturnValues). */
	public Object execute(ResponseHandler handler, FolderNode folder) throws CommandFailedException, OperationVetoException
	{
		if (folder == null || binaryFile == null || binaryFile.length() == 0)
			throw new CommandFailedException("Invalid input parameters: folder=" + folder + ", binary file=" + binaryFile);
		containerNode = folder;
		projectNode = StandinMobs.projectOf(folder);
		return executeCheckIn(handler != null ? handler : new ResponseHandler(), folder);
	}

	public Object execute(ResponseHandler handler, Node node) throws CommandFailedException, OperationVetoException
	{
		if (!(node instanceof FolderNode))
			throw new CommandFailedException("Not a folder: " + node);
		return execute(handler, (FolderNode) node);
	}

	protected Object executeCheckIn(ResponseHandler handler, Node node) throws CommandFailedException, OperationVetoException
	{
		initSSServerName(projectNode);
		ArrayList mobs = parseXML(binaryFile);
		if (mobs == null || mobs.isEmpty())
			throw new CommandFailedException("No mob in " + binaryFile);
		List<MasterMobInfoSet> sets = new ArrayList<MasterMobInfoSet>();
		for (Object o : mobs)
		{
			mob m = (mob) o;
			String id = m.getID().toAAFIDString();
			MasterMobInfoBulkResultGet.MasterMobInfoResultGet existing = StandinMobs.masterMobInfo(id, projectNode.findByMobId(id));
			MasterMobInfoSet set = new MasterMobInfoSet(containerNode, id, StandinMobs.mimeType(m.getAafMob().type()));
			PropertyList pList = new PropertyList();
			collectProperties(m, existing.getTargetNodePropertyList(), pList);
			set.setPropertyUpdateList(pList);
			calculateFileMobs(m, existing, set, new ArrayList());
			sets.add(set);
		}
		Map results = SetMasterMobInfoBulkCommand.create(sets).executeSetMasterMobInfoBulk(handler, projectNode).getResults();
		for (Object o : mobs)
			linkCuts((mob) o, results);
		for (MasterMobInfoSet set : sets)
			for (FileMobInfoSet f : set.getFileMobInfoUpdateList())
			{
				DbNode fm = projectNode.findByMobId(f.getMobId());
				if (fm instanceof FileNode && IsFileMobBinaryNeeded(fm))
					setBinary((FileNode) fm, binaryFile);
			}
		Object top = handleReturnValues(mobs, results);
		Node first = ((MasterMobInfoBulkResultSet.MasterMobInfoResultSet) results.get(((mob) mobs.get(0)).getID().toAAFIDString())).getReturnNode();
		if (first instanceof FileNode)
		{
			FileNode f = (FileNode) first;
			setBinary(f, binaryFile);
			if (headframeFile != null && Settings.file(headframeFile).isFile())
			{
				try
				{
					f.setBinary(HEADFRAME, StandinMobs.read(Settings.file(headframeFile)));
				}
				catch (IOException e)
				{
					throw new CommandFailedException("Cannot read " + headframeFile, e);
				}
			}
			if (sourceHost != null)
				f.properties().set(SOURCE_SERVER, sourceHost);
		}
		return top;
	}

	/** A sequence's node depends on the master mobs that its cuts use. */
	private void linkCuts(mob m, Map results) throws CommandFailedException
	{
		if (m.getAafMob().cuts.isEmpty())
			return;
		Node seq = ((MasterMobInfoBulkResultSet.MasterMobInfoResultSet) results.get(m.getID().toAAFIDString())).getReturnNode();
		Set<String> ids = new LinkedHashSet<String>();
		for (Map<String, String> cut : m.getAafMob().cuts)
			if (cut.get("mmob") != null)
				ids.add(cut.get("mmob"));
		List<DbNode> masters = new ArrayList<DbNode>();
		for (String id : ids)
		{
			DbNode n = projectNode.findByMobId(id);
			if (n != null)
				masters.add(n);
		}
		((DbNode) seq).setDependencies(StandinMobs.ABSTRACT, masters);
	}

	/** The node of the first mob (the asset that was checked out). */
	protected Object handleReturnValues(ArrayList mobList, Map setMMOBNodeMap) throws CommandFailedException
	{
		mob first = (mob) mobList.get(0);
		MasterMobInfoBulkResultSet.MasterMobInfoResultSet r = (MasterMobInfoBulkResultSet.MasterMobInfoResultSet) setMMOBNodeMap.get(first.getID().toAAFIDString());
		if (r == null)
			throw new CommandFailedException("Mob not found id =" + first.getID().toAAFIDString());
		return r.getReturnNode();
	}

	/** The mobs of the AAF file. */
	protected ArrayList parseXML(String fileName) throws CommandFailedException
	{
		String xml;
		try
		{
			xml = new MetaDataExtractor().getXmlEx(fileName, "", "");
		}
		catch (IOException e)
		{
			throw new CommandFailedException(e);
		}
		return new xmltoMob(projectNode, this).parseMobs(new StringReader(modifyXML(xml)));
	}

	/** The AAF text as parsed (unchanged here). */
	protected String modifyXML(String xml)
	{
		return xml;
	}

	/** The storage server of the project (SHARED_STORAGE_SERVER_NAME), against which file mob locators are compared. */
	protected void initSSServerName(ProjectNode projectNode) throws CommandFailedException
	{
		try
		{
			AvUtil.populateSharedStorageServerName(projectNode);
		}
		catch (OperationVetoException e)
		{
			throw new CommandFailedException(e);
		}
		ssServerName = projectNode.properties().getString(AvPropertyKeys.SHARED_STORAGE_SERVER_NAME, "");
	}

	/** Whether media on that storage server is reachable from this project (yes when either name is unknown). */
	public boolean IsOnSameSSServer(String serverName)
	{
		return serverName == null || serverName.length() == 0 || ssServerName == null || ssServerName.length() == 0
				|| ssServerName.equalsIgnoreCase(serverName);
	}

	/** Whether a file mob written by the check-in gets the AAF binary too. */
	protected boolean IsFileMobBinaryNeeded(DbNode node)
	{
		return true;
	}

	/** Puts the AAF file on the node; a null or empty path leaves the node's binary as it is. */
	protected void setBinary(FileNode node, String binaryFilePath) throws CommandFailedException
	{
		if (binaryFilePath != null && binaryFilePath.length() > 0)
			setAAFBinary(node, new File(binaryFilePath));
	}

	/**
	 * Collects the mob's properties into pList: those an existing node already has are kept unless the folder lets
	 * check-ins override them (OVERRIDE_METADATA_INHERIT, default yes). Returns the mob's display name.
	 */
	protected String collectProperties(mob m, PropertyMap targetNodePropertyList, PropertyMap pList) throws CommandFailedException
	{
		boolean override = targetNodePropertyList == null
				|| getContainerNode().properties().getBoolean(AvPropertyKeys.OVERRIDE_METADATA_INHERIT, true);
		calculateMetadataUpdateAllowed(targetNodePropertyList, m);
		createUserProperties(m, override, targetNodePropertyList, pList);
		return createSystemProperties(m, override, targetNodePropertyList, pList);
	}

	/** Marks whether the mob's metadata may replace an existing node's (internal attribute "metaDataUpdateAllowed"). */
	protected void calculateMetadataUpdateAllowed(PropertyMap targetNodePropertyList, mob m) throws CommandFailedException
	{
		if (m.getAttribute('I', "metaDataUpdateAllowed") == null)
			m.addAttribute('I', "metaDataUpdateAllowed", "T");
	}

	/** The user attributes X of the mob as properties "user.X". */
	protected void createUserProperties(mob m, boolean override, PropertyMap targetNodePropertyList, PropertyMap pList)
			throws CommandFailedException
	{
		for (Map.Entry<String, String> a : m.getAttributes('U').entrySet())
			collect(m, USER_PREFIX + a.getKey(), a.getValue(), override, targetNodePropertyList, pList);
	}

	/** The system attributes of the mob as the properties of the same names (the duration as DURATION); returns the display name. */
	protected String createSystemProperties(mob m, boolean override, PropertyMap targetNodePropertyList, PropertyMap pList)
			throws CommandFailedException
	{
		for (Map.Entry<String, String> a : m.getAttributes('S').entrySet())
		{
			String name = a.getKey().equals(mob.DURATION) ? PropertyKey.DURATION.getPropertyName() : a.getKey();
			collect(m, name, a.getValue(), override, targetNodePropertyList, pList);
		}
		return (String) m.getSysAttr(PropertyKey.DISPLAY_NAME_FORWARD.getPropertyName());
	}

	private static void collect(mob m, String name, String value, boolean override, PropertyMap target, PropertyMap pList)
			throws CommandFailedException
	{
		boolean allowed = override && !"F".equals(m.getAttribute('I', "metaDataUpdateAllowed"));
		if (target != null && !allowed && target.asMap().containsKey(name))
			return;
		pList.asMap().put(name, value);
	}

	/**
	 * The file mob updates of a mob: one per file mob with a track (calculateFileMob, with the file mob's duration, and
	 * calculateAudioProperties); the master mob gets the workspaces of their media and the video resolution. Their ids go into tempFMOBIDList.
	 */
	protected List calculateFileMobs(mob m, MasterMobInfoBulkResultGet.MasterMobInfoResultGet getMMOBInfo, MasterMobInfoSet setMMOBInfo,
			ArrayList tempFMOBIDList) throws CommandFailedException, OperationVetoException
	{
		List<FileMobInfoSet> list = new ArrayList<FileMobInfoSet>();
		PropertyList mmobProps = new PropertyList();
		List<FileMob> fileMobs = m.getFileMobs();
		for (int i = 0; i < fileMobs.size(); i++)
		{
			FileMob fm = fileMobs.get(i);
			String track = fm.getTypeString();
			if (track.length() == 0)
				continue;
			locator loc = new locator(fm.getUID(), fm.getLocator(), fm.getName(), track, fm.getVCIDs().get(0).toString(),
					(String) fm.getFormats().get(0), Long.toString(fm.getSize()), number(fm.getSampleRate()),
					Integer.toString(fm.getSampleSize()), Integer.toString(fm.getNumberOfChannels()));
			FileMobInfoSet set = calculateFileMob(m, loc, mmobProps);
			String duration = m.getAafMob().fileMobs.get(i).get("duration");
			if (duration != null)
				StandinMobs.propertiesOf(set).put(PropertyKey.DURATION, duration);
			list.add(set);
			tempFMOBIDList.add(loc.getOutputIDString());
			calculateAudioProperties(m, fm, mmobProps);
		}
		if (!list.isEmpty())
		{
			Set<String> workspaces = new LinkedHashSet<String>(AvUtil.toWorkspaceSet(m));
			if (getMMOBInfo.getTargetNodePropertyList() != null)
				workspaces.addAll(WorkspaceNodeAttribute.getInstance().get(getMMOBInfo.getTargetNodePropertyList(), new LinkedHashSet<String>()));
			WorkspaceNodeAttribute.getInstance().set(mmobProps, workspaces);
			PropertyList p = setMMOBInfo.getPropertyUpdateList();
			p.putAll(mmobProps);
			setMMOBInfo.setPropertyUpdateList(p);
			setMMOBInfo.setFileMobInfoUpdateList(list);
		}
		return list;
	}

	/**
	 * The update of one file mob of the mob, from its locator: affinity, name, locator, track, format, resolution,
	 * size, audio values, and status "0" (online) when its media is on this project's storage and exists, else "1".
	 * A video file mob's format becomes the master mob's current video resolution (in pList).
	 */
	protected FileMobInfoSet calculateFileMob(mob m, locator loc, PropertyList pList) throws CommandFailedException, OperationVetoException
	{
		String mobId = m.getID().toAAFIDString();
		PropertyList props = new PropertyList();
		props.put(AvPropertyKeys.FILEMOBAFFINITYDIRECT, mobId);
		props.put(PropertyKey.DISPLAY_NAME_FORWARD, loc.getName());
		if (loc.getLocator() != null && loc.getLocator().length() > 0)
			props.put(AvPropertyKeys.FILE_MOB_LOCATORDIRECT, loc.getLocator());
		props.put(AvPropertyKeys.FILE_MOB_TYPEDIRECT, loc.getType());
		props.put(AvPropertyKeys.FILEMOBFORMATDIRECT, loc.getFormat());
		props.put(AvPropertyKeys.RESOLUTIONUIDDIRECT, loc.getResolutionUID());
		props.put(AvPropertyKeys.FILEMOBSIZEDIRECT, loc.getSize());
		if (!"0".equals(loc.getSampleRate()))
			props.put(AvPropertyKeys.SAMPLE_RATE_DIRECT, loc.getSampleRate());
		if (!"0".equals(loc.getSampleSize()))
			props.put(AvPropertyKeys.SAMPLE_SIZE_DIRECT, loc.getSampleSize());
		if (!"0".equals(loc.getChannels()))
			props.put(AvPropertyKeys.NUM_CHANNELS_DIRECT, loc.getChannels());
		String path = loc.getLocator();
		boolean online = path != null && path.length() > 0 && IsOnSameSSServer(StandinMobs.storageServerOf(path)) && Settings.file(path).isFile();
		props.put(AvPropertyKeys.FILEMOBSTATUS, online ? "0" : "1");
		if (loc.getType().toUpperCase().startsWith("V"))
			pList.put(AvPropertyKeys.CURRENT_VIDEO_RES, loc.getFormat());
		return new FileMobInfoSet(mobId, loc.getOutputIDString(), props);
	}

	/** The audio values that a file mob gives its master mob (none here). */
	protected PropertyList calculateAudioProperties(mob m, FileMob filemob, PropertyList pList) throws CommandFailedException
	{
		return pList;
	}

	private static String number(float f)
	{
		return f == (long) f ? Long.toString((long) f) : Float.toString(f);
	}
}
