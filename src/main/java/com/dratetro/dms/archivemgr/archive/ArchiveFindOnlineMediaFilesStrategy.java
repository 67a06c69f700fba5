/*
 * Decides whether the online media files behind a list of file-mob entries can be reached on
 * shared storage, and trims the list to the entries whose file was found. execute first asks the
 * MI query for a path for each entry's output ID and keeps the paths whose file exists, setting
 * size and media path on the element. It then drops entries in both lists that point at a verified
 * path under another ID. Next it walks the list from the end, falls back to each entry's default
 * locator path, removes entries with no reachable file, and tracks which audio and video tracks
 * were needed and found. After a final filter pass, executeAux turns those flags into the result
 * and leaves a missing path in the error string on failure.
 */
package com.dratetro.dms.archivemgr.archive;

import com.dratetro.dms.archivemgr.algorithm.SharedStorageFileRetryHelper;
import com.dratetro.dms.archivemgr.db.IRemoteDbConnection;
import com.dratetro.dms.archivemgr.filesystem.ISharedStorageFileClassFactory;
import com.dratetro.dms.archivemgr.filesystem.SharedStorageFileClassFactory;
import com.dratetro.dms.archivemgr.util.IArchiveRestoreFileMobInfo;
import com.dratetro.dms.archivemgr.util.MIFilemobQuery;
import com.dratetro.dms.archivemgr.util.OnlineFmobInfo;
import com.dratetro.dms.archivemgr.util.Util;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.OperationVetoException;

/**
 * This class verifies the list of MobInfo, retains only those whose media file exists, and returns
 * whether the required media was found.
 */
public class ArchiveFindOnlineMediaFilesStrategy {
  private static final Logger s_logger = Logger.getLogger(ArchiveFindOnlineMediaFilesStrategy.class.getPackage()
    .getName());
  /**
   * Set only when execute fails, to the recorded missing default path, which can itself be empty;
   * a later successful call does not clear it.
   */
  private String lastErrorString = "";
  private String storageServerName = null;
  /**
   * Every existence, size and workspace check here goes through this factory, which is the shared
   * singleton unless setFileSystemInterface swaps it.
   */
  private ISharedStorageFileClassFactory ssfCF = SharedStorageFileClassFactory.getInstance();
  /**
   * Null until QueryMI builds it from the first connection's project node; later calls reuse it
   * even with another connection, unless setMI replaced it.
   */
  private MIFilemobQuery query = null;

  public ArchiveFindOnlineMediaFilesStrategy(String storageServerName) {
    this.storageServerName = storageServerName;
  }

  // Replaces the factory used to access shared storage files
  void setFileSystemInterface(ISharedStorageFileClassFactory issf) {
    ssfCF = issf;
  }

  // Replaces the MI query used to look up file paths
  void setMI(MIFilemobQuery q) {
    query = q;
  }

  public String getErrorString() {
    return lastErrorString;
  }

  /**
   * Delegates to SharedStorageFileRetryHelper on a factory-made wrapper; it is protected so a
   * subclass can stub it, as the mock does.
   */
  protected boolean fileExistsWithRetry(String path) {
    return SharedStorageFileRetryHelper.exists(ssfCF.create(new File(path)));
  }

  /**
   * setElementSize treats the returned length as bytes.
   */
  protected long fileSizeWithRetry(String path) {
    return SharedStorageFileRetryHelper.length(ssfCF.create(new File(path)));
  }

  /**
   * Delegates to Util with the current factory; a CommandFailedException thrown here passes up
   * through verifyMIPath and out of execute.
   */
  protected void verifyWorkspaceIsAccessible(String path, String errorStr) throws CommandFailedException {
    Util.verifyWorkspaceIsAccessible(ssfCF, path, errorStr);
  }

  protected void setElementSize(OnlineFmobInfo element, long size) {
    // Integer division truncates: a 1536-byte file gives sizeKB 1 and rawSize 1536, and any file
    // under 1024 bytes gives 0 KB.
    long sizeKB = size / 1024;
    s_logger.fine("ArchiveFindOnlineMediaFilesStrategy::verifyMIPath setting sizeKB to " + sizeKB
      + ", size=" + size);
    element.setSize(sizeKB);
    element.setRawSize(size);
  }

