// Stand-in for the asset database SDK's dependency query (returned by DbNode.dependencies()): a node's dependencies by usage.
package net.nxn.JXDK.ref;

import java.util.ArrayList;
import java.util.List;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.DbNode;
import net.nxn.JXDK.Node;
import net.nxn.JXDK.OperationVetoException;
import net.nxn.JXDK.collections.NodeCollection;

public class DependencyQuery
{
	private final DbNode node;
	private final String usage;

	public DependencyQuery(DbNode node, String usage)
	{
		this.node = node;
		this.usage = usage;
	}

	public DependencyQuery usage(String name) throws CommandFailedException, OperationVetoException
	{
		return new DependencyQuery(node, name);
	}

	/** The forward links of the usage (all usages when none is named): the nodes this node depends on. */
	public NodeCollection type(DependencyType type) throws CommandFailedException, OperationVetoException
	{
		List<Node> result = new ArrayList<Node>();
		if (usage != null)
			result.addAll(node.getDependencies(usage));
		else
			for (String u : node.getDependencyUsages())
				result.addAll(node.getDependencies(u));
		return new NodeCollection(result);
	}
}
