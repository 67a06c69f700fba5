/*
 * Wraps a native DET handle and a vendor library behind DETInterface, and turns native error codes
 * and run states into archive plugin values. LoadNativeLibrary must run before the vendor is used:
 * it loads the ArchiveMgr library, asks det for the vendor library name and XML file, parses that
 * file into vendorXML and loads the vendor library; Destroy unloads it and empties dllname. Start
 * stores a det.init handle in nativeObj, which Stop, Cancel, the status methods, GetErrorString
 * and getResult check first, returning fixed values when it is 0. The other methods pass AAF, OMF
 * and media file work to det and turn the returned string arrays into info objects. Many calls
 * lock the DefaultDETImpl class, and dllname and vendorXML are static and shared by all instances.
 */
package com.dratetro.dms.archivemgr.det;

import com.dratetro.dms.archivemgr.util.ArchiveRestoreErrorCodes;
import com.dratetro.dms.archivemgr.util.BuildMediaFileInfo;
import com.dratetro.dms.archivemgr.util.FmobInfo;
import com.dratetro.dms.archivemgr.util.IMediaIndexGenerationInfo;
import com.dratetro.dms.archivemgr.util.MmobCutInfo;
import com.dratetro.dms.archivemgr.util.MmobInfo;
import com.dratetro.dms.archivemgr.util.Util;
import com.dratetro.workgroup.abplugins.metadata.locator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.platform.PlatformManager;

/**
 * @cm$.file
 *   Default DET Implementation
 *
 *   This class implements the DET interface using the native DET interface and a third party vendor implementation  
 * @cm$
 */

public class DefaultDETImpl implements DETInterface {
	private static final Logger s_logger 	= Logger.getLogger(DefaultDETImpl.class.getPackage().getName());

	/**
	 * Handle returned by det.init in startHelper; 0 means no native object yet. Each Start call
	 * replaces it with a new handle.
	 */
	protected long nativeObj = 0;
	
	/**
	 * Name of the loaded vendor library, shared by every instance. It is set by loadVendorDll and
	 * emptied by Destroy and by a failed LoadNativeLibrary.
	 */
	protected static	String dllname = new String();
	/**
	 * Text parsed from the vendor XML file during LoadNativeLibrary. It stays empty until then and
	 * is shared by every instance.
	 */
	protected static	String vendorXML = new String();
	/**
	 * Per-instance native bridge that every native call goes through; setDet can replace it.
	 */
	protected  			DET det       = new DET();
	/**
	 * Becomes true only when Start converts the native result to 0. Stop calls det.Stop only while
	 * it is true, then clears it.
	 */
	protected  			boolean isStartSent = false;
	/**
	 * Chooses LoadVendorLibrary64 over LoadVendorLibrary in loadVendorDll, so it must be set
	 * before the vendor library is loaded.
	 */
	protected  			boolean force64bit = false;
	/**
	 * Lock held by Start around startHelper, so native objects are created and started one at a
	 * time.
	 */
	private static 		Boolean vendorMutex = false;
	
	public boolean isForce64bit() {
		return force64bit;
	}

	@Override
	public void setForce64bit(boolean force64bit) {
		this.force64bit = force64bit;
	}

	@Override
	public boolean isStartSent() {
		return isStartSent;
	}


	public DefaultDETImpl(){
		isStartSent=false;
	}

	
	/**
	 * Native DET result codes. convertErrorCodes treats only keNoError and keIterationFinished as
	 * success; every other value becomes getDefaultErrorCode().
	 */
	public static final int keNoError            = 0; /* 0 */
	public static final int keUnimplemented      = 1; /* 1 */
	public static final int keCancel             = 2; /* 2 */
	public static final int keNetwork            = 3; /* 3 */
	public static final int keInternalError      = 4; /* 4 */
	public static final int keInvalidXML         = 5; /* 5 */
	public static final int keDiskFull           = 6; /* 6 */
	public static final int keNotSuspended       = 7; /* 7 */
	public static final int keNotRunning         = 8; /* 8 */
	public static final int keMissingFile        = 9; /* 9 */
	public static final int keNoTransaction      = 10; /* 10 */
	public static final int keIterationFinished  = 11; /* 11 */	// No more results - no error occured
	public static final int keSessionFailed      = 12; /* 12 */
	public static final int kePartialTransfer    = 13; /* 13 */
	public static final int keVendorFailedToStart = 14; /* 14 */
	public static final int keVendorTerminated	 = 15; /* 15 */

