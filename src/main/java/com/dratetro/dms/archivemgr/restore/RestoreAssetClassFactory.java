/*
 * Chooses a restore implementation from the node's mime type. A type found in the first mime-type
 * set gets the first implementation, and a type in the workgroup archive set gets the second. Any
 * other type throws CommandFailedException. The first set is checked first, so a type listed in
 * both sets gets the first implementation.
 */
package com.dratetro.dms.archivemgr.restore;

import com.dratetro.workgroup.util.InterplayUtil;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.DbNode;

public final class RestoreAssetClassFactory {
    private RestoreAssetClassFactory() {
        // prevent instantiation of class
    }

    public static RestoreAssetInterface create(DbNode node)
            throws CommandFailedException {
        String mimeType = node.getMimeType();
        if (InterplayUtil.getAvidMimeTypes().contains(mimeType)) {
            return new RestoreAvidAssetImpl();
        } else if (InterplayUtil.getAvidWG4ArchiveMimeTypes().contains(mimeType)) {
            return new RestoreWG4AssetImpl();
        }
        throw new CommandFailedException("Restore of a file asset is not supported");
    }

}
