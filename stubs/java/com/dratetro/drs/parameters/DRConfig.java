// Stand-in for the outside class com.dratetro.drs.parameters.DRConfig: the whole configuration of a dynamic relink job.
package com.dratetro.drs.parameters;

import com.dratetro.drs.IDRSRelinkParameters.AllowMixedRate;
import com.dratetro.drs.IDRSRelinkParameters.NoMatchAction;
import com.dratetro.drs.IDRSRelinkParameters.VideoFormat;

public class DRConfig
{
	private final String frameRate;
	private final NoMatchAction noMatchAction;
	private final VideoFormat videoFormat;
	private final AllowMixedRate allowMixedRate;
	private final VideoParameters video;
	private final AudioParameters audio;

	DRConfig(String frameRate, NoMatchAction noMatchAction, VideoFormat videoFormat, AllowMixedRate allowMixedRate, VideoParameters video,
			AudioParameters audio)
	{
		this.frameRate = frameRate;
		this.noMatchAction = noMatchAction;
		this.videoFormat = videoFormat;
		this.allowMixedRate = allowMixedRate;
		this.video = video;
		this.audio = audio;
	}

	public String getFrameRate()
	{
		return frameRate;
	}

	public NoMatchAction getNoMatchAction()
	{
		return noMatchAction;
	}

	public VideoFormat getVideoFormat()
	{
		return videoFormat;
	}

	public AllowMixedRate getAllowMixedRate()
	{
		return allowMixedRate;
	}

	/** null: no video parameters (the job then leaves video tracks as they are). */
	public VideoParameters getVideo()
	{
		return video;
	}

	/** null: no audio parameters (the job then leaves audio tracks as they are). */
	public AudioParameters getAudio()
	{
		return audio;
	}
}
