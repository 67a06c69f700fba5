package com.dratetro.dms.archivemgr.util;

/**
 * getMMOBID - returns an empty string if it doesn't have one, or the ID of the
 * parent master clip.
 *
 */
public interface IMMobIDInfo {
    /**
     * With no parent master clip, test for an empty string, not null.
     */
    String getMMOBID();
}
