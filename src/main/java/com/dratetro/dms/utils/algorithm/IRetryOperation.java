/*
 * RetryOperation calls call, then asks success about that same result.
 */
package com.dratetro.dms.utils.algorithm;

/**
 * One attempt of an operation that RetryOperation repeats until success() is true.
 */
public interface IRetryOperation<T>
{
	T call() throws Exception;

	boolean success();
}
