/*
 * Runs ArchiveImpl end to end. Each test builds servers, projects and media through StandInData,
 * saves them, and runs a job through the host runner. It then checks the job's state, Result and
 * error text, the nodes written back into the server files, and the bytes copied into the store.
 * JUnit makes a new instance for each test method, so every test has its own StandInData and never
 * sees another test's servers.
 */
package com.dratetro.dms.archivemgr.archive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dratetro.dms.StandInData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.Scanner;
import java.util.zip.ZipInputStream;

import org.junit.Test;

/**
 * Archive jobs run as the host runs them, on stand-in data: a clip from the online database, and local media
 * described by an input file.
 */
public class ArchiveJobTest
{
	private final StandInData d = new StandInData();
	/**
	 * The default mob ids of the clip and its video and audio file mobs; input() switches them to
	 * the local clip's ids 101 to 103.
	 */
	private String clip = StandInData.mobId(1), v = StandInData.mobId(2), a = StandInData.mobId(3);

	private ArchiveImpl run(String... params) throws InterruptedException
	{
		ArchiveImpl job = new ArchiveImpl();
		StandInData.run(job, params);
		return job;
	}

	/** The common parameters with the given extra ones. */
	private String[] params(String... more)
	{
		// Archive Engine Name names the tagged AM server, and Destination_Path names its project
		// and the folder /Archive.
		String[] common = { "UserName", StandInData.USER, "Password", StandInData.PASSWORD, "Archive Engine Name", d.server("am"),
				"Destination_Path", "AvidAM/Archive", "JobID", "J1", "TemporaryDirectory", new File(d.dir, "tmp").getPath() };
		String[] all = new String[common.length + more.length];
		System.arraycopy(common, 0, all, 0, common.length);
		// The extra pairs come after the common ones, so a repeated key such as Password overrides
		// the common value once run puts them into Properties.
		System.arraycopy(more, 0, all, common.length, more.length);
		return all;
	}

	/** The online server with a clip "Interview" (moniker "Interview") of a video and an audio file mob. */
	private File[] onlineClip() throws IOException
	{
		Map<String, Object> online = d.project("online", "AvidWG", "SHARED_STORAGE_SERVER_NAME", d.storage);
		d.project("am", "AvidAM");
		// 3000 and 1000 bytes, which give FILEMOBSIZEDIRECT 3 and 1 on the online server.
		File[] media = { d.media("ws1", "Interview_V1.mxf", 3000), d.media("ws1", "Interview_A1.mxf", 1000) };
		d.clip(online, "/Incoming", clip, "Interview", v, a).put("moniker", "Interview");
		d.fileMob(online, clip, v, "V1", "DNxHD 120", "1237", media[0]);
		d.fileMob(online, clip, a, "A1", "PCM", "0", media[1], "SAMPLE_RATE_DIRECT", "48000", "SAMPLE_SIZE_DIRECT", "2");
		return media;
	}

