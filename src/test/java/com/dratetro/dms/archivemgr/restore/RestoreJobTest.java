/*
 * Builds archive-manager and online servers in a StandInData, runs RestoreImpl jobs on them, and
 * checks the online nodes, workspace media files and job results they leave. archive and archived
 * put an archived clip on the archive-manager project and write each file mob's bytes into the
 * store under default/<id>, so restored files can be compared byte for byte. run fills in the
 * common source, destination, credential and workspace parameters and appends each test's own. The
 * tests cover restores from the archive manager and from the online server, destination and
 * workspace errors, video quality choice, the free-space check, sequence restores, relinking
 * across two archive managers and cancelling on Delete.
 */
package com.dratetro.dms.archivemgr.restore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dratetro.dms.StandInData;
import com.dratetro.drservice.appdata.DRSJobInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Full restore jobs run as the host runs them, on stand-in data holding a clip as the archive job leaves it.
 */
public class RestoreJobTest
{
	final StandInData d = new StandInData();
	/**
	 * Mob ids 1 to 3 name the clip and its video and audio file mobs.
	 */
	final String clip = StandInData.mobId(1), v = StandInData.mobId(2), a = StandInData.mobId(3);

	/** The archive-manager server with the clip archived (file mobs as the archive job leaves them, bytes in the store). */
	Map<String, String> archive() throws IOException
	{
		Map<String, Object> am = d.project("am", "AvidAM");
		d.clip(am, "/Archive", clip, "Interview", v, a);
		archived(am, a, "A1", "PCM", "0", 1000, "SAMPLE_RATE_DIRECT", "48000", "SAMPLE_SIZE_DIRECT", "2");
		// The audio is archived first and the video last. The video's property map is returned so
		// a test can change it, as the free-space test does with its size.
		return archived(am, v, "V1", "DNxHD 120", "1237", 3000);
	}

