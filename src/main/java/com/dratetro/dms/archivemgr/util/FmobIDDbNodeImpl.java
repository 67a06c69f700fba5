/*
 * Provides an FMobIDInfo whose id is the given DbNode's name, read once in the constructor.
 */
package com.dratetro.dms.archivemgr.util;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.DbNode;

public class FmobIDDbNodeImpl implements FMobIDInfo {

    private String id;

    public FmobIDDbNodeImpl(DbNode node) throws CommandFailedException {
    	id = node.getName();
    }

    public String getFMOBID() {
        return id;
    }
}
