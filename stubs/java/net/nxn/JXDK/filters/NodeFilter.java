// Stand-in for the asset database SDK's NodeFilter: chooses nodes.
package net.nxn.JXDK.filters;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.Node;

public interface NodeFilter
{
	boolean accept(Node node) throws CommandFailedException;
}
