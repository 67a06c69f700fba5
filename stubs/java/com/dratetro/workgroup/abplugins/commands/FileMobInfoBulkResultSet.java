// Stand-in for the asset SDK's bulk file mob write result: per written id, the file mob node.
package com.dratetro.workgroup.abplugins.commands;

import java.util.Map;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.Node;
import net.nxn.JXDK.OperationVetoException;

public class FileMobInfoBulkResultSet
{
	private final Map<String, FileMobInfoResultSet> results;

	FileMobInfoBulkResultSet(Map<String, FileMobInfoResultSet> results)
	{
		this.results = results;
	}

	/** File mob id to FileMobInfoResultSet. */
	public Map getFileMobSetInfoResults() throws CommandFailedException, OperationVetoException
	{
		return results;
	}

	public static class FileMobInfoResultSet
	{
		private final Node fileMob;

		FileMobInfoResultSet(Node fileMob)
		{
			this.fileMob = fileMob;
		}

		public Node getFileMob() throws CommandFailedException
		{
			return fileMob;
		}
	}
}
