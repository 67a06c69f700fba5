/*
 * Archives the media and metadata files of Avid assets through a DET push, then records the
 * outcome. execute clears per-run state and, for each file info, picks the media file mobs that
 * still need archiving, builds their frame indexes through the DET interface and checks the AAF
 * metadata in, keeping each returned asset ID. It then optionally adds the last AAF file itself
 * and starts a push with generated XML. postProcessing later parses the DET result XML, counts
 * entries with status "1" and writes file mob and asset status back. Both methods share instance
 * fields, so postProcessing relies on an earlier execute on the same object, and setters such as
 * setDETInterface and setJobID belong before execute.
 */
package com.dratetro.dms.archivemgr.archive;

import com.dratetro.dms.archivemgr.algorithm.SharedStorageFileRetryHelper;
import com.dratetro.dms.archivemgr.datastructure.AvidAssetFileInfo;
import com.dratetro.dms.archivemgr.db.DefaultDbOperationsImpl;
import com.dratetro.dms.archivemgr.db.IRemoteDbConnection;
import com.dratetro.dms.archivemgr.det.DETFileXMLParser;
import com.dratetro.dms.archivemgr.det.DETInterface;
import com.dratetro.dms.archivemgr.det.DETPushXMLGenerator;
import com.dratetro.dms.archivemgr.filesystem.ISharedStorageFileClassFactory;
import com.dratetro.dms.archivemgr.filesystem.SharedStorageFileClassFactory;
import com.dratetro.dms.archivemgr.util.ArchiveRestoreFileMobInfo;
import com.dratetro.dms.archivemgr.util.CustomStatusReporter;
import com.dratetro.dms.archivemgr.util.FmobInfo;
import com.dratetro.dms.archivemgr.util.IArchiveRestoreFileMobInfo;
import com.dratetro.dms.archivemgr.util.OnlineFmobInfo;
import com.dratetro.dms.archivemgr.util.Util;
import com.dratetro.dms.archiveservice.ArchiveErrorSetting;
import com.dratetro.workgroup.abplugins.interfaces.AvCommand;
import com.dratetro.workgroup.abplugins.metadata.locator;
import com.dratetro.workgroup.abplugins.util.AvPropertyKeys;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.OperationVetoException;
import net.nxn.JXDK.connection.PropertyList;
import net.nxn.common.Pair;

public class ArchiveAvidAssetLocalImpl {

    private final static Logger s_logger = Logger.getLogger(ArchiveAvidAssetLocalImpl.class.getPackage().getName());
    static public final int defaultFrameSkipOffset = 1800;

    protected String assetID = null;
    protected List<String> assetIDList = new ArrayList<String>();
    protected String name = null;

    /**
     * Set from execute's segmentSize and passed to the DET frame-index generation.
     */
    protected int frameSkipOffset;
    /**
     * IDs of the file mobs sent in the push; reset clears it, AddMetadataFile adds the asset ID,
     * and convertDETFileMob receives it too. Its size is the success count postProcessing expects.
     */
    protected List<String> archivedFileMobIDList = new ArrayList<String>();

    protected String headframeFile = null;
    protected String aafFile = null;
    protected String tempDir = new String();
    protected String sessionID = null;
    /**
     * Only ever switched to true by execute, and reset does not clear it, so once set it stays set
     * for later runs on this instance.
     */
    protected boolean alwaysArchiveRestore = false;
    protected DETInterface det = null;
    protected String sourceHost = null;
    protected String partition = null;
    /**
     * Checked after each file info and before the push; reset does not clear it.
     */
    private boolean cancelFlag = false;
    protected String jobID = new String();
	/**
	 * XML from the last executeArchive that sent files; ArchiveAvidAssetWorker reads it directly.
	 */
	protected String returnXML = null;
	protected String destinationFolder;

    protected CustomStatusReporter statusReporter = null;

    /**
     * The factory and dbOp can be replaced through setSsfCF and setDbOp; execute hands the factory
     * to dbOp on every run.
     */
    protected ISharedStorageFileClassFactory ssfCF = SharedStorageFileClassFactory.getInstance();
    protected DefaultDbOperationsImpl dbOp = new DefaultDbOperationsImpl();

