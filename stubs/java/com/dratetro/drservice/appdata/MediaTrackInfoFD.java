// Stand-in for the outside class com.dratetro.drservice.appdata.MediaTrackInfoFD: a source track with the format its media must have.
package com.dratetro.drservice.appdata;

public class MediaTrackInfoFD extends MediaTrackInfo
{
	private final String formatDescriptor;

	/** formatDesc: a resolution id ("-4" for PCM audio) or a format label. */
	public MediaTrackInfoFD(String sourceID, String formatDesc, int physicalTrackNumber, TrackType trackType, long offsetToSource,
			long length, String frameRate)
	{
		super(sourceID, physicalTrackNumber, trackType, offsetToSource, length, frameRate);
		this.formatDescriptor = formatDesc;
	}

	public String getFormatDescriptor()
	{
		return formatDescriptor;
	}
}
