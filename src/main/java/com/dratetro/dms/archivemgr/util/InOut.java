package com.dratetro.dms.archivemgr.util;

import net.nxn.common.ToStringHelper;

/**
 * Class to encapsulate the triplet of in, out, and startOffset values
 * so they can be passed around as a single value.
 */
public final class InOut
{
	/**
	 * All three values stay mutable, so every holder of a shared instance sees a change.
	 */
	private long in;
	private long out;
	private long startOffset;

	/**
	 * Stored as given; nothing checks that in is at most out.
	 */
	public InOut (long in, long out, long startOffset)
	{
		this.in = in;
		this.out = out;
		this.startOffset = startOffset;
	}

	public long getIn ()
	{
		return in;
	}

	public long getOut ()
	{
		return out;
	}

	public long getStartOffset ()
	{
		return startOffset;
	}

	public void setIn (long in)
	{
		this.in = in;
	}

	public void setOut (long out)
	{
		this.out = out;
	}

	public void setStartOffset (long startOffset)
	{
		this.startOffset = startOffset;
	}

	@Override
	public String toString ()
	{
		return new ToStringHelper(this)
				.append("in", in)
				.append("out", out)
				.append("startOffset", startOffset)
				.toString();
	}
}
