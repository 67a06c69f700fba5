// Stand-in for the asset database SDK's PropertyKey: the name of a node property, one instance per name.
package net.nxn.JXDK;

import java.util.HashMap;
import java.util.Map;

public final class PropertyKey
{
	private static final Map<String, PropertyKey> keys = new HashMap<String, PropertyKey>();

	/** The node's display name and mime type, read and written as properties. */
	public static final PropertyKey DISPLAY_NAME_FORWARD = get("DISPLAY_NAME_FORWARD", 16);
	public static final PropertyKey MIMETYPE_FORWARD = get("MIMETYPE_FORWARD", 16);
	public static final PropertyKey FLAGS_DIRECT = get("FLAGS_DIRECT");
	/** When the node was first checked in (set by the stand-in on each new asset). */
	public static final PropertyKey SIMT_DIRECT = get("SIMT_DIRECT");
	public static final PropertyKey FPS = get("FPS");
	public static final PropertyKey AUDIOONLY = get("AUDIOONLY");
	public static final PropertyKey DURATION = get("DURATION");

	private final String name;
	private final int flags;

	private PropertyKey(String name, int flags)
	{
		this.name = name;
		this.flags = flags;
	}

	public static PropertyKey get(String name)
	{
		return get(name, 0);
	}

	/** The flags of the first request of a name are kept; the key is the same whatever flags a later request gives. */
	public static PropertyKey get(String name, int flags)
	{
		synchronized (keys)
		{
			PropertyKey key = keys.get(name);
			if (key == null)
			{
				key = new PropertyKey(name, flags);
				keys.put(name, key);
			}
			return key;
		}
	}

	public String getPropertyName()
	{
		return name;
	}

	@Override
	public String toString()
	{
		return name + (flags != 0 ? "(" + flags + ")" : "");
	}
}
