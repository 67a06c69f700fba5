/*
 * Carries one partial media file name and an error message, both settable. Subclasses such as the
 * fmob id and handle variants extend it with one extra value.
 */
package com.dratetro.dms.archivemgr.det;

public class PartialMediaResult {

    private String partialFn;
    private String errorMsg;

    public PartialMediaResult(String partialFn, String errorMsg) {
        this.partialFn = partialFn;
        this.errorMsg = errorMsg;
    }

    public String getPartialFn() {
        return partialFn;
    }

    public void setPartialFn(String partialFn) {
        this.partialFn = partialFn;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

}
