// Stand-in for the archive plug-in's auto-archive configuration: the archive-manager host named in the project's settings.
package com.dratetro.workgroup.abplugins.archivemgr;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.OperationVetoException;
import net.nxn.JXDK.ProjectNode;
import net.nxn.JXDK.PropertyKey;

public class AutoArchiveConfiguration
{
	/** The project setting that names the archive-manager server. */
	private static final PropertyKey ARCHIVE_MANAGER_HOST = PropertyKey.get("com.dratetro.workgroup.settings.ArchiveManagerHost");

	private final ProjectNode projectNode;

	public AutoArchiveConfiguration(ProjectNode projectNode)
	{
		this.projectNode = projectNode;
	}

	/** The host of the setting, "" when the project has none. */
	public String getArchiveManagerHostname() throws CommandFailedException, OperationVetoException
	{
		return projectNode.properties().getString(ARCHIVE_MANAGER_HOST, "").trim();
	}
}
