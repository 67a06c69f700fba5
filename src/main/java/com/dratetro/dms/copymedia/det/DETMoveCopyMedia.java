/*
 * Native copy/move implementation of the DET interface. It loads the ArchiveMgr library and the
 * copy/move vendor library once, and treats a non-empty dllname as the sign that loading is done.
 * Start creates a native object and passes it the command type and XML. Errors are reported with
 * the DETMOVE native-failure code.
 */
package com.dratetro.dms.copymedia.det;

import com.dratetro.dms.archivemgr.det.DETStatus;
import com.dratetro.dms.archivemgr.det.DefaultDETImpl;
import com.dratetro.dms.archivemgr.util.ArchiveRestoreErrorCodes;
import com.dratetro.dms.archivemgr.util.Util;

import java.util.logging.Logger;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.platform.PlatformManager;

public class DETMoveCopyMedia extends DefaultDETImpl {

	private static final Logger s_logger = Logger.getLogger(DETMoveCopyMedia.class.getPackage().getName());
	private static final String NEARLINE_DLL_NAME = "DETCopyMoveImpl.dll";

	@Override
	public int getDefaultErrorCode() {
		return ArchiveRestoreErrorCodes.FAILURE_IN_DETMOVE_NATIVE_CODE;
	}

	@Override
	public synchronized void LoadNativeLibrary() throws CommandFailedException {
		// UnsatisfiedLinkError is an Error, not an Exception, so the outer catch lets it through
		// unwrapped. SecurityException is a RuntimeException, so it ends up wrapped in
		// CommandFailedException.
		try {
			s_logger.info("DETMoveCopyMedia::LoadNativeLibrary");

			// Initialize only once for ArchiveMgr.dll
			if (dllname.length() == 0) {
				s_logger.info("DETMoveCopyMedia::LoadNativeLibrary DET.dllname.length() == 0");

				try {
					PlatformManager.loadLibrary("ArchiveMgr");
					dllname = NEARLINE_DLL_NAME;
					vendorXML = "";

					det.LoadVendorLibrary(dllname);
				} catch (UnsatisfiedLinkError e) {
					s_logger.severe(Util.getStackTraceAsString(e));
					throw (e);
				} catch (SecurityException e) {
					s_logger.severe(Util.getStackTraceAsString(e));
					throw (e);
				}
			} else {
				s_logger.info("DETMoveCopyMedia::LoadNativeLibrary already initialized");
			}

			s_logger.info("DETMoveCopyMedia::LoadNativeLibrary after");
		} catch (Exception e) {
			s_logger.severe("DETMoveCopyMedia::LoadNativeLibrary Caught Exceptionin DET.LoadNativeLibrary "
					+ Util.getStackTraceAsString(e));
			throw new CommandFailedException(e);
		}
	}

	@Override
	public synchronized void Destroy() {
		try {
			s_logger.info("DETMoveCopyMedia::Destroy");

			// Only the library name is reset; the library itself stays loaded
			if (dllname.length() > 0) {
				dllname = "";
			}
		} catch (Exception e) {
			s_logger.severe("Caught Exceptionin DETMoveCopyMedia.Destroy " + Util.getStackTraceAsString(e));
		}
	}

	@Override
	public DETStatus GetStatus() {
		return GetStatusWithErrorCode(ArchiveRestoreErrorCodes.FAILURE_IN_DETMOVE_NATIVE_CODE);
	}

	/*
	 * This is what is changed for this DET implemenation.
	 * 
	 */
	@Override
	public int Start(int type, String xml) {
		try {
			// A zero handle means native initialisation failed; Start is then never sent and the
			// method falls through to -1.
			this.nativeObj = det.init();
			if (this.nativeObj != 0) {
				s_logger.info("DET.Start called");
				// Set before the native Start call, so it stays true even if that call reports an
				// error.
				isStartSent = true;

				// Call Start with the correct Command ID and Archive XML string
				int errorCode = det.Start(nativeObj, type, xml);
				return convertErrorCodes(errorCode);

			} else {
				s_logger.severe("det.Start nativeObj=0");
			}
		} catch (Exception e) {
			s_logger.severe("Caught Exceptionin det.Start " + Util.getStackTraceAsString(e));
		}
		// Returned both when the native object could not be created and when any exception was
		// thrown; native error codes returned normally go through convertErrorCodes instead.
		return -1;
	}
}
