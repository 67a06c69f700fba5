/*
 * Extends PartialMediaResult with a settable fmob id, so a single result carries the partial file
 * name, the error message and that id.
 */
package com.dratetro.dms.archivemgr.det;

public class PartialMediaResultWithFmobID extends PartialMediaResult {

    private String fmobid;

    public PartialMediaResultWithFmobID(String partialFn, String errorMsg, String fmobid) {
        super(partialFn, errorMsg);
        this.fmobid = fmobid;
    }

    public String getFmobid() {
        return fmobid;
    }

    public void setFmobid(String fmobid) {
        this.fmobid = fmobid;
    }
}
