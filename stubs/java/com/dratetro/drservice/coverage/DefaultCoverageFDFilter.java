// Stand-in for the outside class com.dratetro.drservice.coverage.DefaultCoverageFDFilter: decides whether a media descriptor
// found for a source is media of the wanted track and format.
package com.dratetro.drservice.coverage;

import com.dratetro.drservice.appdata.MediaTrackInfo;
import com.dratetro.drservice.appdata.MediaTrackInfoFD;
import com.dratetro.workgroup.media.FormatDescriptor;
import com.dratetro.workgroup.media.FormatDescriptorConstants;
import com.dratetro.workgroup.media.FormatDescriptorException;
import com.dratetro.workgroup.media.MediaDescriptor;

public class DefaultCoverageFDFilter
{
	protected int requestedPhysicalTrackNumber;
	/** The wanted format if it is a known one, else null (then the track's format text is matched). */
	protected final FormatDescriptor requestedFormat;
	protected final MediaTrackInfoFD track;

	public DefaultCoverageFDFilter(FormatDescriptor fd, MediaTrackInfoFD sourceTrackInfo) throws FormatDescriptorException
	{
		if (sourceTrackInfo == null)
			throw new FormatDescriptorException("no source track to filter for");
		this.requestedFormat = fd;
		this.track = sourceTrackInfo;
		this.requestedPhysicalTrackNumber = sourceTrackInfo.getTrackID();
	}

	/** Same track number, same kind of track, and the wanted format. */
	public boolean accept(MediaDescriptor md)
	{
		return sameTrackNumber(md) && sameKind(md) && sameFormat(md);
	}

	private boolean sameTrackNumber(MediaDescriptor md)
	{
		String n = md.getPropertyValue(FormatDescriptorConstants.SOURCEMOB_PHYSICALTRACKNUMBER);
		return n != null && n.trim().equals(Integer.toString(requestedPhysicalTrackNumber));
	}

	private boolean sameKind(MediaDescriptor md)
	{
		String type = md.getDescriptorType();
		MediaTrackInfo.TrackType kind = track.getTrackType();
		if (kind == MediaTrackInfo.TrackType.PICTURE)
			return FormatDescriptor.PICTURE.equals(type);
		if (kind == MediaTrackInfo.TrackType.SOUND)
			return FormatDescriptor.PCM.equals(type) || FormatDescriptor.SOUND.equals(type);
		return FormatDescriptor.DATA.equals(type);
	}

	private boolean sameFormat(MediaDescriptor md)
	{
		String id = md.getPropertyValue(FormatDescriptorConstants.RESOLUTION_ID);
		String name = md.getPropertyValue(FormatDescriptorConstants.FORMAT_NAME);
		if (requestedFormat != null)
			return requestedFormat.isNamedBy(id) || requestedFormat.isNamedBy(name);
		String wanted = track.getFormatDescriptor();
		if (wanted == null)
			return false;
		wanted = wanted.trim();
		return wanted.equals(id == null ? null : id.trim()) || wanted.equalsIgnoreCase(name == null ? null : name.trim());
	}
}
