// Stand-in for the asset SDK's resolution table: the resolutions listed in the stand-in data.
package com.dratetro.workgroup.abplugins.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.dratetro.standin.Settings;

import net.nxn.JXDK.CommandFailedException;

/**
 * The table is the file named by the setting "resolutions" (default: resolutions.csv in the data folder), one
 * resolution a line: "VCID,display name,video|audio"; '#' starts a comment line. Without the file the table is empty.
 */
public class Resolutions
{
	private static final Logger s_logger = Logger.getLogger(Resolutions.class.getName());
	private static Map<Integer, Resolution> table;

	private static synchronized Map<Integer, Resolution> table()
	{
		if (table == null)
		{
			table = new LinkedHashMap<Integer, Resolution>();
			File file = new File(Settings.get("resolutions", new File(Settings.dataFolder(), "resolutions.csv").getPath()));
			if (file.isFile())
			{
				try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)))
				{
					String line;
					while ((line = r.readLine()) != null)
					{
						line = line.trim();
						if (line.length() == 0 || line.startsWith("#"))
						{
							continue;
						}
						String[] f = line.split(",");
						if (f.length < 2)
						{
							continue;
						}
						int vcid = Integer.parseInt(f[0].trim());
						boolean video = f.length < 3 || !f[2].trim().equalsIgnoreCase("audio");
						table.put(Integer.valueOf(vcid), new Resolution(vcid, f[1].trim(), video));
					}
				}
				catch (IOException | NumberFormatException e)
				{
					s_logger.log(Level.WARNING, "cannot read the resolution table " + file, e);
				}
			}
		}
		return table;
	}

	/** The resolution of the VCID; a VCID that the table lacks gets a resolution named by its number. */
	public static Resolution fromVCID(int vcid)
	{
		Resolution r = table().get(Integer.valueOf(vcid));
		return r != null ? r : new Resolution(vcid, Integer.toString(vcid), true);
	}

	/** The resolution whose display name is the given name (ignoring case), null if none. */
	public static Resolution fromPropertyName(String name) throws CommandFailedException
	{
		for (Resolution r : table().values())
		{
			if (r.getDisplayName().equalsIgnoreCase(name))
			{
				return r;
			}
		}
		return null;
	}

	public static List<Resolution> video()
	{
		List<Resolution> list = new ArrayList<Resolution>();
		for (Resolution r : table().values())
		{
			if (r.isVideo())
			{
				list.add(r);
			}
		}
		return list;
	}
}
