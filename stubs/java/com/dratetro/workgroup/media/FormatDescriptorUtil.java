// Stand-in for the outside class com.dratetro.workgroup.media.FormatDescriptorUtil: turns the media indexer's descriptors into media descriptors.
package com.dratetro.workgroup.media;

public class FormatDescriptorUtil
{
	public static MediaDescriptor convertMIFormatDescriptor(com.dratetro.mi.media.dto.FormatDescriptor fd)
	{
		return new MediaDescriptor(fd.getFileMobId(), fd.getLocator(), fd.getProperties());
	}
}
