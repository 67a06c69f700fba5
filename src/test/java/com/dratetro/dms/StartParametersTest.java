package com.dratetro.dms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dratetro.dms.archivemgr.archive.ArchiveImpl;
import com.dratetro.dms.archivemgr.restore.RestoreImpl;
import com.dratetro.dms.copymedia.CopyMediaImpl;
import com.dratetro.dms.providerlib.IDMSProviderEngine;

import org.junit.Test;

/**
 * Each engine's Start() refuses a profile without Destination_Path with 20 and its own text.
 */
public class StartParametersTest
{
	private static String startWithoutDestination(IDMSProviderEngine engine)
	{
		engine.SetParam("Source_Server", "online");
		engine.SetParam("Destination_Server", "other");
		engine.SetParam("Source_Project", "AvidAM");
		engine.SetParam("UserName", "editor");
		engine.SetParam("Password", "secret");
		engine.SetParam("Moniker", "/Project/Clips/clip");
		engine.SetParam("Destination_Workspace", "ws1");
		engine.SetParam("TargetVideoQuality", "All");
		assertEquals(20, engine.Start());
		return engine.GetErrorString(engine.GetLastError());
	}

	@Test
	public void archiveRefusesIncompleteProfile()
	{
		assertTrue(startWithoutDestination(new ArchiveImpl()).contains("Archive profile not found or incorrect parameters"));
	}

	@Test
	public void restoreRefusesIncompleteProfile()
	{
		assertTrue(startWithoutDestination(new RestoreImpl()).contains("Parameter missing"));
	}

	@Test
	public void copyRefusesIncompleteProfile()
	{
		assertTrue(startWithoutDestination(new CopyMediaImpl()).contains("Copy profile not found or incorrect parameters"));
	}
}
