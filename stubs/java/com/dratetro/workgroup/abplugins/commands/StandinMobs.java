// Stand-in support (no counterpart in the original): the asset model shared by the command stand-ins — mob kinds,
// master mob to file mob links, media status, file mob writes, and the stand-in "AAF" of a node.
package com.dratetro.workgroup.abplugins.commands;

import com.dratetro.standin.Settings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.dratetro.standin.Aaf;
import com.dratetro.workgroup.abplugins.util.AvConstants;
import com.dratetro.workgroup.abplugins.util.AvPropertyKeys;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.DbNode;
import net.nxn.JXDK.LinkNode;
import net.nxn.JXDK.Node;
import net.nxn.JXDK.ProjectNode;
import net.nxn.JXDK.PropertyKey;
import net.nxn.JXDK.connection.PropertyList;

public final class StandinMobs
{
	/** Master clip or rendered effect to its file mobs. */
	public static final String PHYSICAL = "Physical_Mob_Dependency";
	/** Sequence to the master clips (and rendered effects) its cuts use. */
	public static final String ABSTRACT = "Abstract_Mob_Dependency";

	/** The "type" of a mob in the stand-in AAF format, by mime type. */
	private static final String[][] KINDS = {
		{ AvConstants.AB_PROPERTY_MIME_TYPE_MASTERCLIP, "masterclip" },
		{ AvConstants.AB_PROPERTY_MIME_TYPE_RENDEREDEFFECT, "renderedeffect" },
		{ AvConstants.AB_PROPERTY_MIME_TYPE_SEQUENCE, "sequence" },
		{ AvConstants.AB_PROPERTY_MIME_TYPE_FILEMOB, "filemob" },
		{ AvConstants.AB_PROPERTY_MIME_TYPE_WG4ARCHIVE_MASTERCLIP, "wg4masterclip" },
		{ AvConstants.AB_PROPERTY_MIME_TYPE_WG4ARCHIVE_SEQUENCE, "wg4sequence" } };

	/** Node properties that describe the database's own state, not the asset: not written into an AAF. */
	private static final Set<String> NOT_IN_AAF = new LinkedHashSet<String>();
	static
	{
		NOT_IN_AAF.add(PropertyKey.DISPLAY_NAME_FORWARD.getPropertyName());
		NOT_IN_AAF.add(PropertyKey.MIMETYPE_FORWARD.getPropertyName());
		NOT_IN_AAF.add(PropertyKey.DURATION.getPropertyName());
		NOT_IN_AAF.add(AvPropertyKeys.WORKSPACE.getPropertyName());
		NOT_IN_AAF.add(AvPropertyKeys.MEDIA_STATUS.getPropertyName());
		NOT_IN_AAF.add("id");
		NOT_IN_AAF.add("type");
		NOT_IN_AAF.add("name");
		NOT_IN_AAF.add("duration");
	}

	private StandinMobs()
	{
	}

	/** The mime type of an AAF mob type; a mob without a (known) type is a master clip. */
	public static String mimeType(String aafType)
	{
		for (String[] k : KINDS)
			if (k[1].equalsIgnoreCase(aafType))
				return k[0];
		return aafType != null && aafType.indexOf('/') > 0 ? aafType : AvConstants.AB_PROPERTY_MIME_TYPE_MASTERCLIP;
	}

	/** The AAF mob type of a mime type (an unknown mime type is written as it is). */
	public static String aafType(String mimeType)
	{
		for (String[] k : KINDS)
			if (k[0].equals(mimeType))
				return k[1];
		return mimeType;
	}

	public static boolean isMaster(String mimeType)
	{
		return AvConstants.AB_PROPERTY_MIME_TYPE_MASTERCLIP.equals(mimeType)
				|| AvConstants.AB_PROPERTY_MIME_TYPE_RENDEREDEFFECT.equals(mimeType)
				|| AvConstants.AB_PROPERTY_MIME_TYPE_WG4ARCHIVE_MASTERCLIP.equals(mimeType);
	}

