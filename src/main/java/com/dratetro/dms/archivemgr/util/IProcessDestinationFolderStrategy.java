/*
 * Runs for a job, moniker path and repository path, then exposes the destination folder, mob ID
 * and moniker.
 */
package com.dratetro.dms.archivemgr.util;

public interface IProcessDestinationFolderStrategy
{
    public void execute(String jobID, String monikerPath, String repositoryPath);
    public void setJobID(String jobID);
    public String getDestinationFolder();
    public String getMobid();
    public String getMoniker();	
}
