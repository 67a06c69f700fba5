// Stand-in for the asset SDK's folder creation command: makes (or finds) a chain of folders below a folder.
package com.dratetro.workgroup.abplugins.interfaces;

import java.util.ArrayList;
import java.util.List;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.FolderNode;
import net.nxn.JXDK.Node;
import net.nxn.JXDK.OperationVetoException;
import net.nxn.JXDK.ResponseHandler;

public abstract class AvCreateFolderCmd extends AvCommand
{
	private List<String> pathList = new ArrayList<String>();

	public static AvCreateFolderCmd create() throws CommandFailedException, OperationVetoException
	{
		return new AvCreateFolderCmd()
		{
		};
	}

	/** The folder names, outermost first; empty names are skipped. */
	public void setPathList(List<String> pathList) throws CommandFailedException, OperationVetoException
	{
		this.pathList = pathList != null ? new ArrayList<String>(pathList) : new ArrayList<String>();
	}

	/** The innermost folder of the path below the given folder, each folder made if it does not exist. */
	public Object execute(ResponseHandler handler, FolderNode folder) throws CommandFailedException, OperationVetoException
	{
		if (folder == null)
			throw new CommandFailedException("No folder to create " + pathList + " in");
		FolderNode f = folder;
		for (String name : pathList)
			if (name != null && name.trim().length() > 0)
				f = f.createFolder(name.trim());
		return f;
	}

	public Object execute(ResponseHandler handler, Node node) throws CommandFailedException, OperationVetoException
	{
		if (!(node instanceof FolderNode))
			throw new CommandFailedException("Not a folder: " + node);
		return execute(handler, (FolderNode) node);
	}
}
