/*
 * Exposes a single getter for the FMOBID string of types that carry one.
 */
package com.dratetro.dms.archivemgr.util;

public interface FMobIDInfo 
{
	public String getFMOBID();
}