    /**
     * reset replaces this with one built from the current jobID.
     */
    protected ArchiveDataConverter archiveDC = new ArchiveDataConverter("");

    protected String lastErrorString;
    /**
     * Values set in the shown code are 1, 2, -1 or whatever det.Start returns; reset starts it at
     * 1.
     */
    protected int lastError;
    protected String resultString;

    public ArchiveAvidAssetLocalImpl() {
        statusReporter = new CustomStatusReporter(ArchiveErrorSetting.getInstance());
    }

    public void setTempDirectory(String path) {
        this.tempDir = path;
    }

    public void setDestinationFolder(String destinationFolder) {
        this.destinationFolder = destinationFolder;
    }

    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    public void setDETInterface(DETInterface det) {
        this.det = det;
    }

    public void setSourceHost(String sourcehost) {
        sourceHost = sourcehost;
    }

    public void setPartition(String partition) {
        this.partition = partition;
    }

    public String getLastErrorString() {
        return lastErrorString;
    }

    public String getResultString() {
        return resultString;
    }

    public int getLastError() {
        return lastError;
    }

    public void setCancel() {
        cancelFlag = true;
    }

    public void setJobID(String jobID) {
        this.jobID = jobID;
    }

    public void cleanup() {
        // Only runs when temp deletion is enabled; the fields hold the last run's AAF path, while
        // headframeFile is only ever set to null in the shown code.
        if (Util.isDeleteTemp()) {
            AvCommand.deleteFileIgnoreException(aafFile);
            AvCommand.deleteFileIgnoreException(headframeFile);
        }
    }

    /**
     * Marks each result entry's file mob, then each checked-in asset. Failures are logged and swallowed so
     * postProcessing still builds its result message.
     */
    protected void updateArchiveAssetStatus(IRemoteDbConnection amConn,
                                            ArrayList<DETFileXMLParser.Result> archiveList) throws CommandFailedException, OperationVetoException {
        // Fails quietly: every exception is logged and not rethrown, so postProcessing still goes
        // on to build its message.
        s_logger.fine(jobID + " ArchiveAvidAssetLocalImpl::updateArchiveAssetStatus, archiveList.size()= " + archiveList.size());

        try {
            PropertyList propList = new PropertyList();
            propList.put(AvPropertyKeys.FILEMOBSTATUS, "0");
            propList.put(AvPropertyKeys.REMOTEDIRECT, "0");
            // The partition key is only sent when a non-empty partition was set.
            if (partition != null && partition.length() > 0)
                propList.put(Util.ArchivePartitionKey, partition);
            dbOp.setJobID(jobID);

            /* update FileMob status */
            dbOp.updateFileMobStatus(amConn, archiveList, propList);

            /* update Asset status */
            for (String id : assetIDList)
                dbOp.updateNodeStatusNoMI(amConn, id);
        } catch (OperationVetoException ov) {
            s_logger.severe(Util.getStackTraceAsString(ov));
            //do not rethrow
        } catch (CommandFailedException e) {
            s_logger.severe(Util.getStackTraceAsString(e));
            //do not rethrow
        } catch (Exception e) {
            s_logger.severe(Util.getStackTraceAsString(e));
        }
    }

    /**
     * Only the exact status "1" counts; null or any other value, including "0", means failure, and
     * no file is looked at.
     */
    protected boolean VerifyFileExists(DETFileXMLParser.Result result) {
        String status = result.getStatus();

        if (status != null && status.equals("1")) {
            return true;
        }

        return false;
    }

    protected String generateResultString(boolean success) {
        if (success)
            return "All media files are archived successfully";

        return "Failed to archive";
    }

