package com.dratetro.dms.archivemgr.restore;

import com.dratetro.dms.archivemgr.util.GetFileMobsCmd;
import com.dratetro.dms.archivemgr.util.TrackInOutList;
import com.dratetro.workgroup.abplugins.util.AvConstants;

import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.Node;
import net.nxn.JXDK.OperationVetoException;
import net.nxn.JXDK.ResponseHandler;

public class RestoreFindAMFMOBByResolutionStrategy {
    private static final Logger s_logger = Logger.getLogger(RestoreFindAMFMOBByResolutionStrategy.class.getPackage().getName());

    public HashMap<String, TrackInOutList> execute(List<Node> mmobNodeListInArchive, String res, String displayName, String mimeType) throws CommandFailedException, OperationVetoException {
        HashMap<String, TrackInOutList> mmobNodeValueMap = new HashMap<String, TrackInOutList>();
        // The three track lists are created up front so the result always has them, and the V*
        // lookup in handleMultiNodes never returns null.
        mmobNodeValueMap.put(GetFileMobsCmd.ALLVIDEOTRACKS, new TrackInOutList());
        mmobNodeValueMap.put(GetFileMobsCmd.ALLAUDIOTRACKS, new TrackInOutList());
        mmobNodeValueMap.put(GetFileMobsCmd.ALLANCILLARYTRACKS, new TrackInOutList());

        // Throws NullPointerException if mimeType is null. Rendered effects ignore the requested
        // resolution and search with All.
        if (mimeType.equals(AvConstants.AB_PROPERTY_MIME_TYPE_RENDEREDEFFECT)) {
            res = GetFileMobsCmd.ALLQUALITY;
        }
        s_logger.info("RestoreFindAMFMOBByResolutionStrategy::execute, resolution=" + res + ",name=" + displayName);
        handleMultiNodes(mmobNodeListInArchive, res, mmobNodeValueMap);

        return mmobNodeValueMap;
    }

    /**
     * A mob can exist in multiple AM servers, we try using the client specified
     * resolution to do an online check that returns a valid path
     */
    private void handleMultiNodes(List<Node> mmobNodeListInArchive, String res, HashMap<String, TrackInOutList> mmobNodeValueMap)
            throws CommandFailedException, OperationVetoException {
        GetFileMobsCmd cmd = new GetFileMobsCmd(mmobNodeValueMap);
        cmd.setCheckPath(true);
        cmd.setCheckOnline(true);
        cmd.setQuality(res);
        cmd.setMobQuery(false);
        // The result is initialised once, so the per-node calls below all fill the same lists
        // instead of each starting over.
        cmd.initResult();

        for (Node node : mmobNodeListInArchive) {
            if (node == null) {
                continue;
            }
            
            cmd.executeGetFileMobNoInit(new ResponseHandler(), node);

            // if resolution is others and we found with preferred resolution,
            // then we should be done
            if (res.equals(GetFileMobsCmd.HIGHESTQUALITY) || res.equals(GetFileMobsCmd.LOWESTQUALITY) || res.equals(GetFileMobsCmd.ALLQUALITY)) {
                continue;
            } else {
                // if we have at least one nonEmptyList then we are done and no
                // need to check next server
                TrackInOutList trackList = mmobNodeValueMap.get(GetFileMobsCmd.ALLVIDEOTRACKS);
                if (trackList.size() > 0) {
                    break;
                }
            }
        }
    }
}
