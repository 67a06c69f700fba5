/*
 * Combines a mob path with file mob ID info and adds no members of its own.
 */
package com.dratetro.dms.archivemgr.util;

public interface IFmobIDPath extends IMobPath, FMobIDInfo
{

}
