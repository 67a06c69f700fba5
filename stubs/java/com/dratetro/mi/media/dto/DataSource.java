// Stand-in for the outside class com.dratetro.mi.media.dto.DataSource: a media file that the media indexer found.
package com.dratetro.mi.media.dto;

public class DataSource
{
	private final String clipPath;

	public DataSource(String clipPath)
	{
		this.clipPath = clipPath;
	}

	public String getClipPath()
	{
		return clipPath;
	}
}
