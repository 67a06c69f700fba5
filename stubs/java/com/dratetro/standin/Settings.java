// Stand-in support: the settings of all stand-ins, read from system properties with the prefix "dms.standin.",
// and their rule for the paths that the project's code names.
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

	/** The file that the project's code names: the string as it is, or with '\\' read as '/' where only that name exists. */
	public static File file(String path)
	{
		File f = new File(path);
		if (!f.exists() && path.indexOf('\\') >= 0)
		{
			File g = new File(path.replace('\\', '/'));
			if (g.exists())
				return g;
		}
		return f;
	}

	/** The archive store of the native stand-in (setting "store"). */
	public static File archiveStore()
	{
		return new File(get("store", new File(dataFolder(), "archive-store").getPath()));
	}
}
