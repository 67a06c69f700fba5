// Stand-in for the workgroup utility: which mime types are media assets and which are assets of the older (WG4) archive.
package com.dratetro.workgroup.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import com.dratetro.workgroup.abplugins.util.AvConstants;

import net.nxn.JXDK.CommandFailedException;

public class InterplayUtil
{
	public static Set<String> getAvidMimeTypes() throws CommandFailedException
	{
		try
		{
			return AvConstants.getAvidMimeTypes();
		}
		catch (net.nxn.JXDK.OperationVetoException e)
		{
			throw new CommandFailedException(e);
		}
	}

	public static Set<String> getAvidWG4ArchiveMimeTypes() throws CommandFailedException
	{
		return Collections.unmodifiableSet(new LinkedHashSet<String>(Arrays.asList(
				AvConstants.AB_PROPERTY_MIME_TYPE_WG4ARCHIVE_MASTERCLIP, AvConstants.AB_PROPERTY_MIME_TYPE_WG4ARCHIVE_SEQUENCE)));
	}
}
