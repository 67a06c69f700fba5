// Stand-in for the outside class com.dratetro.drservice.appdata.Span: a range of frames, from its start for its duration.
package com.dratetro.drservice.appdata;

public class Span
{
	private long start;
	private long duration;

	public Span()
	{
	}

	public Span(long start, long duration)
	{
		this.start = start;
		this.duration = duration;
	}

	public long getStart()
	{
		return start;
	}

	public void setStart(long start)
	{
		this.start = start;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	/** The last frame of the span (start 100, duration 50 gives 149), as the project's in/out pairs count. */
	public long getOutPoint()
	{
		return start + duration - 1;
	}

	@Override
	public String toString()
	{
		return "Span[start=" + start + ", duration=" + duration + ", out=" + getOutPoint() + "]";
	}
}