	/**
	 * Value that getFreeSpaceFromWorkspaceNative returns on failure; getFreeSpaceFromWorkspace
	 * compares against it.
	 */
	public static final int amInternalError			= -99;
	
	/**
	 * Native run states that convertRunState maps into the plugin state passed to DETStatus.
	 */
	public static final int krsIdle               = 0;
	public static final int krsRun                = 1;
	public static final int krsPause              = 2;
	public static final int krsUnknown            = 3;
	public static final int krsCancel             = 4;
	public static final int krsFinish             = 5;
	public static final int krsNone               = 6;

	/**
	 * Subclasses may override this. It supplies the code for every failing native result and the
	 * fallback state used by GetStatus.
	 */
	protected		int getDefaultErrorCode() {
		return ArchiveRestoreErrorCodes.FAILURE_IN_NATIVE_CODE;
	}
	
	/**
	 * Collapses every native code into 0 or one failure code. For example keDiskFull (6) becomes
	 * getDefaultErrorCode() and keIterationFinished (11) becomes 0, so the specific native reason
	 * can only be read through GetErrorString.
	 */
	public				int convertErrorCodes(int DETError) {
		s_logger.info("DET::ConvertErrorCodes got native error code=" + DETError);

		//
		// convert DET Errors to Archive plugin errors. for no-zero values
		//
		int amError=-1;
    	
		if((DETError != keNoError) && (DETError != keIterationFinished)){
			amError =  getDefaultErrorCode();
		}else{
			amError = 0;
		}

		return amError;
	}
/**
 * Run and Idle give 1, Finish and None give 2, and Cancel, Unknown, Pause and any unlisted value
 * give the caller's errorCode. For example, state 4 (krsCancel) with errorCode 7 returns 7.
 */
public				int convertRunState(int DETRunState, int errorCode)
	{
		int rs=-1;
		switch(DETRunState)
		{
		case krsRun:
			rs=1;
			break;
		case krsIdle:
			rs=1;
			break;
		case krsCancel:
			rs=errorCode;
			break;
		case krsUnknown:
			rs=errorCode;
			break;
		case krsPause:
			rs=errorCode;
			break;
		case krsFinish:
			rs=2;
			break;
		case krsNone:
			rs=2;
			break;
		default:
			rs=errorCode;
			break;
		}
		return rs;
	}

	
	/**
	 * Returns an empty string until LoadNativeLibrary has parsed the vendor XML.
	 */
	public String getVendorXML(){
		return vendorXML;
	}

	public int Start(int type, String xml) {
		synchronized (vendorMutex) {
			return startHelper(type, xml);
		}
	}
	
	
	/**
	 * Returns the converted Start code, or -1 when det.init gives 0 or anything throws. The new
	 * handle stays in nativeObj even when Start fails, so later Stop or Cancel calls reach the
	 * native object.
	 */
	protected int startHelper(int type, String xml) {
	    try {
	    	
	    	nativeObj = det.init();

	    	if (nativeObj !=0) {
	    		s_logger.info("calling DET.Start called");
	    		int errorCode = det.Start(nativeObj, type, xml);
			int convertedErrorCode = convertErrorCodes(errorCode);
			if(convertedErrorCode==0){
				s_logger.info("DET.Start isStartSent is set");
				isStartSent=true;
			}
			  return convertedErrorCode;
	    	}else {
	    		s_logger.severe("det.Start nativeObj=0");
	    		return -1; 
	    	}
	    	
		} catch (Exception e) {
			s_logger.severe("Caught Exceptionin det.Start " + Util.getStackTraceAsString(e));
			return -1; 
		}

				
	}
	
