/*
 * Runs as a timer task that moves one asset between two servers. It logs into the source host,
 * resolves the node and checks its AAF out into the temp directory. It then logs into the
 * destination host and checks the AAF in there. Failures are not thrown: the last exception is
 * kept in a static field shared by all instances, and any connection that was opened is logged out
 * at the end.
 */
package com.dratetro.dms.copymedia;

import com.dratetro.dms.archivemgr.db.DefaultDbObjectNode;
import com.dratetro.dms.archivemgr.db.IDbOperations;
import com.dratetro.dms.archivemgr.db.IRemoteDbConnection;
import com.dratetro.dms.archivemgr.db.RemoteDbConnection;
import com.dratetro.dms.archivemgr.util.Util;

import java.util.ArrayList;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.nxn.JXDK.DbNode;
import net.nxn.JXDK.Node;

public class CopyAvidAssetCheckinTimerTask extends TimerTask
{
private static final Logger s_logger = Logger.getLogger(CopyAvidAssetCheckinTimerTask.class.getPackage().getName());

private IDbOperations dbOp = null;
private String jobID = null;
private String id = null;
private String tmpDir = null;
private String sourceHost = null;
private String destHost = null;
private String username = null;
private String password = null;
private String projectName = null;
/**
 * Static, so successive or concurrent tasks overwrite one another's result. Null after a run means
 * nothing was thrown, even if a login failed and nothing was checked in.
 */
private static Exception exceptionFromLastRun = null;

private String destinationFolder = null;
/**
 * Shared by all instances and used as the suffix of kept AAF copies, for example file.aaf.0, then
 * file.aaf.1.
 */
private static int count = 0;
/**
 * System property name; only the exact value "true" turns on keeping the copies.
 */
private static String COPY_AAF_INTERVAL_KEEP = "com.dratetro.dms.CopyMediaAvidAssetImpl.CopyAAFIntervalKeep";
	
public CopyAvidAssetCheckinTimerTask(IDbOperations dbOp, String aafid, String jobID, String tempDir, 
		String username, String password, String sourceHost, String projectName, String destinationHost,
		String destinationFolder)
{
	this.jobID = jobID;
	this.dbOp = dbOp;
	this.id=aafid;
	this.tmpDir=tempDir;
	this.sourceHost=sourceHost;
	this.destHost=destinationHost;
	this.username= username;
	this.password=password;
	this.projectName=projectName;
	this.destinationFolder=destinationFolder;
}

public static Exception getExceptionFromLastRun()
{
	return exceptionFromLastRun;
}

/**
 * Transfers the AAF from the source host and checks it in on the destination host
 */
@Override
public void run()
{
	// Cleared first so that a caller reading getExceptionFromLastRun sees only this run's failure.
	exceptionFromLastRun = null;
	AAFTransport();
}

protected void AAFTransport()
{
	IRemoteDbConnection srcConn = null;
	IRemoteDbConnection destConn = null;
	
	try
	{
		srcConn = new RemoteDbConnection();
		s_logger.info(this.jobID + " CopyAvidAssetCheckinWorker::AAFTransport(), init connection to " + this.sourceHost + ",projectName=" + this.projectName);
		srcConn.init(this.sourceHost, projectName);
		s_logger.info(this.jobID + " CopyAvidAssetCheckinWorker::AAFTransport(), logging to " + this.sourceHost + " using (" + this.username + ",****)");
		
		// A failed login skips the whole transfer without recording an exception.
		if(srcConn.login(this.username, this.password,"nxncrypt"))
		{	
			s_logger.info(this.jobID + " Login succeeded("+this.username+") and resolving ,id="+this.id);
			Node target_node = (Node) Util.checkoutWithRetry(srcConn, this.id,"","node");
	       	// A node that does not resolve also ends the run with no checkin and no recorded
	       	// error.
	       	DbNode node = Util.resolveDbNode(target_node);
			if(node!=null){
				String aafFile=(String)Util.checkoutWithRetry(node, this.tmpDir,"aaf");
				s_logger.info("CopyAvidAssetCheckinWorker, checking out AAF="+aafFile);
				
				destConn = new RemoteDbConnection();
				s_logger.info(this.jobID + " CopyAvidAssetCheckinWorker::AAFTransport(), init connection to " + this.destHost + ",projectName=" + this.projectName);
				// The destination database is derived from the job and the destination folder,
				// while the source connection uses projectName.
				destConn.init(this.destHost, Util.getDestinationDbName(this.jobID, this.destinationFolder));
				s_logger.info(this.jobID + " CopyAvidAssetCheckinWorker::AAFTransport(), logging to " + this.destHost + " using (" + this.username + ",****)");
				if(destConn.login(this.username, this.password,"nxncrypt"))
				{	
					this.dbOp.checkinAMWithRetry(new DefaultDbObjectNode(node), aafFile, null, new ArrayList(), 
							this.sourceHost, destConn, this.destinationFolder, true); 
					//optionally keep a numbered copy of each checked-in AAF
					String copyAAFIntervalStr = System.getProperty(COPY_AAF_INTERVAL_KEEP);
					s_logger.info(this.jobID + " copyAAFIntervalStr=" + copyAAFIntervalStr);
					if(copyAAFIntervalStr!=null && copyAAFIntervalStr.equals("true")){
						// The post-increment uses the old value, so the first kept copy gets the
						// suffix .0.
						String copiedAAFFile = aafFile + "." + count++;
						s_logger.info(this.jobID + " copying aaf from " + aafFile +"->" + copiedAAFFile);
						Util.copyFileIgnoreException(aafFile, copiedAAFFile);
					}
				}
			}
		}
	} catch(Exception e){
		// Any exception from checkout, login or checkin ends the run here and is stored instead of
		// escaping run, which would cancel the owning Timer.
		exceptionFromLastRun = e;
		s_logger.log(Level.SEVERE, "failed to checkout and checkin to chained ingest destination", e);
	} finally {
		// Logout runs even after a failure; destConn is still null when the run stopped before the
		// destination connection was created.
		if (srcConn != null) {
			Util.noExceptionLogout(srcConn);
			srcConn = null;
		}
		if (destConn != null) {
			Util.noExceptionLogout(destConn);
			destConn = null;
		}
	}
}

}
