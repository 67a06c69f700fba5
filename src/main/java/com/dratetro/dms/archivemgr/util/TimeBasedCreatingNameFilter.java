/*
 * Accepts entries that sit under a path containing "Creating", or are themselves named Creating in
 * any case, and whose last-modified time is older than the limit.
 */
package com.dratetro.dms.archivemgr.util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Date;
import java.util.logging.Logger;

public class TimeBasedCreatingNameFilter implements FilenameFilter {

    private static long numberOfDaysToKeep = 7;
    /**
     * Static and shared by all instances; the default is 7 days, 7×24×60×60×1000 = 604800000 ms.
     */
    private static long limit =  numberOfDaysToKeep * 24 * 60 * 60 * 1000;

    private static final Logger s_logger = Logger.getLogger(Util.class.getPackage().getName());

    public TimeBasedCreatingNameFilter() {
        s_logger.info("TimeBasedCreatingNameFilter limit=" + limit);
    }

    public TimeBasedCreatingNameFilter(long milliSeconds) {
        // Values of one minute or less keep the current limit. Because limit is static, any other
        // value changes the limit for every instance.
        if(milliSeconds > 60000) {
            limit = milliSeconds;
        }
        s_logger.info("TimeBasedCreatingNameFilter limit=" + limit);
    }

    protected static void setLimit(long milliSeconds) {
        limit = milliSeconds;
        s_logger.info("TimeBasedCreatingNameFilter setLimit=" + limit);
    }

    @Override
    public boolean accept(File dir, String name) {
        long now = new Date().getTime();

        String dirName = dir.getAbsolutePath();
        if (dirName.indexOf("Creating") != -1 || name.equalsIgnoreCase("Creating")) {
            File f = new File(dir.getAbsolutePath() + "\\" + name);
            // lastModified returns 0 when the built path cannot be found, so now minus ftime
            // exceeds any normal limit and the entry is accepted.
            long ftime = f.lastModified();
            if (now - ftime > limit) {
                return true;
            }
        }
        return false;
    }

    public String toString() {
        return "limit=" + limit;
    }

}
