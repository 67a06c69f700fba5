// Stand-in for the asset SDK's file mob locator: a file mob's id, media path and media description.
package com.dratetro.workgroup.abplugins.metadata;

public class locator
{
	private final String id;
	private final String path;
	private final String name;
	private final String type;
	private final String resolutionUID;
	private final String format;
	private final String size;
	private final String sampleRate;
	private final String sampleSize;
	private final String channels;

	/** A locator without audio values: sample rate and size are "0". */
	public locator(String id, String path, String name, String type, String resolutionUID, String format, String size)
	{
		this(id, path, name, type, resolutionUID, format, size, "0", "0", "0");
	}

	public locator(String id, String path, String name, String type, String resolutionUID, String format, String size,
			String sampleRate, String sampleSize)
	{
		this(id, path, name, type, resolutionUID, format, size, sampleRate, sampleSize, "0");
	}

	public locator(String id, String path, String name, String type, String resolutionUID, String format, String size,
			String sampleRate, String sampleSize, String channels)
	{
		this.id = id;
		this.path = path;
		this.name = name;
		this.type = type;
		this.resolutionUID = resolutionUID;
		this.format = format;
		this.size = size;
		this.sampleRate = sampleRate;
		this.sampleSize = sampleSize;
		this.channels = channels;
	}

	public String getID()
	{
		return id;
	}

	/** The file mob id as it is written out (the same id). */
	public String getOutputIDString()
	{
		return id;
	}

	public String getLocator()
	{
		return path;
	}

	public String getName()
	{
		return name;
	}

	public String getType()
	{
		return type;
	}

	public String getResolutionUID()
	{
		return resolutionUID;
	}

	public String getFormat()
	{
		return format;
	}

	public String getSize()
	{
		return size;
	}

	public String getSampleRate()
	{
		return sampleRate;
	}

	public String getSampleSize()
	{
		return sampleSize;
	}

	/** The number of audio channels (stand-in use: the file mob's channel count). */
	public String getChannels()
	{
		return channels;
	}

	@Override
	public String toString()
	{
		return "locator[" + id + "," + path + "," + type + "," + format + "]";
	}
}
