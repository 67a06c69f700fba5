package com.dratetro.dms.archivemgr.util;

/**
 * Size-only view of a file mob; IArchiveRestoreFileMobInfo extends it.
 */
public interface IFMobSize
{
	/**
	 * Get the fmob size.
	 * 
	 * @return the size in bytes.
	 */
	long getSize ();
}
