/*
 * Carries a DETFileMob's fields together with its file mob DbNode, an AAF path and a
 * partial-restore flag, and reports the node's name as the id required by FMobIDInfo.
 */
package com.dratetro.dms.archivemgr.restore;

import com.dratetro.dms.archivemgr.util.FMobIDInfo;
import com.dratetro.workgroup.abplugins.archivemgr.DETFileMob;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.DbNode;

/**
 * This class has all of DETFileMob fields, plus the DbNode and AAF file path.
 *
 */
public class RestoreDETFileMob extends DETFileMob implements FMobIDInfo {
	
	private DbNode filemob;
	private String FMOBaaf;
	private String fmobid;
	private boolean allowPartial;
	
	/**
	 * Fills the inherited fields with empty strings and zero size, and sets no AAF path and no
	 * partial flag. A null filemob fails on getName.
	 */
	RestoreDETFileMob(DbNode filemob) throws CommandFailedException {
		// initialize super class
		super("","","","","",0L);
		
		this.filemob = filemob;
		this.FMOBaaf = null;
		// The id is read once here, so getFMOBID returns the name as it was at construction.
		this.fmobid = filemob.getName();
		this.allowPartial = false;
	}
	
	/**
	 * Copies d's values through its getters and keeps no reference to d.
	 */
	RestoreDETFileMob(DETFileMob d, DbNode filemob, String FMOBaaf, boolean partial) throws CommandFailedException {
		// initialize super class
		super(d.getID(),d.getMediaFilename(),d.getSegment(),d.getFrameIndexFilename(),d.getResolution(), d.getFilesize());
		
		this.filemob = filemob;
		this.FMOBaaf = FMOBaaf;
		this.fmobid = filemob.getName();
		this.allowPartial = partial;
	}
	
	public DbNode getFilemob() {
		return filemob;
	}
	public String getFMOBaaf() {
		return FMOBaaf;
	}
	@Override
	public String getFMOBID() {
		return fmobid;
	}
	public boolean isAllowPartial() {
		return allowPartial;
	}
}
