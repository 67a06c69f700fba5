// Stand-in for the asset SDK's plug-in utilities: node lookups by mob id, moniker and name, and storage names.
package com.dratetro.workgroup.abplugins.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.dratetro.workgroup.abplugins.commands.StandinMobs;
import com.dratetro.workgroup.abplugins.metadata.FileMob;
import com.dratetro.workgroup.abplugins.metadata.mob;

import net.nxn.JXDK.AbstractAssetFileNode;
import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.DbNode;
import net.nxn.JXDK.FolderNode;
import net.nxn.JXDK.Node;
import net.nxn.JXDK.OperationVetoException;
import net.nxn.JXDK.ProjectNode;

public class AvUtil
{
	/** The child of the folder with that name or display name (ignoring case), null if none. */
	public static Node findFirstChild(FolderNode folder, String name) throws CommandFailedException, OperationVetoException
	{
		return folder.findChild(name);
	}

	/** The asset that a node is or links to; null when that is no asset (a folder). */
	public static AbstractAssetFileNode resolveNode(Node node) throws CommandFailedException
	{
		DbNode n = StandinMobs.resolve(node);
		return n instanceof AbstractAssetFileNode ? (AbstractAssetFileNode) n : null;
	}

	/** The asset or file mob whose mob id is the id: a list of it, or an empty list. */
	public static List<AbstractAssetFileNode> fastMobIDLookup(ProjectNode project, String mobId) throws CommandFailedException
	{
		List<AbstractAssetFileNode> list = new ArrayList<AbstractAssetFileNode>();
		DbNode n = project.findByMobId(mobId);
		if (n instanceof AbstractAssetFileNode)
			list.add((AbstractAssetFileNode) n);
		return list;
	}

	/** The nodes of the mob ids that the project holds, by the ids as given. */
	public static Map<String, Node> bulkFastMobIDLookup(ProjectNode project, List<String> mobIds) throws CommandFailedException
	{
		Map<String, Node> map = new LinkedHashMap<String, Node>();
		for (String id : mobIds)
		{
			DbNode n = project.findByMobId(id);
			if (n != null)
				map.put(id, n);
		}
		return map;
	}

	/** The node of a moniker (its stored moniker or name, else its database path); null if none. */
	public static Node getNodeFromMoniker(ProjectNode project, String moniker) throws CommandFailedException, OperationVetoException
	{
		return project.findByMoniker(moniker);
	}

	/**
	 * Makes sure the project names its storage server (SHARED_STORAGE_SERVER_NAME): a project without the setting
	 * gets the server of the first UNC media path among its file mobs; one with it is left as it is.
	 */
	public static void populateSharedStorageServerName(ProjectNode project) throws CommandFailedException, OperationVetoException
	{
		if (project.properties().getString(AvPropertyKeys.SHARED_STORAGE_SERVER_NAME, "").trim().length() > 0)
			return;
		for (DbNode n : project.allNodes())
		{
			String server = StandinMobs.storageServerOf(n.properties().getString(AvPropertyKeys.FILE_MOB_LOCATORDIRECT, null));
			if (server != null)
			{
				project.properties().set(AvPropertyKeys.SHARED_STORAGE_SERVER_NAME, server);
				return;
			}
		}
	}

	/** The workspaces of the mob's media (of its file mobs' UNC locators). */
	public static Set<String> toWorkspaceSet(mob m) throws CommandFailedException, OperationVetoException
	{
		Set<String> set = new LinkedHashSet<String>();
		for (FileMob fm : m.getFileMobs())
		{
			String ws = StandinMobs.workspaceOf(fm.getLocator());
			if (ws != null)
				set.add(ws);
		}
		return set;
	}
}
