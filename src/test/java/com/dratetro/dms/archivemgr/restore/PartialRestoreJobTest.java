/*
 * Archives a sequence that cuts frames 10 to 49 of a clip with video and audio file mobs, deletes
 * the online media, then runs two partial restores of that sequence to the online server and
 * checks what each leaves behind. The archive job and both restore jobs share the data in d, whose
 * saved server files and archive store carry state from one job to the next. So the archive run
 * must come first, and the second restore sees the property that unset drops. restore drives each
 * RestoreImpl with fixed source and credential parameters, and checkUsedRange compares a restored
 * media file with a slice of the archived video bytes.
 */
package com.dratetro.dms.archivemgr.restore;

import static com.dratetro.dms.archivemgr.restore.RestoreJobTest.map;
import static com.dratetro.dms.StandInData.props;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dratetro.dms.StandInData;
import com.dratetro.dms.archivemgr.archive.ArchiveImpl;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * A sequence that uses frames 10 to 49 of a 100-frame clip is archived in segments of 10 frames, then restored in part:
 * its cut starts at a segment boundary, so the first segment is not used.
 */
public class PartialRestoreJobTest
{
	final StandInData d = new StandInData();
	/**
	 * Mob ids 1 to 4 name the clip, its video and audio file mobs, and the sequence.
	 */
	final String clip = StandInData.mobId(1), v = StandInData.mobId(2), a = StandInData.mobId(3), seq = StandInData.mobId(4);

	/**
	 * Runs a partial restore of seq from project AvidAM on the archive manager into path on the
	 * online server, creating workspace ws first. The test fails unless the job ends in state 2
	 * with both media files reported restored; the job is returned so callers can check the data
	 * it left.
	 */
	RestoreImpl restore(String path, String ws, String jobID) throws InterruptedException
	{
		// The workspace must exist before the run; RestoreJobTest shows that a workspace never
		// created through d makes the job fail to access it.
		d.workspace(ws);
		RestoreImpl job = new RestoreImpl();
		StandInData.run(job, "Source_Server", d.server("am"), "Source_Project", "AvidAM", "Destination_Server", d.server("online"),
				"UserName", StandInData.USER, "Password", StandInData.PASSWORD, "Destination_Path", path, "UNIQUE_MOBID", seq,
				"Destination_Workspace", ws, "JobID", jobID, "Partial", "true", "TemporaryDirectory", new File(d.dir, "tmp").getPath());
		// State 2 is the finished state these tests expect on success, and -1 is the failed state.
		assertEquals(2, job.GetState());
		assertEquals("All media files(2) were restored successfully.", job.GetParam("Result"));
		return job;
	}

	/** The media file holds a header line, then the archived bytes of frames 10 to 49 (30 bytes a frame). */
	void checkUsedRange(String locator) throws Exception
	{
		byte[] made = Files.readAllBytes(new File(locator).toPath());
		// Reading as ISO-8859-1 maps each byte to exactly one char, so the index of the first
		// newline is also a byte offset, and header counts the newline itself.
		int header = new String(made, "ISO-8859-1").indexOf('\n') + 1;
		// Frames 10 to 49 inclusive are 40 frames of 30 bytes, so 1200 bytes must follow the
		// header.
		assertEquals(header + 40 * 30, made.length);
		// The archived video is under default/<video mob id> in the store. Frames 10 to 49 are
		// bytes 300 to 1499 of it, because copyOfRange excludes its end index of 1500.
		byte[] archived = Files.readAllBytes(new File(d.store, "default/" + v).toPath());
		assertArrayEquals(Arrays.copyOfRange(archived, 10 * 30, 50 * 30), Arrays.copyOfRange(made, header, made.length));
	}

	/** Drops a property of a node in a server's file, as a server that never set it. */
	@SuppressWarnings("unchecked")
	void unset(String server, String name, String key) throws IOException
	{
		// Each server is saved as servers/<server>.json under d.dir. The file is read as plain
		// maps, edited and written back, so the next job reads the server without the property.
		File f = new File(d.dir, "servers/" + d.server(server) + ".json");
		ObjectMapper json = new ObjectMapper();
		Map<String, Object> s = json.readValue(f, Map.class);
		// Every project and every node with a matching name is edited. A name found nowhere leaves
		// the file's content unchanged.
		for (Map<String, Object> p : (List<Map<String, Object>>) s.get("projects"))
			for (Map<String, Object> n : (List<Map<String, Object>>) p.get("nodes"))
				if (name.equals(n.get("name")))
					props(n).remove(key);
		json.writeValue(f, s);
	}

