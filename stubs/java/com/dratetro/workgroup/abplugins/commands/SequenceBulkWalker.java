// Stand-in for the asset SDK's sequence walker: finds the master mobs below nodes and the file mobs of master mobs.
package com.dratetro.workgroup.abplugins.commands;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.DbNode;
import net.nxn.JXDK.Node;
import net.nxn.JXDK.OperationVetoException;
import net.nxn.JXDK.ProjectNode;
import net.nxn.JXDK.ResponseHandler;

public class SequenceBulkWalker
{
	/** The master mobs found, by mob id; getResultMap gives those of one mime type. */
	public static class SequenceBulkWalkerResultGet
	{
		protected Map<String, MasterMobInfoBulkResultGet.MasterMobInfoResultGet> resultMap = new HashMap<String, MasterMobInfoBulkResultGet.MasterMobInfoResultGet>();

		/** A new map of the master mobs of that mime type (master clips, rendered effects). */
		public Map<String, MasterMobInfoBulkResultGet.MasterMobInfoResultGet> getResultMap(String mimeType)
		{
			Map<String, MasterMobInfoBulkResultGet.MasterMobInfoResultGet> map = new LinkedHashMap<String, MasterMobInfoBulkResultGet.MasterMobInfoResultGet>();
			for (Map.Entry<String, MasterMobInfoBulkResultGet.MasterMobInfoResultGet> e : resultMap.entrySet())
				if (mimeType != null && mimeType.equals(e.getValue().mimeType))
					map.put(e.getKey(), e.getValue());
			return map;
		}
	}

	/** Puts into the result the master clips and rendered effects among the nodes and below their sequences. */
	public void getMasters(ResponseHandler handler, List<? extends Node> nodes, SequenceBulkWalkerResultGet result)
			throws CommandFailedException, OperationVetoException
	{
		for (Node n : nodes)
		{
			for (DbNode master : StandinMobs.masters(StandinMobs.resolve(n)))
				result.resultMap.put(master.getName(), StandinMobs.masterMobInfo(master.getName(), master));
		}
	}

	/** The file mobs (that the project holds) of the master mobs of the map (mob id to MasterMobInfoResultGet). */
	public List getFiles(ResponseHandler handler, ProjectNode project, Map masters) throws CommandFailedException, OperationVetoException
	{
		List<MasterMobUsage.FileMobEntry> list = new ArrayList<MasterMobUsage.FileMobEntry>();
		if (masters == null)
			return list;
		for (Object o : masters.values())
		{
			MasterMobInfoBulkResultGet.MasterMobInfoResultGet info = (MasterMobInfoBulkResultGet.MasterMobInfoResultGet) o;
			for (String id : info.getFileMobs())
			{
				DbNode fm = project.findByMobId(id);
				if (fm != null)
					list.add(new MasterMobUsage.FileMobEntry(fm));
			}
		}
		return list;
	}
}
