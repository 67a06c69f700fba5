// Stand-in for the asset SDK's master mob read result: a master mob's id, kind, file mob ids and properties.
package com.dratetro.workgroup.abplugins.commands;

import java.util.List;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.OperationVetoException;
import net.nxn.JXDK.connection.PropertyList;

public class MasterMobInfoBulkResultGet
{
	public static class MasterMobInfoResultGet
	{
		private final String mobId;
		final String mimeType;
		private final List<String> fileMobs;
		private final PropertyList targetNodePropertyList;

		MasterMobInfoResultGet(String mobId, String mimeType, List<String> fileMobs, PropertyList targetNodePropertyList)
		{
			this.mobId = mobId;
			this.mimeType = mimeType;
			this.fileMobs = fileMobs;
			this.targetNodePropertyList = targetNodePropertyList;
		}

		public String getMobId() throws CommandFailedException, OperationVetoException
		{
			return mobId;
		}

		/** The ids of the master mob's file mobs. */
		public List<String> getFileMobs() throws CommandFailedException, OperationVetoException
		{
			return fileMobs;
		}

		/** Every property of the master mob's node; null when no node of that id exists yet. */
		public PropertyList getTargetNodePropertyList()
		{
			return targetNodePropertyList;
		}

		@Override
		public String toString()
		{
			return "MasterMobInfoResultGet[" + mobId + "," + fileMobs + "]";
		}
	}
}