	/**
	 * Writes size bytes into the store and adds a file mob for id to the clip. It then sets the
	 * properties the archive job leaves: a locator that is just the id, the original file name
	 * Interview_<track>.mxf, and the remote and archive flags. Any extra key-value pairs in more
	 * go to fileMob.
	 */
	Map<String, String> archived(Map<String, Object> am, String id, String track, String format, String res, int size, String... more)
			throws IOException
	{
		File f = new File(d.store, "default/" + id);
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f))
		{
			// Byte i is the low 8 bits of id.hashCode() + i, so the content depends on the id and
			// the position. A file restored from another id or at another offset is therefore
			// unlikely to compare equal.
			for (int i = 0; i < size; i++)
				out.write((id.hashCode() + i) & 0xff);
		}
		Map<String, String> p = StandInData.props(d.fileMob(am, clip, id, track, format, res, f, more));
		p.putAll(map("FILE_MOB_LOCATORDIRECT", id, "FILE_MOB_ORIGINAL_FILENAME",
				"Interview_" + track + ".mxf", "FILEMOBARCHIVEFILEASSETRESOLUTIONDIRECT", "1", "REMOTEDIRECT", "0", "filesizeunit", "KB"));
		return p;
	}

	/**
	 * Parameters are name-value pairs in one array. more comes after the common pairs, so a test
	 * that repeats a name such as Destination_Path, Destination_Workspace or UNIQUE_MOBID places
	 * its value after the default.
	 */
	RestoreImpl run(String source, String... more) throws InterruptedException
	{
		RestoreImpl job = new RestoreImpl();
		String[] params = { "Source_Server", d.server(source), "Destination_Server", d.server("online"), "UserName", StandInData.USER,
				"Password", StandInData.PASSWORD, "Destination_Path", "AvidWG/Restored", "UNIQUE_MOBID", clip, "Destination_Workspace", "ws1",
				"TemporaryDirectory", new File(d.dir, "tmp").getPath() };
		String[] all = new String[params.length + more.length];
		System.arraycopy(params, 0, all, 0, params.length);
		System.arraycopy(more, 0, all, params.length, more.length);
		StandInData.run(job, all);
		return job;
	}

	/**
	 * Builds a HashMap from alternating keys and values. An odd count throws
	 * ArrayIndexOutOfBoundsException on the last key, and a repeated key keeps the later value.
	 */
	static Map<String, String> map(String... kv)
	{
		Map<String, String> m = new HashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2)
			m.put(kv[i], kv[i + 1]);
		return m;
	}

	/** The file mob is online on the online server, its locator naming a workspace media file with the archived bytes. */
	void checkRestored(Map<String, Map<String, Object>> online, String id) throws IOException
	{
		Map<String, String> p = StandInData.props(online.get(id));
		assertEquals(clip, p.get("FILEMOBAFFINITYDIRECT"));
		// FILEMOBSTATUS 0 is the status a restored file mob is expected to carry here.
		assertEquals("0", p.get("FILEMOBSTATUS"));
		String locator = p.get("FILE_MOB_LOCATORDIRECT");
		// The locator must be the ws1 path, then Avid MediaFiles\MXF\, then one folder whose name
		// ends in .1, then Interview_<type>.mxf. \Q...\E quotes the workspace part so its
		// backslashes match literally, and the locator is the message shown on failure.
		assertTrue(locator, locator.matches("\\Q" + d.workspace("ws1") + "\\Avid MediaFiles\\MXF\\\\E[^\\\\]+\\.1\\\\Interview_" + p.get("FILE_MOB_TYPEDIRECT") + "\\.mxf"));
		// The restored bytes must equal the bytes archived for id in the store.
		assertArrayEquals(Files.readAllBytes(new File(d.store, "default/" + id).toPath()), Files.readAllBytes(new File(locator).toPath()));
	}

	@Test
	public void restoresClipFromArchiveManager() throws Exception
	{
		archive();
		d.project("online", "AvidWG", "SHARED_STORAGE_SERVER_NAME", d.storage, "com.dratetro.workgroup.settings.MIConnectionURL", "mi",
				"DROff", "false", "DRSHost", "drs");
		d.workspace("ws1");
		d.save();

		// JobID A1 is also the group id looked up at the end.
		RestoreImpl job = run("am", "Source_Project", "AvidAM", "JobID", "A1");
		assertEquals(2, job.GetState());
		assertEquals("All media files(2) were restored successfully.", job.GetParam("Result"));
		Map<String, Map<String, Object>> online = d.nodes("online", "AvidWG");
		// Destination_Path AvidWG/Restored puts the clip in folder /Restored of project AvidWG.
		assertEquals("/Restored", online.get(clip).get("folder"));
		assertEquals("Interview", online.get(clip).get("displayName"));
		checkRestored(online, v);
		checkRestored(online, a);
		// The archive manager's clip must carry a last-restored date after the restore.
		assertNotNull(StandInData.props(d.nodes("am", "AvidAM").get(clip)).get("LASTRESTOREDDATEFORWARD"));
		DRSJobInfo relink = new DRSJobInfo();
		relink.setGroupID("A1");
		assertTrue(relink.getStatus("drs", "58890").isComplete());
	}

	@Test
	public void restoresClipFromOnlineServerUnlessFolderWorkspaceOrMediaSayOtherwise() throws Exception
	{
		archive();
		Map<String, Object> online = d.project("online", "AvidWG", "SHARED_STORAGE_SERVER_NAME", d.storage,
				"com.dratetro.workgroup.settings.MIConnectionURL", "mi", "com.dratetro.workgroup.settings.ArchiveManagerHost", d.server("am"));
		d.clip(online, "/Incoming", clip, "Interview", v, a);
		// The online file mob locators name files under ws1 that are never written, so the media
		// must come from the archive.
		String gone = d.workspace("ws1") + "\\Avid MediaFiles\\MXF\\1\\Interview_";
		d.fileMob(online, clip, v, "V1", "DNxHD 120", "1237", new File(gone + "V1.mxf"), "REMOTEDIRECT", "1");
		d.fileMob(online, clip, a, "A1", "PCM", "0", new File(gone + "A1.mxf"), "REMOTEDIRECT", "1");
		d.save();

		// A destination path that names only a project, with no folder, is refused.
		RestoreImpl job = run("online", "JobID", "B1", "Destination_Path", "AvidWG");
		assertEquals(-1, job.GetState());
		assertTrue(job.GetErrorString(job.GetLastError()).contains("Destination Folder is not selected and is empty"));
		// Workspace nows was never created, so the job cannot reach it on the shared storage.
		job = run("online", "JobID", "B2", "Destination_Workspace", "nows");
		assertEquals(-1, job.GetState());
		assertTrue(job.GetErrorString(job.GetLastError()).contains("Failed to access Workspace \\\\" + d.storage + "\\nows"));

		// With the default Restored folder and ws1, the restore succeeds and relinks both file
		// mobs to new files.
		job = run("online", "JobID", "B4");
		assertEquals(2, job.GetState());
		assertEquals("All media files(2) were restored successfully.", job.GetParam("Result"));
		Map<String, Map<String, Object>> nodes = d.nodes("online", "AvidWG");
		checkRestored(nodes, v);
		checkRestored(nodes, a);
		assertNotNull(StandInData.props(d.nodes("am", "AvidAM").get(clip)).get("LASTRESTOREDDATEFORWARD"));

		// all media online: nothing is asked of the archive (its store is empty now)
		for (File f : new File(d.store, "default").listFiles())
			assertTrue(f.delete());
		job = run("online", "JobID", "B5");
		assertEquals(2, job.GetState());
		// The result text ends with a space, which must match exactly.
		assertEquals("No file needs to be restored: the media are online already. ", job.GetParam("Result"));
	}

	@Test
	public void highestHDRestoresTheVideoOfTheHDBucketOnly() throws Exception
	{
		try (FileOutputStream out = new FileOutputStream("resolutionbuckets.json"))
		{
			// Writes resolutionbuckets.json into the working directory, with DNxHD 145 in the HD
			// bucket and XAVC 4K in the UHD bucket.
			out.write("{\"HD\": [\"DNxHD 145\"], \"UHD\": [\"XAVC 4K\"]}".getBytes("UTF-8"));
		}
		// two video file mobs that the ranking table does not list, so they rank alike
		String hd = StandInData.mobId(5), uhd = StandInData.mobId(6);
		Map<String, Object> am = d.project("am", "AvidAM");
		d.clip(am, "/Archive", clip, "Interview", hd, uhd, a);
		// Both videos use track V1, so only their bucket tells them apart.
		archived(am, hd, "V1", "DNxHD 145", "1300", 2000);
		archived(am, uhd, "V1", "XAVC 4K", "1400", 2000);
		archived(am, a, "A1", "PCM", "0", 1000, "SAMPLE_RATE_DIRECT", "48000", "SAMPLE_SIZE_DIRECT", "2");
		d.project("online", "AvidWG", "SHARED_STORAGE_SERVER_NAME", d.storage, "com.dratetro.workgroup.settings.MIConnectionURL", "mi");
		d.workspace("ws1");
		d.save();

		// Highest HD keeps the HD video and the audio, which makes two files.
		RestoreImpl job = run("am", "Source_Project", "AvidAM", "JobID", "H1", "TargetVideoQuality", "Highest HD");
		assertEquals("All media files(2) were restored successfully.", job.GetParam("Result"));
		Map<String, Map<String, Object>> online = d.nodes("online", "AvidWG");
		checkRestored(online, hd);
		// The UHD file mob is never created on the online server.
		assertFalse(online.containsKey(uhd));
	}

	@Test
	public void freeSpaceCheckRefusesMediaLargerThanTheWorkspaceUnlessTurnedOff() throws Exception
	{
		// Gives the returned video properties a size far beyond the workspace's free space.
		archive().put("FILEMOBSIZEDIRECT", "1000000000000");
		Map<String, Object> online = d.project("online", "AvidWG", "SHARED_STORAGE_SERVER_NAME", d.storage,
				"com.dratetro.workgroup.settings.MIConnectionURL", "mi");
		d.workspace("ws1");
		d.save();

		RestoreImpl job = run("am", "Source_Project", "AvidAM", "JobID", "F1");
		assertEquals(-1, job.GetState());
		assertTrue(job.GetErrorString(job.GetLastError()).contains("Not Enough Diskspace on workspace"));

		@SuppressWarnings("unchecked")
		Map<String, String> settings = (Map<String, String>) online.get("settings");
		settings.put("freeSpaceCheck", "false");
		d.save();
		assertEquals(2, run("am", "Source_Project", "AvidAM", "JobID", "F2").GetState());
	}

	/** A sequence of the archive-manager server whose AAF holds the sequence and its cuts of the clip only. */
	@Test
	public void sequenceRestoreKeepsTheAafWhenTheDrmEditFailsAndFailsWithoutMasterMobs() throws Exception
	{
		Map<String, Object> am = d.project("am", "AvidAM", "RemoveDRMSince", "01/01/2030");
		archive();
		String seq = StandInData.mobId(4);
		// The sequence's DRM status of 1 must come through to the online node unchanged.
		Map<String, Object> s = d.node(am, "file", "/Archive", seq, "Cut", StandInData.SEQUENCE, "SIMT_DIRECT", "2020-01-01",
				"NxNServer_WG_DRMStatus", "1");
		// Both cuts take frames 10 to 29 of the clip, on V1 and A1. The AAF holds no mob for the
		// clip itself.
		String cut = "<cut mmob=\"" + clip + "\" in=\"10\" out=\"29\" track=";
		s.put("binaries", Collections.singletonMap("AAF", "<aaf><mob id=\"" + seq + "\" type=\"sequence\" name=\"Cut\">" + cut + "\"V1\"/>" + cut + "\"A1\"/></mob></aaf>"));
		// A second sequence whose AAF holds no cuts, so it refers to no master mob at all.
		String empty = StandInData.mobId(5);
		d.node(am, "file", "/Archive", empty, "Empty", StandInData.SEQUENCE).put("binaries",
				Collections.singletonMap("AAF", "<aaf><mob id=\"" + empty + "\" type=\"sequence\" name=\"Empty\"/></aaf>"));
		d.project("online", "AvidWG", "SHARED_STORAGE_SERVER_NAME", d.storage, "com.dratetro.workgroup.settings.MIConnectionURL", "mi");
		d.workspace("ws1");
		d.save();

		// the edit misses the clip, which the AAF does not hold: the AAF is checked in as it is
		RestoreImpl job = run("am", "Source_Project", "AvidAM", "JobID", "S1", "UNIQUE_MOBID", seq);
		assertEquals(2, job.GetState());
		assertEquals("1", StandInData.props(d.nodes("online", "AvidWG").get(seq)).get("NxNServer_WG_DRMStatus"));

		job = run("am", "Source_Project", "AvidAM", "JobID", "S2", "UNIQUE_MOBID", empty);
		assertEquals(-1, job.GetState());
		assertTrue(job.GetErrorString(job.GetLastError()).contains("Failed to get mmobs from aaf and database"));
	}

	/**
	 * Each of two archive managers holds the clip with one of its audio file mobs; a sequence uses both tracks. Online, the
	 * clip has lost the file mob of the first. The second is a proxy audio, so the two tracks' file mobs rank differently.
	 */
	@Test
	public void partialRestoreRelinksTheFileMobsOfEveryArchiveManager() throws Exception
	{
		String a2 = StandInData.mobId(5), seq = StandInData.mobId(4);
		Map<String, Object> am = d.project("am", "AvidAM"), am2 = d.project("am2", "AvidAM");
		d.clip(am, "/Archive", clip, "Interview", a);
		archived(am, a, "A1", "PCM", "0", 1000);
		d.clip(am2, "/Archive", clip, "Interview", a2);
		// Resolution 1500 on a2 against 0 on a is what makes the two audio file mobs rank
		// differently.
		archived(am2, a2, "A2", "PCM", "1500", 1000);
		Map<String, Object> online = d.project("online", "AvidWG", "SHARED_STORAGE_SERVER_NAME", d.storage,
				"com.dratetro.workgroup.settings.MIConnectionURL", "mi");
		// Online, the clip lists only a2, whose locator names a file that is never written.
		d.clip(online, "/Incoming", clip, "Interview", a2);
		d.fileMob(online, clip, a2, "A2", "PCM", "1500", new File(d.workspace("ws1") + "\\Avid MediaFiles\\MXF\\1\\Interview_A2.mxf"),
				"REMOTEDIRECT", "1");
		String cut = "<cut mmob=\"" + clip + "\" in=\"10\" out=\"29\" track=";
		d.node(online, "file", "/Incoming", seq, "Cut", StandInData.SEQUENCE).put("binaries", Collections.singletonMap("AAF",
				"<aaf><mob id=\"" + seq + "\" type=\"sequence\" name=\"Cut\">" + cut + "\"A1\"/>" + cut + "\"A2\"/></mob></aaf>"));
		d.save();

		// The two Archive Engine parameters name both archive managers. The job must take a from
		// am and a2 from am2.
		RestoreImpl job = run("online", "JobID", "M1", "UNIQUE_MOBID", seq, "Partial", "true", "Archive Engine-Primary", d.server("am"),
				"Archive Engine-Secondary", d.server("am2"));
		assertEquals(2, job.GetState());
		Map<String, Map<String, Object>> nodes = d.nodes("online", "AvidWG");
		checkRestored(nodes, a);
		checkRestored(nodes, a2);
	}

	@Test
	public void deleteCancelsTheAssetRestore()
	{
		final List<String> calls = new ArrayList<String>();
		RestoreImpl job = new RestoreImpl();
		// A dynamic proxy records the name of each call made to the asset-restore interface and
		// returns null, so no real restore runs.
		job.raInterface = (RestoreAssetInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { RestoreAssetInterface.class }, (proxy, method, args) -> {
					calls.add(method.getName());
					return null;
				});
		job.Delete();
		// Delete on a job that never ran must make exactly one call, setCancel.
		assertEquals(Arrays.asList("setCancel"), calls);
	}
}
