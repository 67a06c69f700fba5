/*
 * Archive check-in variant that answers false to the file mob binary check for every node.
 * Otherwise it logs each check-in at fine level and leaves the work to the parent command.
 */
package com.dratetro.dms.archivemgr.archive;

import com.dratetro.workgroup.abplugins.archivemgr.AvCheckinArchiveCmd;

import java.util.logging.Logger;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.DbNode;
import net.nxn.JXDK.Node;
import net.nxn.JXDK.OperationVetoException;
import net.nxn.JXDK.ResponseHandler;

public class AvCheckinFromArchiveLocalCmd extends AvCheckinArchiveCmd {

    private final static Logger s_logger = Logger.getLogger(AvCheckinFromArchiveCmd.class.getPackage().getName());

    protected boolean IsFileMobBinaryNeeded(DbNode node) {
        return false;
    }

    @Override
    protected Object executeCheckIn(ResponseHandler rh, Node n) throws CommandFailedException, OperationVetoException {
        s_logger.fine("AvCheckinFromArchiveLocalCmd::executeCheckIn");
        return super.executeCheckIn(rh, n);
    }

}
