package com.dratetro.dms.archivemgr.util;

import com.dratetro.workgroup.abplugins.util.AvConstants;
import com.dratetro.workgroup.abplugins.util.AvUtil;

import net.nxn.JXDK.AbstractAssetFileNode;
import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.DbNode;
import net.nxn.JXDK.Node;
import net.nxn.JXDK.OperationVetoException;
import net.nxn.JXDK.ResponseHandler;
import net.nxn.JXDK.collections.NodeCollection;
import net.nxn.JXDK.commands.Command;
import net.nxn.JXDK.connection.Handle;
import net.nxn.JXDK.ref.DependencyType;

/**
 * Template for a command applied across a node tree. File mobs go to executeFileMob and archived
 * file assets to executeArchivedFileAsset. Any other node is bracketed by pushDown and popUp while
 * this same command runs on each child mob.
 */
public abstract class UpdateMobCommand implements Command
{
/**
 * Checks the passed-in node and resolves any archived file assets.  If the
 * outcome is an invalid node, a CommandFailedException is thrown.
 * 
 * @param node Node to check and resolve
 * @return Resolved node or null if the node has an invalid handle
 * @throws CommandFailedException If no node was passed-in or an invalid node
 *   was found
 */
protected DbNode checkNode(Node node) throws CommandFailedException
{
	if (node == null)
		throw new CommandFailedException("Node is invalid");

	//check if the node is one of the Streaming Asset Variants, nothing to do to it
	if (node instanceof DbNode)
	{
		Handle handle = ((DbNode)node).getHandle();
		// An invalid handle is not an error. Returning null makes execute hand back the original
		// node untouched.
		if (handle.equals(Handle.INVALID_HANDLE))
			return null;
	}
	
	AbstractAssetFileNode resolvedNode = AvUtil.resolveNode(node);
	if (resolvedNode == null)
		throw new CommandFailedException("Node is invalid");
	// The cast assumes resolveNode yields a DbNode. Any other subtype throws ClassCastException
	// here.
	return (DbNode) resolvedNode;
}

/**
 * Master method used by AB APIs implementation running on top of JXDK to execute command.
 * 
 * @param handler Response handler
 * @param node Node on which to perform the extension command
 * @return Output of operation execution
 * @throws CommandFailedException Command failed execution
 * @throws OperationVetoException Execution of command was vetoed
 */
	public Object execute(ResponseHandler handler, Node node)
			throws CommandFailedException, OperationVetoException
	{
		// Null here means only an invalid handle, since other bad input has already thrown.
		DbNode dbNode = checkNode(node);
		if (dbNode == null)
			return node;
		
		String mimetype = dbNode.getMimeType();
		if (mimetype.equals(AvConstants.AB_PROPERTY_MIME_TYPE_FILEMOB))
		{
			//the node is a File Mob, perform file assets update
			executeFileMob(handler, dbNode);
		}
		else if (mimetype.equals(AvConstants.AB_PROPERTY_MIME_TYPE_ARCHIVED_FILE_ASSET))
		{
			//the top level node is an archive file asset and called like it is
			//it is nothing else to do on it, it the pluggin just relinks master mobs
			//to archived file assets
			executeArchivedFileAsset(handler, node);
		}
		else
		{
			// pushDown and popUp pair around the child walk. There is no finally, so an exception
			// from foreach leaves popUp uncalled for this node.
			pushDown(dbNode);
			NodeCollection mobs = null;
			//get the children master mobs
			//for EWC get only the physical mobs, their children cannot be updated so
			//no need for navigation depth
			if (mimetype.equals(AvConstants.AB_PROPERTY_MIME_TYPE_MASTERCLIP) ||
				mimetype.equals(AvConstants.AB_PROPERTY_MIME_TYPE_RENDEREDEFFECT) )
			{
				//get the first level children of the container
				mobs = getMasterMobChildren(dbNode);
			}
			else
			{
				//get the children mobs that are not file mobs
				mobs = dbNode.dependencies().usage("Abstract_Mob_Dependency").
						type(DependencyType.TYPE_FORWARD_LINK);
			}
			//update the master mobs
			mobs.foreach(handler, this);
		
			popUp(dbNode);
		}
		// Returns the resolved node, which may differ from the node passed in.
		return dbNode;
	}
	
/**
 * Method called when extension command is executed on an archived file asset. 
 *
 * @param handler Response handler
 * @param node Node on which to perform the extension command
 * @return Output of operation execution
 * @throws CommandFailedException Command failed execution
 */
protected Object executeArchivedFileAsset(ResponseHandler handler, Node node) throws CommandFailedException {
	//do nothing
	return node;
}

/**
 * In case a container is processed, its children are returned,
 * This internal function returns the direct physical mob children of a container node 
 * regardless the node type
 * @param containerNode
 * @return collection of the physical mob children
 * @throws CommandFailedException
 * @throws OperationVetoException
 */
protected NodeCollection getMasterMobChildren(DbNode containerNode) throws CommandFailedException, OperationVetoException {
	//get the physical mob children
	NodeCollection mobs = containerNode.dependencies().usage("Physical_Mob_Dependency").
			type(DependencyType.TYPE_FORWARD_LINK);
	// Only direct forward links of Physical_Mob_Dependency are returned, never deeper descendants.
	return mobs;
}

	
/**
 * Method called when extension command is executed on an Avid object.
 * 
 * @param node Node on which to perform the extension command
 * @throws CommandFailedException Operation failed
 */
protected abstract void pushDown(Node node) throws CommandFailedException;

/**
 * Method called when extension command is executed on an Avid object.
 * 
 * @param node Node on which to perform the extension command
 * @throws CommandFailedException Operation failed
 */
protected abstract void popUp(Node node) throws CommandFailedException;

/**
 * Method called when extension command is executed on a file mob.
 * 
 * @param handler Response handler
 * @param node Node on which to perform the extension command
 * @return Output of operation execution
 * @throws CommandFailedException Command failed execution
 */
protected abstract Object executeFileMob(ResponseHandler handler, Node node) throws CommandFailedException;
}
