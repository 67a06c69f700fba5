// Stand-in for the asset SDK's FileMobInfo: a file mob request by id.
package com.dratetro.workgroup.abplugins.commands;

public class FileMobInfo extends FileMobInfoGet
{
	public FileMobInfo(String fileMobId)
	{
		super(fileMobId);
	}
}
