/*
 * Merges track lists that refer to the same file mob across nodes. A file mob is identified by the
 * name of the first DbNode in each non-empty TrackInOutList. The first list seen for an id is
 * kept. Later lists with that id are appended to it and replaced in the caller's map by an empty
 * TrackInOutList, so the passed map is changed in place. Raw types are used, so values that are
 * not TrackInOutList are skipped.
 */
package com.dratetro.dms.archivemgr.restore;

import com.dratetro.dms.archivemgr.util.InOut;
import com.dratetro.dms.archivemgr.util.TrackInOutList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.DbNode;

public class RestoreDupMMOBMergeStrategy {
	
	private final static Logger s_logger = Logger.getLogger(RestoreDupMMOBMergeStrategy.class.getPackage().getName());

	public void execute(HashMap mmobInOutMap) throws CommandFailedException {
		// Lives for one call only, so duplicates are found only within the given map.
		HashMap<String, TrackInOutList> fmobIOMap = new HashMap<String,TrackInOutList>();
		
		Iterator mmobInOutMapIter = mmobInOutMap.entrySet().iterator();		
		while (mmobInOutMapIter.hasNext()) {
			Map.Entry prop = (Map.Entry)mmobInOutMapIter.next();
			
			DbNode node = (DbNode)prop.getKey();
			
			HashMap mmobNodeValueMap = (HashMap) prop.getValue();
			if (null != node) {
				s_logger.fine("HandleDupMergeSegments, looping on node=" + node.getName());
				
				Iterator nodeValueMapIter = mmobNodeValueMap.entrySet().iterator();				
				while (nodeValueMapIter.hasNext()) {
					Map.Entry prop2 = (Map.Entry)nodeValueMapIter.next();
					
					String trackType = (String)prop2.getKey();
					Object ioList = prop2.getValue();
					
					s_logger.fine("HandleDupMergeSegments, looping on track="+trackType);
					if (ioList instanceof TrackInOutList) {
						TrackInOutList trackIOList = (TrackInOutList) ioList;
						if (trackIOList.size() > 0) {
							// A list whose first element is null is neither recorded nor merged.
							DbNode filemobNode = trackIOList.get(0);
							if (filemobNode != null) {
								String fmobid = filemobNode.getName();
								// check if this file mob has been merged
								TrackInOutList fmobIOList = fmobIOMap.get(fmobid);
								if (null != fmobIOList) {
									s_logger.fine("found a dup, file mob already exists, fmobid=" + fmobid);
									// add this to the in out list, replace ioList's trackIOList
									ArrayList<InOut> newInOutList= trackIOList.getInOutList();
									// Both the node entries and the in/out entries are carried
									// over to the kept list. setValue on a HashMap entry is not a
									// structural change, so it is allowed during iteration.
									fmobIOList.addAll(trackIOList);
									fmobIOList.addInOutList(newInOutList);

									// empty track list
									prop2.setValue(new TrackInOutList());
								} else {
									s_logger.fine("did not find a dup, adding into hashmap, fmobid=" + fmobid);
									// Which list becomes the merge target depends on HashMap
									// iteration order, which the map does not define.
									fmobIOMap.put(fmobid, trackIOList);
								}
							}									
						}
					}
				}
			} else {
				s_logger.fine("HandleDupMergeSegments, node==null");
			}
		}
	}
}
