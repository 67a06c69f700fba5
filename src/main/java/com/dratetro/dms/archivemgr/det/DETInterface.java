package com.dratetro.dms.archivemgr.det;

import com.dratetro.dms.archivemgr.util.BuildMediaFileInfo;
import com.dratetro.dms.archivemgr.util.FmobInfo;
import com.dratetro.dms.archivemgr.util.IMediaIndexGenerationInfo;
import com.dratetro.dms.archivemgr.util.MmobCutInfo;
import com.dratetro.dms.archivemgr.util.MmobInfo;
import com.dratetro.workgroup.abplugins.metadata.locator;

import java.util.ArrayList;
import java.util.List;

import net.nxn.JXDK.CommandFailedException;

/**
 * Interface that defines the methods that must be implemented by concrete implementations.
 * @see DETImpl
 * 
 */

public interface DETInterface
{
    // constants for these highly sensitive arrays need to match these values at the native c layer.
	public static final int DETPush = 0;
	public static final int DETPull = 1;
	public static final int DETRemove = 2;
	public static final int DETIterate = 3;
	public static final int DETMove = 4;
	/**
	 * No matching constant exists in DET's operation codes, which stop at DETMove.
	 */
	public static final int DETEWC = 100;
	
	// Don't modify these returned error numbers without updating
	// "(LPCWSTR lperror_message)" errormessages()" in the d.e.t c++ project.
	// Also it needs to match with the native ARRAY "conversion_error_message_array".
	public static final int keNoError = 0; // set by cleanup (use the setup for specifics) and stop (use the current error)
											// for valid finish of session started with start
	public static final int keUnimplemented = 1;
	public static final int keCancel = 2; // some read/write operations fail (at least), returning this code,
											// if another thread is clearing the molecule handle while this one
											// was in the midst of some other read. the entire call then fails
											// and we get this code
	public static final int keNetwork = 3; // some kind of network glitch that will not permit further communication
											// with opr server
	public static final int keInternalError = 4; // something the d.e.t. thread or a worker thread encounters
													// that it shouldn't, or the impossible is detected
													// will be ducked for all conditions with screaming debug trace
													// distinguished only by numeric reason
													// within the message
	public static final int keInvalidXML = 5; // from scanning or parsing an xml doc with d.e.t. commands and
												// data
	public static final int keDiskFull = 6; // no space anywhere (in opr or local (scratch drive?) region)
	/**
	 * Codes without a description here still have to line up with the native message array.
	 */
	public static final int keNotSuspended = 7;
	public static final int keNotRunning = 8;
	public static final int keMissingFile = 9; // fmd file, source media, or any other required resource unavailable
	public static final int keNoTransaction = 10;
	public static final int keIterationFinished = 11; // we're done but this is a non error
	public static final int keSessionFailed = 12; // operation was attempted but some part or all of it failed
	public static final int kePartialTransfer = 13; // interruption in network or disk read or write, or anything where bytes made it through but this
											// resulted in mismatched file sizes
	public static final int keVendorFailedToStart = 14; // for fat dlls. vendordlls are separate object that act as
														// module loaded at runtime and function
														// pointers to their external access points supplied to d.e.t
	public static final int keVendorTerminated = 15; // unsafe, because we can't do much with this
														// (except avoid handling a socket corrupted by an
														// in-progress write).
														// vendor called at least once but this call failed
														// and no more calls to said vendor will succeed
														// for this session.
	public static final int keBufferTooSmall = 16; // something to be passed into the d.e.t. thread cannot be
													// managed because its static size (array or other code)
													// exceeds a small boundary we're always required to enforce
													// use
													// for strings from caller too big for error report box
	public static final int keNotInitialized = 17;// for commands accepted only if eDETOperation.eInitdmgr is valid
	public static final int keAccessDenied = 18;// User does not have access to the object
	public static final int keSharingViolation = 19;

	// used by the native layer when an error can't be mapped to the constants above
	public static final int amInternalError = -99;
	
	// run states returned by GetStatus
	public static final int krsIdle = 0;
	public static final int krsRun = 1;
	public static final int krsPause = 2;
	public static final int krsUnknown = 3;
	public static final int krsCancel = 4;
	public static final int krsFinish = 5;
	public static final int krsNone = 6;
	
