// Stand-in for the asset database SDK's DbNode: a node of a project on an asset database server, with a mime type,
// a database path, properties, binaries and dependencies.
package net.nxn.JXDK;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.nxn.JXDK.connection.Handle;
import net.nxn.JXDK.ref.DependencyQuery;

public class DbNode extends Node
{
	String mimeType;
	/** Found by this moniker (besides its database path); null = its name. */
	String moniker;
	Map<String, byte[]> binaries = new LinkedHashMap<String, byte[]>();
	/** Dependencies by usage ("Physical_Mob_Dependency", "Abstract_Mob_Dependency", ...): the nodes this one depends on. */
	Map<String, List<DbNode>> deps = new LinkedHashMap<String, List<DbNode>>();
	/** The project root this node lives in (a project root: itself). */
	ProjectNode project;
	/** The folder that holds this node; null for a project root and for a node in no folder (a file mob). */
	FolderNode parent;
	Handle handle = Handle.INVALID_HANDLE;

	DbNode()
	{
	}

	public String getMimeType() throws CommandFailedException
	{
		return mimeType;
	}

	public Handle getHandle() throws CommandFailedException
	{
		return handle;
	}

	public DependencyQuery dependencies() throws CommandFailedException, OperationVetoException
	{
		return new DependencyQuery(this, null);
	}

	/** "/Project/Folder/Name" for a node in a folder, "/Project/Folder" for a folder, "/Project/name" for a node in none. */
	public String getDbPath() throws CommandFailedException
	{
		String base = parent != null ? parent.getDbPath() : project != null && project != this ? project.getDbPath() : "";
		return base + "/" + (this instanceof FolderNode || parent == null ? name : getDisplayName());
	}

	public String getMoniker()
	{
		return moniker != null ? moniker : name;
	}

	public FolderNode getParentFolder()
	{
		return parent;
	}

	public ProjectNode getProjectNode()
	{
		return project;
	}

	public List<String> getDependencyUsages()
	{
		return new ArrayList<String>(deps.keySet());
	}

	public List<DbNode> getDependencies(String usage)
	{
		List<DbNode> list = deps.get(usage);
		return list != null ? new ArrayList<DbNode>(list) : new ArrayList<DbNode>();
	}

	public void setDependencies(String usage, List<DbNode> targets) throws CommandFailedException
	{
		DbServer server = DbServer.of(this);
		synchronized (server)
		{
			if (targets == null || targets.isEmpty())
				deps.remove(usage);
			else
				deps.put(usage, new ArrayList<DbNode>(targets));
			server.changed();
		}
	}

	/** A stored binary ("AAF", "Headframe", a binary property by its key name); null if none. */
	public byte[] getBinary(String binaryName)
	{
		return binaries.get(binaryName);
	}

	public void setBinary(String binaryName, byte[] data) throws CommandFailedException
	{
		DbServer server = DbServer.of(this);
		synchronized (server)
		{
			if (data == null)
				binaries.remove(binaryName);
			else
				binaries.put(binaryName, data.clone());
			server.changed();
		}
	}

	/** The node's state, to be put back by restore() when a transaction is rolled back. */
	Object[] save()
	{
		Map<String, List<DbNode>> d = new LinkedHashMap<String, List<DbNode>>();
		for (Map.Entry<String, List<DbNode>> e : deps.entrySet())
			d.put(e.getKey(), new ArrayList<DbNode>(e.getValue()));
		return new Object[] { displayName, mimeType, new LinkedHashMap<String, Object>(props), new LinkedHashMap<String, byte[]>(binaries), d };
	}

	@SuppressWarnings("unchecked")
	void restore(Object[] state)
	{
		displayName = (String) state[0];
		mimeType = (String) state[1];
		props.clear();
		props.putAll((Map<String, Object>) state[2]);
		binaries.clear();
		binaries.putAll((Map<String, byte[]>) state[3]);
		deps.clear();
		deps.putAll((Map<String, List<DbNode>>) state[4]);
	}
}
