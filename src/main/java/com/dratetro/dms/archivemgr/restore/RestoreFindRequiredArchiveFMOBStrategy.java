/*
 * Decides for each file mob id whether its media is online. execute either marks every id offline
 * when alwaysArchiveRestore is set, or asks the PathByIDQuery for one path per id and checks that
 * each path exists on shared storage. The result is true for ids whose path exists and false
 * otherwise. A null query interface, or any exception during the query or the checks, makes every
 * id false. The storage factory can be replaced through setSsfCF and is read on each check.
 */
package com.dratetro.dms.archivemgr.restore;

import com.dratetro.dms.archivemgr.algorithm.SharedStorageFileRetryHelper;
import com.dratetro.dms.archivemgr.filesystem.ISharedStorageFileClassFactory;
import com.dratetro.dms.archivemgr.filesystem.SharedStorageFileClassFactory;
import com.dratetro.dms.archivemgr.util.FMobIDInfo;
import com.dratetro.dms.archivemgr.util.PathByIDQuery;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.OperationVetoException;

public class RestoreFindRequiredArchiveFMOBStrategy {
    private static final Logger s_logger = Logger.getLogger(RestoreFindRequiredArchiveFMOBStrategy.class.getPackage().getName());
    protected ISharedStorageFileClassFactory ssfCF = SharedStorageFileClassFactory.getInstance();

    /**
     * Pairs ids and paths by position, so paths[i] must be the path for the i-th id in request
     * order. A null array adds nothing and returns an empty map, not an all-false one. An array
     * shorter than idList raises ArrayIndexOutOfBoundsException, which isExactResolutionOnline
     * catches and turns into all offline.
     */
    private HashMap<String, Boolean> findValidMIFilePath(ArrayList<String> idList, String[] paths) throws CommandFailedException {
        HashMap<String, Boolean> validMIFilePaths = new HashMap<String, Boolean>();
        int i = 0;

        for (Iterator<String> iter = idList.iterator(); iter.hasNext();) {
            String id = iter.next();
            if (paths != null) {
                if (verifyMIPath(paths[i])) {
                    s_logger.info("RestoreFindRequiredArchiveFMOBStrategy::findAndVerifyMediaFilePath, MI path Media file is found for " + id + ", path="
                            + paths[i]);
                    validMIFilePaths.put(id, Boolean.TRUE);
                } else {
                    s_logger.info("RestoreFindRequiredArchiveFMOBStrategy::findAndVerifyMediaFilePath, MI path Media file is NOT found for " + id + ", path="
                            + paths[i]);
                    validMIFilePaths.put(id, Boolean.FALSE);
                }
            }
            i++;
        }

        return validMIFilePaths;
    }

    /**
     * Verify the path are valid and Shared Storage path can be accessed
     */
    private boolean verifyMIPath(String path) {
        // A null or empty path counts as offline without touching storage.
        if (path == null || path.length() <= 0) {
            return false;
        }

        File f = new File(path);
        // The File is wrapped by the current factory, and the existence test goes through
        // SharedStorageFileRetryHelper.
        if (SharedStorageFileRetryHelper.exists(ssfCF.create(f))) {
            s_logger.info("RestoreFindRequiredArchiveFMOBStrategy::isMediaOnline, media file found: " + path);
            return true;
        } else {
            s_logger.info("RestoreFindRequiredArchiveFMOBStrategy::isMediaOnline, media file not found: " + path);
        }
        return false;
    }

    /**
     * check if the file mobs are online
     */
    private HashMap<String, Boolean> isExactResolutionOnline(PathByIDQuery queryInterface, List<? extends FMobIDInfo> filemobList)
            throws CommandFailedException, OperationVetoException {
        // A duplicated id is queried twice but keeps only one map entry, holding the later result.
        ArrayList<String> idList = new ArrayList<String>();
        
        for (FMobIDInfo info : filemobList) {
            idList.add(info.getFMOBID());
        }

        try {
            if (queryInterface != null) {
                // The id array is built in list order, which is the order findValidMIFilePath
                // relies on when reading paths back.
                String paths[] = queryInterface.queryFilePathByID(idList.toArray(new String[idList.size()]));
                return findValidMIFilePath(idList, paths);
            }
        } catch (Exception e) {
            // just log an error... assume media offline
            s_logger.log(Level.SEVERE, "MI throws exceptions, assuming offline" + e.getMessage(), e);
        }

        // Reached when queryInterface is null or the try block threw. Each id is then reported
        // offline.
        return createResultMap(filemobList, Boolean.FALSE);
    }

    private HashMap<String, Boolean> createResultMap(List<? extends FMobIDInfo> filemobList, Boolean value) {
        HashMap<String, Boolean> resultMap = new HashMap<String, Boolean>();
        for (FMobIDInfo mobIDInfo : filemobList) {
            resultMap.put(mobIDInfo.getFMOBID(), value);
        }
        return resultMap;
    }

    public HashMap<String, Boolean> execute(PathByIDQuery queryInterface, List<? extends FMobIDInfo> filemobList, boolean alwaysArchiveRestore)
            throws CommandFailedException, OperationVetoException {
        
        // With alwaysArchiveRestore true, no query is made. For example, ids A and B give
        // {A=false, B=false}.
        if (alwaysArchiveRestore) {
            s_logger.info("RestoreFindRequiredArchiveFMOBStrategy::execute, returning media offline because alwaysArchiveRestore is true");
            return createResultMap(filemobList, Boolean.FALSE);
        } else {
            return isExactResolutionOnline(queryInterface, filemobList);
        }
    }

    /**
     * Replaces the factory that verifyMIPath uses for every later check.
     */
    public void setSsfCF(ISharedStorageFileClassFactory ssfCF) {
        this.ssfCF = ssfCF;
    }
}
