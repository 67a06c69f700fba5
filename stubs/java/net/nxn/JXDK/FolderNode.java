// Stand-in for the asset database SDK's FolderNode: a folder of a project, holding folders, assets and links;
// transactions on it buffer the changes until they end and undo them on rollback.
package net.nxn.JXDK;

import java.util.ArrayList;
import java.util.List;

import net.nxn.JXDK.collections.NodeCollection;
import net.nxn.common.Instant;

public class FolderNode extends DbNode
{
	List<DbNode> children = new ArrayList<DbNode>();

	FolderNode()
	{
	}

	/** The folder that holds the children (a logged-in project: the server's project root). */
	FolderNode home()
	{
		return this;
	}

	public NodeCollection children() throws CommandFailedException, OperationVetoException
	{
		return new NodeCollection(home().children);
	}

	public List<DbNode> getChildren()
	{
		return new ArrayList<DbNode>(home().children);
	}

	/** Folders by name; assets and links by display name or name; case-insensitive; null if none. */
	public DbNode findChild(String nameOrDisplayName)
	{
		if (nameOrDisplayName == null)
			return null;
		for (DbNode n : home().children)
			if (n instanceof FolderNode ? nameOrDisplayName.equalsIgnoreCase(n.name) : matches(n, nameOrDisplayName))
				return n;
		return null;
	}

	private static boolean matches(DbNode n, String s)
	{
		try
		{
			return s.equalsIgnoreCase(n.getName()) || s.equalsIgnoreCase(n.getDisplayName());
		}
		catch (CommandFailedException e)
		{
			return false;
		}
	}

	/** The child folder of that name, created if there is none. */
	public FolderNode createFolder(String folderName) throws CommandFailedException
	{
		DbServer server = DbServer.of(this);
		synchronized (server)
		{
			DbNode n = findChild(folderName);
			if (n instanceof FolderNode)
				return (FolderNode) n;
			if (folderName == null || folderName.length() == 0 || folderName.indexOf('/') >= 0)
				throw new CommandFailedException("Invalid folder name \"" + folderName + "\" in " + getDbPath());
			return add(new FolderNode(), folderName, null, null);
		}
	}

	public FileNode createFileNode(String nodeName, String nodeDisplayName, String nodeMimeType) throws CommandFailedException
	{
		DbServer server = DbServer.of(this);
		synchronized (server)
		{
			FileNode n = add(new FileNode(), nodeName, nodeDisplayName, nodeMimeType);
			n.props.put(PropertyKey.SIMT_DIRECT.getPropertyName(), Instant.valueOf(new java.util.Date()));
			return n;
		}
	}

	/** A file asset named nodeName whose first version holds content. */
	public VersionControlFileNode createVersionControlFileNode(String nodeName, byte[] content) throws CommandFailedException
	{
		DbServer server = DbServer.of(this);
		synchronized (server)
		{
			if (findChild(nodeName) != null)
				throw new CommandFailedException("\"" + nodeName + "\" already exists in " + getDbPath());
			VersionControlFileNode n = new VersionControlFileNode();
			n.versions.add(content != null ? content.clone() : new byte[0]);
			add(n, nodeName, nodeName, null);
			n.props.put(PropertyKey.SIMT_DIRECT.getPropertyName(), Instant.valueOf(new java.util.Date()));
			return n;
		}
	}

	public LinkNode createLink(DbNode target) throws CommandFailedException
	{
		if (target == null)
			throw new CommandFailedException("No link target");
		DbServer server = DbServer.of(this);
		synchronized (server)
		{
			LinkNode n = new LinkNode();
			n.target = target instanceof LinkNode ? ((LinkNode) target).target : target;
			return add(n, n.target.name, null, null);
		}
	}

	/** Puts a new node into this folder and the project, and writes the change back. */
	<T extends DbNode> T add(T n, String nodeName, String nodeDisplayName, String nodeMimeType) throws CommandFailedException
	{
		DbServer server = DbServer.of(this);
		n.name = nodeName;
		n.displayName = nodeDisplayName;
		n.mimeType = nodeMimeType;
		n.project = getProjectNode();
		n.parent = home();
		server.register(n);
		home().children.add(n);
		server.changed();
		return n;
	}

	public void beginTransaction(ResponseHandler handler) throws CommandFailedException, OperationVetoException
	{
		DbServer.of(this).begin(getProjectNode());
	}

	public void endTransaction(ResponseHandler handler) throws CommandFailedException, OperationVetoException
	{
		DbServer.of(this).end(getProjectNode());
	}

	public void rollbackTransaction(ResponseHandler handler) throws CommandFailedException, OperationVetoException
	{
		DbServer.of(this).rollback(getProjectNode());
	}

	@Override
	Object[] save()
	{
		Object[] s = super.save();
		Object[] r = java.util.Arrays.copyOf(s, s.length + 1);
		r[s.length] = new ArrayList<DbNode>(children);
		return r;
	}

	@Override
	@SuppressWarnings("unchecked")
	void restore(Object[] state)
	{
		super.restore(state);
		children.clear();
		children.addAll((List<DbNode>) state[state.length - 1]);
	}
}
