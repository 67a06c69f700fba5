// Stand-in for the asset SDK's bulk file mob write: sets file mob properties, making the file mobs that do not exist.
package com.dratetro.workgroup.abplugins.commands;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.OperationVetoException;
import net.nxn.JXDK.ProjectNode;
import net.nxn.JXDK.ResponseHandler;

public class SetFileMobInfoBulkCommand
{
	private final List<FileMobInfoSet> updates;

	private SetFileMobInfoBulkCommand(List<FileMobInfoSet> updates)
	{
		this.updates = new ArrayList<FileMobInfoSet>(updates);
	}

	public static SetFileMobInfoBulkCommand create(List<FileMobInfoSet> updates) throws CommandFailedException, OperationVetoException
	{
		return new SetFileMobInfoBulkCommand(updates);
	}

	/** Writes each update (a new file mob is linked to its master mob) and gives the file mob of each id. */
	public FileMobInfoBulkResultSet executeSetFileMobInfoBulk(ResponseHandler handler, ProjectNode project)
			throws CommandFailedException, OperationVetoException
	{
		Map<String, FileMobInfoBulkResultSet.FileMobInfoResultSet> results = new LinkedHashMap<String, FileMobInfoBulkResultSet.FileMobInfoResultSet>();
		for (FileMobInfoSet u : updates)
			results.put(u.fileMobId, new FileMobInfoBulkResultSet.FileMobInfoResultSet(StandinMobs.applyFileMob(project, u, null)));
		return new FileMobInfoBulkResultSet(results);
	}
}
