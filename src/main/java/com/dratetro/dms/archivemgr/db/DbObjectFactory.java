/*
 * Builds IDbObject wrappers around database nodes through one shared instance returned by
 * getInstance. Each create variant ends by wrapping a DbNode in DefaultDbObjectNode. One variant
 * resolves a node from an ID or moniker with retry, one wraps a node it is handed, and one looks
 * up a list of IDs in bulk against the connection's project node. When no node is found, the
 * single-object variants return null, and the bulk variant maps that ID to null instead of leaving
 * it out.
 */
package com.dratetro.dms.archivemgr.db;

import com.dratetro.dms.archivemgr.util.Util;
import com.dratetro.workgroup.abplugins.util.AvUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.DbNode;
import net.nxn.JXDK.Node;
import net.nxn.JXDK.OperationVetoException;

/**
 * factory class for generating IDbObjects
 */
public class DbObjectFactory implements IDbObjectFactory {
    /**
     * Created eagerly when the class loads; the private constructor keeps it the only instance, so
     * callers go through getInstance.
     */
    static IDbObjectFactory theInstance = new DbObjectFactory();
    private DbObjectFactory() {
    }
    public static IDbObjectFactory getInstance() {
        return theInstance;
    }
    /**
     * create an IDbObject
     * @param conn, the connection
     * @param id, the database ID for the object
     * @param moniker, the database moniker for the object
	 * @throws OperationVetoException 
     */
    @Override
	public IDbObject create(IRemoteDbConnection conn, 
							String id, 
							String moniker) 
									throws CommandFailedException, OperationVetoException {
        // Both identifiers are handed to Util, which decides how to resolve them and retries; a
        // non-null result is cast to DbNode before wrapping.
        Node n = Util.resolveNodeFromIDOrMonikerWithRetry(conn, 
        												  id, 
        												  moniker);
        if (n != null) {
            return new DefaultDbObjectNode((DbNode) n);
        }
        return null;
    }
   
    
	/**
	 * A null node gives null instead of an exception, so lookup results can be passed straight
	 * through.
	 */
	@Override
	public IDbObject create(DbNode node)
			throws CommandFailedException, OperationVetoException {
		
		if (node != null) {
			return new DefaultDbObjectNode(node);
		}
		return null;
	}
	
	@Override
	public Map<String, IDbObject> create(IRemoteDbConnection conn, 
										 List<String> ids)
											throws CommandFailedException,
												   OperationVetoException {
		/**
		 * validate input
		 */
		if (ids == null) { throw new CommandFailedException("DbObjectFactory::create received a null pointer");}
		/**
		 * call factory
		 */
		Map<String, IDbObject> returnMap = new HashMap<String, IDbObject>(ids.size());
		// One bulk lookup replaces per-ID resolution. Every input ID gets an entry, and duplicate
		// IDs collapse to one key; for example, ids [a, b] with only a found give {a: wrapper, b:
		// null}.
		Map<String, Node> dbMap = AvUtil.bulkFastMobIDLookup(conn.getProjectNode(), ids);
		for (String  id : ids) {
			DbNode n = (DbNode) dbMap.get(id);
			if (n != null) {
				returnMap.put(id, new DefaultDbObjectNode(n));
			} else {
				returnMap.put(id, null);
			}
		}
		return returnMap;
	}
}
