/*
 * Specializes the archive check-in command for check-ins that come from an archive. It answers
 * false to the file mob binary check, returns an empty file mob list, and logs before handing
 * check-in to the parent. setBinary forwards to the parent only when a path is given, and uses the
 * parent's own binary file in place of an empty path.
 */
package com.dratetro.dms.archivemgr.archive;

import com.dratetro.workgroup.abplugins.archivemgr.AvCheckinArchiveCmd;
import com.dratetro.workgroup.abplugins.commands.MasterMobInfoBulkResultGet;
import com.dratetro.workgroup.abplugins.commands.MasterMobInfoSet;
import com.dratetro.workgroup.abplugins.metadata.mob;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.DbNode;
import net.nxn.JXDK.FileNode;
import net.nxn.JXDK.Node;
import net.nxn.JXDK.OperationVetoException;
import net.nxn.JXDK.ResponseHandler;

public class AvCheckinFromArchiveCmd extends AvCheckinArchiveCmd {

    private final static Logger s_logger = Logger.getLogger(AvCheckinFromArchiveCmd.class.getPackage().getName());

    /**
     * Answers false for every node, whatever its content.
     */
    protected boolean IsFileMobBinaryNeeded(DbNode node) {
        return false;
    }

    // File mobs are not calculated for archive check-ins
    protected List calculateFileMobs(mob sourceMOB, MasterMobInfoBulkResultGet.MasterMobInfoResultGet getMMOBInfo, MasterMobInfoSet setMMOBInfo, ArrayList tempFMOBIDList)
            throws CommandFailedException, OperationVetoException {
        s_logger.fine("AvCheckinFromArchiveCmd::calculateFileMobs returns empty list for archive");
        // A new list is built on each call, so a caller can add to it without touching the result
        // of another call.
        return new ArrayList();
    }

    @Override
    protected Object executeCheckIn(ResponseHandler rh, Node n) throws CommandFailedException, OperationVetoException {
        s_logger.fine("AvCheckinFromArchiveCmd::executeCheckIn");
        return super.executeCheckIn(rh, n);
    }

    @Override
    protected void setBinary(FileNode fileNode, String binaryFilePath) throws CommandFailedException {
        // A null path skips the parent's setBinary entirely; only non-null paths reach it.
        if (binaryFilePath != null) {
            s_logger.log(Level.WARNING, "setBinary binaryFilePath=" + binaryFilePath);
            // An empty path is swapped for the binary file the parent already holds, so "" becomes
            // getBinaryFile(), while any other path is passed through as given.
            if (binaryFilePath.length() == 0) {
                s_logger.log(Level.WARNING, "setBinary binaryFilePath use =" + super.getBinaryFile());
                super.setBinary(fileNode, super.getBinaryFile());
            } else {
                s_logger.log(Level.WARNING, "setBinary binaryFilePath use original file =" + super.getBinaryFile());
                super.setBinary(fileNode, binaryFilePath);
            }
        } else {
            s_logger.fine("binary is not overridden");
        }

    }

}
