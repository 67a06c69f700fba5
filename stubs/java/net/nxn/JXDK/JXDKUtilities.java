// Stand-in for the asset database SDK's JXDKUtilities: small helpers on nodes and names.
package net.nxn.JXDK;

public final class JXDKUtilities
{
	private JXDKUtilities()
	{
	}

	public static ProjectNode getProjectNode(Node node) throws CommandFailedException
	{
		if (node instanceof DbNode && ((DbNode) node).getProjectNode() != null)
			return ((DbNode) node).getProjectNode();
		throw new CommandFailedException("No project for " + node);
	}

	/** A name with the path separator '/' escaped, so that it stays one name. */
	public static String escapeName(String name) throws CommandFailedException, OperationVetoException
	{
		return name == null ? null : name.replace("/", "%2F");
	}
}
