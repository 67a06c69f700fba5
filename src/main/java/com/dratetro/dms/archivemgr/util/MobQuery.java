/*
 * Contract for two queries: a node's resolution status, and whether each of a batch of file mob
 * ids exists. Both can throw CommandFailedException.
 */
package com.dratetro.dms.archivemgr.util;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.Node;

public interface MobQuery
{
	MobQueryResult queryResolutionStatus(Node node)	throws CommandFailedException;
	boolean[] queryFileMobExists(String[] mobIDs) throws CommandFailedException;
}
