// Stand-in for the asset SDK's master mob usage: the file mob entries that master mobs use.
package com.dratetro.workgroup.abplugins.commands;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.Node;
import net.nxn.JXDK.OperationVetoException;

public class MasterMobUsage
{
	public static class FileMobEntry
	{
		private final Node fileMob;

		FileMobEntry(Node fileMob)
		{
			this.fileMob = fileMob;
		}

		public Node getFileMob() throws CommandFailedException, OperationVetoException
		{
			return fileMob;
		}

		@Override
		public String toString()
		{
			return "FileMobEntry[" + fileMob + "]";
		}
	}
}
