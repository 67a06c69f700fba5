/*
 * For each master clip ID, takes that clip's nodes from mmobNodeMap and runs one GetFileMobsCmd
 * against each node, so that file mobs at the requested quality are written into the per-node maps
 * the caller supplies in mmobInOutMap. Rendered-effect nodes use the all-quality setting instead
 * of the requested one. The caller's maps are changed in place, and the return value counts how
 * many IDs had at least one non-null node processed. Within one ID, the command object and its
 * check flags are shared by all nodes, and initResult runs only before the first node that is
 * processed.
 */
package com.dratetro.dms.archivemgr.restore;

import com.dratetro.dms.archivemgr.util.GetFileMobsCmd;
import com.dratetro.dms.archivemgr.util.InOut;
import com.dratetro.dms.archivemgr.util.TrackInOutList;
import com.dratetro.workgroup.abplugins.util.AvConstants;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.DbNode;
import net.nxn.JXDK.Node;
import net.nxn.JXDK.OperationVetoException;
import net.nxn.JXDK.PropertyKey;

public class PartialRestoreFindAMFMOBByResolutionStrategy {
    private static final Logger s_logger = Logger
            .getLogger(PartialRestoreFindAMFMOBByResolutionStrategy.class
                    .getPackage().getName());

    /**
     * Logs each map entry with a running number starting at 1, then the database path of every
     * node in its TrackInOutList, then every in/out range it holds.
     */
    private void printIOList(
            HashMap<String, TrackInOutList> mmobNodeValueMap)
            throws CommandFailedException {
        s_logger.info("printIOList");
        int i = 1;
        for (Map.Entry<String, TrackInOutList> element : mmobNodeValueMap
                .entrySet()) {
            String key = element.getKey();
            TrackInOutList ioList = element.getValue();
            s_logger.info("printIOList " + i + ")" + key);
            for (DbNode dbNode : ioList) {
                s_logger.info("dbNode=" + dbNode.getDbPath());
            }
            for (InOut inout : ioList.getInOutList()) {
                s_logger.info(inout.toString());
            }
            i++;
        }
    }

    /**
     * Returns the number of IDs found, which is never more than uniqueMMOBIDs.size(); an ID that
     * is missing from mmobNodeMap or maps to an empty list only produces a log line.
     */
    public int execute(List<String> uniqueMMOBIDs,
            Map<String, List<Node>> mmobNodeMap,
            HashMap<DbNode, HashMap<String, TrackInOutList>> mmobInOutMap,
            String resolution)
            throws CommandFailedException, OperationVetoException {
        int total_found = 0;
        s_logger.info(
                "PartialRestoreFindAMFMOBByResolutionStrategy::execute uniqueMMOBIDs.size()="
                        + uniqueMMOBIDs.size());
        for (int i = 0; i < uniqueMMOBIDs.size(); i++) {
            String mmobid = uniqueMMOBIDs.get(i);
            List<Node> mmobNodeList = mmobNodeMap.get(mmobid);
            if ((mmobNodeList != null) && (mmobNodeList.size() > 0)) {
                // One command per ID: path and online checks are on, mob query is off, and these
                // settings apply to every node of this ID.
                GetFileMobsCmd cmd = new GetFileMobsCmd();
                cmd.setCheckPath(true);
                cmd.setCheckOnline(true);
                cmd.setMobQuery(false);
                // Becomes true after the first non-null node has been processed; it both keeps
                // initResult from running again and decides whether this ID is counted.
                boolean mmobInserted = false;
                for (Node node : mmobNodeList) {
                    // Every element of the list is assumed to be a DbNode; any other Node type
                    // throws ClassCastException here.
                    DbNode mmobNode = (DbNode) node;
                    // The command writes its results into this map through setResultMap below, so
                    // the caller sees them in mmobInOutMap after execute returns.
                    HashMap<String, TrackInOutList> mmobNodeValueMap = mmobInOutMap
                            .get(mmobNode);
                    s_logger.info(
                            "PartialRestoreFindAMFMOBByResolutionStrategy::execute Processing mmobid="
                                    + mmobid + ",mmobNodeValueMap="
                                    + mmobNodeValueMap);
                    if (mmobNode != null) {
                        String res = resolution;
                        // if mmob is a rendered effect,
                        // use "All" resolution
                        String mimeType = mmobNode.getMimeType();
                        // A rendered effect overrides the caller's resolution; every other mime
                        // type keeps the resolution argument unchanged for this node.
                        if (mimeType.equals(
                                AvConstants.AB_PROPERTY_MIME_TYPE_RENDEREDEFFECT)) {
                            res = GetFileMobsCmd.ALLQUALITY;
                        }
                        String displayName = mmobNode.properties().getString(
                                PropertyKey.DISPLAY_NAME_FORWARD, "");
                        s_logger.info(
                                "PartialRestoreFindAMFMOBByResolutionStrategy::execute, resolution="
                                        + res + ",name=" + displayName);
                        cmd.setQuality(res);
                        cmd.setResultMap(mmobNodeValueMap);
                        // initResult runs only for the first processed node, so results for later
                        // nodes of the same ID go through the no-init call without a fresh
                        // initialisation.
                        if (!mmobInserted) {
                            cmd.initResult();
                        }
                        cmd.executeGetFileMobNoInit(null, mmobNode);
                        printIOList(mmobNodeValueMap);
                        s_logger.info(
                                "PartialRestoreFindAMFMOBByResolutionStrategy::execute GetFileMobsCmd returns mmobNodeValueMap.size()="
                                        + mmobNodeValueMap.size());
                        mmobInserted = true;
                    } else {
                        s_logger.info(
                                "PartialRestoreFindAMFMOBByResolutionStrategy::execute master mob not found mmobid="
                                        + mmobid);
                    }
                }
                // Each ID counts once however many nodes it has; for example, an ID with three
                // nodes adds 1 to total_found.
                if (mmobInserted) {
                    total_found++;
                }
            } else {
                s_logger.info(
                        "PartialRestoreFindAMFMOBByResolutionStrategy::execute master mob not found mmobid="
                                + mmobid);
            }
        }
        s_logger.info(
                "PartialRestoreFindAMFMOBByResolutionStrategy::execute, found "
                        + total_found + " out of " + uniqueMMOBIDs.size()
                        + " master clips");
        return total_found;
    }

}
