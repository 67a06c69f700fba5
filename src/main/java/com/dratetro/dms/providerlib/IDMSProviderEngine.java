/*
 * Defines the contract between the host service and one job engine, in which states and errors
 * travel as integer codes and the texts are looked up from those codes.
 */
package com.dratetro.dms.providerlib;

/**
 * The calls through which the host service drives a job engine: SetParam for each job parameter,
 * Start, then GetState, GetPercentCompleted, GetParam("Result"), GetLastError and GetErrorString
 * until the job ends; Stop or Delete cancel it and Destroy releases it.
 */
public interface IDMSProviderEngine
{
	int InitAPI();

	int Destroy();

	int SetParam(String sKey, String sValue);

	String GetParam(String sKey);

	int Start();

	int Stop();

	int Pause();

	int Resume();

	int Delete();

	/**
	 * In ArchiveJobTest, a running job reads 1, a finished one 2, a failed one -1, one with a
	 * warning -2, and a deleted one 4.
	 */
	int GetState();

	String GetStateString(int nState);

	int GetLastError();

	/**
	 * Takes the code that GetLastError returns, which is how the tests read a job's error text.
	 */
	String GetErrorString(int nErrorcode);

	int GetPercentCompleted();

	void SetPercentCompleted(int percentCompleted);

	void SetState(int state);

	String GetAPIVersion();

	String GetReleaseVersion();
}
