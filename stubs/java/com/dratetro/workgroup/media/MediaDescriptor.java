// Stand-in for the outside class com.dratetro.workgroup.media.MediaDescriptor: the descriptor of one media file, read by property name.
package com.dratetro.workgroup.media;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class MediaDescriptor
{
	private final String fileMobId;
	private final String locator;
	private final Map<String, String> properties;

	public MediaDescriptor(String fileMobId, String locator, Map<String, String> properties)
	{
		this.fileMobId = fileMobId;
		this.locator = locator;
		this.properties = Collections.unmodifiableMap(new LinkedHashMap<String, String>(properties));
	}

	public String getFileMobID()
	{
		return fileMobId;
	}

	/** The path of the media file; a descriptor without one cannot be located. */
	public String getLocator() throws FormatDescriptorException
	{
		if (locator == null || locator.isEmpty())
			throw new FormatDescriptorException("no media file for file mob " + fileMobId);
		return locator;
	}

	/** null if the descriptor does not have the property. */
	public String getPropertyValue(String name)
	{
		return properties.get(name);
	}

	public String getPropertyValue(FormatDescriptorConstants name)
	{
		return getPropertyValue(name.getName());
	}

	public String getDescriptorType()
	{
		return getPropertyValue(FormatDescriptorConstants.DESCRIPTOR_TYPE);
	}

	/** Throws IllegalArgumentException if the property is missing or not a number. */
	public long getLongPropertyValue(String name)
	{
		String value = properties.get(name);
		if (value == null)
			throw new IllegalArgumentException("file mob " + fileMobId + " has no property " + name);
		try
		{
			return Long.parseLong(value.trim());
		}
		catch (NumberFormatException e)
		{
			throw new IllegalArgumentException("property " + name + " of file mob " + fileMobId + " is not a number: " + value, e);
		}
	}

	public long getLongPropertyValue(FormatDescriptorConstants name)
	{
		return getLongPropertyValue(name.getName());
	}

	public int getIntPropertyValue(String name)
	{
		long value = getLongPropertyValue(name);
		if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE)
			throw new IllegalArgumentException("property " + name + " of file mob " + fileMobId + " is out of range: " + value);
		return (int) value;
	}
}
