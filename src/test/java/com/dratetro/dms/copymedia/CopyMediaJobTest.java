/*
 * Runs CopyMediaImpl between two servers built in a StandInData, copying a clip's media or a
 * versioned file asset from project AvidWG on online to Dest on other. It then reads the
 * destination's saved server file as JSON to check nodes, locators and copied bytes. clip and
 * fileAsset rebuild d and the source project, so each scenario starts from new data; copy puts the
 * common parameters before the test's own; node and versions read what the job saved. The tests
 * cover video quality choice, audio, token login, same-server refusal, move and write failures, a
 * clip still being captured, and file asset versions.
 */
package com.dratetro.dms.copymedia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dratetro.dms.StandInData;
import com.dratetro.dms.archivemgr.db.CopyDbOperationsImpl;
import com.dratetro.dms.archivemgr.util.Util;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

public class CopyMediaJobTest
{
	/**
	 * Fixed mob ids 1 to 4 name the clip and its video, audio and proxy video file mobs.
	 */
	private static final String CLIP = StandInData.mobId(1), V = StandInData.mobId(2), A = StandInData.mobId(3),
			PROXY = StandInData.mobId(4);

	/**
	 * Replaced by clip and fileAsset, so each call starts from empty servers; the other fields
	 * then refer to the new data.
	 */
	private StandInData d;
	private Map<String, Object> src, clipNode;
	private File vMedia, aMedia, proxyMedia;

	/**
	 * A clip "Interview" on the server "online" (video DNxHD 120 and audio in ws1, and the proxy video if asked)
	 * and an empty server "other".
	 */
	private void clip(int videoSize, boolean proxy) throws IOException
	{
		d = new StandInData();
		src = d.project("online", "AvidWG", "SHARED_STORAGE_SERVER_NAME", d.storage);
		d.project("other", "Dest", "SHARED_STORAGE_SERVER_NAME", d.storage);
		// The media are written in ws1, and ws2 is created empty as the copy's destination
		// workspace.
		vMedia = d.media("ws1", "Interview_V1.mxf", videoSize);
		aMedia = d.media("ws1", "Interview_A1.mxf", 1000);
		d.workspace("ws2");
		// The proxy file mob is listed on the clip only when asked.
		clipNode = d.clip(src, "/Incoming", CLIP, "Interview", proxy ? new String[] { V, A, PROXY } : new String[] { V, A });
		d.fileMob(src, CLIP, V, "V1", "DNxHD 120", "1237", vMedia);
		d.fileMob(src, CLIP, A, "A1", "PCM", "0", aMedia, "SAMPLE_RATE_DIRECT", "48000", "SAMPLE_SIZE_DIRECT", "2");
		if (proxy)
			d.fileMob(src, CLIP, PROXY, "V1", "DNxHD 36", "1253", proxyMedia = d.media("ws1", "Interview_V1_proxy.mxf", 500));
	}

	/**
	 * params come after the common pairs, so a test that repeats Destination_Server or JobID
	 * places its value after the default.
	 */
	private CopyMediaImpl copy(String... params) throws InterruptedException
	{
		String[] common = { "Source_Server", d.server("online"), "Destination_Server", d.server("other"), "UserName",
				StandInData.USER, "Password", StandInData.PASSWORD, "Destination_Path", "Dest/Copies", "Destination_Workspace",
				"ws2", "JobID", "J1", "TemporaryDirectory", new File(d.dir, "tmp").getPath() };
		// copyOf pads the array with nulls, which arraycopy then overwrites with params.
		String[] all = Arrays.copyOf(common, common.length + params.length);
		System.arraycopy(params, 0, all, common.length, params.length);
		CopyMediaImpl job = new CopyMediaImpl();
		StandInData.run(job, all);
		return job;
	}

	/**
	 * Looks only in the first project of the saved server file and returns the first node with
	 * that name, or null. Jackson's path never returns null, so a missing key just yields no
	 * match.
	 */
	private JsonNode node(String server, String name) throws IOException
	{
		JsonNode root = new ObjectMapper().readTree(new File(d.dir, "servers/" + d.server(server) + ".json"));
		for (JsonNode n : root.path("projects").path(0).path("nodes"))
			if (name.equals(n.path("name").asText()))
				return n;
		return null;
	}

