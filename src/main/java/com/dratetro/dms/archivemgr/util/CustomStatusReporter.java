/*
 * Records one status code and message for an operation from error keys mapped through a
 * MediaErrorSetting. The first key reported sets the status. After that, a key can only raise
 * completed to completed-with-warning, and a key mapped to continue-with-warning throws at once.
 * Without a setting, calls are only logged and the status stays -1.
 */
package com.dratetro.dms.archivemgr.util;

import java.util.logging.Logger;

public class CustomStatusReporter {
	private static final Logger s_logger = Logger.getLogger(CustomStatusReporter.class.getPackage().getName());
	
	/**
	 * -1 means no status has been recorded since construction or the last reset.
	 */
	private int currentStatus = -1;
	private String currentMsg = "";
	private MediaErrorSetting setting = null;

	public CustomStatusReporter() {
	}
	
	public CustomStatusReporter(MediaErrorSetting setting) {
		if (setting != null) {
			s_logger.info("Retrieve MediaErrorSetting:" + setting.toString());
		}
		this.setting = setting;
	}
	
	public void reset() {
		s_logger.info("CustomStatusReporter::reset");
		currentStatus = -1;
		currentMsg = "";
	}
	
	public void setStatus(MediaErrorSetting.ErrorKey key) throws CustomStatusException {
		setStatus(key, "");
	}
	
	public void setStatus(MediaErrorSetting.ErrorKey key, String origMsg) throws CustomStatusException {
		String msg = origMsg;
		
		// long messages are truncated
		if (origMsg.length() > 256) {
			// Keeps the first 255 characters and appends "...".
			msg = origMsg.substring(0, 255) + "...";
		}
		
		s_logger.info("CustomStatusReporter::setStatus(" + key + "," + msg + ")");
				
		if (setting != null) {
			String meSettingMsg = setting.getErrorUIMessage(key); 
			// The setting's UI text comes before the caller's text, so "Disk full" and "job 7"
			// become "Disk full job 7".
			msg = meSettingMsg + " " + msg ;
			int newStatus = setting.getErrorValue(key);
			if (newStatus == ArchiveRestoreErrorCodes.OPERATION_CONTINUE_WITH_WARNING) {
				// The status is stored but the message is not, so getMessage still returns the
				// earlier text.
				currentStatus = newStatus;
				throw new CustomStatusException(msg);
			}
			
			if (currentStatus == -1 || (currentStatus == ArchiveRestoreErrorCodes.OPERATION_COMPLETED && newStatus == ArchiveRestoreErrorCodes.OPERATION_COMPLETED_WITH_WARNING)) {
				currentStatus = newStatus;
				currentMsg = msg;
				s_logger.info("CustomStatusReporter::setStatus, override the stat=" + currentStatus + " and msg=" + currentMsg);
			}
		}
	}
			
	public String getMessage() {
		s_logger.info("CustomStatusReporter::getMessage returning " + currentMsg);
		return currentMsg;
	}
	
	public int getStatus() {
		s_logger.info("CustomStatusReporter::getStatus returning " + currentStatus);
		return currentStatus;
	}
}
