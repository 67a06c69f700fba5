/*
 * Turns a folder path into a dated subfolder path and creates that folder. Any trailing part that
 * starts at "Creating" is dropped, then today's date is appended as year, month and day folders
 * separated by backslashes.
 */
package com.dratetro.dms.archivemgr.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Logger;

public class CreateFolderWithDateStrategy 
{
	private static final Logger s_logger = Logger.getLogger(CreateFolderWithDateStrategy.class.getPackage().getName());

	private String stripCreatingFolder(final String folderPath)
	{
		int index = folderPath.indexOf("Creating");
		if (index != -1)
		{
			// index - 1 also drops the separator just before "Creating"; for example,
			// D:\arch\host\Creating becomes D:\arch\host.
			return folderPath.substring(0, index - 1);			
		}
		else
		{
			return folderPath;
		}
	}
	
	public CreateFolderWithDateStrategy()
	{		
	}

	public String formatPath()
	{
		Date dNow = new Date();
		SimpleDateFormat ft = new SimpleDateFormat ("yyyy\\MM\\dd");		
		return ft.format(dNow);
	}
	
	protected String executeAux(String path)
	{
		s_logger.info("CreateFolderWithDateStrategy::execute(" + path + ")");
		String newDir = null;
		String hostnameDir = stripCreatingFolder(path);
		newDir = hostnameDir + "\\" + formatPath();
		s_logger.info("CreateFolderWithDateStrategy::execute returns " + newDir);
		return newDir;
	}
	
	public String execute(String path)
	{
		String newDir = executeAux(path);		
		Util.createFolderIfNeeded(newDir);
		return newDir;
	}
}
