/*
 * Holds a list of partial media file names together with an error message, with no setters; the
 * list reference is kept as given, so later changes by the caller show through.
 */
package com.dratetro.dms.archivemgr.det;

import java.util.List;

public class MultiPartialMediaResult {

    private List<String> partialFnList;
    private String errorMsg;

    public MultiPartialMediaResult(List<String> partialFnList, String errorMsg) {
        this.partialFnList = partialFnList;
        this.errorMsg = errorMsg;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public List<String> getPartialFnList() {
        return partialFnList;
    }

}
