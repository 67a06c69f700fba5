// Stand-in support for the asset database SDK: a named asset database server, held in memory, read from the data
// folder at first use and written back after each change (a transaction buffers its changes until it ends).
//
// Data folder (setting "data", Settings.dataFolder()): one JSON file per server, servers/<server>.json (the file
// name, case-insensitive, is the server's name):
// {
//   "projects": [ {
//     "name": "AvidWG",                            project name (Project's third argument)
//     "guid": "6f1c...",                           optional; default: a UUID made from "<server>/<project>"
//     "settings": { "<key name>": "value", ... },  the project's settings, read as properties of its ProjectNode
//     "users": { "<user>": "<password>", ... },    login(): user name case-insensitive, password compared as it is
//     "tokens": { "<token>": "<user>", ... },      login() with an authentication token
//     "nodes": [ {                                 every folder and asset, in any order
//       "kind": "file",          folder | file (default) | versioncontrol | deleted | link | history
//       "folder": "/Incoming",   the folder that holds it, from the project root ("/" = the root; missing folders
//                                are made); none: in no folder (file mobs)
//       "name": "060a2b34...",   mob id (clips, sequences, file mobs), file name (file assets), folder name;
//                                a link takes the name of its target
//       "displayName": "Interview", "mimeType": "masterclip",
//       "moniker": "...",        optional; default: the name (ProjectNode.findByMoniker)
//       "properties": { "<key name>": "value", ... },        strings (numbers and booleans are read as their text)
//       "dependencies": { "Physical_Mob_Dependency": [ "<ref>", ... ], "Abstract_Mob_Dependency": [ ... ] },
//       "binaries": { "AAF": "<binary>", "Headframe": "<binary>", "<key name>": "<binary>" },
//       "versions": [ "<binary>", ... ],             versioncontrol: the file's content, oldest first
//       "checkedOutBy": "<user>",                    versioncontrol: set while checked out
//       "target": "<ref>",                           link: the asset it links to
//       "parent": "<ref>"                            history: the asset it belongs to
//     } ]
//   } ]
// }
// <ref> = a node's name (mob id), or its path from the project root ("/Folder/name") when the name is not unique.
// <binary> = "file:<path>" (relative to the servers folder, or absolute), "base64:<data>", or else the text itself
// (UTF-8). Written back, each binary is a file servers/<server>.bin/<SHA-1 of the content>, named as "file:...".
// Key names: those of PropertyKey.get(name) (PropertyKey's constants are named as their fields, e.g.
// "DISPLAY_NAME_FORWARD"); DISPLAY_NAME_FORWARD and MIMETYPE_FORWARD are the node's displayName and mimeType.
// A file asset's local copy (check-out, get-latest) is local/<server>/<project>/<folder path>/<name> in the data folder.
package net.nxn.JXDK;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.dratetro.standin.Settings;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import net.nxn.JXDK.connection.Handle;

