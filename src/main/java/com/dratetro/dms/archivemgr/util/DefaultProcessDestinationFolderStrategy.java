/*
 * Normalizes a destination folder path and picks the asset name out of either the mobid or the
 * moniker. execute must run before the getters give useful values. It trims the folder and turns
 * backslashes into forward slashes. It then keeps only the last slash-separated part of the mobid
 * when Util.isValidMobID accepts it, and otherwise of the moniker.
 * findAdditionalDestinationFolderPath, which the auto-copy subclass uses, also appends the leading
 * parts to destinationFolder.
 */
package com.dratetro.dms.archivemgr.util;

import java.util.logging.Logger;

public class DefaultProcessDestinationFolderStrategy implements	IProcessDestinationFolderStrategy 
{
	private static final Logger s_logger = Logger.getLogger(DefaultProcessDestinationFolderStrategy.class.getPackage().getName());
	
	protected String destinationFolder;
	protected String mobid = "";
	protected String moniker = "";
	protected String jobID = "";

	public void execute(String folderPath, String moniker, String mobid) 
	{
		destinationFolder = (folderPath == null ? "" : folderPath);
		this.moniker = moniker;
		this.mobid = mobid;
		destinationFolder = destinationFolder.trim();
		destinationFolder = destinationFolder.replace('\\', '/');

		// Only one of the two names is stripped; the other stays as passed.
		if (!Util.isValidMobID(mobid))
		{
			if (moniker != null)
			{
				this.moniker = stripAdditionalFolderPath(moniker);
			}
		}
		else
		{
			this.mobid = stripAdditionalFolderPath(mobid);
		}		
	}

	protected String stripAdditionalFolderPath(String folderPathWithAsset)
	{
		s_logger.info(jobID + " stripAdditionalFolderPath, folderPathWithAsset=" + folderPathWithAsset + ",destinationFolder=" + destinationFolder);
		String asset = folderPathWithAsset;
		// For example, "a/b/clip" gives "clip", and a name without '/' comes back unchanged.
		String[] pathArray = folderPathWithAsset.split("/");
		if (pathArray.length > 1)
		{
			asset = pathArray[pathArray.length - 1];
		}
		s_logger.info(jobID + " stripAdditionalFolderPath, after asset=" + asset + ",destinationFolder=" + destinationFolder);
		return asset;
	}
	
	protected String findAdditionalDestinationFolderPath(String folderPathWithAsset)
	{
		s_logger.info(jobID + " findAdditionalDestinationFolderPath, folderPathWithAsset=" + 
				folderPathWithAsset + ",destinationFolder=" + destinationFolder);
		
		String asset = folderPathWithAsset;
		
		// if there's '/' in name, we take the last one which is the asset name.
		// otherwise, we use the name as asset
		String[] pathArray = folderPathWithAsset.split("/");
		if (pathArray.length > 1)
		{
			for(int i =0; i<pathArray.length-1; ++i)
			{
				// With destination "/vol" and "a/b/clip", the folder becomes "/vol/a/b"; each call
				// appends again, so this must run once per execute.
				destinationFolder += "/" + pathArray[i]; 
			}			
			asset = pathArray[pathArray.length - 1];
		}

		s_logger.info(jobID + " findAdditionalDestinationFolderPath, after asset=" + 
				asset + ",destinationFolder=" + destinationFolder);

		return asset;
	}
	
	public void setJobID(String jobID)
	{
		this.jobID = jobID;
	}
	
	public String getDestinationFolder() {
		return destinationFolder;
	}

	public String getMobid() {
		return mobid;
	}

	public String getMoniker() {
		return moniker;
	}
}