    /**
     * Returns -1 on any failure: no DET interface, no result XML, or an exception while parsing or
     * updating. Otherwise it returns what setCustomizeErrorAndMessage chooses.
     */
    public int postProcessing(IRemoteDbConnection archiveConn, String id, String moniker) throws CommandFailedException, OperationVetoException {
        s_logger.fine(jobID + " ArchiveAvidAssetLocalImpl::PostProcessing entering");

        try {
            if (det == null) {
                s_logger.severe(jobID + " ArchiveAvidAssetLocalImpl::postProcessing det is NULL");
                lastError = -1;
                return lastError;
            }

            String detResult = det.getResult();
            s_logger.info(jobID + " ArchiveAvidAssetLocalImpl::PostProcessing DETResult=" + detResult);

            if (detResult != null) {
                Reader xmlStringReader = new StringReader(detResult);
                DETFileXMLParser parser = new DETFileXMLParser(xmlStringReader);
                parser.parse();

                ArrayList<DETFileXMLParser.Result> archiveList = parser.getResultList();
                int successTotal = 0;
                // Holds only the path of the last failed entry, which is the one the failure
                // message names.
                String failedPath = "";

                for (int i = 0; i < archiveList.size(); ++i) {
                    DETFileXMLParser.Result result = archiveList.get(i);
                    boolean fileExists = VerifyFileExists(result);

                    if (fileExists)
                        successTotal++;
                    else {
                        failedPath = result.getPath();
                        // Turns any status other than "1", including null, into "0" before the
                        // list is written back.
                        result.setStatus("0");
                        s_logger.severe(jobID + " ArchiveAvidAssetLocalImpl::PostProcessing, Failed to process=" + failedPath);
                    }
                }

                // Status is written back before success is judged, so failed entries are recorded
                // too.
                updateArchiveAssetStatus(archiveConn, archiveList);

                // Compares against the number of mobs sent, not the number of result entries.
                // Example: 3 sent and 2 reported as "1" give "Failed to archive 1 files, including
                // <last failed path>".
                if (successTotal == archivedFileMobIDList.size()) {
                    setCustomizeErrorAndMessage(generateResultString(true));
                } else {
                    resultString = generateResultString(false) + " " + (archivedFileMobIDList.size() - successTotal) + " files, including " + failedPath;
                    lastErrorString = resultString;
                    s_logger.severe(jobID + " ArchiveAvidAssetLocalImpl::PostProcessing " + lastErrorString);
                    lastError = -1;
                }

                s_logger.info(jobID + " ArchiveAvidAssetLocalImpl::PostProcessing, resultString=" + resultString);
            } else {
                // Appends to resultString as it stands, which after execute is the status reporter
                // message.
                resultString += "Failed to parse the result XML";
                lastErrorString = resultString;
                s_logger.severe(jobID + " ArchiveAvidAssetLocalImpl::PostProcessing " + lastErrorString);
                lastError = -1;
            }
        } catch (Exception e) {
            // Any exception, parse errors included, replaces the result with its stack trace.
            resultString = Util.getStackTraceAsString(e);
            lastErrorString = resultString;
            s_logger.severe(Util.getStackTraceAsString(e));
            lastError = -1;
        }

        s_logger.fine(jobID + " ArchiveAvidAssetLocalImpl::PostProcessing exiting with " + lastError);
        return lastError;
    }

    protected String composeXML(IRemoteDbConnection archiveConn, List<IArchiveRestoreFileMobInfo> archiveList) throws OperationVetoException, CommandFailedException, IOException {
        // The generator is given name and assetID, and after execute assetID is the ID of the last
        // checked-in asset.
        DETPushXMLGenerator generator = new DETPushXMLGenerator(name, assetID);
        return generator.generate(archiveList, "", det.getVendorXML(), partition, sessionID, jobID);
    }

    private ArrayList<IArchiveRestoreFileMobInfo> constructDETFileMob(
            List<OnlineFmobInfo> onlineFmobList, List<FmobInfo> detFmobInfoList) throws CommandFailedException, OperationVetoException {
        return archiveDC.convertDETFileMob(onlineFmobList, detFmobInfoList, archivedFileMobIDList);
    }

    protected ArrayList<FmobInfo> generateFrameIndex(String tmpDir, int frameSkipOffset, List<OnlineFmobInfo> onlineFmobList) {
        // Builds the frame index under the tempDir field with the stored frameSkipOffset.
        return det.getFileMobFrameIndexAndSegmentList(tempDir, frameSkipOffset, onlineFmobList);
    }