	/**
	 * Returns 0 without a native call when there is no handle or no start ever succeeded. Clearing
	 * isStartSent after det.Stop makes a second Stop a no-op; if det.Stop throws, the flag stays
	 * set and -1 is returned.
	 */
	public int Stop() {
		s_logger.info("DefaultDETImpl::Stop");

		try {
	    	
			 if ( 0 == nativeObj) {
				 return 0;
			 }
			 int ec;
			 if(isStartSent==true){
				 s_logger.info("DET.Stop called");
				 ec = convertErrorCodes(det.Stop(nativeObj));
				 isStartSent = false;
			 }
			 else {
				 s_logger.info("DET.Stop is not called");
				 ec = 0;
			 } 
		    return ec;

				
		} catch (Exception e) {
			s_logger.severe("Caught Exceptionin det.Stop " + Util.getStackTraceAsString(e));
			return -1; 
		}
		
		
	}
	/**
	 * Unlike Stop, this calls det.Cancel whatever isStartSent holds and leaves the flag unchanged.
	 */
	public int Cancel() {
		s_logger.info("DefaultDETImpl::Cancel");

		try {
	       if ( 0 == nativeObj) {
				 return 0;
			 }
	       int ec= convertErrorCodes(det.Cancel(nativeObj));
		    return ec;
				
		} catch (Exception e) {
			s_logger.severe("Caught Exceptionin det.Cancel " + Util.getStackTraceAsString(e));
			return -1; 
		}
	}


	public				String GetStateString(int nState)
	{
		return "";
	}

	/**
	 * Uses the default error code as the state whenever the native status can't be read or is an
	 * error state.
	 */
	public DETStatus	GetStatus() {
		    return GetStatusWithErrorCode(getDefaultErrorCode());
	}
	


	/**
	 * Queries the native DET for progress and run state.
	 * Uses errorCode as the state when the status can't be read or the run state is an error state.
	 */
public			DETStatus	GetStatusWithErrorCode(int errorCode) {
		s_logger.info("DET::GetStatus()");

		try {
			// Without a native object it reports 99 percent with state 0.
			if ( 0 == nativeObj) {
				 return new DETStatus(99,0);
			 }
			 
			 String[] statusArray = det.GetStatus(nativeObj);
			 return handleReturnValueForGetStatus(errorCode, statusArray);
		} catch (Exception e) {
			s_logger.severe("Caught Exceptionin det.GetStatus " + Util.getStackTraceAsString(e));
			return new DETStatus(99,errorCode);
		}

	}

	private DETStatus handleReturnValueForGetStatus(int errorCode,
			String[] statusArray) {
		// The native status must be exactly two non-null strings, percent then run state; any
		// other shape yields 99 percent and errorCode.
		if ((null == statusArray) || (statusArray.length != 2)) {
			return new DETStatus(99,errorCode);
		}
		
		if ((statusArray[0] == null) || (statusArray[1] == null)) {
			 return new DETStatus(99,errorCode);
		}
		return GetStatusWithErrorCodeAux(errorCode, statusArray);
	}

	private DETStatus GetStatusWithErrorCodeAux(int errorCode, String[] statusArray) {
		s_logger.info("DET::GetStatus percentage=" + statusArray[0] + ", state=" + statusArray[1]);
		// Non-numeric text makes parseInt throw NumberFormatException, which
		// GetStatusWithErrorCode catches and turns into 99 percent with errorCode.
		int per =Integer.parseInt(statusArray[0]);
		int state =  Integer.parseInt(statusArray[1]);
		
		// Clamps percent to 1..99, so this path never reports 0 or 100. For example "0" becomes 1,
		// "100" or "250" becomes 99, and "57" stays 57.
		if (per<=0) {
			per=1;
		} else if (per>=100) {
			per=99;
		}
		state = convertRunState(state, errorCode);
		return new DETStatus(per,state);
	}

	/**
	 * Passes the code to det.GetLastError. It returns an empty string when there is no native
	 * object or the call throws.
	 */
	public String	GetErrorString(int nErrorcode)
	{    
		try {
			
			if ( 0 == nativeObj) {
				 return "";
			 }

			 return det.GetLastError(nativeObj, nErrorcode);
		} catch (Exception e) {
			s_logger.severe("Caught Exceptionin det.GetErrorString " + Util.getStackTraceAsString(e));
			return "";
		}
	}

	/**
	 * Returns the native result text for the current handle, or an empty string when there is no
	 * handle or the call throws.
	 */
	public				String	getResult()
	{
		try {
			
			if ( 0 == nativeObj) {
				s_logger.severe("nativeObj == 0");
				return "";
			}
			return det.getResult(nativeObj);
			
		} catch (Exception e) {
			s_logger.severe("Caught Exceptionin det.getResult " + Util.getStackTraceAsString(e));
			return "";
		}
	}
	
