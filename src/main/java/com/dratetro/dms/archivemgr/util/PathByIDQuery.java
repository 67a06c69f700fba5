/*
 * Contract for looking up file paths for a batch of mob ids, which can throw
 * CommandFailedException.
 */
package com.dratetro.dms.archivemgr.util;

import net.nxn.JXDK.CommandFailedException;

public interface PathByIDQuery
{
	String[] queryFilePathByID(String[] mobIDs) throws CommandFailedException;
}
