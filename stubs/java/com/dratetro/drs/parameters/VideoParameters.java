// Stand-in for the outside class com.dratetro.drs.parameters.VideoParameters: the video a dynamic relink job relinks to.
package com.dratetro.drs.parameters;

import com.dratetro.drs.IDRSRelinkParameters.AMAMode;
import com.dratetro.drs.IDRSRelinkParameters.VideoMode;

public class VideoParameters
{
	private final VideoMode mode;
	private final String resolutionId;
	private final AMAMode amaMode;

	/** Either a mode (resolutionId null) or a resolution id (mode null). */
	VideoParameters(VideoMode mode, String resolutionId, AMAMode amaMode)
	{
		this.mode = mode;
		this.resolutionId = resolutionId;
		this.amaMode = amaMode;
	}

	public VideoMode getMode()
	{
		return mode;
	}

	public String getResolutionId()
	{
		return resolutionId;
	}

	public AMAMode getAmaMode()
	{
		return amaMode;
	}
}