	public static boolean isSequence(String mimeType)
	{
		return AvConstants.AB_PROPERTY_MIME_TYPE_SEQUENCE.equals(mimeType)
				|| AvConstants.AB_PROPERTY_MIME_TYPE_WG4ARCHIVE_SEQUENCE.equals(mimeType);
	}

	/** The node itself, or the target of a link; fails on anything that is not a database node. */
	public static DbNode resolve(Node node) throws CommandFailedException
	{
		Node n = node;
		while (n instanceof LinkNode)
			n = ((LinkNode) n).getTarget();
		if (!(n instanceof DbNode))
			throw new CommandFailedException("Not a database node: " + node);
		return (DbNode) n;
	}

	public static ProjectNode projectOf(Node node) throws CommandFailedException
	{
		if (node instanceof ProjectNode)
			return (ProjectNode) node;
		if (node instanceof DbNode && ((DbNode) node).getProjectNode() != null)
			return ((DbNode) node).getProjectNode();
		throw new CommandFailedException("Not a node of a project: " + node);
	}

	/** The file mobs of a master clip or rendered effect. */
	public static List<DbNode> fileMobs(DbNode master)
	{
		return master.getDependencies(PHYSICAL);
	}

	/** The master clips and rendered effects below a node: itself for one, those its cuts use for a sequence (also nested). */
	public static List<DbNode> masters(DbNode node) throws CommandFailedException
	{
		List<DbNode> list = new ArrayList<DbNode>();
		collectMasters(node, list, new LinkedHashSet<DbNode>());
		return list;
	}

	private static void collectMasters(DbNode node, List<DbNode> list, Set<DbNode> seen) throws CommandFailedException
	{
		if (!seen.add(node))
			return;
		String mime = node.getMimeType();
		if (isMaster(mime))
			list.add(node);
		else if (isSequence(mime))
			for (DbNode n : node.getDependencies(ABSTRACT))
				collectMasters(resolve(n), list, seen);
	}

	/** A file mob's media is online unless its status says otherwise ("0", "" or none: online). */
	public static boolean isOnline(DbNode fileMob) throws CommandFailedException
	{
		String s = fileMob.properties().getString(AvPropertyKeys.FILEMOBSTATUS, "").trim();
		return s.length() == 0 || s.equals("0");
	}

	/** Every property of the node (display name and mime type included), as a list to read. */
	public static PropertyList allProperties(DbNode node) throws CommandFailedException
	{
		PropertyList list = new PropertyList();
		list.asMap().putAll(node.properties().asMap());
		return list;
	}

	/** The master mob information of a node (null target list and no file mobs when the node does not exist). */
	public static MasterMobInfoBulkResultGet.MasterMobInfoResultGet masterMobInfo(String mobId, DbNode node) throws CommandFailedException
	{
		if (node == null)
			return new MasterMobInfoBulkResultGet.MasterMobInfoResultGet(mobId, null, new ArrayList<String>(), null);
		List<String> ids = new ArrayList<String>();
		for (DbNode fm : fileMobs(node))
			ids.add(fm.getName());
		return new MasterMobInfoBulkResultGet.MasterMobInfoResultGet(node.getName(), node.getMimeType(), ids, allProperties(node));
	}

	/** The properties that a file mob update carries (stand-in check-ins adjust them). */
	public static PropertyList propertiesOf(FileMobInfoSet set)
	{
		return set.properties;
	}