    /**
     * @param amConn          a connection to the active media DB
     * @param fileInfo        contains the list of all MXF files and the AAF file, locator and mediaFile object of the metadata file.
     * @throws OperationVetoException
     * @throws CommandFailedException
     */
    protected void getArchiveFileMobList(IRemoteDbConnection amConn, AvidAssetFileInfo fileInfo,
                                         List<IArchiveRestoreFileMobInfo> archiveFileMobList, List<IArchiveRestoreFileMobInfo> metadataFmobForAddFileMobList)
            throws OperationVetoException, CommandFailedException {
        // Adds nothing when no file mob needs archiving; that case sets status NO_FILE_REQUIRED
        // inside findRequiredArchiveFileMobInfos.
        s_logger.fine(jobID + " ArchiveAvidAssetLocalImpl::execute fileInfo size=" + fileInfo.mxfFiles.size());
        List<OnlineFmobInfo> onlineFmobList = new ArrayList<OnlineFmobInfo>();

        if (!findRequiredArchiveFileMobInfos(amConn, fileInfo, onlineFmobList, metadataFmobForAddFileMobList))
            return;

        ArrayList<FmobInfo> detFmobInfoList = generateFrameIndex(tempDir, frameSkipOffset, onlineFmobList);

        archiveFileMobList.addAll(constructDETFileMob(onlineFmobList, detFmobInfoList));
        s_logger.info(jobID + " After constructDETFileMob, archiveFileMobList.size()=" + archiveFileMobList.size());

        // The empty case is reported but not fatal; execute still checks the metadata in.
        if (archiveFileMobList.isEmpty())
            statusReporter.setStatus(ArchiveErrorSetting.EMPTY_METADATA);

        // The DET file mob info is also added to the metadata list that the checkin uses.
        archiveDC.addDETFileMobInfoToMetadataList(archiveFileMobList, metadataFmobForAddFileMobList);
    }

    protected void reset() {
        // Clears per-run results and lists; alwaysArchiveRestore, cancelFlag, assetID and
        // returnXML keep their old values.
        resultString = "";
        lastError = 1;
        lastErrorString = "";
        archivedFileMobIDList.clear();
        assetIDList.clear();
        headframeFile = null;
        aafFile = null;
        statusReporter.reset();
        // Built with the current jobID, so setJobID must be called before execute for it to take
        // effect.
        archiveDC = new ArchiveDataConverter(jobID);
    }

    private void AddMetadataFile(List<IArchiveRestoreFileMobInfo> archiveFileMobList) {
        s_logger.fine("ArchiveAvidAssetLocalImpl::execute Add MetadataFile aafFile=" + aafFile);
        // A null or empty aafFile adds nothing, which leaves the push with media files only.
        if (aafFile != null && aafFile.length() > 0) {
            // The size is read from shared storage through the retry helper and used as both the
            // reported and the raw size.
            long filesize = SharedStorageFileRetryHelper.length(ssfCF.create(new File(aafFile)));

            locator assetLocator = new locator(assetID, aafFile, name, "Asset",
                    "142", "Metadata", Long.toString(filesize));
            IArchiveRestoreFileMobInfo info = new ArchiveRestoreFileMobInfo(assetLocator,
                    filesize, assetID, "", "", "", 0L);
            info.setRawSize(filesize);
            archiveFileMobList.add(info);
            // The asset ID doubles as the file mob ID, so the AAF counts toward postProcessing's
            // expected total.
            archivedFileMobIDList.add(assetID);

        }
    }

    private int executeArchive(IRemoteDbConnection archiveConn,
                               List<IArchiveRestoreFileMobInfo> archiveFileMobList, String archiveMetadata)
            throws CommandFailedException, OperationVetoException,
            IOException {
        s_logger.info(jobID + " ArchiveAvidAssetLocalImpl::executeArchive Creating XML, archiveFileMobList.size()="
                + archiveFileMobList.size());

        // The metadata file is added only when the property is exactly "T".
        if (archiveMetadata.equals("T"))
            AddMetadataFile(archiveFileMobList);

        if (!archiveFileMobList.isEmpty()) {
            returnXML = composeXML(archiveConn, archiveFileMobList);
            s_logger.info(jobID + " ArchiveAvidAssetLocalImpl::executeArchive det.Start with XML=" + returnXML);

            // The DET start result becomes lastError in execute.
            return det.Start(DETInterface.DETPush, returnXML);

        } else {
            // With nothing to push: 1 if the status reporter holds status 1, otherwise 2.
            if (statusReporter.getStatus() == 1)
                return 1;
            else
                return 2;
        }
    }

