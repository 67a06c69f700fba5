// Stand-in for the outside class com.dratetro.mi.media.dto.FormatDescriptor: what the media indexer knows of one media file.
package com.dratetro.mi.media.dto;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The file mob id, the media file's path, the descriptor properties (names: workgroup.media.FormatDescriptorConstants
 * and the literal ones the media descriptor is read with) and, for audio, its quality.
 */
public class FormatDescriptor
{
	private final String fileMobId;
	private final String locator;
	private final Map<String, String> properties;
	private final AudioQualityDescriptor audioQuality;

	public FormatDescriptor(String fileMobId, String locator, Map<String, String> properties, AudioQualityDescriptor audioQuality)
	{
		this.fileMobId = fileMobId;
		this.locator = locator;
		this.properties = Collections.unmodifiableMap(new LinkedHashMap<String, String>(properties));
		this.audioQuality = audioQuality;
	}

	public String getFileMobId()
	{
		return fileMobId;
	}

	public String getLocator()
	{
		return locator;
	}

	public Map<String, String> getProperties()
	{
		return properties;
	}

	/** null for media without audio. */
	public AudioQualityDescriptor getAudioQualityDescriptor()
	{
		return audioQuality;
	}
}
