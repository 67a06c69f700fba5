/*
 * Contract for asset objects used in archiving, configured through setters for directories,
 * session, job, host, partition, resolution, destination free space and feature flags. execute
 * takes source and destination connections plus the database object, and postProcessing takes both
 * connections with their addresses and returns an int. Error codes, error and result strings are
 * read back through getters, while cleanup and setCancel are separate calls.
 */
package com.dratetro.dms.archivemgr.archive;

import com.dratetro.dms.archivemgr.db.IDbObject;
import com.dratetro.dms.archivemgr.db.IRemoteDbConnection;
import com.dratetro.dms.archivemgr.det.DETInterface;

import java.io.IOException;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.OperationVetoException;

/**
 * <b>
 *
 * An interface that all Asset Objects use for archiving
 *
 * </b>
 */
public interface ArchiveAssetInterface {

  public void setTempDirectory( final String temp_directory);

  public void setDestinationFolder(final String destination_folder);

  public void setSessionID(final String session_id); 

  public void setDETInterface(final DETInterface det);
	
  public void setSourceHost(final String source_host);

  public void setPartition(final String partition);

  public void setResolution(final String resolution);
	
  public void setJobID(final String job_id);
  
  public void setDestinationFreeDiskSpace(final long freeSpace);

  public void setIsEWCEnabled(final boolean isEWCEnabled);
  
  public void setSkipMotionEffect(final boolean skip);
  
  public String getLastErrorString();

  public String getResultString();

  public int getLastError();

  public void cleanup();

  public void setCancel();

  /**
   * Declares command, veto and I/O failures, so callers must handle all three.
   */
  public Object execute(final IRemoteDbConnection source, final IRemoteDbConnection destination, IDbObject object) throws CommandFailedException, OperationVetoException, IOException;

  public int postProcessing(final IRemoteDbConnection source, final IRemoteDbConnection destination, String sourceAddress, String destinationAddress) throws CommandFailedException, OperationVetoException;
}
