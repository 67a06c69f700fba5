// Stand-in for the asset SDK's mob: a mob read from a stand-in "AAF" file, with system ('S'), user ('U') and internal ('I') attributes.
package com.dratetro.workgroup.abplugins.metadata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.dratetro.standin.Aaf;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.OperationVetoException;
import net.nxn.JXDK.PropertyKey;

/**
 * The AAF mob's attributes become system attributes named as the properties they set: "name" is the display name
 * property, "duration" is "Duration", any other attribute keeps its name; attributes named "user.X" are the user
 * attribute X. "id" and "type" are the mob's id and kind.
 */
public class mob
{
	/** The system attribute that holds a mob's duration. */
	public static final String DURATION = "Duration";
	private static final String USER_PREFIX = "user.";

	private final Aaf.Mob aafMob;
	private final Map<String, String> system = new LinkedHashMap<String, String>();
	private final Map<String, String> user = new LinkedHashMap<String, String>();
	private final Map<String, String> internal = new LinkedHashMap<String, String>();
	private final List<FileMob> fileMobs = new ArrayList<FileMob>();

	/** Stand-in use: the mob of a stand-in AAF file. */
	public mob(Aaf.Mob aafMob)
	{
		this.aafMob = aafMob;
		for (Map.Entry<String, String> a : aafMob.attrs.entrySet())
		{
			String name = a.getKey();
			if (name.equals("id") || name.equals("type"))
			{
				continue;
			}
			if (name.equals("name"))
			{
				system.put(PropertyKey.DISPLAY_NAME_FORWARD.getPropertyName(), a.getValue());
			}
			else if (name.equals("duration"))
			{
				system.put(DURATION, a.getValue());
			}
			else if (name.startsWith(USER_PREFIX))
			{
				user.put(name.substring(USER_PREFIX.length()), a.getValue());
			}
			else
			{
				system.put(name, a.getValue());
			}
		}
		for (Map<String, String> fm : aafMob.fileMobs)
		{
			fileMobs.add(new FileMob(fm));
		}
		// each mob of a file is the primary copy of itself
		internal.put("primary", "1");
	}

	/** Stand-in use: the AAF mob this mob was read from (kind, cuts). */
	public Aaf.Mob getAafMob()
	{
		return aafMob;
	}

	/** Stand-in use: the live attribute map of a category ('S', 'U' or 'I'). */
	public Map<String, String> getAttributes(char category)
	{
		switch (Character.toUpperCase(category))
		{
			case 'S':
				return system;
			case 'U':
				return user;
			case 'I':
				return internal;
			default:
				throw new IllegalArgumentException("attribute category " + category);
		}
	}

	public UID getID() throws CommandFailedException
	{
		return new UID(aafMob.id());
	}

	public Object getSysAttr(String name) throws CommandFailedException
	{
		return system.get(name);
	}

	public Object getInternalAttr(String name) throws CommandFailedException, OperationVetoException
	{
		return internal.get(name);
	}

	public Object getAttribute(char category, String name) throws CommandFailedException
	{
		return getAttributes(category).get(name);
	}

	public void removeAttribute(char category, String name) throws CommandFailedException
	{
		getAttributes(category).remove(name);
	}

	public void addAttribute(char category, String name, String value) throws CommandFailedException
	{
		getAttributes(category).put(name, value);
	}

	/** A low-resolution copy made for remote (WAN) use: the system attribute "WANProxy" is "1" or "true". */
	public boolean isWANProxy()
	{
		String v = system.get("WANProxy");
		return v != null && (v.equals("1") || v.equalsIgnoreCase("true"));
	}

	public boolean hasFileMobs() throws CommandFailedException, OperationVetoException
	{
		return !fileMobs.isEmpty();
	}

	public List<FileMob> getFileMobs() throws CommandFailedException, OperationVetoException
	{
		return fileMobs;
	}

	@Override
	public String toString()
	{
		return "mob[" + aafMob.id() + "," + aafMob.type() + "]";
	}
}
