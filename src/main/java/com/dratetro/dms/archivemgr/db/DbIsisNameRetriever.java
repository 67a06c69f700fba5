/*
 * Resolves which storage server holds a workspace and builds its UNC path. The workspace list read
 * from the server is cached in static fields shared by all instances and is refetched when the
 * connection's project node names a different server. Per-lookup results live in instance fields
 * read through getters. execute must run before getStorageServerName or getUncWorkspace return
 * anything but null.
 */
package com.dratetro.dms.archivemgr.db;

import com.dratetro.workgroup.abplugins.interfaces.AvGetWorkspaceListCmd;
import com.dratetro.workgroup.abplugins.util.AvPropertyKeys;
import com.dratetro.workgroup.abplugins.util.AvUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.OperationVetoException;
import net.nxn.JXDK.ProjectNode;
import net.nxn.JXDK.ResponseHandler;

/**
 * Perform and store queries relating to workgroup names.
 */
public class DbIsisNameRetriever
{
	
	private static final Logger s_logger = Logger.getLogger(DbIsisNameRetriever.class.getPackage().getName());
	
	// To hold the server name of a workspace on that server.
	public static class WorkspaceInfo
	{
		public String getServer()
		{
			return server;
		}
		public String getWsname()
		{
			return wsname;
		}
		public int getType()
		{
			return type;
		}
		public int getPermission()
		{
			return permission;
		}
		
		
		
		WorkspaceInfo(String serverName, int serverType, String wsName,
				int permission)
		{
			super();
			this.server = serverName;
			this.wsname = wsName;
			this.type = serverType;
			this.permission = permission;
		}
		String server;
		String wsname;
		int type;
		int permission;
		
		@Override
		public String toString()
		{
			return "Server: "+server+", WS:"+wsname+", type:"+type+",permission:" + permission;
		}
	}

	
	
	/**
	 * Shared cache; null means the next execute fetches it. setResultList can replace it directly.
	 */
	private static List<WorkspaceInfo> resultList = null;
	/**
	 * Server the cache was filled for, compared case-insensitively against the project node's
	 * server.
	 */
	private static String currentServerName = "";
	public static List<WorkspaceInfo> getResultList()
	{
		return resultList;
	}
	public static void setResultList(List<WorkspaceInfo> resultList)
	{
		DbIsisNameRetriever.resultList = resultList;
	}
	public String getUncWorkspace()
	{
		return uncWorkspace;
	}

	public String getStorageServerName()
	{
		return storageServerName;
	}

	String uncWorkspace;
	String storageServerName;
	
	/**
	 * Default server read from the project node when the cache is filled; cache hits reuse the
	 * stored value.
	 */
	private static String defaultStorageServerName;
	
	
	private static List<WorkspaceInfo> getAllStorageServerNames(IRemoteDbConnection onlineConn) throws CommandFailedException, OperationVetoException
	{
		s_logger.info("DbIsisNameRetriever::getAllStorageServernames");

		List<WorkspaceInfo> wsInfoList = new ArrayList<WorkspaceInfo>();
		
		// Refresh the shared storage server name before reading the default from the project node
		AvUtil.populateSharedStorageServerName(onlineConn.getProjectNode());
		defaultStorageServerName = onlineConn.getProjectNode().properties().getString(AvPropertyKeys.SHARED_STORAGE_SERVER_NAME);
		
		AvGetWorkspaceListCmd workspaceCmd = AvGetWorkspaceListCmd.create();
		workspaceCmd.setServerName("");
		List<AvGetWorkspaceListCmd.Result> wsList = workspaceCmd.execute(new ResponseHandler(), onlineConn.getProjectNode());
		for (AvGetWorkspaceListCmd.Result result : wsList)
		{
			WorkspaceInfo wsInfo = new WorkspaceInfo(result.getServerName(),result.getServerType(),result.getWorkspaceName(), result.getPermission());
			wsInfoList.add(wsInfo);
			s_logger.info("DbIsisNameRetriever::getAllStorageServernames, adding "+wsInfo);
		}
		
		return wsInfoList;
	}

	public void execute(IRemoteDbConnection conn, String wsname) throws CommandFailedException, OperationVetoException
	{
		ProjectNode projectnode = conn.getProjectNode();
		// Example: cached "SRV1" with a node on "srv1" keeps the cache, while "SRV2" drops it. A
		// null project node keeps whatever is cached.
		if((resultList != null) && (projectnode != null) && !(currentServerName.equalsIgnoreCase(projectnode.getServerName())))
		{
			resultList = null;
		}
		
		if (resultList == null)
		{
			resultList = getAllStorageServerNames(conn);
			// With a null project node the cache is tagged "", so the next call on a named server
			// refetches.
			currentServerName = (projectnode!= null)?projectnode.getServerName():"";
		}
		
		retrieveNames(defaultStorageServerName, wsname);
	}
	
	protected void retrieveNames(String defaultSSName, String wsname) throws CommandFailedException
	{
		
		// Reset first, so a lookup never reports a previous workspace's server.
		storageServerName = null;
		uncWorkspace = null;
		if (resultList != null)
		{
			for (WorkspaceInfo result : resultList)
			{
				// There is no break, so when several entries share the workspace name
				// (case-insensitively) the last one in the list wins.
				if (result.getWsname().equalsIgnoreCase(wsname))
				{
					storageServerName = result.getServer();
				}
			}
		}
		
		if (storageServerName == null)
		{
			// A workspace absent from the cache falls back to the default server.
			storageServerName = defaultSSName;
		}
		
		// Example: server "srv1" and workspace "Media" give \\srv1\Media.
		uncWorkspace = "\\\\" + storageServerName + "\\" + wsname;
	}
	
}
