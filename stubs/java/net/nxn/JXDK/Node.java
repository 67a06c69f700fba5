// Stand-in for the asset database SDK's Node: anything held by an asset database server.
package net.nxn.JXDK;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class Node
{
	/** The name: a mob id for clips and file mobs, the file name for file assets, the folder name for folders. */
	String name;
	String displayName;
	/** Property values by key name (Strings as read from the data, Instants, or what a caller set). */
	Map<String, Object> props = new LinkedHashMap<String, Object>();

	public String getName() throws CommandFailedException
	{
		return name;
	}

	public String getDisplayName() throws CommandFailedException
	{
		return displayName != null ? displayName : name;
	}

	public NodeProperties properties() throws CommandFailedException
	{
		if (props == null)
			throw new CommandFailedException("Not logged in: " + this);
		return new NodeProperties(this);
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "[" + name + (displayName != null && !displayName.equals(name) ? " \"" + displayName + "\"" : "") + "]";
	}
}
