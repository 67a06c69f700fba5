/*
 * Gives the copy-media job one shared table of its two extra statuses, built on first request:
 * nothing to copy counts as OK, and a missing media file counts as a warning.
 */
package com.dratetro.dms.CopyMediaService;

import com.dratetro.dms.archivemgr.util.MediaErrorSetting;

/**
 * Severities and messages of the copy-media job's custom statuses.
 */
public class CopyMediaErrorSetting extends MediaErrorSetting
{
	public static final ErrorKey NO_FILE_REQUIRED = new ErrorKey("NO_FILE_REQUIRED");
	public static final ErrorKey MEDIA_FILE_CANNOT_BE_FOUND = new ErrorKey("MEDIA_FILE_CANNOT_BE_FOUND");

	private static CopyMediaErrorSetting instance;

	public static synchronized MediaErrorSetting getInstance()
	{
		if (instance == null)
		{
			instance = new CopyMediaErrorSetting();
			// setDefault fills the table before the instance is returned, and because the method
			// is synchronized a second caller cannot see an empty table.
			instance.setDefault();
		}
		return instance;
	}

	@Override
	protected void setDefault()
	{
		setErrorMap(NO_FILE_REQUIRED, "No file needs to be copied.", OK);
		setErrorMap(MEDIA_FILE_CANNOT_BE_FOUND, "Media file cannot be found.", Warning);
	}

	@Override
	public String getName()
	{
		return "CopyMediaErrorSetting";
	}
}
