/*
 * Extends PartialMediaResult with an integer adjusted handle that is fixed at construction and,
 * unlike the inherited fields, has no setter.
 */
package com.dratetro.dms.archivemgr.det;

public class PartialMediaResultWithHandle extends PartialMediaResult {

    private int adjustedHandle;

    public PartialMediaResultWithHandle(String partialFn, String errorMsg, int adjustedHandle) {
        super(partialFn, errorMsg);
        this.adjustedHandle = adjustedHandle;
    }

    public int getAdjustedHandle() {
        return adjustedHandle;
    }

}