	/**
	 * Holds the class lock so instances can't load or unload the vendor library at the same time;
	 * once dllname is set, later calls do nothing.
	 */
	public				void LoadNativeLibrary() throws CommandFailedException
	{
		synchronized (DefaultDETImpl.class) {
			try {
				 s_logger.info("DET::LoadNativeLibrary");
				 
				 // dllname is static and shared by all instances. Empty means the vendor library
				 // is not loaded yet; a failed load and Destroy empty it again so a later call reloads.
				 if (dllname.length() == 0) {

	    		 s_logger.info("DET::LoadNativeLibrary det.dllname.length() == 0");
					    	try {
	
						LoadNativeLibraryOnly();
						loadVendorDll();
							
						    }
					    catch (UnsatisfiedLinkError e) {
					    	s_logger.severe(Util.getStackTraceAsString(e));
					    	throw e;
					    	
					    } catch (SecurityException  e) {
					    	s_logger.severe(Util.getStackTraceAsString(e));
					    	throw e;
					    }
				} else{
					s_logger.info("DET::LoadNativeLibrary already initialized");
				}
				 s_logger.info("DET::LoadNativeLibrary loaded "+ dllname );
			} catch (Exception e) {
				s_logger.severe("Caught Exceptionin det.LoadNativeLibrary " + Util.getStackTraceAsString(e));
				dllname = "";
				throw new CommandFailedException(e);
			}
		}
	}

	/**
	 * Order matters: dllname is set before the vendor load, so a failed load leaves it non-empty
	 * until the caller's catch resets it. A nonzero result from either load call counts as
	 * failure.
	 */
	private void loadVendorDll() throws CommandFailedException {
		// find name of vendor DLL to be loaded
			dllname = det.findDllname();
		    if (dllname.length() == 0) {
		    	throw new CommandFailedException("Failed to read registry to get the name of the third party client dll");
		    }
		    
		    // The vendor XML is parsed before the library is loaded, so vendorXML can hold content
		    // even when the load then fails.
		    String xmlFn = det.findXmlname();
		    DETVendorXMLParser p = new DETVendorXMLParser(xmlFn );
		    vendorXML = p.parse();
		    
		    if (force64bit) {
    		 s_logger.info("loading 64 bit 3rd party dll");
		    	
			    	if ( 0 != det.LoadVendorLibrary64(dllname) ) {
			    	   throw new CommandFailedException("Failed to load third party dll, #" + dllname +"#");
			    	}
			} else
			{
			   if ( 0 != det.LoadVendorLibrary(dllname) ) {
				   throw new CommandFailedException("Failed to load third party dll, #" + dllname +"#");
			    	}
			}
		
	}

	/**
	 * Loads ArchiveMgr through PlatformManager under the class lock. It doesn't touch dllname, so
	 * it can be called on its own without loading the vendor library.
	 */
	public				void LoadNativeLibraryOnly () throws CommandFailedException
	{
		synchronized (DefaultDETImpl.class) {
			try {
				PlatformManager.loadLibrary("ArchiveMgr");
			} catch (UnsatisfiedLinkError e) {
		    	s_logger.severe(Util.getStackTraceAsString(e));
		    	throw e;
		    } catch (SecurityException  e) {
		    	s_logger.severe(Util.getStackTraceAsString(e));
		    	throw e;
		    }
		}
	}



	


	/**
	 * Unloads only when dllname is non-empty and clears it only after UnloadVendorLibrary returns
	 * normally. Exceptions are logged and swallowed, and nativeObj and isStartSent are left as
	 * they are.
	 */
	public				void		Destroy() {
		synchronized (DefaultDETImpl.class) {
			try {
				s_logger.info("DET::Destroy");
				if (dllname.length() > 0) {
		   	     
					s_logger.info("DET::Destroy det.dllname.length() >= 0");
					det.UnloadVendorLibrary();
					
					s_logger.info("DET::Destroy after");
					dllname = "";
				}
	
			} catch (Exception e) {
				s_logger.severe("Caught Exceptionin det.Destroy " + Util.getStackTraceAsString(e));
			}
		}
	}




