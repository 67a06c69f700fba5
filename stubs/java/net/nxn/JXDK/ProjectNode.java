// Stand-in for the asset database SDK's ProjectNode: a project of an asset database server, its root folder and its
// settings (read as its properties); a ProjectNode made with new is a session that login() opens for a user of the
// project (or a token), checked against the users in the data.
package net.nxn.JXDK;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ProjectNode extends FolderNode
{
	// Session (made with new): where to log in, how, and as whom.
	private final Project address;
	private final UserAuthentification auth;
	private String licenseClass;
	private boolean loggedIn;
	private String userName;

	// The server's project root (stored == this): what the data holds.
	ProjectNode stored;
	String guid;
	final Map<String, String> users = new LinkedHashMap<String, String>();
	final Map<String, String> tokens = new LinkedHashMap<String, String>();
	/** Every node of the project but the root, in the order they were made. */
	final List<DbNode> all = new ArrayList<DbNode>();
	DbServer server;
	int transactionDepth;
	Map<DbNode, Object[]> snapshot;
	List<DbNode> snapshotAll;

	public ProjectNode(Project project, UserAuthentification auth, Object unused)
	{
		this.address = project;
		this.auth = auth;
		this.props = null;
	}

	/** A project root held by a server. */
	ProjectNode(DbServer server, String projectName)
	{
		this.address = null;
		this.auth = null;
		this.server = server;
		this.stored = this;
		this.project = this;
		this.name = projectName;
		this.loggedIn = true;
	}

	@Override
	FolderNode home()
	{
		if (stored == null)
			throw new IllegalStateException("Not logged in: " + address);
		return stored;
	}

	public String getServerName() throws CommandFailedException, OperationVetoException
	{
		return server != null ? server.name : address.getServerName();
	}

	public void setLicenseClass(String licenseClass) throws CommandFailedException
	{
		this.licenseClass = licenseClass;
	}

	/** Opens the session: refuses an unknown server, project or user, a wrong password and an unknown token. */
	public void login() throws CommandFailedException
	{
		if (address == null)
			return;
		DbServer s = DbServer.get(address.getServerName());
		ProjectNode root = s.project(address.getProjectName());
		String user = null;
		synchronized (s)
		{
			if (auth.token != null)
			{
				user = root.tokens.get(auth.token);
				if (user == null)
					throw new CommandFailedException("Login to " + address + " refused: unknown authentication token");
			}
			else
			{
				for (Map.Entry<String, String> u : root.users.entrySet())
					if (u.getKey().equalsIgnoreCase(auth.user))
					{
						String given = auth.password != null ? auth.password : "";
						if (given.equals(u.getValue() != null ? u.getValue() : ""))
							user = u.getKey();
						break;
					}
				if (user == null)
					throw new CommandFailedException("Login to " + address + " refused: wrong user name or password for user \"" + auth.user + "\"");
			}
		}
		server = s;
		stored = root;
		project = root;
		name = root.name;
		displayName = root.displayName;
		mimeType = root.mimeType;
		props = root.props;
		binaries = root.binaries;
		deps = root.deps;
		children = root.children;
		handle = root.handle;
		guid = root.guid;
		userName = user;
		root.userName = user;
		root.licenseClass = licenseClass;
		loggedIn = true;
	}

	public void logout()
	{
		loggedIn = false;
		userName = null;
	}

	public String getGUID() throws CommandFailedException
	{
		return stored != null ? stored.guid : null;
	}

	/** The logged-in user (of a server's project root: the last user that logged in to it). */
	public String getUserName()
	{
		return userName;
	}

	@Override
	public String getDbPath() throws CommandFailedException
	{
		return "/" + (name != null ? name : address.getProjectName());
	}

	/** The asset or file-mob node whose name is that mob id (case-insensitive); null if none. */
	public DbNode findByMobId(String mobId)
	{
		if (mobId == null)
			return null;
		for (DbNode n : root().all)
			if (!(n instanceof FolderNode) && !(n instanceof LinkNode) && mobId.equalsIgnoreCase(n.name))
				return n;
		return null;
	}

	/** "/Project/Folder/Sub/Asset" (or the same without "/Project") to the folder or asset; null if none. */
	public DbNode findByPath(String dbPath)
	{
		if (dbPath == null)
			return null;
		String p = dbPath.replace('\\', '/');
		while (p.startsWith("/"))
			p = p.substring(1);
		String[] parts = p.length() == 0 ? new String[0] : p.split("/");
		DbNode n = null;
		if (parts.length > 0 && parts[0].equalsIgnoreCase(root().name))
			n = walk(parts, 1);
		return n != null ? n : walk(parts, 0);
	}

	private DbNode walk(String[] parts, int from)
	{
		DbNode n = root();
		for (int i = from; i < parts.length; i++)
		{
			if (parts[i].length() == 0)
				continue;
			if (!(n instanceof FolderNode))
				return null;
			DbNode c = ((FolderNode) n).findChild(parts[i]);
			if (c == null && n == root() && i == parts.length - 1)
				c = findByMobId(parts[i]);
			if (c == null)
				return null;
			n = c;
		}
		return n;
	}

	/** The node with that moniker (its stored moniker, else its name), else the node at that database path; null if none. */
	public DbNode findByMoniker(String moniker)
	{
		if (moniker == null)
			return null;
		for (DbNode n : root().all)
			if (!(n instanceof FolderNode) && !(n instanceof LinkNode) && moniker.equalsIgnoreCase(n.getMoniker()))
				return n;
		return findByPath(moniker);
	}

	/** A file mob: a node of the project in no folder (findByMobId finds it); refused if the mob id is taken. */
	public FileNode createFileMob(String mobId, String mobDisplayName, String mobMimeType) throws CommandFailedException
	{
		ProjectNode root = root();
		synchronized (root.server)
		{
			if (mobId == null || mobId.length() == 0 || findByMobId(mobId) != null)
				throw new CommandFailedException("Cannot create the file mob \"" + mobId + "\" in " + root + ": " + (mobId == null || mobId.length() == 0 ? "no mob id" : "the mob id is taken"));
			FileNode n = new FileNode();
			n.name = mobId;
			n.displayName = mobDisplayName;
			n.mimeType = mobMimeType;
			n.project = root;
			root.server.register(n);
			n.props.put(PropertyKey.SIMT_DIRECT.getPropertyName(), net.nxn.common.Instant.valueOf(new java.util.Date()));
			root.server.changed();
			return n;
		}
	}

	/** Every asset node of the project (no folders, no links). */
	public List<DbNode> allNodes()
	{
		List<DbNode> list = new ArrayList<DbNode>();
		for (DbNode n : root().all)
			if (!(n instanceof FolderNode) && !(n instanceof LinkNode))
				list.add(n);
		return list;
	}

	private ProjectNode root()
	{
		if (stored == null)
			throw new IllegalStateException("Not logged in: " + address);
		return stored;
	}

	/** The server's project, without a login (for the other stand-ins). */
	public static ProjectNode open(String serverName, String projectName) throws CommandFailedException
	{
		return DbServer.get(serverName).project(projectName);
	}

	@Override
	public String toString()
	{
		return "ProjectNode[" + (server != null ? server.name : address != null ? address.getServerName() : "?") + "/" + (name != null ? name : address.getProjectName()) + (loggedIn ? "" : ", not logged in") + "]";
	}
}
