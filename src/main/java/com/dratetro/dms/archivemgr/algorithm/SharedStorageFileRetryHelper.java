/*
 * Static helpers that query a shared storage file's existence and length through a RetryOperation
 * created with arguments 3 and 100. Each helper wraps its query in an anonymous IRetryOperation
 * whose success method judges the latest answer: existence succeeds only when true, and length
 * only when above zero. If execute throws, the exception is logged and false or 0 is returned.
 */
package com.dratetro.dms.archivemgr.algorithm;

import com.dratetro.dms.archivemgr.filesystem.ISharedStorageFile;
import com.dratetro.dms.utils.algorithm.IRetryOperation;
import com.dratetro.dms.utils.algorithm.RetryOperation;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is a Responsibility class for implementing the retry logic
 * on SharedStorage file operations
 *
 */
public class SharedStorageFileRetryHelper {
	private static final Logger s_logger = Logger.getLogger(SharedStorageFileRetryHelper.class.getPackage().getName());

	public static boolean exists(ISharedStorageFile file) {
		RetryOperation<Boolean> retryOp = new RetryOperation(3, 100);
		// Default returned when execute throws.
		Boolean r = new Boolean(false);
		try {
			final ISharedStorageFile finalFile = file;
			r = retryOp.execute(new IRetryOperation<Boolean>() {
				// Starts false, so success reports failure until a call has answered true.
				private boolean result = false;
				@Override
				public Boolean call() throws Exception {
					result = finalFile.exists();
					return new Boolean(result);
				}

				public boolean success() {
					return result;
				}
			});
		} catch (Exception ex) {
			s_logger.log(Level.INFO, " Util::getFileExistsWithRetry, caught Exception" + ex.getMessage(), ex);
		}
		return r.booleanValue();
	}

	public static long length(ISharedStorageFile file) {
		RetryOperation<Long> retryOp = new RetryOperation(3, 100);
		Long r = new Long(0);
		try {
			final ISharedStorageFile finalFile = file;
			r = retryOp.execute(new IRetryOperation<Long>() {
				// Starts at -1, so success reports failure until a call has returned a positive
				// length.
				private long result = -1L;
				@Override
				public Long call() throws Exception {
					result = finalFile.length();
					return new Long(result);
				}

				public boolean success() {
					// a zero length is treated as a failure so the call is retried
					return result > 0;
				}
			});
		} catch (Exception ex) {
			s_logger.log(Level.INFO, " DefaultSharedStorageFileImplWithRetry, caught Exception" + ex.getMessage(), ex);
		}
		return r.longValue();
	}
}
