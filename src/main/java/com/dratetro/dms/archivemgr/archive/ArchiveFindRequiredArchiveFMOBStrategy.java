package com.dratetro.dms.archivemgr.archive;

import com.dratetro.dms.archivemgr.db.IRemoteDbConnection;
import com.dratetro.dms.archivemgr.util.FMobIDInfo;
import com.dratetro.dms.archivemgr.util.Util;
import com.dratetro.workgroup.abplugins.commands.FileMobInfoBulkResultGet;
import com.dratetro.workgroup.abplugins.util.AvPropertyKeys;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.DbNode;
import net.nxn.JXDK.OperationVetoException;
import net.nxn.JXDK.PropertyKey;

public class ArchiveFindRequiredArchiveFMOBStrategy<E extends FMobIDInfo> {
  private static final Logger s_logger = Logger.getLogger(ArchiveFindRequiredArchiveFMOBStrategy.class.getPackage()
    .getName());
  /**
   * Only the file mob status property is requested from the bulk lookup.
   */
  private static ArrayList<PropertyKey> ArchiveFileMobPropertyList = new ArrayList<>();

  static {
    ArchiveFileMobPropertyList.add(AvPropertyKeys.FILEMOBSTATUS);
  }

  /**
   * @param element
   *                is a FMOB identified by its ID
   * @return true if the FMOB with the id is archived
   */
  protected boolean IsFileMobArchived(E element,
    Map<String, FileMobInfoBulkResultGet.FileMobInfoResultGet> archiveFileNodeMap) {
    DbNode o;
    try { // get the fmob node and verify it's archived status
      FileMobInfoBulkResultGet.FileMobInfoResultGet getResult = archiveFileNodeMap.get(element.getFMOBID());
      o = (DbNode) getResult.getNode();
      if (o == null) {
        s_logger.fine("ArchiveAvidAssetImpl::IsFileMobArchived returns false because node = null");
        return false;
      }
      // Defaults to "1" when the property is absent, so a node with no status is treated as
      // not archived.
      String isOffline = o.properties().getString(AvPropertyKeys.FILEMOBSTATUS, "1");
      s_logger.fine("ArchiveAvidAssetImpl::IsFileMobArchived isOffline==" + isOffline + ",fmobNode="
        + o.getDbPath());
      if (isOffline.equals("1")) {
        s_logger.fine("ArchiveAvidAssetImpl::IsFileMobArchived isOffline==true, returns false for id="
          + o.getName());
        return false;// not archived
      }
      s_logger.fine("ArchiveAvidAssetImpl::IsFileMobArchived return true for id=" + o.getName());
    } catch (CommandFailedException e) {
      s_logger.log(Level.INFO, "ArchiveAvidAssetImpl::IsFileMobArchived return false", e);
      return false;
    }
    return true;
  }

  // any exception is passed on to the caller
  protected Map<String, FileMobInfoBulkResultGet.FileMobInfoResultGet> retrieveFileMobs(IRemoteDbConnection amConn,
    List<E> onlineFmobPerMMOBList) throws CommandFailedException, OperationVetoException {
    return Util.callGetFileMobInfoBulk(amConn.getProjectNode(), onlineFmobPerMMOBList, ArchiveFileMobPropertyList);
  }

  // Returns a list of the fmobs that are not archived yet (or all of them if alwaysArchiveRestore);
  // already archived fmobs are also added to alreadyArchivedFileMobList
  // This method does not modify the database at all
  public ArrayList<E> execute(IRemoteDbConnection amConn,
    List<E> onlineFmobPerMMOBList,
    List<E> alreadyArchivedFileMobList, boolean alwaysArchiveRestore) throws CommandFailedException,
    OperationVetoException {
    // Keeps the input order. Archived elements are appended to the caller's
    // alreadyArchivedFileMobList. With alwaysArchiveRestore, an archived element goes into both
    // that list and the result.
    ArrayList<E> resultList = new ArrayList<>();
    Map<String, FileMobInfoBulkResultGet.FileMobInfoResultGet> archiveFileNodeMap = retrieveFileMobs(amConn,
      onlineFmobPerMMOBList);

    for (Iterator<E> iter = onlineFmobPerMMOBList.iterator(); iter.hasNext();) {
      E element = iter.next();
      if ((!IsFileMobArchived(element, archiveFileNodeMap))) {
        s_logger.fine("ArchiveAvidAssetImpl::findRequiredArchiveFileMobInfos keeping ID to archiveFileMobIDs, id="
          + element.getFMOBID());
        resultList.add(element);
      } else {
        if (alwaysArchiveRestore == true) {
          s_logger.info("ArchiveAvidAssetImpl::IsFileMobArchived dupFilemobAllowed==true returns false for all ids");
          resultList.add(element);
        }
        s_logger.info("ArchiveAvidAssetImpl::findRequiredArchiveFileMobInfos, ID already archived = "
          + element.getFMOBID() + " removing it from the list");
        // record the element as already archived
        alreadyArchivedFileMobList.add(element);
      }
    }
    return resultList;
  }
}
