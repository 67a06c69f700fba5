// Stand-in for the outside class com.dratetro.drs.parameters.DRSRelinkParameters: builds the parameters of a dynamic relink job.
package com.dratetro.drs.parameters;

import com.dratetro.drs.IDRSRelinkParameters.AMAMode;
import com.dratetro.drs.IDRSRelinkParameters.AllowMixedRate;
import com.dratetro.drs.IDRSRelinkParameters.AudioMode;
import com.dratetro.drs.IDRSRelinkParameters.NoMatchAction;
import com.dratetro.drs.IDRSRelinkParameters.VideoFormat;
import com.dratetro.drs.IDRSRelinkParameters.VideoMode;

public class DRSRelinkParameters
{
	public static VideoParameters getVideoParameters(VideoMode mode, AMAMode amaMode)
	{
		return new VideoParameters(mode, null, amaMode);
	}

	/** resolutionId: the resolution id (VCID) the video must have. */
	public static VideoParameters getVideoParameters(String resolutionId, AMAMode amaMode)
	{
		return new VideoParameters(null, resolutionId, amaMode);
	}

	public static AudioParameters getAudioParameters(AudioMode mode, AMAMode amaMode)
	{
		return new AudioParameters(mode, amaMode);
	}

	public static DRConfig getDRConfig(String frameRate, NoMatchAction noMatchAction, VideoFormat videoFormat, AllowMixedRate allowMixedRate,
			VideoParameters video, AudioParameters audio)
	{
		return new DRConfig(frameRate, noMatchAction, videoFormat, allowMixedRate, video, audio);
	}
}
