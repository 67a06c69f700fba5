// Stand-in for the outside class com.dratetro.drs.parameters.AudioParameters: the audio a dynamic relink job relinks to.
package com.dratetro.drs.parameters;

import com.dratetro.drs.IDRSRelinkParameters.AMAMode;
import com.dratetro.drs.IDRSRelinkParameters.AudioMode;

public class AudioParameters
{
	private final AudioMode mode;
	private final AMAMode amaMode;

	AudioParameters(AudioMode mode, AMAMode amaMode)
	{
		this.mode = mode;
		this.amaMode = amaMode;
	}

	public AudioMode getMode()
	{
		return mode;
	}

	public AMAMode getAmaMode()
	{
		return amaMode;
	}
}
