/*
 * Contract for turning a database reference into IDbObject wrappers: by ID or moniker over a
 * connection, from an existing DbNode, or in bulk from a list of IDs, returning a map keyed by
 * those IDs.
 */
package com.dratetro.dms.archivemgr.db;

import java.util.List;
import java.util.Map;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.DbNode;
import net.nxn.JXDK.OperationVetoException;

/**
 * factory class to return IDbObject
 */
public interface IDbObjectFactory {
    public IDbObject create(IRemoteDbConnection conn,
    						String id, 
    						String moniker) 
    								throws CommandFailedException,OperationVetoException;
    
    public IDbObject create(DbNode n) throws CommandFailedException,
    										 OperationVetoException;
    
    public Map<String, IDbObject> create(IRemoteDbConnection conn,
					                     List<String> ids) 
											throws CommandFailedException,
												   OperationVetoException;
}
