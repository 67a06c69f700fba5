/*
 * Carries per-file state for an archive or restore job: a locator, the mmobid, segment,
 * frame-index and binary names, duration, raw size, an already-exists flag and an optional display
 * resolution. One constructor makes a placeholder keyed only by ID, one sets the locator and
 * mmobid, and one sets the full file details. Identity rests on the locator ID alone, so equals
 * and hashCode treat two entries with the same ID as one. copyDETInfo moves file details between
 * any two IArchiveRestoreFileMobInfo instances through the interface getters and setters.
 */
package com.dratetro.dms.archivemgr.util;

import com.dratetro.workgroup.abplugins.metadata.locator;

public class ArchiveRestoreFileMobInfo implements IArchiveRestoreFileMobInfo 
{
	private locator loc;
	private String mmobid;
	private String segment;
	private String binaryFn;
	private String frameIndexFn;
	private long duration;
	private boolean alreadyExists;
	private long rawSize;
	protected String displayResolution;
	public void setLocator(locator loc)
	{
		this.loc = loc;
	}
	
	public ArchiveRestoreFileMobInfo(locator loc, String mmobid, boolean alreadyExists)
	{
		this.loc = loc;
		this.mmobid = mmobid;
		this.segment = "";
		this.frameIndexFn = "";
		this.binaryFn = "";
		// -1 is the duration here until setDuration or copyDETInfo sets one.
		this.duration = -1L;
		this.alreadyExists = alreadyExists;
	}
	
	public ArchiveRestoreFileMobInfo(locator loc, long filesize, String mmobid, String segment,
							  		 String frameIndexFn, String binaryFn, long duration)
	{
		// Copies every field of the passed locator except size, which becomes filesize as text;
		// the passed locator is not changed.
		locator newLocator = new locator(loc.getID(),
									  	 loc.getLocator(), 
									  	 loc.getName(), 
									  	 loc.getType(), 
									  	 loc.getResolutionUID(), 
									  	 loc.getFormat(),
									  	 Long.toString(filesize),
									  	 loc.getSampleRate(),
									  	 loc.getSampleSize());
				  
		this.loc = newLocator;
		this.mmobid = mmobid;
		this.segment = segment;
		this.frameIndexFn = frameIndexFn;
		this.binaryFn = binaryFn;
		this.duration = duration;
		this.alreadyExists = false;
	}

	public locator getLocator()
	{
		return loc;
	}
	
	public String getFMOBID()
	{
		// The FMOBID is read from the locator, so it is null whenever no locator is set.
		return (loc != null ? loc.getOutputIDString() : null);
	}
	
	public String getMMOBID()
	{
		return mmobid;
	}

	public String getSegment() 
	{
		return segment;
	}
	

	public String getFrameIndexFn() 
	{
		return frameIndexFn;
	}
	
	public String getBinaryFn() 
	{
		return binaryFn;
	}
	
	public long getDuration()
	{
		return duration;
	}
	
	public String toString()
	{
		// Both branches print the same fields, but only this one can call loc.getLocator(); the
		// other prints the null locator as "null".
		if (loc != null)
		{
			return "locator=" + loc.getLocator() + ",fmobid=" + getFMOBID() + ",mmobid=" + mmobid + ",segment=" + segment +
				   ",frameIndexFn=" + frameIndexFn + ",binaryFn=" + binaryFn + ",duration=" + 
				   duration + ",rawSize=" + rawSize;
		}
		else
		{
			return "locator=" + loc + ",fmobid=" + getFMOBID() + ",mmobid=" + mmobid + ",segment=" + segment +
					   ",frameIndexFn=" + frameIndexFn + ",binaryFn=" + binaryFn + ",duration=" + 
					   duration + ",rawSize=" + rawSize;			
		}

	}

	public boolean isAlreadyExists() 
	{
		return alreadyExists;
	}

	public void setAlreadyExists(boolean alreadyArchive) 
	{
		this.alreadyExists = alreadyArchive;
	}

	public long getSize() 
	{
		// Needs a locator whose size text is a decimal number; Long.parseLong throws
		// NumberFormatException otherwise, and a null locator throws NullPointerException.
		return Long.parseLong(loc.getSize());
	}

	public ArchiveRestoreFileMobInfo(String id)
	{
		// Because equality uses only the ID, this placeholder equals any full entry with the same
		// ID.
		loc = new locator(id, "", "", "", "", "","");
		this.mmobid = "";
		this.segment = "";
		this.frameIndexFn = "";
		this.binaryFn = "";
		this.duration = -1L;
		this.alreadyExists = false;		
	}

	@Override
	public int hashCode()
	{
		// Hashes the locator ID so that it agrees with equals; a null locator or ID throws
		// NullPointerException.
		return loc.getID().hashCode();
	}
	
	@Override
	public boolean equals(Object o)
	{
		// Only the IDs are compared, so equal entries may differ in segment, size and every other
		// field; an object that is not an ArchiveRestoreFileMobInfo is never equal.
		if (o != null && o instanceof ArchiveRestoreFileMobInfo)
		{
			ArchiveRestoreFileMobInfo other = (ArchiveRestoreFileMobInfo)o;
			String thisID = loc.getID();
			return thisID.equals(other.loc.getID());
		}
		else
		{
			return false;
		}
	}

	public void setBinaryFn(String binaryFn) 
	{
		this.binaryFn = binaryFn;
	}

	public void setFrameIndexFn(String frameIndexFn) 
	{
		this.frameIndexFn = frameIndexFn;
	}

	public void setSegment(String segment) 
	{
		this.segment = segment;
	}
	
	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public void setDisplayResolution(String resolution) 
	{
		displayResolution = resolution;
	}
	
	// If displayResolution is set, that is returned. Otherwise the locator's format is used,
	// or an empty string when there is no locator.
	public String getDisplayResolution()
	{
		if (displayResolution != null) return displayResolution;
		if (loc == null) return "";
		return loc.getFormat();
	}

	public static void copyDETInfo(IArchiveRestoreFileMobInfo input, IArchiveRestoreFileMobInfo output)
	{		
		String segment = input.getSegment();
		String frameIndexFn = input.getFrameIndexFn();
		String binaryFn = input.getBinaryFn();
		long duration = input.getDuration();
		locator loc = input.getLocator();
		// The size comes from input's locator, so input must have a locator, or this throws
		// NullPointerException.
		String filesize =  input.getLocator().getSize();
				
		// Output receives a newly built locator with the same field values, size included, instead
		// of input's own reference.
		locator newLocator = new locator(loc.getID(),
										 loc.getLocator(), 
									     loc.getName(), 
									     loc.getType(), 
									     loc.getResolutionUID(), 
									  	 loc.getFormat(),
									  	 filesize,
									  	 loc.getSampleRate(),
									  	 loc.getSampleSize());
		
		// The already-exists flag, raw size and display resolution are not copied; output keeps
		// its own values for these.
		output.setLocator(newLocator);
		output.setSegment(segment);
		output.setFrameIndexFn(frameIndexFn);
		output.setBinaryFn(binaryFn);
		output.setDuration(duration);		
	}

	public long getRawSize() {
		return rawSize;
	}

	public void setRawSize(long rawSize) {
		this.rawSize = rawSize;
	}
}
