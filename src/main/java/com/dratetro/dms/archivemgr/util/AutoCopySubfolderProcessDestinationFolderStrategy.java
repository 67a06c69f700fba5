/*
 * Destination-folder strategy that moves the leading folders of a non-empty moniker into the
 * destination folder and reduces a non-empty mobid to its last path part.
 */
package com.dratetro.dms.archivemgr.util;

import java.util.logging.Logger;

public class AutoCopySubfolderProcessDestinationFolderStrategy extends DefaultProcessDestinationFolderStrategy 
							implements IProcessDestinationFolderStrategy 
{
	private static final Logger s_logger = 
			Logger.getLogger(AutoCopySubfolderProcessDestinationFolderStrategy.class.getPackage().getName());

	@Override
	public void execute(String folderPath, String moniker, String mobid) 
	{
		s_logger.info(jobID + " AutoCopySubfolderProcessDestinationFolderStrategy(" + folderPath + "," + moniker + "," + mobid + ")");
		destinationFolder = (folderPath == null ? "" : folderPath);
		this.moniker = moniker;
		this.mobid = mobid;
		destinationFolder = destinationFolder.trim();
		destinationFolder = destinationFolder.replace('\\', '/');

		// Unlike the default strategy, nothing checks whether the mobid is valid; each name is
		// processed whenever it is non-empty, and a null one stays null.
		if (moniker != null && moniker.length() > 0)
			this.moniker = findAdditionalDestinationFolderPath(moniker);
		
		if (mobid != null && mobid.length() > 0)
			this.mobid = stripAdditionalFolderPath(mobid);
	}

}
