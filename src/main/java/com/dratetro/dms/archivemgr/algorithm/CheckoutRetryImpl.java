/*
 * Wraps one checkout of a project node as a retryable operation: call runs Util.checkout with the
 * stored node, id, temp directory and checkout type, and catches CommandFailedException instead of
 * throwing it. success reports true only when the latest call returned a non-null result without
 * an exception.
 */
package com.dratetro.dms.archivemgr.algorithm;

import com.dratetro.dms.archivemgr.util.Util;
import com.dratetro.dms.utils.algorithm.IRetryOperation;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.ProjectNode;

public class CheckoutRetryImpl implements IRetryOperation<Object> {
	private ProjectNode pNode;
	private String id;
	private String tempDirString;
	private String checkoutType ;
	private CommandFailedException lastException = null;
	private Object result = null;

	/**
	 * This is a helper class for executing checkout with retry
	 *
	 * @param pNode
	 * @param id
	 * @param tempDirString
	 * @param checkoutType
	 */
	public CheckoutRetryImpl(ProjectNode pNode, String id, String tempDirString, String checkoutType) {
		this.pNode = pNode;
		this.id = id;
		this.tempDirString = tempDirString;
		this.checkoutType = checkoutType;
	}
	@Override
	public Object call() throws Exception {
		try {
			lastException = null;
			result = Util.checkout(pNode, id, tempDirString, checkoutType);
		} catch (CommandFailedException ex) {
			// On failure, result keeps whatever an earlier call returned, so success relies on
			// lastException to report false.
			lastException = ex;
		}
		return result;
	}

	public CommandFailedException getLastException() {
		return lastException;
	}

	public boolean success() {
		if (result != null && lastException == null) {
			return true;
		}
		return false;
	}
}