	/** Checks that the destination's file mob is online, and its locator names a copy of the media in ws2's MXF folder. */
	private void assertCopied(String fileMob, File media) throws IOException
	{
		JsonNode p = node("other", fileMob).path("properties");
		assertEquals("0", p.path("FILEMOBSTATUS").asText());
		assertEquals(CLIP, p.path("FILEMOBAFFINITYDIRECT").asText());
		String locator = p.path("FILE_MOB_LOCATORDIRECT").asText();
		// Takes the media file name after the last backslash, since the workspace paths here use
		// backslashes.
		String name = media.getPath().substring(media.getPath().lastIndexOf('\\') + 1);
		// Copied media go into ws2's MXF\CopyServer.1 folder under their source file names.
		assertEquals(d.workspace("ws2") + "\\Avid MediaFiles\\MXF\\CopyServer.1\\" + name, locator);
		assertArrayEquals(Files.readAllBytes(media.toPath()), Files.readAllBytes(new File(locator).toPath()));
	}

	@Test(timeout = 60000)
	public void copiesClipWithAudioToOtherServer() throws Exception
	{
		clip(3000, false);
		d.save();
		CopyMediaImpl job = copy("Unique_MobID", CLIP, "Include Audio", "true", "TargetVideoQuality", "Highest");
		assertEquals(2, job.GetState());
		assertEquals("All media files are copied successfully", job.GetParam("Result").trim());
		JsonNode clip = node("other", CLIP);
		assertEquals("/Copies", clip.path("folder").asText());
		assertEquals("ws2|", clip.path("properties").path("WORKSPACE").asText());
		assertEquals("online", clip.path("properties").path("MEDIA_STATUS").asText());
		assertCopied(V, vMedia);
		assertCopied(A, aMedia);

		// A second copy finds both file mobs online on the destination and copies nothing.
		job = copy("Unique_MobID", CLIP, "Include Audio", "true", "JobID", "J2");
		assertEquals(2, job.GetState());
		assertEquals("No file needs to be copied.", job.GetParam("Result").trim());
	}

	/**
	 * A token alone logs in (free space cannot be read with it, so the check is skipped for media over 1 MB);
	 * a named resolution picks that video only, and without Include Audio no audio goes.
	 */
	@Test(timeout = 60000)
	public void copiesChosenVideoWithTokenOnly() throws Exception
	{
		// 1200 * 1024 = 1228800 bytes of video, which is over the 1 MB past which the free-space
		// check is skipped for a token login.
		clip(1200 * 1024, true);
		// Both servers map tok-1 to USER, and the empty user name and password leave the token as
		// the only credential.
		Map<String, String> tokens = Collections.singletonMap("tok-1", StandInData.USER);
		src.put("tokens", tokens);
		d.project("other", "Dest").put("tokens", tokens);
		d.save();
		CopyMediaImpl job = copy("UserName", "", "Password", "", "avidAccessToken", "tok-1", "Unique_MobID", CLIP,
				"TargetVideoQuality", "DNxHD 120");
		assertEquals(2, job.GetState());
		assertCopied(V, vMedia);
		assertNull(node("other", A));
		assertNull(node("other", PROXY));
	}

	/** Of two video resolutions, the ranking table lets Highest copy DNxHD 120 alone and Lowest DNxHD 36 alone. */
	@Test(timeout = 60000)
	public void copiesHighestOrLowestResolutionOnly() throws Exception
	{
		clip(3000, true);
		d.save();
		assertEquals(2, copy("Unique_MobID", CLIP, "TargetVideoQuality", "Highest").GetState());
		assertCopied(V, vMedia);
		assertNull(node("other", PROXY));
		// clip rebuilds d, so the second copy starts with an empty other server and the first
		// copy's result cannot hide the second's.
		clip(3000, true);
		d.save();
		assertEquals(2, copy("Unique_MobID", CLIP, "TargetVideoQuality", "Lowest").GetState());
		assertCopied(PROXY, proxyMedia);
		assertNull(node("other", V));
	}

	@Test(timeout = 60000)
	public void refusesSameServer() throws Exception
	{
		clip(3000, false);
		d.save();
		// Destination_Server given again makes online the destination as well as the source.
		CopyMediaImpl job = copy("Destination_Server", d.server("online"), "Unique_MobID", CLIP);
		assertEquals(-1, job.GetState());
		assertTrue(job.GetErrorString(job.GetLastError()).contains("Source and destination hosts are identical"));
	}

	/** A folder of the video's name in ws2's MXF folder: the copied video cannot be moved there, and the job fails. */
	@Test(timeout = 60000)
	public void failsWhenCopiedMediaCannotBeMoved() throws Exception
	{
		clip(3000, false);
		d.save();
		// mkdirs makes a directory at the very path the copied video is to take.
		new File(d.workspace("ws2") + "\\Avid MediaFiles\\MXF\\CopyServer.1\\Interview_V1.mxf").mkdirs();
		CopyMediaImpl job = copy("Unique_MobID", CLIP, "Include Audio", "true");
		assertEquals(-1, job.GetState());
		assertTrue(job.GetParam("Result").startsWith("Failed to copy 1 files"));
	}