	/**
	 * Writes a file mob update: the file mob of that id gets the properties; a file mob that does not exist is made,
	 * in no folder, and linked to its master mob (the given master, else the update's master mob id, else the
	 * master named by its FILEMOBAFFINITYDIRECT property).
	 */
	static DbNode applyFileMob(ProjectNode project, FileMobInfoSet set, DbNode master) throws CommandFailedException
	{
		DbNode node = project.findByMobId(set.fileMobId);
		DbNode owner = master;
		if (owner == null && set.masterMobId != null)
			owner = project.findByMobId(set.masterMobId);
		if (node == null)
		{
			if (owner == null)
				owner = project.findByMobId(set.properties.getString(AvPropertyKeys.FILEMOBAFFINITYDIRECT, null));
			String name = set.properties.getString(PropertyKey.DISPLAY_NAME_FORWARD, set.fileMobId);
			node = project.createFileMob(set.fileMobId, name, AvConstants.AB_PROPERTY_MIME_TYPE_FILEMOB);
			if (owner != null)
				link(owner, node);
		}
		else if (set.masterMobId != null && owner != null)
		{
			link(owner, node);
		}
		for (Map.Entry<String, Object> p : set.properties.asMap().entrySet())
			node.properties().set(PropertyKey.get(p.getKey()), p.getValue());
		return node;
	}

	/** Adds the file mob to the master's file mobs (once). */
	static void link(DbNode master, DbNode fileMob) throws CommandFailedException
	{
		List<DbNode> list = fileMobs(master);
		if (!list.contains(fileMob))
		{
			list.add(fileMob);
			master.setDependencies(PHYSICAL, list);
		}
	}

	// ---- the stand-in "AAF" of a node ----

	/** The AAF of a node: its mob (file mobs of a master, cuts of a sequence), then the masters a sequence uses. */
	public static Aaf toAaf(DbNode node) throws CommandFailedException
	{
		Aaf aaf = new Aaf();
		addMob(aaf, node);
		if (isSequence(node.getMimeType()))
			for (DbNode m : masters(node))
				if (aaf.find(m.getName()) == null)
					addMob(aaf, m);
		return aaf;
	}

	private static void addMob(Aaf aaf, DbNode node) throws CommandFailedException
	{
		Aaf.Mob m = new Aaf.Mob();
		m.attrs.put("id", node.getName());
		m.attrs.put("type", aafType(node.getMimeType()));
		m.attrs.put("name", node.getDisplayName());
		String duration = node.properties().getString(PropertyKey.DURATION, null);
		if (duration != null)
			m.attrs.put("duration", duration);
		for (Map.Entry<String, Object> p : node.properties().asMap().entrySet())
			if (p.getValue() instanceof String && !NOT_IN_AAF.contains(p.getKey()) && isXmlName(p.getKey()))
				m.attrs.put(p.getKey(), (String) p.getValue());
		String mime = node.getMimeType();
		if (isMaster(mime))
		{
			for (DbNode fm : fileMobs(node))
				m.fileMobs.add(fileMobAttributes(fm));
		}
		else if (AvConstants.AB_PROPERTY_MIME_TYPE_FILEMOB.equals(mime))
		{
			m.fileMobs.add(fileMobAttributes(node));
		}
		else if (isSequence(mime))
		{
			m.cuts.addAll(cuts(node));
		}
		aaf.mobs.add(m);
	}

	/** The file mob element of a file mob node (its properties under the format's attribute names). */
	static Map<String, String> fileMobAttributes(DbNode fm) throws CommandFailedException
	{
		Map<String, String> a = new LinkedHashMap<String, String>();
		a.put("id", fm.getName());
		a.put("name", fm.getDisplayName());
		put(a, "track", fm.properties().getString(AvPropertyKeys.FILE_MOB_TYPEDIRECT, null));
		put(a, "locator", fm.properties().getString(AvPropertyKeys.FILE_MOB_LOCATORDIRECT, null));
		put(a, "resolution", fm.properties().getString(AvPropertyKeys.RESOLUTIONUIDDIRECT, null));
		put(a, "format", fm.properties().getString(AvPropertyKeys.FILEMOBFORMATDIRECT, null));
		put(a, "size", fm.properties().getString(AvPropertyKeys.FILEMOBSIZEDIRECT, null));
		put(a, "samplerate", fm.properties().getString(AvPropertyKeys.SAMPLE_RATE_DIRECT, null));
		put(a, "samplesize", fm.properties().getString(AvPropertyKeys.SAMPLE_SIZE_DIRECT, null));
		put(a, "channels", fm.properties().getString(AvPropertyKeys.NUM_CHANNELS_DIRECT, null));
		put(a, "duration", fm.properties().getString(PropertyKey.DURATION, null));
		return a;
	}

