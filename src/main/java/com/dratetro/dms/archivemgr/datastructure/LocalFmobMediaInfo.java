/*
 * Media index info for a local file mob. The ID and path are stored as given, while the duration
 * and the partial restore flag report fixed values.
 */
package com.dratetro.dms.archivemgr.datastructure;

import com.dratetro.dms.archivemgr.util.IMediaIndexGenerationInfo;

public class LocalFmobMediaInfo implements IMediaIndexGenerationInfo {

    String id;
    String path;
    /**
     * Every instance returns this same value as its duration.
     */
    private static String NoDurationCheckAndPartialIsAllowed = "-2";

    public LocalFmobMediaInfo(String fmobid, String path) {
        this.id = fmobid;
        this.path = path;
    }

    @Override
    public String getFMOBID() {
        return id;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public String getDuration() {
        return NoDurationCheckAndPartialIsAllowed;
    }

    @Override
    public String getPartialRestore() {
        return "1";
    }

}
