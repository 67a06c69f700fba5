// Stand-in for the asset SDK's clip node filter: accepts the media assets (mobs) whose mime types are not rejected.
package com.dratetro.workgroup.abplugins.util;

import java.util.LinkedHashSet;
import java.util.Set;

import com.dratetro.workgroup.abplugins.commands.StandinMobs;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.DbNode;
import net.nxn.JXDK.LinkNode;
import net.nxn.JXDK.Node;
import net.nxn.JXDK.OperationVetoException;
import net.nxn.JXDK.filters.NodeFilter;

public class AvClipNodeFilter implements NodeFilter
{
	private final boolean followLinks;
	private final Set<String> rejected = new LinkedHashSet<String>();

	/** A filter that takes a link by its target. */
	public AvClipNodeFilter()
	{
		this(true);
	}

	/** followLinks: whether a link is taken by its target (else a link is rejected). */
	public AvClipNodeFilter(boolean followLinks)
	{
		this.followLinks = followLinks;
	}

	public void reject(String mimeType)
	{
		rejected.add(mimeType);
	}

	public boolean accept(Node node) throws CommandFailedException
	{
		if (node instanceof LinkNode && !followLinks)
			return false;
		if (!(node instanceof DbNode))
			return false;
		String mime = StandinMobs.resolve(node).getMimeType();
		try
		{
			return mime != null && AvConstants.getAvidMimeTypes().contains(mime) && !rejected.contains(mime);
		}
		catch (OperationVetoException e)
		{
			throw new CommandFailedException(e);
		}
	}
}
