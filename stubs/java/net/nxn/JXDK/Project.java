// Stand-in for the asset database SDK's Project: the address of a project on a named server.
package net.nxn.JXDK;

import java.net.InetAddress;

public class Project
{
	public enum ServerType
	{
		ALIENBRAIN
	}

	private final InetAddress address;
	private final String serverName;
	private final String projectName;
	private ServerType serverType;

	public Project(InetAddress address, String serverName, String projectName)
	{
		this.address = address;
		this.serverName = serverName;
		this.projectName = projectName;
	}

	public void setServerType(ServerType type) throws CommandFailedException
	{
		this.serverType = type;
	}

	public String getServerName()
	{
		return serverName != null ? serverName : address != null ? address.getHostName() : null;
	}

	public String getProjectName()
	{
		return projectName;
	}

	@Override
	public String toString()
	{
		return getServerName() + "/" + projectName;
	}
}
