// Stand-in for the outside class com.dratetro.drs.fd.FDList: every media format that is known.
package com.dratetro.drs.fd;

import com.dratetro.workgroup.abplugins.util.Resolution;
import com.dratetro.workgroup.abplugins.util.Resolutions;
import com.dratetro.workgroup.media.FormatDescriptor;
import com.dratetro.workgroup.media.FormatDescriptorException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FDList
{
	/** Resolution id of uncompressed (PCM) audio, as the project's partial restore names it. */
	private static final int PCM_ID = -4;

	/** The video resolutions of the resolution table, and PCM audio. */
	public static Collection<FormatDescriptor> getAll() throws FormatDescriptorException, IOException
	{
		List<FormatDescriptor> all = new ArrayList<FormatDescriptor>();
		for (Resolution r : Resolutions.video())
			all.add(new FormatDescriptor(r.getVCID(), r.getDisplayName(), FormatDescriptor.PICTURE));
		all.add(new FormatDescriptor(PCM_ID, Resolutions.fromVCID(PCM_ID).getDisplayName(), FormatDescriptor.PCM));
		return all;
	}
}
