// Stand-in for the asset SDK's bulk master mob write: makes or updates master mobs, their properties and file mobs.
package com.dratetro.workgroup.abplugins.commands;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.DbNode;
import net.nxn.JXDK.FolderNode;
import net.nxn.JXDK.OperationVetoException;
import net.nxn.JXDK.ProjectNode;
import net.nxn.JXDK.PropertyKey;
import net.nxn.JXDK.ResponseHandler;

public class SetMasterMobInfoBulkCommand
{
	private final List<MasterMobInfoSet> updates;

	private SetMasterMobInfoBulkCommand(List<MasterMobInfoSet> updates)
	{
		this.updates = new ArrayList<MasterMobInfoSet>(updates);
	}

	public static SetMasterMobInfoBulkCommand create(List<MasterMobInfoSet> updates) throws CommandFailedException, OperationVetoException
	{
		return new SetMasterMobInfoBulkCommand(updates);
	}

	/**
	 * For each update: the master mob of that id, made in the update's folder when the project has none (an existing
	 * one elsewhere gets a link in that folder), gets the properties, and the file mobs of the update are written and
	 * linked to it (file mobs it already has stay).
	 */
	public MasterMobInfoBulkResultSet executeSetMasterMobInfoBulk(ResponseHandler handler, ProjectNode project)
			throws CommandFailedException, OperationVetoException
	{
		Map<String, MasterMobInfoBulkResultSet.MasterMobInfoResultSet> results = new LinkedHashMap<String, MasterMobInfoBulkResultSet.MasterMobInfoResultSet>();
		for (MasterMobInfoSet u : updates)
		{
			FolderNode folder = u.folder != null ? u.folder : project;
			DbNode node = project.findByMobId(u.mobId);
			if (node == null)
			{
				String name = u.getPropertyUpdateList().getString(PropertyKey.DISPLAY_NAME_FORWARD, u.mobId);
				node = folder.createFileNode(u.mobId, name, u.mimeType);
			}
			else if (!isIn(node, folder) && folder.findChild(u.mobId) == null)
			{
				folder.createLink(node);
			}
			for (Map.Entry<String, Object> p : u.getPropertyUpdateList().asMap().entrySet())
				node.properties().set(PropertyKey.get(p.getKey()), p.getValue());
			for (FileMobInfoSet f : u.getFileMobInfoUpdateList())
				StandinMobs.link(node, StandinMobs.applyFileMob(project, f, node));
			results.put(u.mobId, new MasterMobInfoBulkResultSet.MasterMobInfoResultSet(node));
		}
		return new MasterMobInfoBulkResultSet(results);
	}

	private static boolean isIn(DbNode node, FolderNode folder)
	{
		FolderNode parent = node.getParentFolder();
		if (parent == null)
			return false;
		try
		{
			return parent.getDbPath().equals(folder.getDbPath());
		}
		catch (CommandFailedException e)
		{
			return false;
		}
	}
}
