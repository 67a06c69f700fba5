/*
 * Picks a folder that can take a given number of new files without exceeding a maximum entry
 * count, and creates it when needed. The path loses any "Creating" suffix. Its last backslash part
 * is taken as a host name, and the parent folder is searched for subfolders whose names begin with
 * that host name. The first one in sorted order that has room is used. If none has room, a new
 * name is made from the host name and one more than the highest numeric suffix seen.
 */
package com.dratetro.dms.archivemgr.util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CreateFolderWithMaxFileCountStrategy {

	private static final Logger s_logger = Logger.getLogger(CreateFolderWithMaxFileCountStrategy.class.getPackage().getName());
	
	private String stripCreatingFolder(final String folderPath) {
		int index = folderPath.indexOf("Creating");
		if (index != -1) {
			// Drops "Creating", the separator before it, and everything after it.
			return folderPath.substring(0, index - 1);			
		}
		else {
			return folderPath;
		}
	}
	
	protected String[] getSubDirListWithHostname(File hostnameDirParentFile, final String localHostName) {
		return hostnameDirParentFile.list(new localHostNameFilter(localHostName));
	}
	
	/**
	 * Counts every entry in the folder, files and subfolders alike; when File.list returns null
	 * the count is zero.
	 */
	protected int getSubDirListLength(File subDir, int index) {
		int result = 0;
		String[] entries = subDir.list();
		if (entries != null) {
			result = entries.length;
		}
		
		return result;
	}
	
	public String executeAux(String path, int numOfNewFiles, int maxFiles) {
		s_logger.info("CreateFolderWithMaxFileCountStrategy::execute(" + path + "," + numOfNewFiles + "," + maxFiles + ")");
		
		String newDir = null;
		String hostnameDir = stripCreatingFolder(path);
		// The part before the last backslash is the parent to search; the part after it is the
		// host name, which may end with a dot that is stripped next.
		File hostnameDirParentFile = new File(hostnameDir.substring(0, hostnameDir.lastIndexOf('\\')));
		String localHostNameWithDot = hostnameDir.substring(hostnameDir.lastIndexOf('\\') + 1);
		String localHostName = Util.stripLastDotFromHostName(localHostNameWithDot);		
						
		int maxFolderName = 0;
		try {
			String[] subDirList = getSubDirListWithHostname(hostnameDirParentFile, localHostName);
		    if (subDirList != null) {
		    	// Sorting makes the choice repeatable: the first folder with room in string order
		    	// wins, so "host.10" is checked before "host.2".
		    	Arrays.sort(subDirList);
		    	for (int i = 0; i < subDirList.length; i++) {
		    		File subDir = new File(hostnameDirParentFile.getAbsolutePath() + "\\" + subDirList[i]);
		    		int fileListLength = getSubDirListLength(subDir, i);
		    		// For example, with 95 entries, 5 new files and a maximum of 100, 95 + 5 <=
		    		// 100, so this folder is chosen.
		    		if (fileListLength + numOfNewFiles <= maxFiles) {
		    			newDir = subDir.getAbsolutePath();
		    			break;
		    		}
		    		// Only folders without room reach this point. A numeric suffix after the last
		    		// dot can raise the highest number seen, while a non-numeric suffix is logged
		    		// and skipped.
		    		try {
		    			String dirName = subDir.getName();
		    			s_logger.info("CreateFolderWithMaxFileCountStrategy::execute found " + fileListLength + " in " + subDir.getAbsolutePath());
		    			int dotIndex = dirName.lastIndexOf(".");
		    			if (dotIndex != -1) {
		    				String dirNameNumStr = dirName.substring(dotIndex + 1, dirName.length());
		    				int dirNameNum = Integer.parseInt(dirNameNumStr);
		    				s_logger.info("CreateFolderWithMaxFileCountStrategy::execute found dirNameNum=" + dirNameNum);
		    				if (dirNameNum > maxFolderName) {
		    					maxFolderName = dirNameNum;
		    					s_logger.info("CreateFolderWithMaxFileCountStrategy::execute found maxFolderName=" + maxFolderName);
		    				}
		    			}
		    		}
		    		catch(NumberFormatException e) {
		    			s_logger.log(Level.INFO, "CreateFolderWithMaxFileCountStrategy::execute caught exception", e);
		    		}
		    	}
		    }
		}
		catch (Exception e) {
			// Any other failure while listing is logged and ends the search, so a new folder name
			// is still formed below.
			s_logger.log(Level.SEVERE, e.getMessage(), e);
		}

		if (newDir == null) {
			// For example, full folders host.1 and host.3 give host.4; when no folders match, the
			// name is host.1.
			String newDirName = localHostName + "." + (maxFolderName+1);
			newDir = hostnameDirParentFile.getPath() + "\\" + newDirName;
		}
		
		s_logger.info("CreateFolderWithMaxFileCountStrategy::execute returns " + newDir);
		return newDir;
	}

	public String execute(String path, int numOfNewFiles, int maxFiles) {
		
		String newDir = executeAux(path, numOfNewFiles, maxFiles);		
		Util.createFolderIfNeeded(newDir);
		
		return newDir;
	}
	
	public final class localHostNameFilter implements FilenameFilter{
		private String localHostName;
		
		public localHostNameFilter(String localHostName) {
			this.localHostName = localHostName;
		}

		/**
		 * A name matches when it begins with the host name and is a directory, so both "host.2"
		 * and "hostx" match "host".
		 */
		public boolean accept(File dir, String name) {			
			File f = new File(dir.getAbsolutePath() + "\\" + name);
			return (name.startsWith(localHostName) && f.isDirectory());
		}
		
	}
}
