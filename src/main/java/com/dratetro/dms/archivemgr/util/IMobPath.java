/*
 * Exposes one string path for a mob; each sub-interface above inherits it.
 */
package com.dratetro.dms.archivemgr.util;

public interface IMobPath
{
   String getPath();
}