	/**
	 * An edit-while-capture clip is copied into the same folders, and the periodic check-in of its AAF goes to the
	 * destination path's project.
	 */
	@Test(timeout = 60000)
	public void copiesClipWhileCaptured() throws Exception
	{
		clip(3000, false);
		@SuppressWarnings("unchecked")
		Map<String, Object> props = (Map<String, Object>) clipNode.get("properties");
		// _OMM_MOB_COMPLETE 0 marks the clip as still being captured.
		props.put("_OMM_MOB_COMPLETE", "0");
		d.save();
		assertEquals(2, copy("Unique_MobID", CLIP).GetState());
		assertCopied(V, vMedia);

		String ws = d.workspace("ws2");
		File tmp = new File(d.dir, "tmp");
		tmp.mkdirs();
		// Runs the check-in task once, by hand, on this thread. It uses a CopyDbOperationsImpl for
		// the ws2 avid path of job J1 and CopyServer, with online as the source and Dest/Copies on
		// other as the destination.
		new CopyAvidAssetCheckinTimerTask(new CopyDbOperationsImpl(Util.generateAvidPath(ws, "J1", "CopyServer"), ws, true), CLIP,
				"J1", tmp.getPath(), StandInData.USER, StandInData.PASSWORD, d.server("online"), null,
				d.server("other"), "Dest/Copies").run();
		// The task's last-run exception is read through a static getter, and null means that run
		// went through.
		assertNull(CopyAvidAssetCheckinTimerTask.getExceptionFromLastRun());
		assertEquals("/Copies", node("other", CLIP).path("folder").asText());
	}

	/** A file asset "notes.txt" in /Docs on the source with the given versions. */
	private void fileAsset(String... versions) throws IOException
	{
		d = new StandInData();
		src = d.project("online", "AvidWG");
		d.project("other", "Dest");
		// The asset's versions are the given strings, in order.
		d.node(src, "versioncontrol", "/Docs", "notes.txt", null, "text/plain").put("versions", Arrays.asList(versions));
		d.save();
	}

	private String[] versions(String server, String name) throws IOException
	{
		JsonNode v = node(server, name).path("versions");
		String[] r = new String[v.size()];
		for (int i = 0; i < r.length; i++)
			r[i] = new String(Files.readAllBytes(new File(d.dir, "servers/" + v.get(i).asText().substring(5)).toPath()), "UTF-8");
		return r;
	}

	@Test(timeout = 60000)
	public void copiesFileAssetOnlyWhenAskedThenAddsVersions() throws Exception
	{
		fileAsset("first", "second");
		// Without File Asset true, the job still ends in state 2 but copies nothing.
		CopyMediaImpl job = copy("Moniker", "notes.txt");
		assertEquals(2, job.GetState());
		assertEquals("Asset was not copied because file asset checkbox is unchecked", job.GetParam("Result"));
		assertNull(node("other", "notes.txt"));

		job = copy("Moniker", "notes.txt", "File Asset", "true", "JobID", "J2");
		assertEquals(2, job.GetState());
		assertEquals("Asset was copied successfully", job.GetParam("Result"));
		assertEquals("/Copies", node("other", "notes.txt").path("folder").asText());
		// Only the latest version, second, is copied.
		assertArrayEquals(new String[] { "second" }, versions("other", "notes.txt"));

		copy("Moniker", "notes.txt", "File Asset", "true", "JobID", "J3");
		// Copying again adds the latest version as a new version instead of replacing the asset.
		assertArrayEquals(new String[] { "second", "second" }, versions("other", "notes.txt"));
	}

	@Test(timeout = 60000)
	public void failsOnUnreadableFileAsset() throws Exception
	{
		fileAsset("first");
		// A folder where the source's latest version is to be written.
		new File(d.dir, "local/" + d.server("online") + "/AvidWG/Docs/notes.txt").mkdirs();
		CopyMediaImpl job = copy("Moniker", "notes.txt", "File Asset", "true");
		assertEquals(-1, job.GetState());
		String error = job.GetErrorString(job.GetLastError());
		assertTrue(error, error.contains("Cannot write the local copy"));
		job.Delete(); // waits for the job's thread to end
		// After Delete, the Result parameter carries the same error text.
		assertTrue(job.GetParam("Result").contains("Cannot write the local copy"));
	}
}