	/**
	 * The cuts of a sequence: those of its stored AAF when it has one, else one cut per track of each master it uses,
	 * the masters one after the other, each from 0 to its duration; a cut's start is the master's own start offset, as
	 * stored cuts give it (none here: 0), not its place in the sequence.
	 */
	private static List<Map<String, String>> cuts(DbNode sequence) throws CommandFailedException
	{
		byte[] stored = sequence.getBinary("AAF");
		if (stored != null)
		{
			try
			{
				Aaf.Mob m = readAaf(stored).find(sequence.getName());
				if (m != null && !m.cuts.isEmpty())
					return m.cuts;
			}
			catch (IOException e)
			{
				// not a stand-in AAF: the cuts are made from the masters
			}
		}
		List<Map<String, String>> cuts = new ArrayList<Map<String, String>>();
		for (DbNode master : masters(sequence))
		{
			long duration = master.properties().getLong(PropertyKey.DURATION, 0);
			for (DbNode fm : fileMobs(master))
			{
				Map<String, String> c = new LinkedHashMap<String, String>();
				String track = fm.properties().getString(AvPropertyKeys.FILE_MOB_TYPEDIRECT, "");
				long d = duration > 0 ? duration : fm.properties().getLong(PropertyKey.DURATION, 0);
				c.put("mmob", master.getName());
				c.put("fmob", fm.getName());
				c.put("track", track);
				c.put("in", "0");
				c.put("out", Long.toString(d));
				c.put("start", "0");
				c.put("slot", track);
				cuts.add(c);
			}
		}
		return cuts;
	}

	private static void put(Map<String, String> a, String name, String value)
	{
		if (value != null)
			a.put(name, value);
	}

	private static boolean isXmlName(String s)
	{
		if (s.length() == 0 || !(Character.isLetter(s.charAt(0)) || s.charAt(0) == '_'))
			return false;
		for (int i = 1; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (!(Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.'))
				return false;
		}
		return true;
	}

	/** An AAF held as bytes (a stored binary). */
	private static Aaf readAaf(byte[] data) throws IOException
	{
		return Aaf.read(new InputStreamReader(new ByteArrayInputStream(data), StandardCharsets.UTF_8));
	}

	/** The storage server of a UNC path "\\server\workspace\...": the text between "\\" and the next '\'; null for any other path. */
	public static String storageServerOf(String path)
	{
		String[] p = uncParts(path);
		return p != null ? p[0] : null;
	}

	/** The workspace of a UNC path "\\server\workspace\...", null for any other path. */
	public static String workspaceOf(String path)
	{
		String[] p = uncParts(path);
		return p != null && p.length > 1 ? p[1] : null;
	}

	/** Server and workspace of a UNC path; a path with no '\' at all is read with '/' as '\'. */
	private static String[] uncParts(String path)
	{
		if (path == null)
			return null;
		String p = path.indexOf('\\') >= 0 ? path : path.replace('/', '\\');
		if (!p.startsWith("\\\\"))
			return null;
		String[] parts = p.substring(2).split("\\\\");
		if (parts.length == 0 || parts[0].length() == 0)
			return null;
		return parts.length > 1 && parts[1].length() > 0 ? new String[] { parts[0], parts[1] } : new String[] { parts[0] };
	}

	public static byte[] read(File file) throws IOException
	{
		try (InputStream in = new FileInputStream(file))
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(in, out);
			return out.toByteArray();
		}
	}

	public static void write(File file, byte[] data) throws IOException
	{
		try (OutputStream out = new FileOutputStream(file))
		{
			out.write(data);
		}
	}

	public static void copy(InputStream in, OutputStream out) throws IOException
	{
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0)
			out.write(buffer, 0, n);
	}
}
