/*
 * Keeps each server as an in-memory JSON tree of projects and node maps until save writes it under
 * dir. Tests add projects and nodes through project, node, clip and fileMob, and create media with
 * workspace and media. They then call save, start a job with run, and read what the job wrote with
 * nodes and props. The constructor publishes dir and store as the system properties
 * dms.standin.data and dms.standin.store.
 */
package com.dratetro.dms;

import com.dratetro.dms.providerlib.IDMSProviderEngine;
import com.dratetro.standin.HostRunner;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in data that a test builds in the working folder: servers (data-<tag>/servers/<name>.json
 * in the stand-ins' format), a storage server whose workspaces are the folders that the project's
 * "\\<storage>\<workspace>" strings name, and media files. Names carry a tag of their own, so
 * that tests in one run never share a server.
 */
public class StandInData
{
	/**
	 * The only user written into each project's users map; tests log in with this pair unless they
	 * pass other values.
	 */
	public static final String USER = "editor";
	public static final String PASSWORD = "secret";
	public static final String MASTERCLIP = "application/x-mob-masterclip";
	public static final String SEQUENCE = "application/x-mob-sequence";
	public static final String FILEMOB = "application/x-mob-filemob";

	/**
	 * Counts the instances made in this JVM; appended to the tag, it keeps two instances made in
	 * the same millisecond apart.
	 */
	private static int counter;

	public final String tag;
	public final File dir;
	/**
	 * store is only named here and never created, so a test can take its absence to mean that no
	 * job wrote to it.
	 */
	public final File store;
	/**
	 * The storage server. Its name holds no '/', so the project's "\\<storage>\<workspace>\..." strings, flipped
	 * or not, are each one name in the working folder: a workspace is the folder of that name.
	 */
	public final String storage;
	/**
	 * Maps each tagged server name to that server's tree, in insertion order; only servers reached
	 * through project are saved.
	 */
	private final Map<String, Map<String, Object>> servers = new LinkedHashMap<String, Map<String, Object>>();

	public StandInData()
	{
		synchronized (StandInData.class)
		{
			// The tag is the milliseconds modulo 1000000 in base 36, followed by the counter:
			// 123456 ms with counter 1 gives "2n9c1". The lock keeps concurrent constructors from
			// losing an increment.
			tag = Long.toString(System.currentTimeMillis() % 1000000, 36) + (++counter);
		}
		dir = new File("data-" + tag).getAbsoluteFile();
		store = new File(dir, "archive-store");
		storage = "isis" + tag;
		new File(dir, "servers").mkdirs();
		// System properties are process-wide, so when several instances exist, the one constructed
		// last decides which folders they name.
		System.setProperty("dms.standin.data", dir.getPath());
		System.setProperty("dms.standin.store", store.getPath());
	}

	/** A server's name in this data. */
	public String server(String name)
	{
		// server("am") gives "am" followed by the tag; every lookup in this class goes through
		// here, so callers pass the bare name.
		return name + tag;
	}

	/** A project on a server, made at first use with the test user and the given settings (key, value, ...). */
	@SuppressWarnings("unchecked")
	public Map<String, Object> project(String server, String project, String... settings)
	{
		Map<String, Object> s = servers.get(server(server));
		if (s == null)
		{
			s = new LinkedHashMap<String, Object>();
			s.put("projects", new ArrayList<Object>());
			servers.put(server(server), s);
		}
		// An existing project is returned as it is and the settings given are ignored, which lets
		// tests fetch it again to add tokens.
		for (Map<String, Object> p : (List<Map<String, Object>>) s.get("projects"))
			if (project.equals(p.get("name")))
				return p;
		Map<String, Object> p = new LinkedHashMap<String, Object>();
		p.put("name", project);
		Map<String, String> users = new LinkedHashMap<String, String>();
		users.put(USER, PASSWORD);
		p.put("users", users);
		// Settings come as key, value pairs; map drops a trailing key that has no value.
		p.put("settings", map(settings));
		p.put("nodes", new ArrayList<Object>());
		((List<Map<String, Object>>) s.get("projects")).add(p);
		return p;
	}

	/** Adds a node to a project: kind, folder, name, display name, mime type and properties (key, value, ...). */
	@SuppressWarnings("unchecked")
	public Map<String, Object> node(Map<String, Object> project, String kind, String folder, String name, String displayName,
			String mimeType, String... properties)
	{
		Map<String, Object> n = new LinkedHashMap<String, Object>();
		n.put("kind", kind);
		if (folder != null)
			n.put("folder", folder);
		n.put("name", name);
		if (displayName != null)
			n.put("displayName", displayName);
		if (mimeType != null)
			n.put("mimeType", mimeType);
		n.put("properties", map(properties));
		((List<Object>) project.get("nodes")).add(n);
		return n;
	}

	/** A master clip in a folder with its file mobs (made with fileMob). */
	public Map<String, Object> clip(Map<String, Object> project, String folder, String mobId, String name, String... fileMobIds)
	{
		// The node's name is the mob id and its display name is the clip name, so nodes() finds a
		// clip by its mob id.
		Map<String, Object> clip = node(project, "file", folder, mobId, name, MASTERCLIP, "_OMM_MOB_COMPLETE", "1", "FPS", "25");
		Map<String, Object> deps = new LinkedHashMap<String, Object>();
		deps.put("Physical_Mob_Dependency", Arrays.asList(fileMobIds));
		clip.put("dependencies", deps);
		return clip;
	}

	/** A file mob of a clip on a track ("V1", "A1") whose media is the given file. */
	public Map<String, Object> fileMob(Map<String, Object> project, String clipId, String mobId, String track, String format,
			String resolution, File media, String... more)
	{
		// FILEMOBSIZEDIRECT is the length in KB rounded up: a 3000-byte file gives (3000 + 1023) /
		// 1024 = 3. A file that does not exist gives 0, since File.length returns 0 for it.
		Map<String, Object> fm = node(project, "file", null, mobId, track, FILEMOB, "FILE_MOB_TYPEDIRECT", track,
				"FILEMOBFORMATDIRECT", format, "RESOLUTIONUIDDIRECT", resolution, "FILEMOBSTATUS", "0", "FILEMOBAFFINITYDIRECT",
				clipId, "FILEMOBSIZEDIRECT", Long.toString((media.length() + 1023) / 1024), "FILE_MOB_LOCATORDIRECT",
				media.getPath(), "DURATION", "100");
		@SuppressWarnings("unchecked")
		Map<String, Object> props = (Map<String, Object>) fm.get("properties");
		// Extra properties are put last and replace defaults with the same key, as FILEMOBSTATUS
		// "1" replaces "0".
		props.putAll(map(more));
		return fm;
	}

	/** A mob id in the form that the project accepts, numbered n. */
	public static String mobId(int n)
	{
		// n fills eight lowercase hex digits, so 26 gives 0000001a; the rest of the id never
		// changes.
		return String.format("060a2b340101010101010f0013-000000-466f5c1a%08x-060e2b347f7f-2a80", n);
	}

	/** The UNC name of a workspace on the storage server, its folder made. */
	public String workspace(String ws)
	{
		String unc = "\\\\" + storage + "\\" + ws;
		new File(unc).mkdirs();
		return unc;
	}

	/** A media file of the given size in a workspace's media folder, with bytes that tell it from others. */
	public File media(String ws, String name, int size) throws IOException
	{
		File f = new File(workspace(ws) + "\\Avid MediaFiles\\MXF\\1\\" + name);
		try (FileOutputStream out = new FileOutputStream(f))
		{
			// Each byte is the name's hash plus its position, kept to the low 8 bits, so files
			// with different names differ in content.
			for (int i = 0; i < size; i++)
				out.write((name.hashCode() + i) & 0xff);
		}
		return f;
	}

	/** Writes the servers' files. */
	public void save() throws IOException
	{
		// Must run after the servers are built and before a job reads them; each call rewrites
		// every server file in full.
		ObjectMapper json = new ObjectMapper();
		for (Map.Entry<String, Map<String, Object>> s : servers.entrySet())
			json.writerWithDefaultPrettyPrinter().writeValue(new File(dir, "servers/" + s.getKey() + ".json"), s.getValue());
	}

	/** The nodes of a project of a server as its file holds them, by name (links by their target, as "link:" + target). */
	@SuppressWarnings("unchecked")
	public Map<String, Map<String, Object>> nodes(String server, String project) throws IOException
	{
		// Reads back from the file, so it shows what a job wrote rather than this instance's maps;
		// a missing file throws.
		Map<String, Object> json = new ObjectMapper().readValue(new File(dir, "servers/" + server(server) + ".json"), Map.class);
		Map<String, Map<String, Object>> byName = new HashMap<String, Map<String, Object>>();
		for (Map<String, Object> p : (List<Map<String, Object>>) json.get("projects"))
			if (project.equals(p.get("name")))
				for (Map<String, Object> n : (List<Map<String, Object>>) p.get("nodes"))
					byName.put(n.containsKey("target") ? "link:" + n.get("target") : (String) n.get("name"), n);
		return byName;
	}

	@SuppressWarnings("unchecked")
	public static Map<String, String> props(Map<String, Object> node)
	{
		// Returns a node's properties map unchecked, so the caller assumes every value is a
		// string.
		return (Map<String, String>) node.get("properties");
	}

	/** Runs one job as the host does and returns the runner's exit code. */
	public static int run(IDMSProviderEngine engine, String... params) throws InterruptedException
	{
		Properties p = new Properties();
		// Parameters are key, value pairs; a trailing odd key is ignored, and a repeated key keeps
		// its last value.
		for (int i = 0; i + 1 < params.length; i += 2)
			p.setProperty(params[i], params[i + 1]);
		return HostRunner.run(engine, p);
	}

	private static Map<String, String> map(String... keyValues)
	{
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (int i = 0; i + 1 < keyValues.length; i += 2)
			m.put(keyValues[i], keyValues[i + 1]);
		return m;
	}
}
