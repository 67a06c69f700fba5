/*
 * Restores a WG4 archive asset from project AvidAM on the archive manager to project AvidWG
 * online, and checks the online nodes and media files it leaves, or the error when no media is
 * found. restore creates the WG4 node, the online project and ws1, saves, writes the asset's AAF
 * around the given file mob XML and runs the job. fileMob writes one media file into the asset's
 * media folder and returns the XML that names it. The AAF embeds that XML, so fileMob's calls are
 * evaluated as restore's argument before restore runs.
 */
package com.dratetro.dms.archivemgr.restore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dratetro.dms.StandInData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;

/**
 * Restores of a WG4 archive asset: an archive-manager node of a WG4 mime type whose metadata and media are in the
 * archive store (wg4/<tape>/<archive id>/, media in its media/ folder).
 */
public class RestoreWG4JobTest
{
	final StandInData d = new StandInData();
	final String clip = StandInData.mobId(1), v = StandInData.mobId(2), a = StandInData.mobId(3);
	/**
	 * Asset folder wg4/T7/42 in the store, whose T7 and 42 match the tape and archive ids that
	 * restore puts on the node.
	 */
	final File asset = new File(d.store, "wg4/T7/42");
	{
		// Instance initializer that runs after the field initializers above it, so asset is set
		// and its media folder exists before any fileMob writes.
		new File(asset, "media").mkdirs();
	}

	/** Runs the restore of the WG4 node whose metadata file mobs are the given XML. */
	RestoreImpl restore(String fileMobs) throws Exception
	{
		d.node(d.project("am", "AvidAM"), "file", "/WG4", clip, "Interview", "application/x-wg4archive-masterclip", "WG4UID", "u17",
				"WG4ARCHIVETAPEIDFORWARD", "T7", "WG4ARCHIVEIDFORWARD", "42");
		d.project("online", "AvidWG", "SHARED_STORAGE_SERVER_NAME", d.storage);
		d.workspace("ws1");
		d.save();
		// The AAF is written after d.save(), straight into the asset folder, and is not part of
		// the saved servers.
		Files.write(new File(asset, "Interview.aaf").toPath(), ("<aaf><mob id=\"" + clip + "\" type=\"masterclip\" name=\"Interview\">" + fileMobs
				+ "</mob></aaf>").getBytes(StandardCharsets.UTF_8));
		RestoreImpl job = new RestoreImpl();
		StandInData.run(job, "Source_Server", d.server("am"), "Source_Project", "AvidAM", "Destination_Server", d.server("online"), "UserName",
				StandInData.USER, "Password", StandInData.PASSWORD, "Destination_Path", "AvidWG/Restored", "UNIQUE_MOBID", clip,
				"Destination_Workspace", "ws1", "JobID", "W1", "TemporaryDirectory", new File(d.dir, "tmp").getPath());
		return job;
	}

	/**
	 * Writes size bytes to media/Interview_<track>.mxf, each the low byte of id.hashCode() + i. It
	 * returns a filemob element whose locator names a path on another host; the tests compare the
	 * restored file with the asset's copy, not with that path.
	 */
	String fileMob(String id, String track, int size) throws IOException
	{
		try (FileOutputStream out = new FileOutputStream(new File(asset, "media/Interview_" + track + ".mxf")))
		{
			for (int i = 0; i < size; i++)
				out.write((id.hashCode() + i) & 0xff);
		}
		return "<filemob id=\"" + id + "\" track=\"" + track + "\" format=\"DNxHD 120\" resolution=\"1237\" size=\"" + size + "\"><locr id=\"" + id
				+ "\" netlocator=\"\\\\wg4srv\\media\\Avid MediaFiles\\MXF\\1\\Interview_" + track + ".mxf\"/></filemob>";
	}

	@Test
	public void restoresMediaAndChecksInMetadataWithRestoredLocators() throws Exception
	{
		RestoreImpl job = restore(fileMob(v, "V1", 3000) + fileMob(a, "A1", 1000));
		assertEquals(2, job.GetState());
		assertEquals(0, job.GetLastError());
		Map<String, Map<String, Object>> online = d.nodes("online", "AvidWG");
		assertEquals("/Restored", online.get(clip).get("folder"));
		// The restored clip is expected to be marked online in ws1.
		assertEquals("online", StandInData.props(online.get(clip)).get("MEDIA_STATUS"));
		assertEquals("ws1", StandInData.props(online.get(clip)).get("WORKSPACE"));
		for (String[] fm : new String[][] { { v, "V1" }, { a, "A1" } })
		{
			Map<String, String> p = StandInData.props(online.get(fm[0]));
			// Unlike the archive-manager restores, a WG4 restore leaves FILEMOBSTATUS unset.
			assertNull(p.get("FILEMOBSTATUS"));
			String locator = p.get("FILE_MOB_LOCATORDIRECT");
			assertTrue(locator, locator.matches("\\Q" + d.workspace("ws1") + "\\Avid MediaFiles\\MXF\\\\E[^\\\\]+\\.1\\\\Interview_" + fm[1] + "\\.mxf"));
			assertArrayEquals(Files.readAllBytes(new File(asset, "media/Interview_" + fm[1] + ".mxf").toPath()),
					Files.readAllBytes(new File(locator).toPath()));
		}
	}

	@Test
	public void failsWhenNoMediaWasRestored() throws Exception
	{
		// A filemob element with no locr and no media file behind it, so nothing can be restored.
		RestoreImpl job = restore("<filemob id=\"" + v + "\" track=\"V1\" format=\"DNxHD 120\" resolution=\"1237\"/>");
		assertEquals(-1, job.GetState());
		assertEquals("Provider Error: No media file was restored", job.GetErrorString(job.GetLastError()));
	}
}