    /**
     * Always returns null; results are read afterwards through getLastError, getResultString and
     * getLastErrorString.
     */
    public Object execute(IRemoteDbConnection archiveConn, List<AvidAssetFileInfo> fileList,
                          int segmentSize) throws CommandFailedException, OperationVetoException, IOException {

        s_logger.info(jobID + " ArchiveAvidAssetLocalImpl::execute(" + archiveConn
                + "," + fileList.size() + "," + segmentSize);
        reset();
        dbOp.setSharedStorageFileClassFactory(ssfCF);
        List<IArchiveRestoreFileMobInfo> archiveFileMobList = new ArrayList<IArchiveRestoreFileMobInfo>();

        try {
            this.frameSkipOffset = segmentSize;
            // A false property leaves any earlier true value in place.
            boolean alwaysArchiveRestoreTmp = getPropertyAlwaysArchiveRestore(archiveConn);
            if (alwaysArchiveRestoreTmp)
                alwaysArchiveRestore = true;

            s_logger.fine(jobID + " ArchiveAvidAssetLocalImpl::execute alwaysArchiveRestore=" + alwaysArchiveRestore);
            // Shared by every file info, so each checkin receives the metadata entries gathered so
            // far, not just its own.
            List<IArchiveRestoreFileMobInfo> metadataFmobForAddFileMobList = new ArrayList<IArchiveRestoreFileMobInfo>();

            // File infos are handled in order: find mobs, check for cancel, then check the AAF in.
            for (AvidAssetFileInfo fileInfo : fileList) {
                getArchiveFileMobList(archiveConn, fileInfo, archiveFileMobList, metadataFmobForAddFileMobList);
                if (cancelFlag) {
                    s_logger.info(jobID + " ArchiveAvidAssetLocalImpl::execute Got Cancel flag = true, returning");
                    return null;
                }
                /* checkin the AAF metadata into AM */
                aafFile = fileInfo.aafFile.getSecond();

                s_logger.info(jobID + " ArchiveAvidAssetLocalImpl::execute checkinAM, metadataFmobForAddFileMobList.size()=" + metadataFmobForAddFileMobList.size());
				// assetID likewise ends up as the ID of the last checked-in asset; assetIDList keeps them all.
				assetID = dbOp.checkinAMLocalWithRetry(aafFile, headframeFile,
						metadataFmobForAddFileMobList, sourceHost, archiveConn, destinationFolder);
				assetIDList.add(assetID);
            }
            // Read once after all checkins; a cancel set during this call still stops the push.
            String archiveMetadata = getPropertyArchiveMetadata(archiveConn);
            if (cancelFlag) {
                s_logger.info(jobID + " ArchiveAvidAssetLocalImpl::execute Got Cancel flag = true, returning");
                return null;
            }
            lastError = executeArchive(archiveConn, archiveFileMobList, archiveMetadata);
            s_logger.info(jobID + " ArchiveAvidAssetLocalImpl::execute lastError=" + lastError);

            return null;
        } finally {
            lastErrorString = statusReporter.getMessage();
            resultString = lastErrorString ;
            if (Util.isDeleteTemp()) {
                // Frame index, segment and binary files of every queued mob are deleted only when
                // temp deletion is enabled.
                for (int i = 0; i < archiveFileMobList.size(); ++i) {
                    IArchiveRestoreFileMobInfo fmob = archiveFileMobList.get(i);

                    AvCommand.deleteFileIgnoreException(fmob.getFrameIndexFn());
                    AvCommand.deleteFileIgnoreException(fmob.getSegment());
                    AvCommand.deleteFileIgnoreException(fmob.getBinaryFn());
                }
            }
        }

    }

