package com.dratetro.dms.archivemgr.archive;

import com.dratetro.dms.archivemgr.det.DETInterface;
import com.dratetro.dms.archivemgr.util.IMobPath;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

/**
 * This class filters out those elements that are a partial restore version of a master clip, since archiving a partial restored
 * version of a master clip is not allowed
 */
public class ArchivePartialMediaFilter {

    private final static Logger s_logger = Logger.getLogger(ArchivePartialMediaFilter.class.getPackage().getName());

    DETInterface det = null;

    public ArchivePartialMediaFilter(DETInterface det) {
        this.det = det;
    }

    /**
     * Removes in place, through the iterator, every entry whose path det maps to a non-empty
     * original file mob ID. Entries with a null or empty path stay without a lookup, so the list
     * must be modifiable.
     */
    public void execute(List<? extends IMobPath> list) {
        Iterator<? extends IMobPath> iter = list.iterator();
        while (iter.hasNext()) {
            IMobPath info = iter.next();
            String filepath = info.getPath();
            if (filepath != null && filepath.length() > 0) {
                String fmobID = det.getPartialMediaOriginalFMOBID(filepath);
                if (fmobID != null && fmobID.length() > 0) {
                    s_logger.info("removing " + filepath + " from archiving because it is a partial media file");
                    iter.remove();
                } else {
                    s_logger.info("This file is not a partial media so keep it " + filepath);
                }
            }
        }
    }

}
