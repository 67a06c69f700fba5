/*
 * Gives a file mob's ID and path, plus duration and partial-restore values as strings.
 */
package com.dratetro.dms.archivemgr.util;

public interface IMediaIndexGenerationInfo extends FMobIDInfo, IMobPath
{
   String getDuration();

   String getPartialRestore ();
}
