/*
 * Accepts a file only when the extension from Util.getFileExtension is non-empty and contains no
 * underscore, and logs each decision.
 */
package com.dratetro.dms.archivemgr.util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.logging.Logger;

public class MediaFileNameFilter implements FilenameFilter
{	
    private static final Logger s_logger = Logger.getLogger(MediaFileNameFilter.class.getPackage().getName());

	@Override
	public boolean accept(File dir, String name)
	{
		String ext = Util.getFileExtension(name);
		// Names for which getFileExtension returns an empty string are rejected.
		boolean result= (ext.length() > 0 && ! ext.contains("_")) ;
		s_logger.info("MediaFileNameFilter, ext="+ext+",result="+result);
		return result;
	}

}
