/*
 * Holds only the try count and the pause, so one RetryOperation can run several operations one
 * after another.
 */
package com.dratetro.dms.utils.algorithm;

/**
 * Calls an operation until it reports success or the tries run out, waiting between tries, and
 * returns the result of the last call. An exception from a call ends the retrying and is thrown.
 */
public class RetryOperation<T>
{
	private final int tries;
	private final int delayMillis;

	public RetryOperation()
	{
		// Three tries one second apart: at most two pauses, about two seconds of waiting.
		this(3, 1000);
	}

	public RetryOperation(int tries, int delayMillis)
	{
		this.tries = tries;
		this.delayMillis = delayMillis;
	}

	public T execute(IRetryOperation<T> op) throws Exception
	{
		T result = null;
		for (int i = 0; i < tries; i++)
		{
			// There is no pause before the first try; with tries of zero or less, op is never
			// called and null is returned.
			if (i > 0)
				Thread.sleep(delayMillis);
			result = op.call();
			if (op.success())
				break;
		}
		return result;
	}
}
