package com.dratetro.dms.archivemgr.algorithm;

import com.dratetro.dms.archivemgr.util.PathByIDQuery;
import com.dratetro.dms.utils.algorithm.IRetryOperation;
import com.dratetro.dms.utils.algorithm.RetryOperation;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

/**
 * This is a helper class for verifying if media is all in MI db
 */
public class MIScanVerifier implements IRetryOperation<Boolean> {

	private static final Logger s_logger = Logger.getLogger(MIScanVerifier.class.getPackage().getName());
	private Exception lastException = null;
	/**
	 * Starts as FALSE, so success() is false until one query finishes with every id found; it is
	 * never null, so unboxing in success() is safe.
	 */
	private Boolean result = Boolean.FALSE;
	private PathByIDQuery queryInterface = null;
	private List<String> idList;

	public MIScanVerifier(PathByIDQuery queryInterface, List<String> idList) {
		this.queryInterface = queryInterface;
		this.idList = idList;
	}

	@Override
	public Boolean call() throws Exception {
		try {
			lastException = null;
			// The query must return one path per id, in the order of idList, because paths is
			// indexed in step with the iterator below.
			String[] paths = queryInterface.queryFilePathByID(idList.toArray(new String[idList.size()]));
			boolean retVal = true;
			int i = 0;
			/* check paths for each passed in id.  If the path is null or an empty string, that means it returned no data.
			* otherwise we can remove it from the list as it now exists in MI DB.
			*
			*/
			Iterator<String> iterator = idList.iterator();
			while (iterator.hasNext()) {
				String id = iterator.next();
				if (paths[i] == null || paths[i].length() == 0) {
					retVal = false;
				} else {
					s_logger.info("found id=" + id + ",path=" + paths[i]);
					// Found ids are removed from the caller's own list, so each retry queries only
					// the ids still missing and the caller can see which remain.
					iterator.remove();
				}
				++i;
			}
			result = retVal;
		} catch (Exception ex) {
			// A failed query leaves result as the previous attempt set it; execute rethrows this
			// exception once retrying ends.
			lastException = ex;
		}

		return result;
	}

	public boolean success() {
		return result;
	}

	public Exception getLastException() {
		return lastException;
	}

	/**
	 * execute the operation
	 */
	public static boolean execute(PathByIDQuery queryInterface, List<String> idList, int increment) throws Exception {
		RetryOperation<Boolean> retryOp = new RetryOperation(3, increment);
		MIScanVerifier impl = new MIScanVerifier(queryInterface, idList);
		Boolean result = retryOp.execute(impl);
		// Only an exception from the last attempt is rethrown; earlier failures followed by a
		// clean query are not reported.
		if (impl.getLastException() != null)
			throw impl.getLastException();
		return result;
	}

}
