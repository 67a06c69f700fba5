/*
 * Declares the native methods of the DET library together with its operation-type codes. A session
 * is handle-based: init returns a handle, and that handle is passed to Start, Stop, Cancel,
 * GetStatus, getResult and GetLastError. The vendor library is loaded by path before use and
 * released with UnloadVendorLibrary. The other natives take XML file names or paths and return
 * arrays or codes. The two MXF conversion methods are synchronized, so each DET instance runs only
 * one of them at a time.
 */
package com.dratetro.dms.archivemgr.det;

public class DET
{
	/**
	 * Operation types; the values are the same as the DETPush to DETMove constants in
	 * DETInterface.
	 */
	public static final int DETPush = 0;
	public static final int DETPull = 1;
	public static final int DETRemove = 2;
	public static final int DETIterate = 3;
	public static final int DETMove = 4;
	
	public native String findXmlname();

	public native String findDllname();

	/**
	 * Both variants take the full path of the vendor library file and return an int status.
	 */
	public native int LoadVendorLibrary(String dllfullpath);
	public native int LoadVendorLibrary64(String dllfullpath);

	public native void UnloadVendorLibrary();

	/**
	 * Returns the session handle that every method taking hDet expects.
	 */
	public native long init();

	public native String getResult(long hDet);

	/**
	 * Starts the session for the given handle with a priority and the XML file name that holds the
	 * commands.
	 */
	public native int Start(long hDet, int nPriority, String xmlname);

	public native int Stop(long hDet);

	public native int Cancel(long hDet);

	/**
	 * Returns the status of the session as an array of strings.
	 */
	public native String[] GetStatus(long hDet);

	public native String GetLastError(long hDet, int errorcode);
	
	public native String[][] getMasterMobIDList(String xmlname);
	public native String[][] getMasterMobIDListSkipMotionEffect(String xmlname);
	public native String[][] getFileMobFrameIndexAndSegmentList(String xmlname, int frameRate, Object[] ignoreFMOBIDs, Object[] ignoreMMOBIDs, Object[] mmobOffsets, Object[] ignoreEmStringListArray);
	public native String[][] getMasterMobSegmentListWithNames(String xmlname);
	/**
	 * The JVM holds this instance's monitor for the whole native call, so a second conversion on
	 * the same DET object waits.
	 */
	public synchronized native int MXFConvert(String xmlname);
	public synchronized native int MXFConvertAudioRate(String xmlname, boolean excludeMXFBWAVPCMDataKLVPacket);
	public native long getFreeSpaceFromWorkspaceNative(String server, String user, String password, String workspace);	
	

	public native int updateNetworkLocators(String xmlfile, String newPath, String[] filemobids, String[] filemobFns);

	public native String[] buildOneMediaFile(String strSourceMob, String strFileName, String strUserName, String strAccessKey,
			String strBandwidthClass, String strFileNameBase, String strExtension, String strOptions, String strFormat, String nLimit,
			String strStartFrame, String strEndFrame, String flag, String dataJSONString, String strExtra);

	public native String[] createPartialMediaWithName(String srcFn, String track, String displayName,
			String tapeName, String tmpMediaDir, String metadata, String NETL, int startFrameOffset, int inStr,
			int outStr, int handle);

	public native String[] createPartialMediaUsingFile(String sourceFile, String sourceMobId, String userName, int nStartFrame,
			int nEndFrame, int nFlagValue);

	public native String getNETL(String fmobid);
	public native int markEWCComplete(String aafFile, String outputFn);

	public native String getFileMobOffset(String fmobID);
	public native int generateFrameIndex(String sourceFn, String frameIndexFn);	
	public native String getPartialMediaOriginalFMOBID(String pFilePath);
}
