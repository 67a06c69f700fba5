/*
 * Answers MobQuery requests using property values stored on a node. queryResolutionStatus
 * batch-reads the five properties named in a static key list and packs them into a MobQueryResult,
 * along with a status of online, nearonline or offline derived from two of those properties. The
 * other two queries look at no node and build their answers from the length of the input array
 * alone.
 */
package com.dratetro.dms.archivemgr.util;

import com.dratetro.workgroup.abplugins.metadata.UID;
import com.dratetro.workgroup.abplugins.util.AvPropertyKeys;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.DbNode;
import net.nxn.JXDK.Node;
import net.nxn.JXDK.PropertyMap;
import net.nxn.JXDK.PropertyNotSetException;

public class FileMobQuery implements MobQuery {
    private static List fileMobPropList = null;

    private static final Logger s_logger = Logger.getLogger(FileMobQuery.class.getPackage().getName());

    static {
        // The keys here decide which properties getAll fetches in one call, so any key read from
        // pmap below must also be added to this list.
        fileMobPropList = new ArrayList(4);
        fileMobPropList.add(AvPropertyKeys.FILE_MOB_TYPEDIRECT);
        fileMobPropList.add(AvPropertyKeys.FILEMOBFORMATDIRECT);
        fileMobPropList.add(AvPropertyKeys.FILEMOBSTATUS);
        fileMobPropList.add(AvPropertyKeys.REMOTEDIRECT);
        fileMobPropList.add(AvPropertyKeys.RESOLUTIONUIDDIRECT);
    }

    public MobQueryResult queryResolutionStatus(Node node) throws CommandFailedException {
        String res;
        String VCID;
        String type;
        String offline;
        String status;
        MobQueryResult result;

        try {
            ( (DbNode) node).properties().flushAll();
            PropertyMap pmap = node.properties().getAll(fileMobPropList);

            res = pmap.getString(AvPropertyKeys.FILEMOBFORMATDIRECT,"");
            VCID = pmap.getString(AvPropertyKeys.RESOLUTIONUIDDIRECT,"0");
            type = pmap.getString(AvPropertyKeys.FILE_MOB_TYPEDIRECT,"");

            offline = pmap.getString(AvPropertyKeys.FILEMOBSTATUS,"0");
            // For example, FILEMOBSTATUS "1" with REMOTEDIRECT "1" gives nearonline, and "1" with
            // "0" gives offline. Any other status value, or a missing status that falls back to
            // "0", gives online.
            if (offline.equals("1")) {
                if ("1".equals(pmap.getString(AvPropertyKeys.REMOTEDIRECT,"0"))) {
                    status = "nearonline";
                } else {
                    status = "offline";
                }
            } else {
                status = "online";
            }
            result = new MobQueryResult(res, VCID, type, status, false);
        } catch (PropertyNotSetException nse) {
            // The exception is logged with the node name and then rethrown, so the caller still
            // has to handle it.
            s_logger.log(Level.SEVERE, "QueryResolutionStatus got an PropertyNotSetException" + node.getName(), nse);
            throw nse;
        }
        return result;
    }

    /**
     * Every id is reported as existing without any lookup, and an empty input gives an empty
     * result.
     */
    public boolean[] queryFileMobExists(String[] idString) throws CommandFailedException {
        boolean result[] = new boolean[idString.length];
        for (int i = 0; i < result.length; ++i) {
            result[i] = true;
        }

        return result;
    }


    /**
     * The returned array matches the input length, but every element is null.
     */
    public Object queryPathByID(UID[] id) throws CommandFailedException {
        String result[] = new String[id.length];
        return result;
    }

}