  /*
   * if Media is found returns true, false otherwise
   */
  protected boolean verifyMIPath(OnlineFmobInfo element, String path) throws CommandFailedException {
    s_logger.fine("ArchiveFindOnlineMediaFilesStrategy::verifyMIPath using MI path found Fn=" + path);
    String returnPath = "";
    // A null or empty MI path skips every check and returns false, leaving the element's size and
    // media path untouched.
    if (path != null && path.length() > 0) {
      returnPath = path;
      if (!fileExistsWithRetry(returnPath)) {
        // A missing file triggers the workspace check, which may throw with the storage-connection
        // message; if it returns, the path is cleared and false results.
        verifyWorkspaceIsAccessible(returnPath, "please check Shared Storage connection on the archive/restore provider server");

        returnPath = ""; // reset in case it was not empty
      } else {
        // Only a found file gets its size and media path set on the element.
        long size = fileSizeWithRetry(returnPath);
        setElementSize(element, size);
        element.setMediaPath(returnPath);
      }
    }
    if (returnPath.length() == 0) {
      return false; // not found
    }
    return true;
  }

  protected String[] QueryMI(IRemoteDbConnection onlineConn, List<OnlineFmobInfo> fmobNodeInfoList) {
    // IDs are filled in list order, so paths[i] pairs with the i-th element; findValidMIFilePath
    // depends on that index pairing.
    String[] ids = new String[fmobNodeInfoList.size()];
    String[] paths = new String[fmobNodeInfoList.size()];
    int i = 0;
    for (Iterator<OnlineFmobInfo> iter = fmobNodeInfoList.iterator(); iter.hasNext();) {
      OnlineFmobInfo element = iter.next();
      ids[i] = element.getLocator().getOutputIDString();
      i++;
    }
    // use MI call to determine the best path for our valid media id
    // if MIs have a problem, return to the original logic of obtaining path info.
    try {
      // Any exception from building or running the query is logged at fine level and swallowed, so
      // the preallocated array of nulls is returned and execute then tries every entry by its
      // default path.
      if (query == null) {
        query = new MIFilemobQuery(onlineConn.getProjectNode());
      }
      paths = (String[]) query.queryPathByID(ids);
    } catch (Exception e) {
      s_logger.fine("ArchiveFindOnlineMediaFilesStrategy::QueryMI, MI throws an exception " + e);
    }
    return paths;
  }

  /**
   * Maps each verified MI path to the ID it was found for; if two entries verify the same path,
   * the later one in list order overwrites the earlier ID.
   */
  private HashMap<String, String> findValidMIFilePath(List<OnlineFmobInfo> fmobNodeInfoList, String[] paths) throws CommandFailedException {
    int i = 0;
    HashMap<String, String> validMIFilePaths = new HashMap<>();
    for (Iterator<OnlineFmobInfo> iter = fmobNodeInfoList.iterator(); iter.hasNext();) {
      OnlineFmobInfo element = iter.next();
      String id = element.getLocator().getOutputIDString();
      // A throw from the workspace check inside verifyMIPath aborts the whole scan.
      if (verifyMIPath(element, paths[i])) {
        s_logger.info("ArchiveFindOnlineMediaFilesStrategy::findValidMIFilePath, MI path Media file is found for "
          + id + ", path=" + paths[i]);
        validMIFilePaths.put(paths[i], id);
      } else { // This is not bad in case the file exists
        s_logger.info("ArchiveFindOnlineMediaFilesStrategy::findValidMIFilePath, MI path Media file is NOT found for "
          + id + ", path=" + paths[i]);
      }
      i++;
    }
    return validMIFilePaths;
  }

