/*
 * Runnable that sends the parent's last generated XML to the parent's DET interface as a DETEWC
 * start, on whichever thread runs it, ignoring the returned value.
 */
package com.dratetro.dms.archivemgr.archive;

import com.dratetro.dms.archivemgr.det.DETInterface;

import java.util.logging.Logger;

public class ArchiveAvidAssetWorker implements Runnable {

	private ArchiveAvidAssetImpl m_workerParent = null;
	private static Logger s_logger = null;

	public ArchiveAvidAssetWorker(ArchiveAvidAssetImpl parent, Logger theLogger) {
		m_workerParent = parent;
		s_logger = theLogger;
	}

	@Override
	public void run() {
		DETInterface det = m_workerParent.getDETInterface();
		String returnXML = m_workerParent.returnXML;
		det.Start(DETInterface.DETEWC, returnXML);

	}

}
