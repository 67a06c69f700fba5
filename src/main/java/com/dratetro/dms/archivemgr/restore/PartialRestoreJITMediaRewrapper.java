/*
 * Runs as a background polling loop that turns raw partial media files into final media as soon as
 * each file reaches its expected size. Every five seconds it lists the destination folder and
 * compares each file, ignoring case, with each pending BuildMediaFileInfo raw path. For a complete
 * match it asks the DET interface to build one media file, moves the result into the final media
 * folder, and records file mob info. It can then delete the raw file, and marks the entry
 * rewrapped. The loop ends once cancel is set, either by another thread through setCancel or by
 * execute itself when there is nothing to process. Callers read getRewrappedList and
 * getFmobInfoList for the outcome.
 */
package com.dratetro.dms.archivemgr.restore;

import com.dratetro.dms.archivemgr.det.DETInterface;
import com.dratetro.dms.archivemgr.det.PartialMediaResultWithFmobID;
import com.dratetro.dms.archivemgr.filesystem.ISharedStorageFile;
import com.dratetro.dms.archivemgr.filesystem.ISharedStorageFileClassFactory;
import com.dratetro.dms.archivemgr.util.BuildMediaFileInfo;
import com.dratetro.dms.archivemgr.util.Util;
import com.dratetro.workgroup.abplugins.commands.FileMobInfoSet;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PartialRestoreJITMediaRewrapper implements Runnable {
	private static final Logger s_logger = Logger
			.getLogger(PartialRestoreJITMediaRewrapper.class.getPackage()
					.getName());
	ISharedStorageFileClassFactory ssfCF = null;
	protected DETInterface det = null;
	/**
	 * Pause between polling passes, in milliseconds, passed to Thread.sleep.
	 */
	private static final int TIME_OUT = 5000;
	private static final int SMALL_FILE_OPTIMIZATION_SIZE = 32 * 1024 * 1024;
	private List<BuildMediaFileInfo> buildMediaFileInfoList = new ArrayList<BuildMediaFileInfo>();
	private String aafFile;
	private String mediaDestFolder;
	private String newFinalMediaDir;
	private List<FileMobInfoSet> fmobInfoList = new ArrayList<FileMobInfoSet>();
	/**
	 * volatile so that a setCancel call from another thread is seen by the polling loop and by the
	 * per-element check in execute.
	 */
	private volatile boolean cancel = false;
	private boolean isCurrentlyRewrapping = false;

	public PartialRestoreJITMediaRewrapper(
			ISharedStorageFileClassFactory ssfCF,
			DETInterface det,
			List<BuildMediaFileInfo> buildMediaFileInfoList,
			String aafFile,
			String mediaDestFolder,
			String newFinalMediaDir) {
		this.ssfCF = ssfCF;
		this.det = det;
		this.buildMediaFileInfoList.addAll(buildMediaFileInfoList); // avoid
																	// concurrent
																	// modification
																	// of
																	// buildMediaFileInfoList
		this.aafFile = aafFile;
		this.mediaDestFolder = mediaDestFolder;
		this.newFinalMediaDir = newFinalMediaDir;
		fmobInfoList.clear();
		cancel = false;
	}

	/**
	 * Returns the raw file paths of entries that have been rewrapped successfully, in the order of
	 * the copied input list.
	 */
	public List<String> getRewrappedList() {
		List<String> rewrappedList = new ArrayList<String>();
		for (BuildMediaFileInfo element : buildMediaFileInfoList) {
			if (element.isRewrapped()) {
				rewrappedList.add(element.getRawFile());
			}
		}
		return rewrappedList;
	}

	/**
	 * Returns the live list that RewrapMedia appends to, not a copy.
	 */
	public List<FileMobInfoSet> getFmobInfoList() {
		return fmobInfoList;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}

	/**
	 * True only while RewrapMedia is running for one entry, and false between rewraps.
	 */
	public boolean isCurrentlyRewrapping() {
		return isCurrentlyRewrapping;
	}

	void execute() {
		// With nothing to rewrap, cancel is set so that run exits after this first pass.
		if (buildMediaFileInfoList.size() == 0) {
			s_logger.info(
					"buildMediaFileInfoList.size() == 0, no need to JITMediaRewrap");
			setCancel(true);
			return;
		}
		ISharedStorageFile mediaDestFolderInterface = ssfCF.create(new File(
				mediaDestFolder));
		// A null listing means nothing happens in this pass, and the folder is checked again after
		// the next sleep.
		ISharedStorageFile[] files = mediaDestFolderInterface.listFiles();
		if (files != null) {
			s_logger.info("JITMediaRewrap, found files.length=" + files.length);
			for (int i = 0; i < files.length; i++) {
				ISharedStorageFile ff = files[i];
				s_logger.info(
						"JITMediaRewrap, found file=" + ff.getAbsolutePath());

				// Each listed file is compared against every entry, and cancel is checked before
				// each comparison, so cancelling stops the pass part-way.
				for (BuildMediaFileInfo element : buildMediaFileInfoList) {
					if (cancel) {
						s_logger.info(
								"JITMediaRewrap, cancel flag is set, return");
						return;
					}

					RewrapMediaIfReady(ff, element);
				}
			}
		}
	}

	void RewrapMediaIfReady(ISharedStorageFile ff,
			BuildMediaFileInfo element) {
		// Paths are compared ignoring case, so only the entry whose raw path equals this file's
		// absolute path is handled.
		if (element.getRawFile().equalsIgnoreCase(ff.getAbsolutePath())) {
			s_logger.info(
					"JITMediaRewrap, found match in element="
							+ ff.getAbsolutePath());
			// Entries that are already done are skipped; an entry whose rewrap failed stays
			// unmarked and is tried again on a later pass.
			if (element.isRewrapped()) {
				return;
			}

			long expected_size = Util
					.findExpectedFileSize(element.getSeg());
			long actual_size = ff.length();
			s_logger.info(
					"JITMediaRewrap, actual_size=" + actual_size
							+ ",expected_size="
							+ expected_size);
			// The file is rewrapped only once it has reached the expected size; for example,
			// expected 1000 and actual 999 waits for the next pass.
			if (actual_size >= expected_size) {
				s_logger.info("JITMediaRewrap, isCurrentlyRewrapping = true");
				isCurrentlyRewrapping = true;

				RewrapMedia(element);
				s_logger.info(
						"JITMediaRewrap, isCurrentlyRewrapping = false");
				isCurrentlyRewrapping = false;
			}
		}
	}

	/**
	 * Moves the partial file into newFinalMediaDir and returns a storage wrapper for its new path.
	 */
	ISharedStorageFile movePartialFileToFinalFolder(String partialFn) {
		ISharedStorageFile partialMediaFile = ssfCF
				.create(new File(partialFn));
		String newPartialFile = Util.MoveToDirectory(partialMediaFile,
				newFinalMediaDir);
		File ff = new File(newPartialFile);
		return ssfCF.create(ff);
	}

	void RewrapMedia(BuildMediaFileInfo element) {
		try {
			String rawFile = element.getRawFile();
			ISharedStorageFile rawFileInterface = ssfCF
					.create(new File(rawFile));
			String mediaFolder = mediaDestFolder;
			PartialMediaResultWithFmobID retVal = det.buildOneMediaFile(
					aafFile, element, mediaFolder);
			s_logger.info(
					"JITMediaRewrap, returns error=" + retVal.getErrorMsg()
							+ ", newPartialMXF=" + retVal.getPartialFn()
							+ ", file=" + element.getRawFile() + ", newfmobid="
							+ retVal.getFmobid());
			// An empty error message means the build succeeded; otherwise the entry is left
			// unmarked and is retried on later passes.
			if (retVal.getErrorMsg().length() == 0) { // success
				String resultFmobid = retVal.getFmobid();
				String partialFn = retVal.getPartialFn();
				ISharedStorageFile newPartialFnFile = movePartialFileToFinalFolder(
						partialFn);
				FileMobInfoSet filemobInfoSet = Util.buildFileMob(
						newPartialFnFile, newFinalMediaDir, element,
						resultFmobid);
				s_logger.info("JITMediaRewrap, Done with File Movement");
				// The raw file is deleted only after the new file has been moved and its file mob
				// info built.
				if (Util.isDeleteTemp()) {
					boolean r = Util.deleteFileIgnoreException(rawFileInterface);
					s_logger.info(
							"JITMediaRewrap, Deleted temp partial file=" + rawFile
									+ ",status=" + r);
				}
				// The entry is marked rewrapped only at the end, so an exception in any earlier
				// step leaves it pending for a later retry.
				fmobInfoList.add(filemobInfoSet);
				element.setRewrapped(true);
			}
		} catch (Throwable e) {
			// Throwable rather than Exception, so errors are logged too
			s_logger.log(Level.SEVERE, "JITMediaRewrap caught an exception", e);
		}
	}

	@Override
	public void run() {
		s_logger.info(
				"JITMediaRewrap::execute() buildMediaFileInfoList.size()=" + buildMediaFileInfoList
						.size() + ",aafFile=" + aafFile + ", mediaDestFolder="
						+ mediaDestFolder + ",newFinalMediaDir=" + newFinalMediaDir);
		// Each cycle runs one pass, checks cancel, then sleeps; an interrupted sleep is logged at
		// FINE level and the loop continues.
		while (true) {
			s_logger.info("JITMediaRewrap, start checkin for files to rewrap");
			execute();
			if (cancel) {
				s_logger.info("JITMediaRewrap, cancel flag is set, return");
				return;
			}

			try {
				Thread.sleep(TIME_OUT);
			} catch (Exception e) {
				s_logger.log(Level.FINE, e.getMessage(), e);
			}
		}
	}

}
