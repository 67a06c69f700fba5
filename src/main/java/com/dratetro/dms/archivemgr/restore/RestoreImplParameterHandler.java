/*
 * Reads the restore job's settings out of a string parameter table into fields and exposes them
 * through getters. The constructor only stores the table, so execute must run before any getter;
 * until then the getters return null, 0, or an empty temp directory. execute applies fallbacks and
 * defaults, takes the mob ID and resolution from ArchiveImplParameterHandler helpers, wraps the
 * workspace in a UNCWorkspaceNameConverter, and logs each value with the password and token
 * masked.
 */
package com.dratetro.dms.archivemgr.restore;

import com.dratetro.dms.archivemgr.archive.ArchiveImplParameterHandler;
import com.dratetro.dms.archivemgr.util.UNCWorkspaceNameConverter;

import java.util.Hashtable;
import java.util.logging.Logger;

public class RestoreImplParameterHandler {

	/**
	 * Named after the runtime class, so a subclass logs under its own simple name.
	 */
	protected final Logger s_logger = Logger.getLogger(this.getClass().getSimpleName());

	/**
	 * Keys for looking values up in the parameter table.
	 */
	public static final String SourceProjectName = "Source_Project";
	public static final String PartialRestore = "Partial";
	public static final String PrimaryArchiveEngine = "Archive Engine-Primary";
	public static final String SecondaryArchiveEngine = "Archive Engine-Secondary";
	public static final String TertiaryArchiveEngine = "Archive Engine-Tertiary";

	private String sourceHost;
	private String destinationHost;
	private String username;
	private String password;
	private String destinationFolder;
	private String moniker;
	private String jobID;
	private String resolution;
	private String mobid;
	private String srcProjectName;
	private UNCWorkspaceNameConverter workspace;
	/**
	 * 1 when the Partial parameter equals "true" in any letter case, otherwise 0.
	 */
	private int partialRestore;
	private String primaryAE = null;
	private String secondaryAE = null;
	private String tertiaryAE = null;
	private Hashtable<String, String> paramTable;
	/**
	 * Empty until execute runs; after that it holds the table value, which is null when the key is
	 * absent.
	 */
	private String tempDir = new String();
	private String token = null;

	public RestoreImplParameterHandler(Hashtable<String, String> paramTable) {
		this.paramTable = paramTable;
	}

	public void execute() {
		sourceHost = paramTable.get("Source_Server");
		destinationHost = paramTable.get("Destination_Server");
		username = paramTable.get("UserName");
		password = paramTable.get("Password");
		destinationFolder = paramTable.get("Destination_Path");
		token = paramTable.get("avidAccessToken");
		moniker = paramTable.get("Moniker");
		// The capitalized key takes precedence; the lowercase key is read only when the
		// capitalized one is absent.
		if (moniker == null)
			moniker = paramTable.get("moniker");
		primaryAE = paramTable.get(PrimaryArchiveEngine);
		secondaryAE = paramTable.get(SecondaryArchiveEngine);
		tertiaryAE = paramTable.get(TertiaryArchiveEngine);
		mobid = ArchiveImplParameterHandler.getUniqueMobIDParameter(paramTable);
		String workspaceFromParam = paramTable.get("Destination_Workspace");
		String partialRestoreStr = paramTable.get(RestoreImplParameterHandler.PartialRestore);
		resolution = ArchiveImplParameterHandler.getResolution(paramTable);
		srcProjectName = paramTable.get(RestoreImplParameterHandler.SourceProjectName);
		// A missing or empty value falls back to "AvidWG".
		if (srcProjectName == null || srcProjectName.length() == 0)
			srcProjectName = "AvidWG";
		tempDir = paramTable.get("TemporaryDirectory");
		jobID = paramTable.get("JobID");

		// Only a case-insensitive "true" counts: "True" gives 1, while "1", "yes" or a missing key
		// give 0.
		if (partialRestoreStr != null && partialRestoreStr.length() > 0
				&& partialRestoreStr.equalsIgnoreCase("true")) {// default is false
			partialRestore = 1;
		} else {
			partialRestore = 0;
		}

		// The converter receives the raw workspace parameter, and the log line below prints that
		// raw value, not the converted one.
		workspace = new UNCWorkspaceNameConverter(workspaceFromParam);

		s_logger.info("RestoreImplParameterHandler::sourceHost=" + sourceHost);
		s_logger.info("RestoreImplParameterHandler::srcProjectName=" + srcProjectName);
		s_logger.info("RestoreImplParameterHandler::destinationHost=" + destinationHost);
		s_logger.info("RestoreImplParameterHandler::PrimaryArchiveEngine=" + primaryAE);
		s_logger.info("RestoreImplParameterHandler::SecondaryArchiveEngine=" + secondaryAE);
		s_logger.info("RestoreImplParameterHandler::TertiaryArchiveEngine=" + tertiaryAE);
		s_logger.info("RestoreImplParameterHandler::username=" + username);
		s_logger.info("RestoreImplParameterHandler::password=" + (password == null ? null : "******"));
		s_logger.info("RestoreImplParameterHandler::destinationFolder=" + destinationFolder);
		s_logger.info("RestoreImplParameterHandler::moniker=" + moniker);
		s_logger.info("RestoreImplParameterHandler::mobid=" + mobid);
		s_logger.info("RestoreImplParameterHandler::workspace=" + workspaceFromParam);
		s_logger.info("RestoreImplParameterHandler::partialRestore=" + partialRestoreStr);
		// The # markers around the value make leading or trailing spaces visible in the log.
		s_logger.info("RestoreImplParameterHandler::resolution=#" + resolution + "#");
		s_logger.info("RestoreImplParameterHandler::tempDir=" + tempDir);
		s_logger.info("RestoreImplParameterHandler::jobID=" + jobID);
		s_logger.info("RestoreImplParameterHandler::token=" + (token == null ? null : "******"));

	}

	public String getToken() {
		return token;
	}

	public String getSourceHost() {
		return sourceHost;
	}

	public String getDestinationHost() {
		return destinationHost;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getDestinationFolder() {
		return destinationFolder;
	}

	public String getMoniker() {
		return moniker;
	}

	public String getJobID() {
		return jobID;
	}

	public String getResolution() {
		return resolution;
	}

	public String getMobid() {
		return mobid;
	}

	public String getSrcProjectName() {
		return srcProjectName;
	}

	public UNCWorkspaceNameConverter getWorkspace() {
		return workspace;
	}

	/**
	 * Returned as an int (0 or 1), not a boolean, following the parsing in execute.
	 */
	public int getPartialRestore() {
		return partialRestore;
	}

	public String getPrimaryAE() {
		return primaryAE;
	}

	public String getSecondaryAE() {
		return secondaryAE;
	}

	public String getTertiaryAE() {
		return tertiaryAE;
	}

	public String getTempDir() {
		return tempDir;
	}

}