	 /**
	   * parse the given AAF file and put their result into MmobInfoList.
	   * @param  aafName is a path for a AAF file.
	   */

	  public				ArrayList<MmobInfo>	getMasterMobList(String aafName)
	    { 
		  synchronized (DefaultDETImpl.class) {
			  
			  // Each native row carries id, duration and partial-restore flag in columns 0 to 2. A
			  // null result gives an empty list.
			  String[][] mobArray = det.getMasterMobIDList(aafName);
			  ArrayList<MmobInfo> mmobInfoList = new ArrayList<MmobInfo>();
			  if (mobArray == null) {
				  return mmobInfoList;
			  } else {
			  for (int i=0; i< mobArray.length; i++) {
				  String mmobid=mobArray[i][0];
				  String duration = mobArray[i][1];
				  String partialRestore = mobArray[i][2];
				  MmobInfo newInfo = new MmobInfo(mmobid, duration, partialRestore);
					// Rows equal under MmobInfo.equals are kept once, in first-seen order. The
					// contains check scans the whole list for each row.
					if (!mmobInfoList.contains(newInfo)) {
						mmobInfoList.add(newInfo);
						s_logger.fine("det.getMasterMobList adding to mmobInfoList " + newInfo);
					}
			  }
			  }
			  return mmobInfoList  ;
		  }
		}
		
		public			ArrayList<MmobInfo>	getMasterMobListSkipMotionEffect(String aafName)
		{ 
			synchronized (DefaultDETImpl.class) {
				  
				  // Same row layout and duplicate rule as getMasterMobList, but the list comes
				  // from the native call that skips motion effects.
				  String[][] mobArray = det.getMasterMobIDListSkipMotionEffect(aafName);
				  ArrayList<MmobInfo> mmobInfoList = new ArrayList<MmobInfo>();
				  if (mobArray == null) {
					  return mmobInfoList;
				  } else {
				  for (int i=0; i< mobArray.length; i++) {
					  String mmobid=mobArray[i][0];
					  String duration = mobArray[i][1];
					  String partialRestore = mobArray[i][2];
					  MmobInfo newInfo = new MmobInfo(mmobid, duration, partialRestore);
						if (!mmobInfoList.contains(newInfo)) {
							mmobInfoList.add(newInfo);
							s_logger.fine("getMasterMobIDListSkipMotionEffect adding to mmobInfoList " + newInfo);
						}
				  }
				  }
				  return mmobInfoList  ;
			  }
		}
		
		
		public   ArrayList<FmobInfo> getFileMobFrameIndexAndSegmentList(String tmpDir, int frameSkipOffset, List<? extends IMediaIndexGenerationInfo> fmobInfoList){
			synchronized (DefaultDETImpl.class) {
				
				s_logger.info("det.getFileMobFrameIndexAndSegmentList("+tmpDir+","+frameSkipOffset+","+fmobInfoList.size()+")");
				// Column positions within each native result row.
				int FILEMOB_ID_INDEX=0;
				int FILEMOB_SEGMENT_INDEX=1;
				int FILEMOB_FIFILENAME_INDEX=2;
				int FILEMOB_BINARY_FN_INDEX=3;
				int FILEMOB_DURATION_INDEX=4;
				
				int i=0;
				
				ArrayList<FmobInfo> fiInfoList = new ArrayList<FmobInfo>();

				
				Iterator<? extends IMediaIndexGenerationInfo> iter = fmobInfoList.iterator();
				while(iter.hasNext()){
					IMediaIndexGenerationInfo element = iter.next();
					
					String id=element.getFMOBID();
					String mmobduration = element.getDuration();
					String prestore = element.getPartialRestore();
					String mediaFn = element.getPath();
					
					// Each element goes to det alone, wrapped in single-element arrays, so there
					// is one native call per input element; i only numbers the log lines.
					String[] ids = new String[1];
					String[] durations = new String[1];
					String[] prestores = new String[1];
					String[] mediaFns = new String[1];
					ids[0]=id;
					durations[0]=mmobduration;
					prestores[0]=prestore;
					mediaFns[0]=mediaFn;
					
					 s_logger.fine("getFileMobFrameIndexAndSegmentList, ids[" + i + "]=" + id+",durations[i]="+mmobduration+",prestores[i]="+prestore+",mediaFns[i]="+mediaFn);
					 
					// generate frame index for each of the FMOBID
					 String[][] mobArray = det.getFileMobFrameIndexAndSegmentList(tmpDir, frameSkipOffset, ids , durations, prestores, mediaFns);
					 // Only row 0 of each result is read, and its duration must parse as a long or
					 // NumberFormatException escapes. Null results are skipped, so the output can
					 // be shorter than the input and positions don't line up.
					 if (mobArray!=null) {
					 fiInfoList.add(new FmobInfo(mobArray[0][FILEMOB_ID_INDEX], mobArray[0][FILEMOB_SEGMENT_INDEX], mobArray[0][FILEMOB_FIFILENAME_INDEX], mobArray[0][FILEMOB_BINARY_FN_INDEX], Long.parseLong(mobArray[0][FILEMOB_DURATION_INDEX])));
					 }
					 i++;
				}
				
				// log the results
				Iterator<FmobInfo> iter1 = fiInfoList.iterator();
				while (iter1.hasNext()) {
					FmobInfo element = iter1.next();
					s_logger.fine("getFileMobFrameIndexAndSegmentList, id=" + element.getID()+ ",segFile="+element.getSegment()+",fiFn="+element.getFrameIndexFilename() + ",binaryFn="+ element.getBinaryFilename() + ",duration=" + element.getDuration());
				}
				
				return fiInfoList;

				 
			}
			
		}
		

		
		 public  		ArrayList<MmobCutInfo>	getMasterMobCutList(String aafName)
		  { 
			synchronized (DefaultDETImpl.class) {
				// create a new instance for the return list
				ArrayList<MmobCutInfo> mmobInfoList = new ArrayList<MmobCutInfo>();

				// call DET to retrieve the segment list
				String[][] mobArray = det.getMasterMobSegmentListWithNames(aafName);
				// Util.InsertMasterMobCutListNoDuplicate fills the list from the native rows; a
				// null result gives an empty list.
				if(mobArray!=null){
					Util.InsertMasterMobCutListNoDuplicate(mobArray,
							mmobInfoList);
				}
				
				return mmobInfoList;
			}
		 }
		 
