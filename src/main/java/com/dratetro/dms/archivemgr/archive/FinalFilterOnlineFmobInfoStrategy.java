/*
 * Removes duplicate online file mob entries from a list, working in place and keyed by locator
 * path. Each entry's locator string has its separators flipped and is wrapped as a
 * case-insensitive map key. The list is then cleared and refilled from the map's values.
 */
package com.dratetro.dms.archivemgr.archive;

import com.dratetro.dms.archivemgr.util.CaseInsensitiveString;
import com.dratetro.dms.archivemgr.util.OnlineFmobInfo;
import com.dratetro.dms.archivemgr.util.Util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class FinalFilterOnlineFmobInfoStrategy {

    private final static Logger s_logger = Logger.getLogger(FinalFilterOnlineFmobInfoStrategy.class.getPackage().getName());

    public FinalFilterOnlineFmobInfoStrategy() {
    }

    public void execute(List<OnlineFmobInfo> fmobNodeInfoList) {
        // Keep one entry per locator path, compared case-insensitively after flipping separators
        HashMap<CaseInsensitiveString, OnlineFmobInfo> filterMap = new HashMap<CaseInsensitiveString, OnlineFmobInfo>();
        // When two entries share a key, the later one replaces the earlier, so C:/Media/a.mxf
        // followed by c:/media/A.MXF leaves only the second entry.
        for (OnlineFmobInfo onlineFmobInfo : fmobNodeInfoList) {
            String filepath = onlineFmobInfo.getLocator().getLocator();
            String flippedFilePath = Util.flipFileSeparator(filepath);
            s_logger.info("FinalFilterOnlineFmobInfoStrategy::execute, adding to filterMap(" + flippedFilePath + ","+onlineFmobInfo+")");
            filterMap.put(new CaseInsensitiveString(flippedFilePath), onlineFmobInfo);
        }
        // Clearing is safe here because every kept entry is already held in the map.
        fmobNodeInfoList.clear();
        // The refilled list follows HashMap iteration order, not the input order.
        Iterator<Map.Entry<CaseInsensitiveString, OnlineFmobInfo>> iterator = filterMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<CaseInsensitiveString, OnlineFmobInfo> entry = iterator.next();
            CaseInsensitiveString validPath = entry.getKey();
            OnlineFmobInfo fmobInfo = entry.getValue();
            s_logger.info("FinalFilterOnlineFmobInfoStrategy::execute, adding to fmobNodeInfoList(" + validPath + "," + fmobInfo + ")");
            fmobNodeInfoList.add(fmobInfo);
        }
    }

}
