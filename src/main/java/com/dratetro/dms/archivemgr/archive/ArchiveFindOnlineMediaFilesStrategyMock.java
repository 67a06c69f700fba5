/*
 * Test double for the online media check in which no file is ever found: existence and MI
 * verification report false, sizes are zero, and the workspace check does nothing.
 */
package com.dratetro.dms.archivemgr.archive;

import com.dratetro.dms.archivemgr.db.IRemoteDbConnection;
import com.dratetro.dms.archivemgr.util.IArchiveRestoreFileMobInfo;
import com.dratetro.dms.archivemgr.util.OnlineFmobInfo;

import java.util.ArrayList;
import java.util.logging.Logger;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.OperationVetoException;

/**
 * Stub strategy that finds no media files.
 */
public class ArchiveFindOnlineMediaFilesStrategyMock extends ArchiveFindOnlineMediaFilesStrategy {
  private static final Logger s_logger = Logger.getLogger(ArchiveFindOnlineMediaFilesStrategyMock.class.getPackage()
    .getName());

  public ArchiveFindOnlineMediaFilesStrategyMock(String storageServerName) {
    super(storageServerName);
  }

  @Override
  protected boolean fileExistsWithRetry(String path) {
    return false;
  }

  @Override
  protected long fileSizeWithRetry(String path) {
    return 0;
  }

  @Override
  protected void verifyWorkspaceIsAccessible(String path, String errorStr) throws CommandFailedException {
    // do nothing
  }

  /**
   * With this stub the base execute builds an empty verified-path map, so it checks only default
   * paths, and those always fail here.
   */
  @Override
  protected boolean verifyMIPath(OnlineFmobInfo element, String path) throws CommandFailedException {
    // do nothing
    return false;
  }

  /**
   * Overloads rather than overrides the base QueryMI because the parameter is an ArrayList, so the
   * base execute still calls the inherited one.
   */
  protected String[] QueryMI(IRemoteDbConnection onlineConn, ArrayList<OnlineFmobInfo> fmobNodeInfoList) {
    String[] paths = new String[fmobNodeInfoList.size()];
    return paths;
  }

  /**
   * Takes ArrayList parameters, so it overloads the base execute; Java picks it only when the
   * arguments' static types are ArrayList, and otherwise the base execute runs with the stubs
   * above.
   */
  public boolean execute(IRemoteDbConnection onlineConn,
    ArrayList<OnlineFmobInfo> fmobNodeInfoList,
    boolean audioOnly,
    ArrayList<IArchiveRestoreFileMobInfo> metadataFmobForAddFileMobList) throws CommandFailedException,
    OperationVetoException {
    s_logger.info("ArchiveFindOnlineMediaFilesStrategyMock::findAndVerifyMediaFilePath(" + onlineConn + ","
      + fmobNodeInfoList.size() + ")");

    // empty the list and report failure
    fmobNodeInfoList.clear();
    return false;
  }
}