		 /**
		   * parse the given OMF file and put their result into MmobCutInfoList.
		   * @param  omfFilepath is a path for a OMF file.
		   */

		  public				ArrayList<MmobCutInfo>	getMasterMobSegmentListOMF(String omfFilepath)
		  { 
			  
			  synchronized (DefaultDETImpl.class) {
				  
				  // create a new instance for the return list
				  ArrayList<MmobCutInfo> mmobInfoList = new ArrayList<MmobCutInfo>();

				  // Uses the same native id list as the AAF path but reads only column 0 of each
				  // row.
				  String[][] mobArray = det.getMasterMobIDList(omfFilepath);
				  if(mobArray!=null){
					  for (int i=0; i< mobArray.length; i++) {
						  String mmobid=mobArray[i][0];
						  
						  
						  s_logger.fine("det.getMasterMobSegmentListOMF, mmobs[" + i + "], mmobid="+mmobid);
						  
						  // All other cut fields are fixed to "0" or an empty string; ids equal
						  // under MmobCutInfo.equals are added once.
						  MmobCutInfo newInfo = new MmobCutInfo(mmobid, "0", "0", "0", "", "", "", "","");
						  if (!mmobInfoList.contains(newInfo)) {
							  mmobInfoList.add(newInfo);
						  }

					  }
				  }
				  
				  return mmobInfoList ;
			  }

		    }
		 

		    /**
		     * parse the given AAF file and update the network locators
		     * @param  aafFilepath is a path for a AAF file.
		     * @param  newPath is a new path for a AAF file
		     * @param  locList is a list of locators
		     */

	public int updateNetworkLocators(String aafFilepath, String newPath, ArrayList<locator> locList) {
		synchronized (DefaultDETImpl.class) {
			// convert locList into String[], String[]
			String[] filemobids = new String[locList.size()];
			String[] filemobFns = new String[locList.size()];
			int i=0;
			Iterator<locator> iter = locList.iterator();
			while(iter.hasNext())
			{
				locator element = iter.next();
				String filemobid = element.getID();
				String filemobFn = element.getLocator();
		
				filemobids[i] = filemobid;
				filemobFns[i]= filemobFn;
				s_logger.fine("updateNetworkLocator, filemobids[i]=" + filemobids[i] + ",filemobFns[i]=" + filemobFns[i]);

				i++;
			}

			return det.updateNetworkLocators(aafFilepath, newPath, filemobids, filemobFns);
		}

	}
	
