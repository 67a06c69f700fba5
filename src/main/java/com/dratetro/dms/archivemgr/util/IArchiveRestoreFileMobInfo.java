/*
 * Describes one file mob being restored from an archive. It carries a locator, segment, frame
 * index and binary file names, duration, display resolution, raw size and an already-exists flag.
 * It also inherits the file mob ID, size and master mob ID views.
 */
package com.dratetro.dms.archivemgr.util;

import com.dratetro.workgroup.abplugins.metadata.locator;

public interface IArchiveRestoreFileMobInfo extends FMobIDInfo, IFMobSize, IMMobIDInfo
{   
	void setLocator (locator locator);
	
	locator getLocator ();
	
	String getSegment ();
	
	String getFrameIndexFn ();
	
	String getBinaryFn ();
	
	long getDuration ();
	
	String toString();
	
	boolean isAlreadyExists();
	
	void    setAlreadyExists( boolean           rhs);
	
	void    setBinaryFn(String binaryFn);
	
	void setFrameIndexFn(String frameIndexFn);
	
	void setSegment(String segment);

	void setDuration(long duration);

	void setDisplayResolution(String displayResolution);

	public String getDisplayResolution();
	
	public long getRawSize();
	
	public void setRawSize(long size);
}
