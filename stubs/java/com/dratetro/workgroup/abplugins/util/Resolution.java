// Stand-in for the asset SDK's Resolution: a media resolution (its id, VCID, and display name).
package com.dratetro.workgroup.abplugins.util;

import net.nxn.JXDK.CommandFailedException;

public class Resolution
{
	private final int vcid;
	private final String displayName;
	private final boolean video;

	Resolution(int vcid, String displayName, boolean video)
	{
		this.vcid = vcid;
		this.displayName = displayName;
		this.video = video;
	}

	public int getVCID()
	{
		return vcid;
	}

	/** The resolution id that file mobs carry (RESOLUTIONUIDDIRECT): the VCID itself. */
	public int getUID() throws CommandFailedException
	{
		return vcid;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	boolean isVideo()
	{
		return video;
	}

	@Override
	public String toString()
	{
		return "Resolution[" + vcid + "," + displayName + (video ? ",video" : ",audio") + "]";
	}
}
