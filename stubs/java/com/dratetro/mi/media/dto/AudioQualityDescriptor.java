// Stand-in for the outside class com.dratetro.mi.media.dto.AudioQualityDescriptor: the audio quality of indexed media.
package com.dratetro.mi.media.dto;

public class AudioQualityDescriptor
{
	private final long lowestBitDepth;

	public AudioQualityDescriptor(long lowestBitDepth)
	{
		this.lowestBitDepth = lowestBitDepth;
	}

	public long getLowestBitDepth()
	{
		return lowestBitDepth;
	}
}
