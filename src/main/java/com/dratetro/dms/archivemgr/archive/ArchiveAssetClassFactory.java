/*
 * Non-instantiable factory whose create method returns a new ArchiveAvidAssetImpl on each call,
 * typed as ArchiveAssetInterface.
 */
package com.dratetro.dms.archivemgr.archive;

import com.dratetro.dms.archivemgr.db.IDbObject;

import net.nxn.JXDK.CommandFailedException;

/**
 * <b>
 * Creates Archive DMS specific asset classes
 * </b>
 */
public final class ArchiveAssetClassFactory {

	private ArchiveAssetClassFactory() {}

	public static ArchiveAssetInterface create(IDbObject node, String type) throws CommandFailedException {
		return new ArchiveAvidAssetImpl();
	}

}
