/*
 * Looks up the same IDs through each remote connection's project and groups every node found by
 * ID, in connection order. Every requested ID gets a key, with an empty list if no connection
 * found it. An empty connection list gives an empty map.
 */
package com.dratetro.dms.archivemgr.restore;

import com.dratetro.dms.archivemgr.db.IRemoteDbConnection;
import com.dratetro.dms.archivemgr.db.RemoteDbConnection;
import com.dratetro.dms.archivemgr.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.Node;

public class BulkFindMultiAMStrategy {
	public Map<String,List<Node>> execute(List<RemoteDbConnection>connList, List<String> ids) throws CommandFailedException {
		Map<String,List<Node>> result = new HashMap<String,List<Node>>();
		for (IRemoteDbConnection conn:connList) {
			Map<String,Node> bulkFindResult = Util.bulkFind(conn.getProjectNode(), ids);
			addToResultMap(ids, result, bulkFindResult);
		}
		return result;
	}

	protected void addToResultMap(List<String> ids, Map<String, List<Node>> result, Map<String, Node> bulkFindResult) {
		for (String id:ids) {
			addToResult(result, bulkFindResult, id);
		}
	}

	private void addToResult(Map<String, List<Node>> result,
			Map<String, Node> bulkFindResult, String id) {
		List<Node> nodeList = new ArrayList<Node>();
		// Reuses the list from an earlier connection so hits build up; for example, an ID found on
		// both of two connections maps to two nodes.
		if (result.containsKey(id)) {
			nodeList = result.get(id);
		}
		Node n = bulkFindResult.get(id);
		if (null != n) {
			nodeList.add(n);
		}
		result.put(id, nodeList);
	}
}