	/**
	 	 * Throws if the native call returns -99
	 	 * @param workspacename
	 	 * @return available diskspace
	 	 * @throws CommandFailedException
	 	 * 
	 	 */
		public long getFreeSpaceFromWorkspace(String servername, String username, String password, String workspacename) throws CommandFailedException
		{
			synchronized (DefaultDETImpl.class) {

				// Only the -99 result throws; any other value, including other negatives, is
				// returned as the size.
				long size =  det.getFreeSpaceFromWorkspaceNative(servername, username, password, workspacename);

				// -99 is a value indicating an error
				if (size == amInternalError) {
					throw new CommandFailedException("Failed to retrieve free diskspace for workspacename=" + workspacename);
				}
				return size;
			}
		}

	
	public PartialMediaResultWithFmobID createPartialMediaFileWithName(String srcFn, String track, String displayName, String tapeName, String tmpMediaDir, String metadata, String NETL, int startFrameOffset, int inStr, int outStr, int handle) {
		// Returned as is when the native call gives null. Its message text marks that case.
		PartialMediaResultWithFmobID r = new PartialMediaResultWithFmobID("","createPartialMediaFile returns NULL","");

		s_logger.info("createPartialMediaFileWithName(" + srcFn + "," + track + "," + displayName + "," + tapeName + "," + tmpMediaDir + "," + metadata + "," + NETL + "," + startFrameOffset + "," + inStr + "," + outStr + "," + handle + ")");

		synchronized (DefaultDETImpl.class) {
			String[] result = det.createPartialMediaWithName(srcFn, track, displayName, tapeName, tmpMediaDir, metadata, NETL, startFrameOffset, inStr, outStr, handle);
			if(result!=null){
				// Native element 2 goes into the second constructor argument and element 1 into
				// the third; the same order is used by every method that builds this result.
				r = new PartialMediaResultWithFmobID(result[0],  result[2], result[1]);
			}
			return r;
		}

	}
	

	public String getNetworkLocator(String srcFn) {
		s_logger.info("getNetworkLocator(" + srcFn + ")");

		synchronized (DefaultDETImpl.class) {
		// Holds the class lock around the native call and returns its string unchanged.
		return det.getNETL(srcFn);
		}
	}
	
	

	public int markClipsEWCComplete(String aafFile, String outputFn) {
		synchronized (DefaultDETImpl.class) {
		// The native code is returned unconverted, not mapped through convertErrorCodes.
		return det.markEWCComplete(aafFile, outputFn);
		}
	}

public int MXFConvertInterface(String aafFilepath) {
	// Runs without any lock and returns the native code unconverted.
	return det.MXFConvert(aafFilepath);
}

public boolean MXFConvertAudioRateInterface(String aafFilepath, boolean doConvert) {
	// True only when the native result is exactly 1; any other value gives false.
	return (1 == det.MXFConvertAudioRate(aafFilepath, doConvert));
}



protected void setDet(DET det) {
	// Replaces the per-instance det only. nativeObj and isStartSent keep their values, so a handle
	// from the old det stays in use.
	this.det = det;
}

	    /**
	     * Reads the file mob offset of the given media file.
	     * @param srcFn location of the source media
	     * @return the file mob offset
	     */

		public long getFileMobOffsetFromFile(String srcFn)  {
			
			// This method and the two after it lock DET.class, not DefaultDETImpl.class.
			// Long.parseLong throws NumberFormatException on non-numeric or null text, and that
			// exception reaches the caller.
			synchronized (DET.class) {
				long result = 0L;

				String r = det.getFileMobOffset(srcFn);
				result = Long.parseLong(r);
				return result;

			}

		}
		
		public int generateFrameIndex(String sourceFn, String frameIndexFn) {
			synchronized (DET.class) {
				return det.generateFrameIndex(sourceFn, frameIndexFn);
			}
		}
		