final class DbServer
{
	private static final Map<String, DbServer> servers = new HashMap<String, DbServer>();
	private static final ObjectMapper json = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);

	final String name;
	private final File file;
	private final List<ProjectNode> projects = new ArrayList<ProjectNode>();
	private long nextHandle = 1;
	private boolean dirty;
	private String stamp;

	private DbServer(String name, File file)
	{
		this.name = name;
		this.file = file;
	}

	/** The server of a node (of a logged-in project). */
	static DbServer of(Node node) throws CommandFailedException
	{
		ProjectNode p = node instanceof DbNode ? ((DbNode) node).project : null;
		if (p == null || p.server == null)
			throw new CommandFailedException("Not logged in: " + node);
		return p.server;
	}

	/** The server of that name, read from the data folder at first use and again when its file was changed by another. */
	static synchronized DbServer get(String serverName) throws CommandFailedException
	{
		File dir = new File(Settings.dataFolder(), "servers");
		File f = serverName == null ? null : new File(dir, serverName + ".json");
		if (f != null && !f.isFile())
		{
			f = null;
			File[] all = dir.listFiles();
			if (all != null)
				for (File c : all)
					if (c.getName().equalsIgnoreCase(serverName + ".json") && c.isFile())
						f = c;
		}
		if (f == null)
			throw new CommandFailedException("Unknown asset database server \"" + serverName + "\" (no " + new File(dir, serverName + ".json") + ")");
		String key = f.getAbsolutePath();
		DbServer s = servers.get(key);
		if (s == null || !stampOf(f).equals(s.stamp))
		{
			s = new DbServer(f.getName().substring(0, f.getName().length() - 5), f);
			s.load();
			servers.put(key, s);
		}
		return s;
	}

	private static String stampOf(File f)
	{
		return f.lastModified() + ":" + f.length();
	}

	ProjectNode project(String projectName) throws CommandFailedException
	{
		for (ProjectNode p : projects)
			if (p.name.equalsIgnoreCase(projectName))
				return p;
		throw new CommandFailedException("No project \"" + projectName + "\" on the asset database server \"" + name + "\"");
	}

	/** Gives a new node its handle and puts it into its project's node list. */
	synchronized void register(DbNode n)
	{
		n.handle = new Handle(nextHandle++);
		n.project.all.add(n);
	}

	/** Writes the server back, unless a transaction is open (then at its end). */
	synchronized void changed() throws CommandFailedException
	{
		dirty = true;
		for (ProjectNode p : projects)
			if (p.transactionDepth > 0)
				return;
		save();
	}

	synchronized void begin(ProjectNode p)
	{
		if (p.transactionDepth++ == 0)
		{
			p.snapshot = new HashMap<DbNode, Object[]>();
			p.snapshot.put(p, p.save());
			for (DbNode n : p.all)
				p.snapshot.put(n, n.save());
			p.snapshotAll = new ArrayList<DbNode>(p.all);
		}
	}

	synchronized void end(ProjectNode p) throws CommandFailedException
	{
		if (p.transactionDepth == 0)
			throw new CommandFailedException("No transaction is open on " + p);
		if (--p.transactionDepth == 0)
		{
			p.snapshot = null;
			p.snapshotAll = null;
			if (dirty)
				changed();
		}
	}

	/** Puts every node of the project back as it was at the (outermost) begin; nodes made since are dropped.
	 *  With no transaction open there is nothing to undo. */
	synchronized void rollback(ProjectNode p) throws CommandFailedException
	{
		if (p.transactionDepth == 0)
			return;
		for (Map.Entry<DbNode, Object[]> e : p.snapshot.entrySet())
			e.getKey().restore(e.getValue());
		p.all.clear();
		p.all.addAll(p.snapshotAll);
		p.transactionDepth = 0;
		p.snapshot = null;
		p.snapshotAll = null;
		if (dirty)
			changed();
	}

	// ---- reading ----

	private void load() throws CommandFailedException
	{
		JsonNode root;
		try
		{
			root = json.readTree(file);
		}
		catch (IOException e)
		{
			throw new CommandFailedException("Cannot read the asset database server file " + file + ": " + e.getMessage(), e);
		}
		for (JsonNode pj : root.path("projects"))
		{
			String pname = text(pj, "name");
			if (pname == null)
				throw new CommandFailedException("A project without a name in " + file);
			ProjectNode p = new ProjectNode(this, pname);
			p.guid = text(pj, "guid") != null ? text(pj, "guid") : UUID.nameUUIDFromBytes((name + "/" + pname).getBytes(StandardCharsets.UTF_8)).toString();
			p.handle = new Handle(nextHandle++);
			readProperties(pj.path("settings"), p.props);
			for (Iterator<Map.Entry<String, JsonNode>> it = pj.path("users").fields(); it.hasNext();)
			{
				Map.Entry<String, JsonNode> u = it.next();
				p.users.put(u.getKey(), u.getValue().asText());
			}
			for (Iterator<Map.Entry<String, JsonNode>> it = pj.path("tokens").fields(); it.hasNext();)
			{
				Map.Entry<String, JsonNode> t = it.next();
				p.tokens.put(t.getKey(), t.getValue().asText());
			}
			projects.add(p);
			Map<DbNode, JsonNode> made = new LinkedHashMap<DbNode, JsonNode>();
			for (JsonNode nj : pj.path("nodes"))
				made.put(readNode(p, nj), nj);
			for (Map.Entry<DbNode, JsonNode> e : made.entrySet())
				resolve(p, e.getKey(), e.getValue());
		}
		dirty = false;
		stamp = stampOf(file);
	}

	private DbNode readNode(ProjectNode p, JsonNode nj) throws CommandFailedException
	{
		String kind = text(nj, "kind") != null ? text(nj, "kind").toLowerCase() : "file";
		String nodeName = text(nj, "name");
		DbNode n;
		if (kind.equals("folder"))
			n = folderAt(p, (nj.has("folder") ? text(nj, "folder") : "") + "/" + (nodeName != null ? nodeName : ""));
		else
		{
			if (kind.equals("file"))
				n = new FileNode();
			else if (kind.equals("versioncontrol"))
				n = new VersionControlFileNode();
			else if (kind.equals("deleted"))
				n = new DeletedFileNode();
			else if (kind.equals("link"))
				n = new LinkNode();
			else if (kind.equals("history"))
				n = new HistoryNode();
			else
				throw new CommandFailedException("Unknown node kind \"" + kind + "\" in " + file);
			if (nodeName == null && !kind.equals("link"))
				throw new CommandFailedException("A " + kind + " node without a name in " + file);
			FolderNode parent = nj.has("folder") ? folderAt(p, text(nj, "folder")) : null;
			n.name = nodeName;
			n.project = p;
			n.parent = parent;
			register(n);
			if (parent != null)
				parent.children.add(n);
		}
		if (text(nj, "displayName") != null)
			n.displayName = text(nj, "displayName");
		if (text(nj, "mimeType") != null)
			n.mimeType = text(nj, "mimeType");
		if (text(nj, "moniker") != null)
			n.moniker = text(nj, "moniker");
		readProperties(nj.path("properties"), n.props);
		for (Iterator<Map.Entry<String, JsonNode>> it = nj.path("binaries").fields(); it.hasNext();)
		{
			Map.Entry<String, JsonNode> b = it.next();
			n.binaries.put(b.getKey(), binary(b.getValue().asText()));
		}
		if (n instanceof VersionControlFileNode)
		{
			for (JsonNode v : nj.path("versions"))
				((VersionControlFileNode) n).versions.add(binary(v.asText()));
			((VersionControlFileNode) n).checkedOutBy = text(nj, "checkedOutBy");
		}
		return n;
	}

	private void resolve(ProjectNode p, DbNode n, JsonNode nj) throws CommandFailedException
	{
		for (Iterator<Map.Entry<String, JsonNode>> it = nj.path("dependencies").fields(); it.hasNext();)
		{
			Map.Entry<String, JsonNode> d = it.next();
			List<DbNode> targets = new ArrayList<DbNode>();
			for (JsonNode r : d.getValue())
				targets.add(ref(p, r.asText()));
			n.deps.put(d.getKey(), targets);
		}
		if (n instanceof LinkNode)
		{
			LinkNode l = (LinkNode) n;
			l.target = ref(p, text(nj, "target"));
			l.name = l.target.name;
		}
		if (n instanceof HistoryNode)
			((HistoryNode) n).dbParent = ref(p, text(nj, "parent"));
	}

	private DbNode ref(ProjectNode p, String ref) throws CommandFailedException
	{
		DbNode n = ref == null ? null : ref.startsWith("/") ? p.findByPath(ref) : p.findByMobId(ref);
		if (n == null)
			throw new CommandFailedException("No node \"" + ref + "\" in project " + p.name + " of " + file);
		return n;
	}

	/** The folder at that path from the project root, made (without writing back) if missing. */
	private FolderNode folderAt(ProjectNode p, String path)
	{
		FolderNode f = p;
		for (String part : (path == null ? "" : path).split("/"))
		{
			if (part.length() == 0)
				continue;
			DbNode c = f.findChild(part);
			if (!(c instanceof FolderNode))
			{
				FolderNode n = new FolderNode();
				n.name = part;
				n.project = p;
				n.parent = f;
				register(n);
				f.children.add(n);
				c = n;
			}
			f = (FolderNode) c;
		}
		return f;
	}

	private static void readProperties(JsonNode from, Map<String, Object> into)
	{
		for (Iterator<Map.Entry<String, JsonNode>> it = from.fields(); it.hasNext();)
		{
			Map.Entry<String, JsonNode> e = it.next();
			if (!e.getValue().isNull())
				into.put(e.getKey(), e.getValue().isValueNode() ? e.getValue().asText() : e.getValue().toString());
		}
	}

	private static String text(JsonNode n, String field)
	{
		JsonNode v = n.get(field);
		return v == null || v.isNull() ? null : v.asText();
	}

	private byte[] binary(String value) throws CommandFailedException
	{
		if (value.startsWith("base64:"))
			return Base64.getMimeDecoder().decode(value.substring(7));
		if (!value.startsWith("file:"))
			return value.getBytes(StandardCharsets.UTF_8);
		File f = new File(value.substring(5));
		if (!f.isAbsolute())
			f = new File(file.getParentFile(), value.substring(5));
		try
		{
			return Files.readAllBytes(f.toPath());
		}
		catch (IOException e)
		{
			throw new CommandFailedException("Cannot read the binary " + f + " of " + file + ": " + e.getMessage(), e);
		}
	}

	// ---- writing ----

	private synchronized void save() throws CommandFailedException
	{
		ObjectNode root = json.createObjectNode();
		ArrayNode pa = root.putArray("projects");
		try
		{
			for (ProjectNode p : projects)
			{
				ObjectNode pj = pa.addObject();
				pj.put("name", p.name);
				pj.put("guid", p.guid);
				writeProperties(pj.putObject("settings"), p.props);
				ObjectNode users = pj.putObject("users");
				for (Map.Entry<String, String> u : p.users.entrySet())
					users.put(u.getKey(), u.getValue());
				ObjectNode tokens = pj.putObject("tokens");
				for (Map.Entry<String, String> t : p.tokens.entrySet())
					tokens.put(t.getKey(), t.getValue());
				ArrayNode nodes = pj.putArray("nodes");
				for (DbNode n : p.all)
					writeNode(p, n, nodes.addObject());
			}
			File tmp = new File(file.getPath() + ".tmp");
			json.writeValue(tmp, root);
			Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		catch (IOException e)
		{
			throw new CommandFailedException("Cannot write the asset database server file " + file + ": " + e.getMessage(), e);
		}
		dirty = false;
		stamp = stampOf(file);
	}

	private void writeNode(ProjectNode p, DbNode n, ObjectNode nj) throws IOException
	{
		nj.put("kind", n instanceof FolderNode ? "folder" : n instanceof VersionControlFileNode ? "versioncontrol" : n instanceof DeletedFileNode ? "deleted"
				: n instanceof LinkNode ? "link" : n instanceof HistoryNode ? "history" : "file");
		if (n.parent != null)
			nj.put("folder", path(p, n.parent));
		if (!(n instanceof LinkNode))
			nj.put("name", n.name);
		if (n.displayName != null)
			nj.put("displayName", n.displayName);
		if (n.mimeType != null)
			nj.put("mimeType", n.mimeType);
		if (n.moniker != null)
			nj.put("moniker", n.moniker);
		if (!n.props.isEmpty())
			writeProperties(nj.putObject("properties"), n.props);
		if (!n.deps.isEmpty())
		{
			ObjectNode deps = nj.putObject("dependencies");
			for (Map.Entry<String, List<DbNode>> d : n.deps.entrySet())
			{
				ArrayNode a = deps.putArray(d.getKey());
				for (DbNode t : d.getValue())
					a.add(ref(p, t));
			}
		}
		if (!n.binaries.isEmpty())
		{
			ObjectNode bins = nj.putObject("binaries");
			for (Map.Entry<String, byte[]> b : n.binaries.entrySet())
				bins.put(b.getKey(), writeBinary(b.getValue()));
		}
		if (n instanceof VersionControlFileNode)
		{
			ArrayNode a = nj.putArray("versions");
			for (byte[] v : ((VersionControlFileNode) n).versions)
				a.add(writeBinary(v));
			if (((VersionControlFileNode) n).checkedOutBy != null)
				nj.put("checkedOutBy", ((VersionControlFileNode) n).checkedOutBy);
		}
		if (n instanceof LinkNode)
			nj.put("target", ref(p, ((LinkNode) n).target));
		if (n instanceof HistoryNode && ((HistoryNode) n).dbParent != null)
			nj.put("parent", ref(p, ((HistoryNode) n).dbParent));
	}

	/** A folder's path from the project root ("/" for the root). */
	private static String path(ProjectNode p, FolderNode f)
	{
		String s = "";
		for (FolderNode x = f; x != null && x != p; x = x.parent)
			s = "/" + x.name + s;
		return s.length() == 0 ? "/" : s;
	}

	private static String ref(ProjectNode p, DbNode n)
	{
		if (p.findByMobId(n.name) == n || n.parent == null)
			return n.name;
		String folder = path(p, n.parent);
		return (folder.equals("/") ? "" : folder) + "/" + n.name;
	}

	private static void writeProperties(ObjectNode into, Map<String, Object> props)
	{
		for (Map.Entry<String, Object> e : props.entrySet())
			if (e.getValue() != null)
				into.put(e.getKey(), e.getValue().toString());
	}

	private String writeBinary(byte[] data) throws IOException
	{
		String sum;
		try
		{
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(data))
				sb.append(String.format("%02x", b & 0xff));
			sum = sb.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IOException(e);
		}
		String rel = name + ".bin/" + sum;
		File f = new File(file.getParentFile(), rel);
		if (!f.isFile())
		{
			f.getParentFile().mkdirs();
			File tmp = new File(f.getPath() + ".tmp");
			Files.write(tmp.toPath(), data);
			Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return "file:" + rel;
	}
}
