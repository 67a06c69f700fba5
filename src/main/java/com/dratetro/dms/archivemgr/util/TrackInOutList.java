/*
 * A list of DbNode entries that also carries a separate list of InOut ranges. clear empties both,
 * while every other list operation touches only the nodes, so the two lists are never kept in
 * step.
 */
package com.dratetro.dms.archivemgr.util;

import java.util.ArrayList;

import net.nxn.JXDK.DbNode;

public class TrackInOutList extends ArrayList<DbNode> {

    private static final long serialVersionUID = 1L;

    private ArrayList<InOut> inOutList = new ArrayList<InOut>();

    /**
     * @return the inOutList
     */
    public ArrayList<InOut> getInOutList() {
        // Returns the internal list itself, so callers can change it in place.
        return inOutList;
    }

    public void addInOutList(ArrayList<InOut> inOutList) {
        this.inOutList.addAll(inOutList);
    }

    public void addInOut(long in, long out, long startOffset) {
        inOutList.add(new InOut(in, out, startOffset));
    }

    @Override
    public void clear() {
        super.clear();
        inOutList.clear();
    }


}
