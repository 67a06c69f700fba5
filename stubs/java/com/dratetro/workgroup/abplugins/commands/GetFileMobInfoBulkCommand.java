// Stand-in for the asset SDK's bulk file mob read: the nodes and chosen properties of file mobs, by id.
package com.dratetro.workgroup.abplugins.commands;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.DbNode;
import net.nxn.JXDK.OperationVetoException;
import net.nxn.JXDK.ProjectNode;
import net.nxn.JXDK.PropertyKey;
import net.nxn.JXDK.ResponseHandler;
import net.nxn.JXDK.connection.PropertyList;

public class GetFileMobInfoBulkCommand
{
	private final List<String> ids = new ArrayList<String>();
	private final List<PropertyKey> keys;

	private GetFileMobInfoBulkCommand(List<? extends FileMobInfoGet> requests, List<PropertyKey> keys)
	{
		for (FileMobInfoGet r : requests)
			ids.add(r.fileMobId);
		this.keys = keys != null ? new ArrayList<PropertyKey>(keys) : new ArrayList<PropertyKey>();
	}

	public static GetFileMobInfoBulkCommand create(List<? extends FileMobInfoGet> requests, List<PropertyKey> keys)
			throws CommandFailedException, OperationVetoException
	{
		return new GetFileMobInfoBulkCommand(requests, keys);
	}

	/** An entry for every requested id: the node of that id in the project (null if none) and those of the keys it has. */
	public FileMobInfoBulkResultGet executeGetFileMobInfoBulkCommand(ResponseHandler handler, ProjectNode project)
			throws CommandFailedException, OperationVetoException
	{
		Map<String, FileMobInfoBulkResultGet.FileMobInfoResultGet> infos = new LinkedHashMap<String, FileMobInfoBulkResultGet.FileMobInfoResultGet>();
		for (String id : ids)
		{
			DbNode node = project.findByMobId(id);
			PropertyList props = new PropertyList();
			if (node != null)
			{
				for (PropertyKey key : keys)
				{
					String v = node.properties().getString(key, null);
					if (v != null)
						props.put(key, v);
				}
			}
			infos.put(id, new FileMobInfoBulkResultGet.FileMobInfoResultGet(node, props));
		}
		return new FileMobInfoBulkResultGet(infos);
	}
}
