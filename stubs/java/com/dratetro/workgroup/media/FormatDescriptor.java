// Stand-in for the outside class com.dratetro.workgroup.media.FormatDescriptor: a known media format (resolution).
package com.dratetro.workgroup.media;

public class FormatDescriptor
{
	/** The kinds of descriptor (values of FormatDescriptorConstants.DESCRIPTOR_TYPE). */
	public static final String PICTURE = "picturedescriptor";
	public static final String PCM = "pcmdescriptor";
	public static final String SOUND = "sounddescriptor";
	public static final String DATA = "datadescriptor";

	private final int resolutionId;
	private final String name;
	private final String descriptorType;

	/** descriptorType: PICTURE, PCM, SOUND or DATA. */
	public FormatDescriptor(int resolutionId, String name, String descriptorType)
	{
		this.resolutionId = resolutionId;
		this.name = name;
		this.descriptorType = descriptorType;
	}

	public int getResolutionId()
	{
		return resolutionId;
	}

	public String getName()
	{
		return name;
	}

	public String getDescriptorType()
	{
		return descriptorType;
	}

	/** True if text names this format by its resolution id or by its name (ignoring case). */
	public boolean isNamedBy(String text)
	{
		if (text == null)
			return false;
		String t = text.trim();
		return t.equals(Integer.toString(resolutionId)) || t.equalsIgnoreCase(name);
	}

	@Override
	public String toString()
	{
		return name + " (" + resolutionId + ", " + descriptorType + ")";
	}
}
