/*
 * Groups mmob cut records by archive node and track type. execute parses each cut's in, out and
 * start offset as longs, looks up the archive nodes for its mmob id, and passes each node to
 * executeAux. executeAux creates the per-node and per-track entries on demand and adds the
 * in/out/offset triple. The result map is built fresh on every call and is shared only between
 * these two methods.
 */
package com.dratetro.dms.archivemgr.restore;

import com.dratetro.dms.archivemgr.util.MmobCutInfo;
import com.dratetro.dms.archivemgr.util.TrackInOutList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import net.nxn.JXDK.DbNode;
import net.nxn.JXDK.Node;

public class RestoreBuildMMOBStrategy {

	private static final Logger s_logger = Logger.getLogger(RestoreBuildMMOBStrategy.class.getPackage().getName());
	/**
	 * Builds the mmob node to in/out map.
	 * Each mmob has a set of mmobid and track type, followed by in/out/offset.
	 * @return A map that has archive mmobnode as key and a map of track type to list of in/out/offset as data
	 */
	public HashMap<DbNode, HashMap<String, TrackInOutList>> execute(ArrayList<MmobCutInfo> mmobs, Map<String, List<Node>> amMmobNodeMap) {
		// group the mmob in & mmob out to the MMOB node
		s_logger.info("RestoreBuildMMOBStrategy::execute("+mmobs.size()+","+amMmobNodeMap.size()+")");
		// Keyed by node, so an mmob id found on several archive nodes gives several entries, each
		// carrying the same cuts.
		HashMap<DbNode, HashMap<String, TrackInOutList>> mmobInOutMap = new HashMap<DbNode, HashMap<String, TrackInOutList>>();
        for (MmobCutInfo element : mmobs) {
            String mmobid = element.getMmobid();
            String mmobInStr = element.getMmobInStr();
            String mmobOutStr = element.getMmobOutStr();
            String mmobStartOffsetStr = element.getMmobStartOffsetStr();
            String trackType = element.getTT();
            
            // Long.parseLong throws NumberFormatException on a null or non-numeric string, which
            // aborts the whole call with no partial map returned.
            long mmobIn = Long.parseLong(mmobInStr);
            long mmobOut = Long.parseLong(mmobOutStr);
            long mmobStartOffset = Long.parseLong(mmobStartOffsetStr);
            
            List<Node> mmobNodeList = amMmobNodeMap.get(mmobid);
            // A missing or empty node list is only logged, and the cut is dropped.
            if ((mmobNodeList != null) && (mmobNodeList.size() > 0)) {
                for (Node mmobNode : mmobNodeList) {
                    executeAux(mmobInOutMap, mmobid, trackType, mmobIn, mmobOut, mmobStartOffset, mmobNode);
                }
            } else {
                s_logger.info("RestoreBuildMMOBStrategy::groupMMOB, failed to find mmobid=" + mmobid + "in archive database");
            }
        }
        return mmobInOutMap;
	}

	private void executeAux(HashMap<DbNode, HashMap<String, TrackInOutList>> mmobInOutMap, String mmobid,
			String trackType, long mmobIn, long mmobOut, long mmobStartOffset, Node mmobNode) {
		// A null node inside the list is logged with the same message as a missing mmob id.
		if (mmobNode !=null ) {
			HashMap<String, TrackInOutList> mmobInOutMapValue = mmobInOutMap.get(mmobNode);
			if (mmobInOutMapValue == null) {
				mmobInOutMapValue = new HashMap<String, TrackInOutList>();
				// The node entry is created before the range check, so a node whose cuts are all
				// negative still appears with an empty track map. The cast raises
				// ClassCastException for any Node that is not a DbNode.
				mmobInOutMap.put((DbNode) mmobNode, mmobInOutMapValue);
			}
			// A negative in, out or offset skips the cut, while zero is accepted. For example,
			// in=0, out=100, offset=-1 is skipped.
			if (mmobIn >= 0 && mmobOut >= 0 && mmobStartOffset >= 0) {
				TrackInOutList ioList = mmobInOutMapValue.get(trackType);
				// The list for each track type is created on the first valid cut for that type.
				if (ioList == null) {
					ioList = new TrackInOutList();
					mmobInOutMapValue.put(trackType, ioList);
					s_logger.info("RestoreBuildMMOBStrategy::groupMMOB, mmobid=" + mmobid + " adding to mmobInOutMapValue with tracktype=" + trackType);
				}
				ioList.addInOut(mmobIn, mmobOut, mmobStartOffset);
				s_logger.info("RestoreAvidAssetImpl::groupMMOB, mmobid=" + mmobid + ", adding to ioList with mmobIn=" + mmobIn + ",mmobOut=" + mmobOut + ",mmobStartOffset=" + mmobStartOffset);
			}
		} else {
			s_logger.info("RestoreBuildMMOBStrategy::groupMMOB, failed to find mmobid=" + mmobid + "in archive database");
		}
	}
}
