// Stand-in for the outside class com.dratetro.drservice.serviceapp.DRJobStatus: the state of a dynamic relink job.
package com.dratetro.drservice.serviceapp;

public class DRJobStatus
{
	private final boolean complete;
	private final String error;

	/** error: null or "" while the job has not failed. */
	public DRJobStatus(boolean complete, String error)
	{
		this.complete = complete;
		this.error = error;
	}

	public boolean isComplete()
	{
		return complete;
	}

	public String getError()
	{
		return error;
	}
}
