// Stand-in for the asset SDK's workspace list command: the workspaces of a shared-storage server, found as folders.
package com.dratetro.workgroup.abplugins.interfaces;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.dratetro.workgroup.abplugins.util.AvPropertyKeys;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.Node;
import net.nxn.JXDK.OperationVetoException;
import net.nxn.JXDK.ProjectNode;
import net.nxn.JXDK.ResponseHandler;

/**
 * The server is the one set with setServerName, else the project's SHARED_STORAGE_SERVER_NAME. Its workspaces are
 * the folders that the project's own path strings "\\server\workspace" name: taken as they are (on a system where
 * '\' is part of a file name, the entries "<last part of \\server>\workspace" of the folder that holds them, i.e. of
 * the folder named by the part of "\\server" before its last '/', or of the working folder), else, when there is
 * none, with '\' read as '/' (the folders in "//server/").
 */
public abstract class AvGetWorkspaceListCmd extends AvCommand
{
	/** A workspace: its server, the server's kind (0: the one kind of storage the stand-in knows), name and access (2 read-write, 1 read, 0 none). */
	public static class Result
	{
		private final String serverName;
		private final String workspaceName;
		private final int permission;

		Result(String serverName, String workspaceName, File folder)
		{
			this.serverName = serverName;
			this.workspaceName = workspaceName;
			this.permission = folder.canWrite() ? 2 : folder.canRead() ? 1 : 0;
		}

		public String getServerName()
		{
			return serverName;
		}

		public int getServerType()
		{
			return 0;
		}

		public String getWorkspaceName()
		{
			return workspaceName;
		}

		public int getPermission()
		{
			return permission;
		}

		@Override
		public String toString()
		{
			return "\\\\" + serverName + "\\" + workspaceName;
		}
	}

	private String serverName = "";

	public static AvGetWorkspaceListCmd create() throws CommandFailedException, OperationVetoException
	{
		return new AvGetWorkspaceListCmd()
		{
		};
	}

	/** The storage server to list; "" for the project's own. */
	public void setServerName(String serverName) throws CommandFailedException, OperationVetoException
	{
		this.serverName = serverName != null ? serverName.trim() : "";
	}

	public List<Result> execute(ResponseHandler handler, ProjectNode project) throws CommandFailedException, OperationVetoException
	{
		String server = serverName.length() > 0 ? serverName : project.properties().getString(AvPropertyKeys.SHARED_STORAGE_SERVER_NAME, "").trim();
		List<Result> list = new ArrayList<Result>();
		if (server.length() == 0)
			return list;
		String prefix = "\\\\" + server + "\\";
		File probe = new File(prefix + "x");
		File holder = probe.getParentFile() != null ? probe.getParentFile() : new File(".");
		String start = probe.getName().substring(0, probe.getName().length() - 1);
		for (File f : folders(holder))
		{
			String ws = f.getName().substring(Math.min(start.length(), f.getName().length()));
			if (f.getName().startsWith(start) && ws.length() > 0 && ws.indexOf('\\') < 0)
				list.add(new Result(server, ws, f));
		}
		if (list.isEmpty())
			for (File f : folders(new File(prefix.replace('\\', '/'))))
				list.add(new Result(server, f.getName(), f));
		return list;
	}

	public Object execute(ResponseHandler handler, Node node) throws CommandFailedException, OperationVetoException
	{
		if (!(node instanceof ProjectNode))
			throw new CommandFailedException("Not a project: " + node);
		return execute(handler, (ProjectNode) node);
	}

	private static List<File> folders(File dir)
	{
		List<File> list = new ArrayList<File>();
		File[] entries = dir.listFiles();
		if (entries != null)
		{
			Arrays.sort(entries);
			for (File f : entries)
				if (f.isDirectory())
					list.add(f);
		}
		return list;
	}
}
