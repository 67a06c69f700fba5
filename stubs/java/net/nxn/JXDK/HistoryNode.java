// Stand-in for the asset database SDK's HistoryNode: an entry of an asset's history; its parent is the asset.
package net.nxn.JXDK;

public class HistoryNode extends DbNode
{
	DbNode dbParent;

	public DbNode getDbParent() throws CommandFailedException, OperationVetoException
	{
		return dbParent;
	}
}
