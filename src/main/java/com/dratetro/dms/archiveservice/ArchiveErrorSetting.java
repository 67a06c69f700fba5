/*
 * Holds the archive job's three extra statuses in one lazily built shared instance. An asset with
 * no media is an error, media that are already archived count as OK, and a missing media file is a
 * warning.
 */
package com.dratetro.dms.archiveservice;

import com.dratetro.dms.archivemgr.util.MediaErrorSetting;

/**
 * Severities and messages of the archive job's custom statuses.
 */
public class ArchiveErrorSetting extends MediaErrorSetting
{
	public static final ErrorKey EMPTY_METADATA = new ErrorKey("EMPTY_METADATA");
	public static final ErrorKey NO_FILE_REQUIRED = new ErrorKey("NO_FILE_REQUIRED");
	public static final ErrorKey MEDIA_FILE_CANNOT_BE_FOUND = new ErrorKey("MEDIA_FILE_CANNOT_BE_FOUND");

	private static ArchiveErrorSetting instance;

	public static synchronized MediaErrorSetting getInstance()
	{
		if (instance == null)
		{
			instance = new ArchiveErrorSetting();
			instance.setDefault();
		}
		return instance;
	}

	@Override
	protected void setDefault()
	{
		setErrorMap(EMPTY_METADATA, "The asset holds no media to archive.", Error);
		// This text with a space appended is the Result an archive job reports when every file mob
		// is already archived, as ArchiveJobTest checks.
		setErrorMap(NO_FILE_REQUIRED, "No file needs to be archived: the media are archived already.", OK);
		setErrorMap(MEDIA_FILE_CANNOT_BE_FOUND, "Media file cannot be found.", Warning);
	}

	@Override
	public String getName()
	{
		return "ArchiveErrorSetting";
	}
}
