/*
 * Extends a master mob record with a file mob locator plus size and raw size fields. The FMOBID
 * read from the locator replaces mmobid for equality and hashing, and setMediaPath swaps in a new
 * locator that carries a different path.
 */
package com.dratetro.dms.archivemgr.util;

import com.dratetro.workgroup.abplugins.metadata.locator;

public class OnlineFmobInfo extends MmobInfo implements IMediaIndexGenerationInfo
{
	private locator loc = null;
	private long size = 0;
	private long rawSize = 0;
	
	public OnlineFmobInfo(locator loc, MmobInfo mmobInfo)
	{
		super(mmobInfo);
		this.loc = loc;
	}
	public OnlineFmobInfo(locator loc, String mmobid, String duration,String partial)
	{
		super(mmobid, duration, partial);
		this.loc = loc;
	}

	public locator getLocator()
	{
		return this.loc;
	}

	@Override
	public String getFMOBID()
	{
		// Without a locator there is no file mob id, and null is returned.
		if (loc != null)
			return loc.getOutputIDString();
		else
			return null;
	}

	@Override
	public String getPath()
	{
		// This call requires a locator; with a null loc it throws NullPointerException.
		return loc.getLocator();
	}
	
	public boolean setMediaPath (String path)
	{
		if (loc != null)
		{
			// A new locator is built that copies every other field and changes only the path, then
			// replaces the old one.
			locator l = new locator(loc.getID(),path,loc.getName(),
					loc.getType(),loc.getResolutionUID(),loc.getFormat(),loc.getSize(),
					loc.getSampleRate(),loc.getSampleSize());
			loc = l;
			return true;
		}
		else
			return false;
	}
	
	public long getSize()
	{
		return size;
	}
	public void setSize(long size)
	{
		this.size = size;
	}

	public long getRawSize()
	{
		return rawSize;
	}

	public void setRawSize(long rawSize)
	{
		this.rawSize = rawSize;
	}
	
	public OnlineFmobInfo(String id)
	{
		// The master mob fields are set to empty strings, and the locator is built from id with
		// all its other fields empty.
		super("", "", "");
		loc = new locator(id, "", "", "", "", "", "");
	}

	@Override
	public int hashCode()
	{
		// This needs getFMOBID to be non-null, so an instance without a locator throws here and in
		// equals.
		return getFMOBID().hashCode();
	}

	@Override
	public boolean equals(Object o)
	{
		// Only the file mob ids are compared; mmobid, duration and sizes are ignored.
		if (o != null && o instanceof OnlineFmobInfo)
		{
			OnlineFmobInfo ofi = (OnlineFmobInfo) o;
			String thisID = getFMOBID();
			return thisID.equals(ofi.getFMOBID());
		}
		
		return false;
	}
}
