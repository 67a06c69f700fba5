// Stand-in for the asset database SDK's LinkNode: a link in a folder to an asset; named as its target.
package net.nxn.JXDK;

public class LinkNode extends DbNode
{
	DbNode target;

	public Node getTarget() throws CommandFailedException
	{
		return target;
	}

	@Override
	public String getName() throws CommandFailedException
	{
		return target != null ? target.getName() : name;
	}

	@Override
	public String getDisplayName() throws CommandFailedException
	{
		return target != null ? target.getDisplayName() : displayName;
	}
}
