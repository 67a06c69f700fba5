// Stand-in for the outside class com.dratetro.drservice.appdata.MediaTrackInfo: one track of a clip's source, the range of it
// that is wanted, and the spans of it that media covers.
package com.dratetro.drservice.appdata;

import java.util.ArrayList;
import java.util.List;

public class MediaTrackInfo
{
	public enum TrackType
	{
		PICTURE, SOUND, DataEssenceTrack
	}

	private final String sourceID;
	private final int trackID;
	private final TrackType trackType;
	private final long offsetToSource;
	private final long length;
	private final String frameRate;
	private final List<Span> spanList = new ArrayList<Span>();

	/** offsetToSource and length in frames of frameRate; trackID = the physical track number in the source. */
	protected MediaTrackInfo(String sourceID, int trackID, TrackType trackType, long offsetToSource, long length, String frameRate)
	{
		this.sourceID = sourceID;
		this.trackID = trackID;
		this.trackType = trackType;
		this.offsetToSource = offsetToSource;
		this.length = length;
		this.frameRate = frameRate;
	}

	public String getSourceID()
	{
		return sourceID;
	}

	public int getTrackID()
	{
		return trackID;
	}

	public TrackType getTrackType()
	{
		return trackType;
	}

	public long getOffsetToSource()
	{
		return offsetToSource;
	}

	public long getLength()
	{
		return length;
	}

	public String getFrameRate()
	{
		return frameRate;
	}

	/** The spans of the source track that media covers; coverage adds to it. */
	public List<Span> getSpanList()
	{
		return spanList;
	}
}