    /**
     * Status 1 gives lastError 1 with the reporter message only; status -1 gives lastError 1 with
     * the success text appended; any other status gives 2.
     */
    private void setCustomizeErrorAndMessage(String successMsg) {
        resultString = statusReporter.getMessage();
        if (statusReporter.getStatus() == 1)
            lastError = 1;
        else if (statusReporter.getStatus() == -1) {
            lastError = 1;
            resultString += " " + successMsg;
        } else
            lastError = 2;

        s_logger.info(jobID + " ArchiveAvidAssetLocalImpl::setCustomizeErrorAndMessage " + resultString
                + ", set lastError=" + lastError);
    }


    protected void setSsfCF(SharedStorageFileClassFactory ssfCF) {
        this.ssfCF = ssfCF;
    }

    protected void setDbOp(DefaultDbOperationsImpl dbOp) {
        this.dbOp = dbOp;
    }

    protected String getPropertyArchiveMetadata(IRemoteDbConnection amConn)
            throws CommandFailedException, OperationVetoException {
        return dbOp.getPropertyArchiveMetadata(amConn);
    }

    private boolean getPropertyAlwaysArchiveRestore(IRemoteDbConnection amConn)
            throws CommandFailedException {
        return dbOp.getPropertyAlwaysArchiveRestore(amConn);
    }

    private boolean findRequiredArchiveFileMobInfos(IRemoteDbConnection amConn,
                                                    AvidAssetFileInfo fileInfo, List<OnlineFmobInfo> requiredMediaFmobList,
                                                    List<IArchiveRestoreFileMobInfo> metadataFmobForAddFileMobList)
            throws CommandFailedException, OperationVetoException {

        boolean returnVal = true;
        List<OnlineFmobInfo> inputFMOBList = new ArrayList<OnlineFmobInfo>();
        ArrayList<OnlineFmobInfo> alreadyArchivedFileMobList = new ArrayList<OnlineFmobInfo>();
        ArchiveFindRequiredArchiveFMOBStrategy<OnlineFmobInfo> requiredArchiveFMobStrategy = new ArchiveFindRequiredArchiveFMOBStrategy<OnlineFmobInfo>();

        // MXF entries with a null locator are logged and skipped.
        for (Pair<String, locator> entry : fileInfo.mxfFiles) {
            String mmobid = entry.getFirst();
            locator loc = entry.getSecond();
            if (loc == null) {
                s_logger.severe("Found empty locator for mmobid=" + mmobid);
                continue;
            }

            OnlineFmobInfo info = new OnlineFmobInfo(loc, mmobid, "-2", "1");
            // the parsed size attribute is the file's byte count, pushed as it is and kept in KB
            info.setRawSize(Long.parseLong(loc.getSize()));
            // Integer division rounds down: 1500 bytes gives 1 KB, 1023 gives 0.
            info.setSize(info.getRawSize() / 1024);
            inputFMOBList.add(info);
        }

        // Sorts the inputs into those still to archive (returned) and those already archived
        // (filled into the second list), using alwaysArchiveRestore.
        ArrayList<OnlineFmobInfo> requiredArchiveList = requiredArchiveFMobStrategy.execute(amConn,
                inputFMOBList, alreadyArchivedFileMobList, alwaysArchiveRestore);

        ArchivePartialMediaFilter filter = new ArchivePartialMediaFilter(det);
        filter.execute(requiredArchiveList);
        // Both groups are converted into entries of the metadata list used at checkin.
        archiveDC.convertToARFMI(metadataFmobForAddFileMobList, requiredArchiveList, alreadyArchivedFileMobList);

        s_logger.fine(jobID + " ArchiveAvidAssetLocalImpl::findRequiredArchiveFileMobInfos, requiredArchiveList.size()=" + requiredArchiveList.size());
        if (requiredArchiveList.size() > 0) {
            requiredMediaFmobList.addAll(requiredArchiveList);
        }
        s_logger.fine(jobID + " ArchiveAvidAssetLocalImpl::findRequiredArchiveFileMobInfos, Adding " + requiredArchiveList.size() + " filemobs");

        // False tells getArchiveFileMobList to skip frame indexing and DET file mob building for
        // this file info.
        if (requiredMediaFmobList.size() == 0) {
            statusReporter.setStatus(ArchiveErrorSetting.NO_FILE_REQUIRED);
            returnVal = false;
        }
        return returnVal;
    }
}
