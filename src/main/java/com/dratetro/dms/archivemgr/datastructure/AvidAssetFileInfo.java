package com.dratetro.dms.archivemgr.datastructure;

import com.dratetro.workgroup.abplugins.metadata.locator;

import java.util.ArrayList;
import java.util.List;

import net.nxn.common.Pair;

/**
 * Holds the AAF file and the MXF files with their locators for an asset.
 */
public class AvidAssetFileInfo {
	/**
	 * aafFile starts null. mxfFiles starts empty, never null, so callers can add to it directly.
	 */
	public Pair<String, String> aafFile;
	public List<Pair<String, locator>> mxfFiles = new ArrayList<Pair<String, locator>>();	
}
