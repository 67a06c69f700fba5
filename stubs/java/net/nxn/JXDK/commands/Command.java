// Stand-in for the asset database SDK's Command: an operation run on a node.
package net.nxn.JXDK.commands;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.Node;
import net.nxn.JXDK.OperationVetoException;
import net.nxn.JXDK.ResponseHandler;

public interface Command
{
	Object execute(ResponseHandler handler, Node node) throws CommandFailedException, OperationVetoException;
}
