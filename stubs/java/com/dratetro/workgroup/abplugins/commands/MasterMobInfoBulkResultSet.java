// Stand-in for the asset SDK's bulk master mob write result: per master mob id, its node.
package com.dratetro.workgroup.abplugins.commands;

import java.util.Map;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.Node;
import net.nxn.JXDK.OperationVetoException;

public class MasterMobInfoBulkResultSet
{
	private final Map<String, MasterMobInfoResultSet> results;

	MasterMobInfoBulkResultSet(Map<String, MasterMobInfoResultSet> results)
	{
		this.results = results;
	}

	/** Master mob id to MasterMobInfoResultSet. */
	public Map getResults() throws CommandFailedException, OperationVetoException
	{
		return results;
	}

	public static class MasterMobInfoResultSet
	{
		private final Node node;

		MasterMobInfoResultSet(Node node)
		{
			this.node = node;
		}

		public Node getReturnNode() throws CommandFailedException
		{
			return node;
		}
	}
}
