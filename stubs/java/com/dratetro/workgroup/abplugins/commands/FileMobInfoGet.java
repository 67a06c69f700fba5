// Stand-in for the asset SDK's file mob request: the id of a file mob whose information is read.
package com.dratetro.workgroup.abplugins.commands;

public class FileMobInfoGet
{
	final String fileMobId;

	public FileMobInfoGet(String fileMobId)
	{
		this.fileMobId = fileMobId;
	}

	@Override
	public String toString()
	{
		return fileMobId;
	}
}