	/** The text of a node's zipped binary, whose one entry is named after the node. */
	@SuppressWarnings("unchecked")
	private String zipped(Map<String, Object> node, String key) throws IOException
	{
		// Binaries are stored as "file:" followed by a path relative to the servers folder, so the
		// prefix is cut off before the zip is opened.
		String ref = ((Map<String, String>) node.get("binaries")).get(key).substring("file:".length());
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(new File(d.dir, "servers/" + ref))))
		{
			assertEquals(node.get("name"), in.getNextEntry().getName());
			// The \A delimiter makes the whole entry one token, so next returns its complete text.
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
	}

	/** An archived file mob on the AM server, with its segments (the last one given) and frame index, and its bytes in the store. */
	private void checkArchived(Map<String, Map<String, Object>> am, String fmob, File media, String partition, String lastSegment)
			throws IOException
	{
		Map<String, String> p = StandInData.props(am.get(fmob));
		assertEquals(clip, p.get("FILEMOBAFFINITYDIRECT"));
		assertEquals("0", p.get("FILEMOBSTATUS"));
		assertEquals("0", p.get("REMOTEDIRECT"));
		assertEquals(partition, p.get("ArchivePartition"));
		assertEquals(fmob, p.get("FILE_MOB_LOCATORDIRECT"));
		assertEquals(media.getPath(), p.get("FILE_MOB_ORIGINAL_FILENAME"));
		// The archived size is rounded down, media.length() / 1024, so 3000 bytes give 2 here
		// against 3 on the online server.
		assertEquals(Long.toString(media.length() / 1024), p.get("FILEMOBSIZEDIRECT"));
		assertEquals("100", p.get("DURATION"));
		// The segment list must end with the given segment, whose end offset is the file's full
		// length, and must close right after it.
		assertTrue(zipped(am.get(fmob), "FILE_MOB_SEGMENT_DIRECT").contains(lastSegment + "<E>" + media.length() + "</E></Seg>\n</"));
		assertTrue(zipped(am.get(fmob), "FILE_MOB_FRAME_INDEX_DIRECT").startsWith("FrameIndex " + fmob + " frames=100"));
		// The stored copy lies in the store under partition/file mob id and must match the source
		// byte for byte.
		assertArrayEquals(Files.readAllBytes(media.toPath()), Files.readAllBytes(new File(d.store, partition + "/" + fmob).toPath()));
	}

	@Test
	public void archivesClipFromOnlineDatabase() throws Exception
	{
		File[] media = onlineClip();
		// Both projects accept the token T0KEN for the test user; only the second run logs in with
		// it.
		d.project("online", "AvidWG").put("tokens", Collections.singletonMap("T0KEN", StandInData.USER));
		d.project("am", "AvidAM").put("tokens", Collections.singletonMap("T0KEN", StandInData.USER));
		d.save();

		// by moniker: its folders are added to the destination folder
		ArchiveImpl job = run(params("Source_Server", d.server("online"), "Moniker", "Incoming/Interview", "Partition", "P1"));
		assertEquals(2, job.GetState());
		assertEquals(" All media files are archived successfully", job.GetParam("Result"));
		Map<String, Map<String, Object>> am = d.nodes("am", "AvidAM");
		// The destination folder /Archive plus the moniker's folder Incoming gives
		// /Archive/Incoming; without a moniker, as in archivesLocalMedia, the clip stays at
		// /Archive.
		assertEquals("/Archive/Incoming", am.get(clip).get("folder"));
		checkArchived(am, v, media[0], "P1", "<Seg><I>0</I><C>100</C><S>0</S>");
		checkArchived(am, a, media[1], "P1", "<Seg><I>0</I><C>100</C><S>0</S>");
		for (String fmob : new String[] { v, a })
			assertEquals("1", StandInData.props(d.nodes("online", "AvidWG").get(fmob)).get("ARCHIVEDDIRECT"));

		// again, by mob id and token: the media are archived already, nothing is pushed
		File stored = new File(d.store, "P1/" + v);
		// Because the video copy is gone, it still being absent after the rerun shows that nothing
		// was copied again.
		assertTrue(stored.delete());
		// No UserName, Password, JobID or Partition here: the token stands in for the credentials
		// and the mob id for the moniker.
		job = run("Source_Server", d.server("online"), "avidAccessToken", "T0KEN", "Archive Engine Name", d.server("am"),
				"Destination_Path", "AvidAM/Archive", "Unique_MobID", clip, "TemporaryDirectory", new File(d.dir, "tmp").getPath());
		assertEquals(2, job.GetState());
		// This is ArchiveErrorSetting's NO_FILE_REQUIRED message followed by a space.
		assertEquals("No file needs to be archived: the media are archived already. ", job.GetParam("Result"));
		assertFalse(stored.exists());
	}

	/**
	 * A clip with a DNxHD 120 and a DNxHD 36 video file mob, the first one's status offline: the server's media indexer
	 * (mi: its project setting), or else that status, tells which one is online. Gives the clip, the file mob to archive
	 * and the other one.
	 */
	private String[] clipWithOfflineStatus(String server, String mi, int n) throws IOException
	{
		Map<String, Object> p = d.project(server, "AvidWG", "SHARED_STORAGE_SERVER_NAME", d.storage, "com.dratetro.workgroup.settings.MIConnectionURL", mi);
		// n = 10 gives the clip mobId(10) and the file mobs mobId(11) and mobId(12), so the calls
		// with 10 and 20 never share ids.
		String c = StandInData.mobId(n), v120 = StandInData.mobId(n + 1), v36 = StandInData.mobId(n + 2);
		d.clip(p, "/Incoming", c, "Interview", v120, v36);
		// Without an indexer, the offline file mob's media is a path that is never written, so its
		// size is 0; with an indexer, both media files exist.
		File media = mi.isEmpty() ? new File(d.workspace("ws1") + "\\" + server + "_lost.mxf") : d.media("ws1", server + "_V120.mxf", 1000);
		d.fileMob(p, c, v120, "V1", "DNxHD 120", "1237", media, "FILEMOBSTATUS", "1");
		d.fileMob(p, c, v36, "V1", "DNxHD 36", "1253", d.media("ws1", server + "_V36.mxf", 1000));
		// The order is the clip, then the file mob expected in the store, then the one expected to
		// be absent.
		return mi.isEmpty() ? new String[] { c, v36, v120 } : new String[] { c, v120, v36 };
	}

	@Test
	public void archivesTheVideoFileMobThatIsOnline() throws Exception
	{
		d.project("am", "AvidAM");
		String[][] clips = { clipWithOfflineStatus("online", "mi", 10), clipWithOfflineStatus("other", "", 20) };
		d.save();
		// the indexer's answer stands; the next job's server has none, so the status tells
		for (int i = 0; i < clips.length; i++)
		{
			// i = 0 runs against online, which has its indexer; i = 1 runs against other, which
			// has none.
			ArchiveImpl job = run(params("Source_Server", d.server(i == 0 ? "online" : "other"), "Unique_MobID", clips[i][0], "Partition", "P1"));
			assertEquals(2, job.GetState());
			assertTrue(new File(d.store, "P1/" + clips[i][1]).exists());
			assertFalse(new File(d.store, "P1/" + clips[i][2]).exists());
		}
	}

	@Test
	public void archivesFileMobWithoutStatusOnArchiveServer() throws Exception
	{
		File[] media = onlineClip();
		// the AM server knows the video file mob, but nothing marks it archived
		d.node(d.project("am", "AvidAM"), "file", null, v, "V1", StandInData.FILEMOB, "FILE_MOB_TYPEDIRECT", "V1");
		d.save();
		ArchiveImpl job = run(params("Source_Server", d.server("online"), "Unique_MobID", clip, "Partition", "P1"));
		assertEquals(2, job.GetState());
		assertArrayEquals(Files.readAllBytes(media[0].toPath()), Files.readAllBytes(new File(d.store, "P1/" + v).toPath()));
		assertEquals("0", StandInData.props(d.nodes("am", "AvidAM").get(v)).get("FILEMOBSTATUS"));
	}

	@Test
	public void remoteArchiveFailures() throws Exception
	{
		onlineClip();
		d.save();
		// "wrong" comes after the common pair, so it replaces StandInData.PASSWORD among the job's
		// parameters.
		ArchiveImpl job = run(params("Source_Server", d.server("online"), "Unique_MobID", clip, "Password", "wrong"));
		assertEquals(-1, job.GetState());
		assertTrue(job.GetErrorString(job.GetLastError()).contains("refused: wrong user name or password"));

		// no archive host: neither the online project's setting nor the profile names one
		job = run("Source_Server", d.server("online"), "UserName", StandInData.USER, "Password", StandInData.PASSWORD,
				"Destination_Path", "AvidAM/Archive", "Unique_MobID", clip);
		assertEquals(-1, job.GetState());
		assertEquals("Please set archive hostname in the Archive Setting or profile", job.GetErrorString(job.GetLastError()));
		// StandInData never makes d.store, so its absence shows that neither failed run wrote any
		// media.
		assertFalse(d.store.exists());
	}

	@Test
	public void cancelStopsPollingWithNullDet() throws Exception
	{
		onlineClip();
		d.save();
		ArchiveImpl job = new ArchiveImpl();
		// the switch is on whatever its value
		String[] p = params("Source_Server", d.server("online"), "Unique_MobID", clip, "UseDETNullImpl", "false");
		// The parameters are set in order, as run would set them, but Start is called directly so
		// the test can act while the job runs.
		for (int i = 0; i < p.length; i += 2)
			job.SetParam(p[i], p[i + 1]);
		// Start returns 0 while the job keeps working, which the polling below relies on.
		assertEquals(0, job.Start());
		// Polls every 100 ms until the job leaves state 1 or reports progress, so Delete comes at
		// the first sign of work.
		while (job.GetState() == 1 && job.GetPercentCompleted() == 0)
			Thread.sleep(100);
		job.Delete();
		// After Delete the state is 4, and the online file mob gets no ARCHIVEDDIRECT at all.
		assertEquals(4, job.GetState());
		assertFalse(StandInData.props(d.nodes("online", "AvidWG").get(v)).containsKey("ARCHIVEDDIRECT"));
	}

	private static File write(File f, String text) throws IOException
	{
		try (FileOutputStream out = new FileOutputStream(f))
		{
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
		return f;
	}

	/** A local media file of 100 frames in a workspace folder. */
	private File localMedia(String name, int size) throws IOException
	{
		// The content is a 25-character header line followed by size copies of the name's first
		// letter, so Local_V1.mxf with size 3000 is 3025 bytes long.
		return write(new File(d.workspace("ws1") + "\\" + name), "STANDIN-MEDIA frames=100\n" + new String(new char[size]).replace('\0', name.charAt(0)));
	}

	/**
	 * An input file naming new clips' AAFs and their media, a video and an audio file a clip (the audio one without
	 * clipid: it is the AAF's); clip, v and a are the first clip's.
	 */
	private File input(File... media) throws IOException
	{
		// The fields are reassigned so that checkArchived and the status checks address the first
		// local clip.
		clip = StandInData.mobId(101);
		v = StandInData.mobId(102);
		a = StandInData.mobId(103);
		String mobs = "";
		// media must come in video, audio pairs, and an odd count throws at media[i + 1]. Pair i
		// takes ids from 101 + 5i, so the second pair (i = 2) gets the clip mobId(111) and the
		// file mobs 112 and 113.
		for (int i = 0; i < media.length; i += 2)
		{
			String c = StandInData.mobId(101 + 5 * i), cv = StandInData.mobId(102 + 5 * i), ca = StandInData.mobId(103 + 5 * i);
			File vMedia = media[i], aMedia = media[i + 1];
			File aaf = write(new File(d.dir, "local" + i + ".aaf"), "<aaf><mob id=\"" + c + "\" type=\"masterclip\" name=\"Local\">"
					+ "<filemob id=\"" + cv + "\" name=\"V1\" track=\"V1\" locator=\"" + vMedia + "\" resolution=\"1237\" format=\"DNxHD 120\"/>"
					+ "<filemob id=\"" + ca + "\" name=\"A1\" track=\"A1\" locator=\"" + aMedia + "\" resolution=\"0\" format=\"PCM\"/></mob></aaf>");
			// The size attributes come from File.length, so a media file that does not exist is
			// listed with size 0.
			mobs += "<mob><aaf id=\"" + c + "\">" + aaf + "</aaf>"
					+ "<mxf id=\"" + cv + "\" clipid=\"" + c + "\" mediatype=\"V1\" resolutionUID=\"1237\" format=\"DNxHD 120\" size=\""
					+ vMedia.length() + "\">" + vMedia + "</mxf><mxf id=\"" + ca + "\" mediatype=\"A1\" resolutionUID=\"0\" format=\"PCM\" size=\""
					+ aMedia.length() + "\" sample_rate=\"48000\" sample_size=\"2\">" + aMedia + "</mxf></mob>";
		}
		return write(new File(d.dir, "input.xml"), "<archive>" + mobs + "</archive>");
	}

	@Test
	public void archivesLocalMedia() throws Exception
	{
		d.project("am", "AvidAM");
		d.save();
		// 3025 and 2073 bytes, since localMedia adds its 25-byte header.
		File vMedia = localMedia("Local_V1.mxf", 3000), aMedia = localMedia("Local_A1.mxf", 2048);

		// two clips: both are archived and each one's status is updated
		ArchiveImpl job = run(params("Source_Server", "local", "Mode", "local", "InputFile",
				input(vMedia, aMedia, localMedia("Other_V1.mxf", 1500), localMedia("Other_A1.mxf", 1024)).getPath(), "SegmentSize",
				"40", "Partition", "P2"));
		assertEquals(2, job.GetState());
		assertEquals(" All media files are archived successfully", job.GetParam("Result"));
		Map<String, Map<String, Object>> am = d.nodes("am", "AvidAM");
		assertEquals("/Archive", am.get(clip).get("folder"));
		// With SegmentSize 40 over 100 frames, the last segment starts at frame 80 and holds 20
		// frames. Its start offset is 80% of the length: 3025 * 80 / 100 = 2420 for the video
		// file.
		checkArchived(am, v, vMedia, "P2", "<Seg><I>80</I><C>20</C><S>" + vMedia.length() * 80 / 100 + "</S>");
		checkArchived(am, a, aMedia, "P2", "<Seg><I>80</I><C>20</C><S>" + aMedia.length() * 80 / 100 + "</S>");
		// Both clips of the input file, mobId(101) and mobId(111), get MEDIA_STATUS online.
		for (String c : new String[] { clip, StandInData.mobId(111) })
			assertEquals("online", StandInData.props(am.get(c)).get("MEDIA_STATUS"));
	}

	@Test
	public void localArchiveFailures() throws Exception
	{
		d.project("am", "AvidAM");
		d.save();
		// an input file that does not exist: nothing to archive, done with a warning
		ArchiveImpl job = run(params("Source_Server", "local", "InputFile", new File(d.dir, "none.xml").getPath()));
		assertEquals(-2, job.GetState());
		assertEquals("", job.GetParam("Result"));

		// a listed media file that does not exist: the archive fails it
		File aMedia = localMedia("Local_A1.mxf", 2048), vMedia = new File(d.workspace("ws1") + "\\Lost_V1.mxf");
		job = run(params("Source_Server", "local", "InputFile", input(vMedia, aMedia).getPath()));
		assertEquals(-1, job.GetState());
		// The error counts the failed files and names one of them; the audio file exists, so the
		// count is 1.
		assertEquals("Provider Error: Failed to archive 1 files, including " + vMedia, job.GetErrorString(job.GetLastError()));

		// A fresh job whose only parameter is a non-numeric SegmentSize makes Start itself return
		// -1, not a parameter code such as 20.
		job = new ArchiveImpl();
		job.SetParam("SegmentSize", "forty");
		assertEquals(-1, job.Start());
	}
}
