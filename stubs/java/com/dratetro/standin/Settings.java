// Stand-in support: the settings of all stand-ins, read from system properties with the prefix "dms.standin.".
package com.dratetro.standin;

import java.io.File;

public final class Settings
{
	public static final String PREFIX = "dms.standin.";

	private Settings()
	{
	}

	public static String get(String name, String defaultValue)
	{
		return System.getProperty(PREFIX + name, defaultValue);
	}

	/** The data folder of the asset database stand-in (setting "data"). */
	public static File dataFolder()
	{
		return new File(get("data", "standin-data"));
	}

	/** The archive store of the native stand-in (setting "store"). */
	public static File archiveStore()
	{
		return new File(get("store", new File(dataFolder(), "archive-store").getPath()));
	}
}
