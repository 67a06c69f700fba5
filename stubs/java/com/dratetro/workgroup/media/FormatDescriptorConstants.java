// Stand-in for the outside enum com.dratetro.workgroup.media.FormatDescriptorConstants: names of media descriptor properties.
package com.dratetro.workgroup.media;

public enum FormatDescriptorConstants
{
	/** Track number of the media in its source ("A2" gives 2). */
	SOURCEMOB_PHYSICALTRACKNUMBER("sourcemob.physicaltracknumber"),
	/** Rate ("n/d" units per second) of the "starttime.count" property. */
	CLIP_STARTTIME_RATE("starttime.rate"),
	/** Rate ("n/d" units per second) of the "duration.count" property. */
	CLIP_DURATION_RATE("duration.rate"),
	/** Kind of descriptor: FormatDescriptor.PICTURE, PCM, SOUND or DATA. */
	DESCRIPTOR_TYPE("descriptor.type"),
	/** Resolution id of the media ("0" if it has none). */
	RESOLUTION_ID("resolution.id"),
	/** Format label of the media. */
	FORMAT_NAME("format.name");

	private final String name;

	private FormatDescriptorConstants(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}
}