 	String getVendorXML();
	int Start(int type, String xml);
	int Stop();
	int Cancel();
	String GetStateString(int nState);
	DETStatus GetStatus();
	/**
	 * Error codes passed here and to GetErrorString are the ke values above, so these numbers must
	 * stay in step with the native error table.
	 */
	DETStatus GetStatusWithErrorCode(int errorCode);
	String GetErrorString(int nErrorcode);
	
	/**
	 * Return an XML that represents the results of the DET archive|tape operation. 
	 */
	String getResult();
	
	/**
	 * Unlike LoadNativeLibraryOnly, this also creates a DET instance.
	 */
	public void LoadNativeLibrary() throws CommandFailedException;
	// loads only the corresponding DLL, without creating a new instance of DET DLL.
	public void LoadNativeLibraryOnly() throws CommandFailedException;
	
	public void Destroy();
	public boolean isStartSent();
	
	/**
	 * Force DE^T to use the 64bit server regardless. If it fails you want an error and not silently to call to the 32bit server.
	 * @param force64bit true for force the use of the 64bit DE^T server. 
	 * by default false which will allow the client side to choose based on what OS is used.
	 */
	public void setForce64bit(boolean force64bit);

	public ArrayList<MmobInfo> getMasterMobList(String xmlname);
	public ArrayList<MmobInfo> getMasterMobListSkipMotionEffect(String xmlname);
	/**
	 * @param xmlname Title of xml
	 * @param frameRate frame rate used for the index generation
	 * @param infoList media index generation info
	 * @return The list containing info about all segments of every fmobs involved in one or more mmob.
	 */
	public ArrayList<FmobInfo> getFileMobFrameIndexAndSegmentList(String xmlname, int frameRate, List<? extends IMediaIndexGenerationInfo> infoList);
	public ArrayList<MmobCutInfo> getMasterMobCutList(String xmlname);
	public ArrayList<MmobCutInfo> getMasterMobSegmentListOMF(String xmlname);

	public int updateNetworkLocators(String aafFilepath, String newPath, ArrayList<locator> locList);

	/**
	 * 
	 * @param servername
	 * @param username
	 * @param password
	 * @param workspacename
	 * @return
	 * @throws CommandFailedException if there is an error code returned by C++.
	 */
	long getFreeSpaceFromWorkspace(String servername, String username, String password, String workspacename) throws CommandFailedException;

	/**
	 * Creates a partial media file for the given frame range.
	 * 
	 * @return the created partial media result
	 */
	PartialMediaResultWithFmobID createPartialMediaFileWithName(String sourceMobId,String mediaDir, String fileName,  String options, String mediaType, String filterOption,String indexPath, int format, int startFrameFile,
			int endFrameFile, int nFlagValue);

	/**
	 * @param sourceMobId
	 *            mob id of the source.
	 * @param sourceFile
	 *            Input source file.
	 * @param userName
	 *            user name.
	 * @param nStartFrame
	 *            Enumerated value for start frame
	 * @param nEndFrame
	 *            Enumerated value for end frame
	 * @param nFlagValue
	 *            what to do with redundant frames in relation to nStartFrame and nEndFrame
	 * @return the created partial media result
	 */
	PartialMediaResultWithFmobID createPartialMediaFileUsingFile(String sourceMobId, String sourceFile,  String userName, int nStartFrame, int nEndFrame,
			int nFlagValue);

	/**
	 * Get Network locator from file-mob
	 * 
	 * @param mobID
	 * @return serializedDMNetworkLocators which is string contains network locator objects
	 */
	public String getNetworkLocator(String mobID);

	public int markClipsEWCComplete(String aafFile, String outputFn);

	/**
	 * 
	 * get Mobs file offset
	 * 
	 * @param fileName
	 *            Full path of the file
	 * @return the file offset.
	 */
	long getFileMobOffsetFromFile(String fileName);

	String getPartialMediaOriginalFMOBID(String segmentFilePath);

	PartialMediaResultWithFmobID buildOneMediaFile(String xml, BuildMediaFileInfo buildMediaFileInfo,String plgName);
	
	public int MXFConvertInterface(String xml);
	public boolean MXFConvertAudioRateInterface(String xml, boolean mxfAudioRate);
}