  /**
   * Matches when the metadata path, after flipping separators, equals the verified path ignoring
   * case and has a different FMOB ID; a null flipped path never matches. E.g. with validPath
   * mapped to X, an entry on that path with ID Y matches, and one with ID X does not.
   */
  private boolean foundDupFilePath(String metadataPath, String infoFMOBID, String validPath, String id) {
    String flippedMetadataPath = Util.flipFileSeparator(metadataPath);
    s_logger.fine("removeDupFilePath, infoFMOBID=" + infoFMOBID + ",flippedMetadataPath=" + flippedMetadataPath
      + "validPath=" + validPath);
    if (flippedMetadataPath != null && flippedMetadataPath.equalsIgnoreCase(validPath) && !infoFMOBID.equals(id)) {
      s_logger.info("removeDupFilePath, found path=" + metadataPath + "id=" + id);
      return true;
    }
    return false;
  }

  /**
   * For every verified path, removes from both lists each entry that points to the same file under
   * another ID, so only entries with the mapped ID keep that path.
   */
  private void removeDupFilePath(Map<String, String> validMIFilePaths,
    List<IArchiveRestoreFileMobInfo> metadataFmobForAddFileMobList,
    List<OnlineFmobInfo> fmobNodeInfoList) {

    s_logger.fine("removeDupFilePath, found validMIFilePaths.size()=" + validMIFilePaths.size()
      + "metadataFmobForAddFileMobList.size()=" + metadataFmobForAddFileMobList.size());
    IArchiveRestoreFileMobInfo info;
    OnlineFmobInfo oinfo;
    String metadataPath;
    String infoFMOBID;
    for (Iterator<Map.Entry<String, String>> iterator = validMIFilePaths.entrySet().iterator(); iterator.hasNext();) {
      Map.Entry<String, String> entry = iterator.next();
      String validPath = entry.getKey();
      String id = entry.getValue();// want to leave at least one file mob
      // Indexes run from the end so remove(i) never shifts an entry that is still to be checked;
      // the online list below is walked the same way.
      for (int i = metadataFmobForAddFileMobList.size() - 1; i >= 0; i--) {
        info = metadataFmobForAddFileMobList.get(i);
        metadataPath = info.getLocator().getLocator();
        infoFMOBID = info.getFMOBID();
        if (foundDupFilePath(metadataPath, infoFMOBID, validPath, id)) {
          metadataFmobForAddFileMobList.remove(i);
          s_logger.info("removeDupFilePath, removing from metadataFmobForAddFileMobList found path="
            + metadataPath + "id=" + id);
        }
      }
      for (int i = fmobNodeInfoList.size() - 1; i >= 0; i--) {
        oinfo = fmobNodeInfoList.get(i);
        metadataPath = oinfo.getLocator().getLocator();
        infoFMOBID = oinfo.getFMOBID();
        if (foundDupFilePath(metadataPath, infoFMOBID, validPath, id)) {
          fmobNodeInfoList.remove(i);
          s_logger.info("removeDupFilePath, removing from fmobNodeInfoList found path=" + metadataPath + "id="
            + id);
        }
      }
    }
  }

  /**
   * Hands the trimmed list to FinalFilterOnlineFmobInfoStrategy as the last step of execute.
   */
  private void finalFilter(List<OnlineFmobInfo> fmobNodeInfoList) {
    FinalFilterOnlineFmobInfoStrategy s = new FinalFilterOnlineFmobInfoStrategy();
    s.execute(fmobNodeInfoList);
  }

