package com.dratetro.dms.archivemgr.archive;

import static org.junit.Assert.assertEquals;

import com.dratetro.dms.StandInData;

import java.io.File;
import java.util.Map;

import org.junit.Test;

public class ArchiveJobTest
{
	@Test
	public void archivesClipFromOnlineDatabase() throws Exception
	{
		StandInData d = new StandInData();
		String am = d.server("am");
		Map<String, Object> online = d.project("online", "AvidWG", "SHARED_STORAGE_SERVER_NAME", d.storage,
				"com.dratetro.workgroup.settings.ArchiveManagerHost", am);
		d.project("am", "AvidAM");
		String clip = StandInData.mobId(1), v = StandInData.mobId(2), a = StandInData.mobId(3);
		File vMedia = d.media("ws1", "Interview_V1.mxf", 3000);
		File aMedia = d.media("ws1", "Interview_A1.mxf", 1000);
		d.clip(online, "/Incoming", clip, "Interview", v, a);
		d.fileMob(online, clip, v, "V1", "DNxHD 120", "1237", vMedia);
		d.fileMob(online, clip, a, "A1", "PCM", "0", aMedia, "SAMPLE_RATE_DIRECT", "48000", "SAMPLE_SIZE_DIRECT", "2");
		d.save();

		int exit = StandInData.run(new ArchiveImpl(), "Source_Server", d.server("online"), "UserName", StandInData.USER,
				"Password", StandInData.PASSWORD, "Destination_Path", "AvidAM/Archive", "Unique_MobID", clip, "JobID", "J1",
				"TemporaryDirectory", new File(d.dir, "tmp").getPath());
		assertEquals(0, exit);
	}
}
