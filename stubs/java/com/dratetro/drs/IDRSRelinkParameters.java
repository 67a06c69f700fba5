// Stand-in for the outside interface com.dratetro.drs.IDRSRelinkParameters: the choices a dynamic relink job is given.
package com.dratetro.drs;

public interface IDRSRelinkParameters
{
	/** Which media may be relinked to: NATIVE = only media that is not linked in place. */
	enum AMAMode
	{
		NATIVE
	}

	/** Whether media of another rate than the clip's may be used. */
	enum AllowMixedRate
	{
		No
	}

	/** Which audio to relink to: the highest bit depth, or the most compressed (lowest). */
	enum AudioMode
	{
		HighestBR, Compresses
	}

	/** What happens to a track that no media matches. */
	enum NoMatchAction
	{
		MakeOffline
	}

	/** A video format to require; NoSet = any. */
	enum VideoFormat
	{
		NoSet
	}

	/** Which video to relink to when no resolution is named: the highest quality, or the most compressed. */
	enum VideoMode
	{
		HighestQuality, MostCompresses
	}
}