	@Test
	public void restoresTheUsedRangesOfASequence() throws Exception
	{
		// The AvidWG project names the archive manager host and sets the segment size that the
		// class comment relies on.
		Map<String, Object> wg = d.project("online", "AvidWG", "SHARED_STORAGE_SERVER_NAME", d.storage,
				"com.dratetro.workgroup.settings.MIConnectionURL", "mi", "com.dratetro.workgroup.settings.ArchiveManagerHost", d.server("am"),
				"ARCHIVE_SEGMENT_SIZE", "10");
		// A second online project with createPartialClipForRestore set, so the second restore
		// builds a new clip instead of adding file mobs to the old one.
		d.project("online", "Clips", "SHARED_STORAGE_SERVER_NAME", d.storage, "com.dratetro.workgroup.settings.MIConnectionURL", "mi",
				"createPartialClipForRestore", "true");
		d.project("am", "AvidAM");
		// 3000 bytes of video are 100 frames at 30 bytes each, which checkUsedRange assumes.
		File vMedia = d.media("ws0", "Interview_V1.mxf", 3000);
		File aMedia = d.media("ws0", "Interview_A1.mxf", 1000);
		props(d.clip(wg, "/Incoming", clip, "Interview", v, a)).putAll(
				map("_QM_SOURCE_MOBID", StandInData.mobId(9), "_QM_TRACK_INFO", "Video,0,0,25", "_QM_OFFSET_TO_SOURCE", "0"));
		d.fileMob(wg, clip, v, "V1", "DNxHD 120", "1237", vMedia);
		d.fileMob(wg, clip, a, "A1", "PCM", "0", aMedia, "SAMPLE_RATE_DIRECT", "48000", "SAMPLE_SIZE_DIRECT", "2");
		// The sequence's dependencies name the clip, and its AAF binary holds two cuts of the
		// clip, frames 10 to 49 on V1 and A1.
		Map<String, Object> s = d.node(wg, "file", "/Incoming", seq, "Cut", StandInData.SEQUENCE);
		s.put("dependencies", Collections.singletonMap("Abstract_Mob_Dependency", Arrays.asList(clip)));
		String cut = "<cut mmob=\"" + clip + "\" in=\"10\" out=\"49\" start=\"0\" track=";
		s.put("binaries", Collections.singletonMap("AAF", "<aaf><mob id=\"" + seq + "\" type=\"sequence\" name=\"Cut\">" + cut + "\"V1\"/>"
				+ cut + "\"A1\"/></mob></aaf>"));
		// Writes the built data so the archive job, which reads the saved servers, sees it.
		d.save();
		ArchiveImpl archive = new ArchiveImpl();
		// Archives seq from the online server to AvidAM/Archive; this fills the store that both
		// restores read.
		StandInData.run(archive, "Source_Server", d.server("online"), "UserName", StandInData.USER, "Password", StandInData.PASSWORD,
				"Destination_Path", "AvidAM/Archive", "Unique_MobID", seq, "JobID", "J1", "TemporaryDirectory", new File(d.dir, "tmp").getPath());
		assertEquals(2, archive.GetState());
		// With both media files deleted, the restores can only take their bytes from the archive
		// store.
		assertTrue(vMedia.delete() && aMedia.delete());

		// new file mobs on the clip: the used range of the video; the audio (resolution 0: not partial) whole
		restore("AvidWG/Restored", "ws1", "P1");
		Map<String, Map<String, Object>> nodes = d.nodes("online", "AvidWG");
		@SuppressWarnings("unchecked")
		List<String> fileMobs = ((Map<String, List<String>>) nodes.get(clip).get("dependencies")).get("Physical_Mob_Dependency");
		// The clip now lists three physical mobs: v, a, and, last, the file mob made for the used
		// range, which must have a new id.
		assertEquals(3, fileMobs.size());
		String made = fileMobs.get(2);
		assertFalse(Arrays.asList(v, a).contains(made));
		assertEquals(clip, props(nodes.get(made)).get("FILEMOBAFFINITYDIRECT"));
		assertEquals("1237", props(nodes.get(made)).get("RESOLUTIONUIDDIRECT"));
		checkUsedRange(props(nodes.get(made)).get("FILE_MOB_LOCATORDIRECT"));
		// The audio file mob keeps its own id and gets all 1000 bytes back.
		assertEquals(1000, new File(props(nodes.get(a)).get("FILE_MOB_LOCATORDIRECT")).length());

		// with createPartialClipForRestore: a new clip of the used range in <destination>/<name>_<JobID>; the archived
		// file mob without its original file name: the media file is named by the file mob id
		unset("am", v, "FILE_MOB_ORIGINAL_FILENAME");
		// A new workspace ws2 and JobID P2 keep this restore's media apart from ws1 and give the
		// new clip's folder its _P2 suffix.
		restore("Clips/Restored", "ws2", "P2");
		nodes = d.nodes("online", "Clips");
		Map<String, Object> newClip = null;
		// Any node placed in /Restored/Cut_P2 points to the new clip through its target. newClip
		// stays null if no such node is found, which the next assertion catches.
		for (Map<String, Object> n : nodes.values())
			if ("/Restored/Cut_P2".equals(n.get("folder")))
				newClip = nodes.get(n.get("target"));
		assertNotNull(newClip);
		// The display name adds the used range 10-49 to the clip's name.
		assertEquals("Interview 10-49", newClip.get("displayName"));
		@SuppressWarnings("unchecked")
		String newFileMob = ((Map<String, List<String>>) newClip.get("dependencies")).get("Physical_Mob_Dependency").get(0);
		// DURATION is 40 frames, that is out minus in plus one: 49 - 10 + 1.
		assertEquals("40", props(nodes.get(newFileMob)).get("DURATION"));
		int found = 0;
		// Only the names directly in the working directory are listed. The match therefore works
		// where the backslash workspace paths are single file names there, and the expected name
		// joins the video mob id with the in point 10 and the frame count 40.
		for (String f : new File(".").list())
			if (f.startsWith(d.workspace("ws2") + "\\Avid MediaFiles\\MXF\\") && f.endsWith("\\" + v + "_10_40_0.mxf"))
			{
				checkUsedRange(f);
				found++;
			}
		assertEquals(1, found);
	}
}
