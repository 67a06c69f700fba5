/*
 * Describes one asset restore job. The setters carry its settings: temporary and destination
 * folders, workspaces, free disk space, resolution, partial-restore mode, session and job IDs, the
 * DET interface and the remote connections. execute runs the restore for a given node over the
 * remote connections, and postProcessing works from a DET error log parser and returns an int.
 * Error state is read back through the error code and strings, and the remaining methods cover
 * extra status-loop work, cleanup and cancellation.
 */
package com.dratetro.dms.archivemgr.restore;

import com.dratetro.dms.archivemgr.db.IRemoteDbConnection;
import com.dratetro.dms.archivemgr.db.RemoteDbConnection;
import com.dratetro.dms.archivemgr.det.DETFileXMLParser;
import com.dratetro.dms.archivemgr.det.DETInterface;

import java.io.IOException;
import java.util.List;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.DbNode;
import net.nxn.JXDK.OperationVetoException;

public interface RestoreAssetInterface {
    public void setTempDirectory(String tempDirectory);

    public void setResolution(String resolution);

    /**
     * Partial restore is passed as an int rather than a boolean, so implementations decide what
     * each value means.
     */
    public void setPartialRestore(int partialRestore);

    public void setDestinationFolder(String destinationFolder);

    public void setSessionID(String sessionID);

    public void setAlwaysArchiveRestore(boolean alwaysArchiveRestore);

    public void setDestinationWorkspace(String destinationWorkspace);

    public void setDestinationNonUNCWorkspace(String destinationNonUNCWorkspace);

    /**
     * Free space at the destination, held as a long.
     */
    public void setDestinationFreeDiskSpace(long destinationFreeDiskSpace);

    public void setDETInterface(DETInterface det);

    public void setJobID(String jobID);

    public void setMultiAMs(List<RemoteDbConnection> multiAMs);

    public void setDrsFlag(boolean drsFlag);

    /**
     * The last error as text; getLastError returns it as an int code.
     */
    public String getLastErrorString();

    public String getResultString();

    public int getLastError();

    /**
     * Returns a plain Object, so a caller must know which type the implementation actually
     * returns.
     */
    public Object execute(IRemoteDbConnection remoteConnection,
            RemoteDbConnection remotePGCreateConnection, DbNode movedClip)
            throws CommandFailedException, OperationVetoException, IOException;

    public int postProcessing(IRemoteDbConnection remoteConnection,
            DETFileXMLParser errorLogXmlParser)
            throws CommandFailedException, OperationVetoException;

    public void getStatusLoopExtraProcessing();

    public void cleanup();

    /**
     * Takes no argument, unlike setters that take a flag, so cancelling cannot be undone through
     * this method.
     */
    public void setCancel();

}
