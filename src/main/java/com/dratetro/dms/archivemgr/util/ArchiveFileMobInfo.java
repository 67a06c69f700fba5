/*
 * Holds the details of one archived file: a locator, the mmobid, a segment, and the frame-index
 * and binary file names. The constructor builds a new locator from the given one with the size
 * replaced and does not change the passed locator. After construction every field is read-only.
 */
package com.dratetro.dms.archivemgr.util;

import com.dratetro.workgroup.abplugins.metadata.locator;

public class ArchiveFileMobInfo 
{
	private locator loc;
	private String mmobid;
	private String segment;
	private String binaryFn;
	private String frameIndexFn;
	
	public ArchiveFileMobInfo(locator loc, long filesize, String mmobid, String segment,
							  String frameIndexFn, String binaryFn)
	{
		// Size is the only value that differs from the passed locator; filesize is stored as
		// decimal text, so 1048576 becomes "1048576".
		locator l = new locator(loc.getID(),
				loc.getLocator(), 
				loc.getName(), 
				loc.getType(), 
				loc.getResolutionUID(), 
				loc.getFormat(),
				Long.toString(filesize),
				loc.getSampleRate(),
				loc.getSampleSize());
				
		this.loc = l;
		this.mmobid = mmobid;
		this.segment = segment;
		this.frameIndexFn = frameIndexFn;
		this.binaryFn = binaryFn;
	}
	
	public locator getLocator()
	{
			return loc;
	}
	
	public String getMMOBID()
	{
		return mmobid;
	}

	public String getSegment() 
	{
		return segment;
	}
	

	public String getFrameIndexFilename() 
	{
		return frameIndexFn;
	}
	
	public String getBinaryFilename() 
	{
		return binaryFn;
	}
	
	public String toString()
	{
		return "locator=" + loc + ",mmobid=" + mmobid + ",segment=" + segment +
			   ",frameIndexFn=" + frameIndexFn + ",binaryFn=" + binaryFn;
	}

}
