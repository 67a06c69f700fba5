// Stand-in for the asset SDK's bulk file mob read result: per requested id, the file mob (or none) and its properties.
package com.dratetro.workgroup.abplugins.commands;

import java.util.Map;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.Node;
import net.nxn.JXDK.OperationVetoException;
import net.nxn.JXDK.connection.PropertyList;

public class FileMobInfoBulkResultGet
{
	private final Map<String, FileMobInfoResultGet> infos;

	FileMobInfoBulkResultGet(Map<String, FileMobInfoResultGet> infos)
	{
		this.infos = infos;
	}

	/** An entry for every requested id, in the order requested. */
	public Map<String, FileMobInfoResultGet> getFileMobInfos() throws CommandFailedException, OperationVetoException
	{
		return infos;
	}

	public static class FileMobInfoResultGet
	{
		private final Node node;
		private final PropertyList properties;

		FileMobInfoResultGet(Node node, PropertyList properties)
		{
			this.node = node;
			this.properties = properties;
		}

		/** The file mob node; null when the project has no node of that id. */
		public Node getNode() throws CommandFailedException
		{
			return node;
		}

		/** The requested properties that the node has (empty without a node). */
		public PropertyList getProperties() throws CommandFailedException, OperationVetoException
		{
			return properties;
		}

		@Override
		public String toString()
		{
			return "FileMobInfoResultGet[" + node + "," + properties + "]";
		}
	}
}
