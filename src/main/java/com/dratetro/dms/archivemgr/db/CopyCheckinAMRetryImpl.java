/*
 * Checks a clip in to a copy-media destination by overriding checkinAM of CheckinAMRetryImpl,
 * keeping its call(), error capture and category copy. The override uses the copy-media checkin
 * command and tolerates a null checked-in node. It attaches file mobs using the media destination
 * folders and partition, and forwards the EWC flag only for copies started while EWC. When the
 * top-level source is a DefaultDbObjectNode, it runs MmobMetadataUpdater on the new node before
 * the clip status update.
 */
package com.dratetro.dms.archivemgr.db;

import com.dratetro.dms.archivemgr.filesystem.ISharedStorageFileClassFactory;
import com.dratetro.dms.archivemgr.util.IArchiveRestoreFileMobInfo;
import com.dratetro.dms.copymedia.AvCheckinFromCopyMediaCmd;
import com.dratetro.dms.copymedia.CopyMediaAddFileMobsCmd;
import com.dratetro.dms.movemedia.MmobMetadataUpdater;
import com.dratetro.workgroup.abplugins.commands.UpdateClipStatusCommand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.DbNode;
import net.nxn.JXDK.FolderNode;
import net.nxn.JXDK.Node;
import net.nxn.JXDK.OperationVetoException;
import net.nxn.JXDK.ResponseHandler;

/**
 * Class extending CheckinAMRetryImpl that will do checkin to new CopyMedia location.
 */
public class CopyCheckinAMRetryImpl extends CheckinAMRetryImpl
{
    private static final Logger s_logger = Logger.getLogger(CopyCheckinAMRetryImpl.class.getPackage().getName());
    /**
     * Passed to CopyMediaAddFileMobsCmd together with the partition when file mobs are attached.
     */
    List<String> mediaDestFolderList; //Media destination folders.
    String partition;
    /**
     * When true, the source's isEWC value is set on the file mob command; when false, the command
     * is left without that setting.
     */
    boolean copyStartedWhileEWC;

    public CopyCheckinAMRetryImpl(ISharedStorageFileClassFactory ssfCF, IDbObject topLevelNode, String aafFile,
            String headframeFile, ArrayList<IArchiveRestoreFileMobInfo> metadataFmobForAddFileMobList,
            String sourceHost, IRemoteDbConnection destConn, String destinationFolder, boolean isEWC,
            String jobID, List<String> mediaDestFolderList, String partition, boolean copyStartedWhileEWC)
    {
        super(ssfCF, topLevelNode, aafFile, headframeFile, metadataFmobForAddFileMobList, sourceHost, destConn,
                destinationFolder, isEWC, jobID);
        this.mediaDestFolderList = mediaDestFolderList;
        this.partition = partition;
        this.copyStartedWhileEWC = copyStartedWhileEWC;
    }

    @Override
    protected String checkinAM(IDbObject topLevelNode, String aafFile,
            String headframeFile, ArrayList<IArchiveRestoreFileMobInfo> metadataFmobForAddFileMobList,
            String sourceHost, FolderNode destFolderNode, boolean isEWC) throws CommandFailedException,
            OperationVetoException {
        String id = null;
        DbNode node = null;
        // checkin CM binary
        AvCheckinFromCopyMediaCmd abCmd = new AvCheckinFromCopyMediaCmd();
        abCmd.setBinaryFile(aafFile);
        if (headframeFile != null)
            abCmd.setHeadframeFile(headframeFile);
        abCmd.setSrcHost(sourceHost);
        node = (DbNode) abCmd.execute(new ResponseHandler(), destFolderNode);
        // A null node leaves id null, so call() stores a null result and success() is false, but
        // the file mob and status steps below still run.
        if (null != node) {
            id = node.getName();
            // updating the Category for the Archive AM from Top level node
            updateCategory(topLevelNode , node, destFolderNode);
        } else {
            s_logger.info("CopyMediaAvidAssetImpl::checkinAM Node is NULL");
        }

        // Add the original clip filemobs and headframe to the newly created clip
        CopyMediaAddFileMobsCmd cmd = new CopyMediaAddFileMobsCmd(jobID, mediaDestFolderList, partition);
        cmd.setRelinkFileMobList(metadataFmobForAddFileMobList);
        // Pass the EWC state of the source only when the copy was started while EWC
        if (copyStartedWhileEWC) {
            cmd.setIsEWC(isEWC);
        }
        cmd.execute(new ResponseHandler(), destFolderNode);

        // The metadata update runs only for DefaultDbObjectNode sources and only when a node was
        // checked in, and always before the status update.
        if (topLevelNode instanceof DefaultDbObjectNode) {
            MmobMetadataUpdater updater = new MmobMetadataUpdater();
            Node n = node;
            if (n != null) {
                updater.execute(new ResponseHandler(), destFolderNode, Collections.singletonList(n));
            }

        }
        
        // Update the clip DB status
        UpdateClipStatusCommand cmd2 = UpdateClipStatusCommand.create();
        cmd2.setAllowUseMediaIndexer(false);  
        cmd2.execute(new ResponseHandler(), node);
        // Null when the checkin returned no node.
        return id;   
    }
}
