/*
 * Collects the distinct parent directories of file paths, with separators flipped by
 * Util.flipFileSeparator and wrapped for case-insensitive comparison, and returns them as a sorted
 * set of strings.
 */
package com.dratetro.dms.copymedia;

import com.dratetro.dms.archivemgr.util.CaseInsensitiveString;
import com.dratetro.dms.archivemgr.util.Util;

import java.io.File;
import java.util.Set;
import java.util.TreeSet;

public class UniquePathSet  {
	TreeSet<CaseInsensitiveString> dirSet=new TreeSet<CaseInsensitiveString>();

    /**
     * Returns true only for a new directory; a null path, a path without a parent such as
     * "clip.mxf", or an already stored directory returns false.
     */
    public boolean add( String path )
    {
    	if(path!=null) {
    		File f=new File(path);
			File parentFile=f.getParentFile();
			if(parentFile!=null) {
				String dirPath=parentFile.getAbsolutePath();
				String flippedPath=Util.flipFileSeparator(dirPath);
				return dirSet.add( new CaseInsensitiveString(flippedPath) );
			}
    	}
    	return false;
    }

    public Set<String>getResult()
    {
    	// The directories are copied into a new set, so callers that change the result do not
    	// touch dirSet.
    	TreeSet<String> resultSet=new TreeSet<String>();
    	for(CaseInsensitiveString path: dirSet){
    		resultSet.add(path.toString());
    	}
    	return resultSet;
    }


 }
