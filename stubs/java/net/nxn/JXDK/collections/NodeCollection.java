// Stand-in for the asset database SDK's NodeCollection: a set of nodes that a command can be run on.
package net.nxn.JXDK.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.Node;
import net.nxn.JXDK.OperationVetoException;
import net.nxn.JXDK.ResponseHandler;
import net.nxn.JXDK.commands.Command;

public class NodeCollection
{
	private final Collection<? extends Node> source;
	private List<Node> nodes;

	/** A collection of the nodes that source holds; flush() takes them again (source may be a live list). */
	public NodeCollection(Collection<? extends Node> source)
	{
		this.source = source;
		this.nodes = new ArrayList<Node>(source);
	}

	/** Runs the command on each node, in order. */
	public void foreach(ResponseHandler handler, Command command) throws CommandFailedException, OperationVetoException
	{
		for (Node n : new ArrayList<Node>(nodes))
			command.execute(handler, n);
	}

	public void flush() throws CommandFailedException, OperationVetoException
	{
		nodes = new ArrayList<Node>(source);
	}
}