  /**
   * True only if some metadata entry has exactly this track type and is marked as already
   * existing; an empty list gives false, so the track counts as needed.
   */
  boolean isTrackAlreadyArchived(String trackType, List<IArchiveRestoreFileMobInfo> metadataFmobForAddFileMobList) {
    for (IArchiveRestoreFileMobInfo info : metadataFmobForAddFileMobList) {
      String tt = info.getLocator().getType();
      if (tt.equals(trackType)) {
        if (info.isAlreadyExists()) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Both lists change in place: the duplicate pass can shrink metadataFmobForAddFileMobList, and
   * fmobNodeInfoList loses every entry whose file was not found or belongs to another ID.
   */
  public boolean execute(IRemoteDbConnection onlineConn,
    List<OnlineFmobInfo> fmobNodeInfoList,
    boolean audioOnly,
    List<IArchiveRestoreFileMobInfo> metadataFmobForAddFileMobList) throws CommandFailedException,
    OperationVetoException {

    s_logger.info("ArchiveFindOnlineMediaFilesStrategy::findAndVerifyMediaFilePath(" + onlineConn + ","
      + fmobNodeInfoList.size() + ")");
    // Order matters: MI paths are verified before duplicates are removed, and both happen before
    // the loop below looks up verified paths by each entry's default path.
    String[] paths = QueryMI(onlineConn, fmobNodeInfoList);
    HashMap<String, String> validMIFilePaths = findValidMIFilePath(fmobNodeInfoList, paths);
    removeDupFilePath(validMIFilePaths, metadataFmobForAddFileMobList, fmobNodeInfoList);

    OnlineFmobInfo element;
    String id;
    String defaultPath, trackType;

    int i = 0;
    boolean foundVideo = false;
    boolean needsVideo = false;
    boolean foundAudio = false;
    boolean needsAudio = false;
    // Ends up as the default path of the lowest-index entry whose file was missing, because the
    // loop runs backwards and each miss overwrites it.
    String failedToFindPath = "";
    // The backward walk keeps remove(index) from skipping entries.
    for (int index = fmobNodeInfoList.size() - 1; index >= 0; index--) {
      element = fmobNodeInfoList.get(index);
      id = element.getLocator().getOutputIDString();
      defaultPath = element.getLocator().getLocator();
      trackType = element.getLocator().getType();

      // needsVideo latches true at the first V track found not already archived; until then each V
      // track is checked again. E.g. V1 archived and V2 not gives true once V2 is reached.
      if (!needsVideo && trackType.startsWith("V")) {
        needsVideo = !isTrackAlreadyArchived(trackType, metadataFmobForAddFileMobList);
      }
      // Same latch for audio tracks.
      if (!needsAudio && trackType.startsWith("A")) {
        needsAudio = !isTrackAlreadyArchived(trackType, metadataFmobForAddFileMobList);
      }
      // This lookup hits only when the element's own locator equals a verified MI path exactly,
      // including case; verifyMIPath has set a verified element's locator to its MI path.
      // Otherwise the element is tried by its default path.
      String miID = validMIFilePaths.get(defaultPath);
      if (miID == null) {
        s_logger.info("ArchiveFindOnlineMediaFilesStrategy::findAndVerifyMediaFilePath, MI path does not exist for "
          + id + ", path=" + defaultPath + ",trackType=" + trackType);
        // Try the default path
        if (defaultPath != null && fileExistsWithRetry(defaultPath)) {
          s_logger.info("ArchiveFindOnlineMediaFilesStrategy::findAndVerifyMediaFilePath, Found Media file for "
            + id + ", path=" + defaultPath + ",trackType=" + trackType);
          long filesize = fileSizeWithRetry(defaultPath);
          setElementSize(element, filesize);
          element.setMediaPath(defaultPath);
          foundVideo = setVideoIfFound(foundVideo, trackType);
          foundAudio = setAudioIfFound(foundAudio, trackType);
        } else {
          // Really the easiest thing to do here is to remove this MobInfo and log
          // that there was a problem finding the file.
          s_logger.info("ArchiveFindOnlineMediaFilesStrategy::findAndVerifyMediaFilePath, Media file does not exist for "
            + id + ", path=" + defaultPath + ",trackType=" + trackType);
          // The missing path is recorded and the entry removed, so it plays no further part in the
          // result.
          failedToFindPath = defaultPath;
          fmobNodeInfoList.remove(index);
        }
        continue;
      }
      // The verified path belongs to this entry's own ID, so verifyMIPath already set its size and
      // media path; a different ID means another entry owns the file, and this one is dropped.
      if (miID.equals(id)) {
        s_logger.info("ArchiveFindOnlineMediaFilesStrategy::findAndVerifyMediaFilePath, MI path Media file is found for "
          + id + ", path=" + defaultPath + ",trackType=" + trackType);
        foundVideo = setVideoIfFound(foundVideo, trackType);
        foundAudio = setAudioIfFound(foundAudio, trackType);
      } else {
        s_logger.info("ArchiveFindOnlineMediaFilesStrategy::findAndVerifyMediaFilePath, ignoring invalid file mob found "
          + id + ", path=" + defaultPath + ",trackType=" + trackType);
        fmobNodeInfoList.remove(index);
      }

    }// end for int index
    finalFilter(fmobNodeInfoList);
    // Only a track kind that is still needed and was not found can fail the call.
    return executeAux(audioOnly, foundVideo, needsVideo, foundAudio, needsAudio, failedToFindPath);
  }

  @SuppressWarnings("unused")
  private boolean handleAlreadyArchivedVideo(boolean needsVideo,
    List<IArchiveRestoreFileMobInfo> metadataFmobForAddFileMobList) {
    boolean result = needsVideo;
    if (result) {
      IArchiveRestoreFileMobInfo info;
      String trackType;
      for (Iterator iterator = metadataFmobForAddFileMobList.iterator(); iterator.hasNext();) {
        info = (IArchiveRestoreFileMobInfo) iterator.next();
        trackType = info.getLocator().getType();
        if (trackType.startsWith("V") && info.isAlreadyExists()) {
          result = false;
          s_logger.info("handleAlreadyArchivedVideo setting needsVideo to false because it is already archived, id="
            + info.getFMOBID());
          break;
        }
      }
    }
    return result;
  }

  @SuppressWarnings("unused")
  private boolean handleAlreadyArchivedAudio(boolean needsAudio,
    List<OnlineFmobInfo> fmobNodeInfoList,
    List<IArchiveRestoreFileMobInfo> metadataFmobForAddFileMobList) {
    boolean result = needsAudio;
    if (result) {
      IArchiveRestoreFileMobInfo info;
      String trackType;
      for (Iterator iterator = metadataFmobForAddFileMobList.iterator(); iterator.hasNext();) {
        info = (IArchiveRestoreFileMobInfo) iterator.next();
        trackType = info.getLocator().getType();
        if (trackType.startsWith("A") && info.isAlreadyExists()) {
          result = false;
          s_logger.info("handleAlreadyArchivedVideo setting needsAudio to false because it is already archived, id="
            + info.getFMOBID());
          break;
        }
      }
    }
    return result;
  }

  /**
   * Sticky flag: a track type starting with A returns true, and any other type passes the earlier
   * value through.
   */
  private boolean setAudioIfFound(boolean foundAudio, String trackType) {
    if (trackType.startsWith("A")) {
      foundAudio = true;
    }
    return foundAudio;
  }

  /**
   * Same sticky flag for track types starting with V.
   */
  private boolean setVideoIfFound(boolean foundVideo, String trackType) {
    if (trackType.startsWith("V")) {
      foundVideo = true;
    }
    return foundVideo;
  }

  /**
   * In audio-only mode only missing required audio fails; otherwise only missing required video
   * fails and audio is ignored. E.g. audioOnly false, needsVideo true and foundVideo false gives
   * false even if all audio was found.
   */
  private boolean executeAux(boolean audioOnly, boolean foundVideo, boolean needsVideo, boolean foundAudio,
    boolean needsAudio, String failedToFindPath) {
    s_logger.info("ArchiveFindOnlineMediaFileStrategy::executeAux, audioOnly=" + audioOnly + ",foundVideo="
      + foundVideo + ",needsVideo="
      + needsVideo + ",foundAudio=" + foundAudio
      + ",needsAudio=" + needsAudio);

    if (audioOnly == true) {
      if (needsAudio && !foundAudio) {
        s_logger.info("ArchiveFindOnlineMediaFilesStrategy::findAndVerifyMediaFilePath returning false");
        // The error string may be empty here, for instance when the needed track's entry was
        // dropped because its path was verified for another ID.
        lastErrorString = failedToFindPath;
        return false;
      }
      s_logger.info("ArchiveFindOnlineMediaFilesStrategy::findAndVerifyMediaFilePath, returning true because of audioonly");
      return true;
    }

    if (needsVideo && !foundVideo) {
      s_logger.info("ArchiveFindOnlineMediaFilesStrategy::findAndVerifyMediaFilePath returning false");
      lastErrorString = failedToFindPath;
      return false;
    }
    s_logger.info("ArchiveFindOnlineMediaFilesStrategy::findAndVerifyMediaFilePath returning true");
    return true;
  }
}
