// Stand-in for the asset database SDK's CreateLinkCommand: puts a link to an asset into a folder.
package net.nxn.JXDK.commands;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.FileNode;
import net.nxn.JXDK.FolderNode;
import net.nxn.JXDK.OperationVetoException;
import net.nxn.JXDK.ResponseHandler;

public class CreateLinkCommand
{
	private final FileNode target;

	private CreateLinkCommand(FileNode target)
	{
		this.target = target;
	}

	public static CreateLinkCommand create(FileNode target) throws CommandFailedException, OperationVetoException
	{
		return new CreateLinkCommand(target);
	}

	public void execute(ResponseHandler handler, FolderNode folder) throws CommandFailedException, OperationVetoException
	{
		folder.createLink(target);
	}
}
