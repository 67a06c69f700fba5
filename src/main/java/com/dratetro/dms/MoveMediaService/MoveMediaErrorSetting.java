/*
 * Registers the move-media job's one extra status in the table that MediaErrorSetting keeps: a
 * missing media file, reported as a warning. setDefault is what fills the table.
 */
package com.dratetro.dms.MoveMediaService;

import com.dratetro.dms.archivemgr.util.MediaErrorSetting;

/**
 * Severities and messages of the move-media job's custom statuses.
 */
public class MoveMediaErrorSetting extends MediaErrorSetting
{
	public static final ErrorKey MEDIA_FILE_CANNOT_BE_FOUND = new ErrorKey("MEDIA_FILE_CANNOT_BE_FOUND");

	@Override
	protected void setDefault()
	{
		setErrorMap(MEDIA_FILE_CANNOT_BE_FOUND, "Media file cannot be found.", Warning);
	}

	@Override
	public String getName()
	{
		return "MoveMediaErrorSetting";
	}
}
