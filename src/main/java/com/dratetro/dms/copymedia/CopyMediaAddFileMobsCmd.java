package com.dratetro.dms.copymedia;

import com.dratetro.dms.archivemgr.util.IArchiveRestoreFileMobInfo;
import com.dratetro.dms.archivemgr.util.RelinkFileMobsCmd;
import com.dratetro.dms.archivemgr.util.Util;
import com.dratetro.workgroup.abplugins.metadata.locator;
import com.dratetro.workgroup.abplugins.util.AvPropertyKeys;

import java.util.List;
import java.util.logging.Logger;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.OperationVetoException;
import net.nxn.JXDK.connection.PropertyList;

public class CopyMediaAddFileMobsCmd extends RelinkFileMobsCmd
{
/**
 * Logging variable
 */
private static final Logger s_logger = Logger.getLogger (CopyMediaAddFileMobsCmd.class.getPackage().getName()); 

private static final String NEARLINE_ARCHIVEFILE = "2";
private List<String> mediaDestFolderList=null;
protected String jobID;
protected String workspace=null;
//whether this is for EWC
protected boolean isEWC=false;

	/**
	 * Static and shared by all instances. Each constructor re-puts the same key, overwriting it
	 * with the same empty value.
	 */
	private static PropertyList FMOBPropertyList = new PropertyList();

	
	/**
	 * Constructor
	 */
	public CopyMediaAddFileMobsCmd(String jobID, List<String> mediaDestFolderList, String workspace)
	{
		super();
		FMOBPropertyList.put(AvPropertyKeys.FILEMOBAFFINITYDIRECT,"");
		this.mediaDestFolderList=mediaDestFolderList;
		this.jobID=jobID;
		this.workspace=workspace;

	}

	/**
	 * To be consistent with ingest, also add workgroup property to masterclip node
	 *   so that it can be quickly filtered in the query. 
	 */
	 @Override
	 protected PropertyList addMasterMobProperty(){
		 PropertyList pList = new PropertyList();
		 // The workspace is put as given, including null when constructed with null.
		 pList.put(AvPropertyKeys.WORKSPACE, this.workspace);
		 s_logger.fine(this.jobID + " CopyMediaAddFileMobsCmd::addMasterMobProperty::put(" +
						AvPropertyKeys.WORKSPACE.getPropertyName() + ", " + this.workspace + " )");
		 return pList;
	 }
	 
		/**
		 * Add properties to the FileMob Node
		 */
		@Override
		protected void createFileMobProperties(IArchiveRestoreFileMobInfo archiveFileMob, PropertyList pList) throws CommandFailedException, OperationVetoException{
			// File mobs that already exist get no properties at all, neither the base ones nor the
			// EWC locator and status.
			if (!archiveFileMob.isAlreadyExists()){
				locator loc = archiveFileMob.getLocator();
				super.createFileMobProperties(archiveFileMob, pList);
				//for EWC, we put the dest filepath here
				if(this.isEWC){
					String destFn=loc.getLocator();
				// With an empty folder list, the source locator path is used unchanged. Otherwise
				// each file mob gets a distinct path across the listed folders.
				if(mediaDestFolderList.size() > 0){
						//sometimes there are multiple filemob in one masterclip, all of then will fail online checkin, due to MultiFileMobOverwriteCheck.xml failure
						//so, we must make all of them goes to different destination folder
						destFn=Util.generateUniqueFilepathOnExt(this.mediaDestFolderList, loc.getLocator());
					}
					pList.put(AvPropertyKeys.FILE_MOB_LOCATORDIRECT, destFn);
					s_logger.fine("CopyMediaAddFileMobsCmd::createFileMobProperties::put(" + AvPropertyKeys.FILE_MOB_LOCATORDIRECT.getPropertyName() + ", " + destFn + ")");
					//to indicate the EWC is archived, otherwise, when user performs EWC AAF export, EWC AAF creation will fail
					pList.put(AvPropertyKeys.FILEMOBSTATUS, "0");
					s_logger.fine("CopyMediaAddFileMobsCmd::createFileMobAux::put(" + AvPropertyKeys.FILEMOBSTATUS.getPropertyName() + ", " + 0 +")");
				}
			}else{
				s_logger.fine("CopyMediaAddFileMobsCmd::createFileMobProperties already exists and do not update metadata");
			}
		}
	
	/**
	 * Must be set before the command runs. It defaults to false, which skips the EWC locator and
	 * status.
	 */
	public void setIsEWC(boolean val){
		this.isEWC=val;
	}
}
