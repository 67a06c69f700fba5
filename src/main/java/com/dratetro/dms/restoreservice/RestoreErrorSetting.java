/*
 * Keeps the restore job's single extra status in one shared instance, which the first getInstance
 * call makes and fills and later calls reuse.
 */
package com.dratetro.dms.restoreservice;

import com.dratetro.dms.archivemgr.util.MediaErrorSetting;

/**
 * Severities and messages of the restore job's custom statuses.
 */
public class RestoreErrorSetting extends MediaErrorSetting
{
	public static final ErrorKey NO_FILE_REQUIRED = new ErrorKey("NO_FILE_REQUIRED");

	private static RestoreErrorSetting instance;

	public static synchronized MediaErrorSetting getInstance()
	{
		if (instance == null)
		{
			instance = new RestoreErrorSetting();
			instance.setDefault();
		}
		return instance;
	}

	@Override
	protected void setDefault()
	{
		// Severity OK, not Warning or Error, is given to a restore whose media are all online
		// already.
		setErrorMap(NO_FILE_REQUIRED, "No file needs to be restored: the media are online already.", OK);
	}

	@Override
	public String getName()
	{
		return "RestoreErrorSetting";
	}
}