		public String getPartialMediaOriginalFMOBID(String sourceFn) {
			synchronized (DET.class) {
				return det.getPartialMediaOriginalFMOBID(sourceFn);
			}
		}
	    
	    /**
	     * get the Storage Server Type of the storage server
	     */

	    public				int 		getStorageServerType(String hostname) {
	    	// Returns 1 for any hostname, without a native call.
	    	return 1;
	    }
	    
	    /**
	     * Create partially restored media 
	     * @param srcFn Source filename within workspace. e.g. ws_name/filename.mxf
	     * @param in The index number of the frame to start writing from
	     * @param out The index number representing the last frame to write out
	     * @param handle 
	     * @return the result of the partial media creation
	     * 
	     */

		public PartialMediaResultWithFmobID createPartialMediaFileUsingFile (String srcFn, String tmpMediaDir, String NETL, int in, int out, int handle)  {
			
			// Same fallback pattern as createPartialMediaFileWithName: this result is kept when
			// the native call returns null.
			PartialMediaResultWithFmobID r = new PartialMediaResultWithFmobID("", "createPartialMediaUsingFile returns NULL", "");
			
			s_logger.info("createPartialMediaUsingFile(" + srcFn + "," + tmpMediaDir + "," + NETL + "," + in + "," + out + "," + handle + ")");
			synchronized (DefaultDETImpl.class) {
				String[] result = det.createPartialMediaUsingFile(srcFn, tmpMediaDir, NETL, in, out, handle);
				if(result!=null)
				{
					r = new PartialMediaResultWithFmobID(result[0], result[2], result[1]);
				}
				return r;
			}
		}
		
	    	/**
	    	 * Build one media file from given aaf file
	    	 * @param  aafFilepath is a path to the input AAF filename.
	    	 * @param  buildInfo contains fields which control how the mediafile is built. 
	    	 * @param workspace is the target workspace, where the media is stored.
	    	 * 
	    	 */
	    	public PartialMediaResultWithFmobID buildOneMediaFile(String aafFilepath, BuildMediaFileInfo buildInfo, String workspace) {

	    		// Returned unchanged when the native build returns null.
	    		PartialMediaResultWithFmobID r = new PartialMediaResultWithFmobID("", "buildOneMediaFile returns NULL", "");

	    		String mmobid = buildInfo.getMmobid();
	    		String filemobid = buildInfo.getFilemobid();
	    		String filemobFn = buildInfo.getFilemobFn();
	    		String videoResolution = buildInfo.getVideoResolution();
	    		String audioSampleRate = buildInfo.getAudioSampleRate();
	    		String audioSampleSize = buildInfo.getAudioSampleSize();
	    		String trackType = buildInfo.getTrackType();
	    		String mmobIn = buildInfo.getMmobIn();
	    		String mmobCount = buildInfo.getMmobCount();
	    		String startOffset = buildInfo.getStartOffset();
	    		String fiFilename = buildInfo.getFiFilename();
	    		String rawFile = buildInfo.getRawFile();
	    		String metadataFile = buildInfo.getMetadataFile();
	    		
	    		s_logger.fine("buildOneMediaFile, mmobid=" + mmobid + ",filemobid=" + filemobid + ",filemobFn=" + filemobFn + 
	    						",videoResolution=" 	+ videoResolution + 
	    						",audioSampleRate=" 	+ audioSampleRate + 
	    						",trackType=" 			+ trackType + 
	    						",mmobIn=" 				+ mmobIn + 
	    						",mmobCount=" 			+ mmobCount + 
	    						",startOffset=" 		+ startOffset + 
	    						",fiFilename=" 			+ fiFilename + 
	    						",rawFile=" 			+ rawFile + 
	    						",metadataFile" 		+ metadataFile
	    			);

	    		// The class lock covers only the native build; reading buildInfo and logging
	    		// happen outside it.
	    		synchronized (DefaultDETImpl.class) {
	    			String[] result = det.buildOneMediaFile(aafFilepath, mmobid, filemobid, filemobFn, videoResolution, audioSampleRate, audioSampleSize, trackType, mmobIn, mmobCount, startOffset, fiFilename, rawFile, metadataFile, workspace);
	    			if(result!=null)
	    			{
	    				r = new PartialMediaResultWithFmobID(result[0], result[2], result[1]);
	    			}
	    			return r;
	    		}
	    	}


}
