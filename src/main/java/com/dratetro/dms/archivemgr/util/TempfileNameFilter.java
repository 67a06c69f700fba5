/*
 * Ignores the file name and accepts a file only when its directory's absolute path contains one of
 * several fixed words, matched case-sensitively anywhere in the path, so a parent folder named
 * Archive makes everything below it match.
 */
package com.dratetro.dms.archivemgr.util;

import java.io.File;
import java.io.FilenameFilter;

public class TempfileNameFilter implements FilenameFilter {

    @Override
    public boolean accept(File dir, String name) {
        String dirName = dir.getAbsolutePath();
        if(dirName.indexOf("Creating") == -1 && dirName.indexOf("Archive") == -1
                && dirName.indexOf("Restore") == -1 && dirName.indexOf("Move") == -1
                && dirName.indexOf("Copy") == -1 && dirName.indexOf("PartialTransfer") == -1
                && dirName.indexOf("PartialTransferServiceProvider") == -1 && dirName.indexOf("InterplayParkServiceProvider") == -1) {
            return false;
        } else {
            return true;
        }
    }

}
