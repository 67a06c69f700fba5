/*
 * Sets a full parameter set on a fresh engine with one key left out, starts the engine, and checks
 * both the return code and the error text that the engine's own lookup gives.
 */
package com.dratetro.dms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dratetro.dms.archivemgr.archive.ArchiveImpl;
import com.dratetro.dms.archivemgr.restore.RestoreImpl;
import com.dratetro.dms.copymedia.CopyMediaImpl;
import com.dratetro.dms.providerlib.IDMSProviderEngine;

import org.junit.Test;

/**
 * Each engine's Start() refuses a profile without Destination_Path (restore: or without Destination_Workspace) with 20
 * and its own text.
 */
public class StartParametersTest
{
	private static String startWithout(IDMSProviderEngine engine, String missing)
	{
		// The same full set serves all three engines; only the key named by missing is skipped.
		String[] params = { "Source_Server", "online", "Destination_Server", "other", "Source_Project", "AvidAM", "UserName", "editor",
				"Password", "secret", "Moniker", "/Project/Clips/clip", "Destination_Path", "AvidWG/Restored", "Destination_Workspace",
				"ws1", "TargetVideoQuality", "All" };
		for (int i = 0; i < params.length; i += 2)
			if (!params[i].equals(missing))
				engine.SetParam(params[i], params[i + 1]);
		// Start must return 20 directly, and the text is then looked up from GetLastError's code,
		// as the host does.
		assertEquals(20, engine.Start());
		return engine.GetErrorString(engine.GetLastError());
	}

	@Test
	public void archiveRefusesIncompleteProfile()
	{
		assertTrue(startWithout(new ArchiveImpl(), "Destination_Path").contains("Archive profile not found or incorrect parameters"));
	}

	@Test
	public void restoreRefusesIncompleteProfile()
	{
		// Each case uses a new RestoreImpl, so a parameter set in the first case cannot hide the
		// missing key in the second.
		assertTrue(startWithout(new RestoreImpl(), "Destination_Path").contains("Parameter missing"));
		assertTrue(startWithout(new RestoreImpl(), "Destination_Workspace").contains("Parameter missing"));
	}

	@Test
	public void copyRefusesIncompleteProfile()
	{
		assertTrue(startWithout(new CopyMediaImpl(), "Destination_Path").contains("Copy profile not found or incorrect parameters"));
	}
}
