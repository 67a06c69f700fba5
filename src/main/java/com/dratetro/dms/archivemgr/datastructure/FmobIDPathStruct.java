/*
 * Pairs a file mob ID with a file path and returns both unchanged through the IFmobIDPath getters.
 */
package com.dratetro.dms.archivemgr.datastructure;

import com.dratetro.dms.archivemgr.util.IFmobIDPath;

public class FmobIDPathStruct implements IFmobIDPath {
    String id;
    String path;

    public FmobIDPathStruct(String id, String path) {
        this.id = id;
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

}
