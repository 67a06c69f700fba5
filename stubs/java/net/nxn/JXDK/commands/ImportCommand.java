// Stand-in for the asset database SDK's ImportCommand: imports a local file into a folder as a new file asset.
package net.nxn.JXDK.commands;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.FolderNode;
import net.nxn.JXDK.OperationVetoException;
import net.nxn.JXDK.PropertyKey;
import net.nxn.JXDK.ResponseHandler;
import net.nxn.JXDK.VersionControlFileNode;
import net.nxn.platform.PlatformFile;

public class ImportCommand
{
	private final PlatformFile file;
	private String comment;
	private boolean createLocalCopy;
	private boolean followSymLink;
	private boolean recursionEnabled;

	private ImportCommand(PlatformFile file)
	{
		this.file = file;
	}

	public static ImportCommand create(PlatformFile file) throws CommandFailedException, OperationVetoException
	{
		return new ImportCommand(file);
	}

	public void setComment(String comment) throws CommandFailedException, OperationVetoException
	{
		this.comment = comment;
	}

	public void setCreateLocalCopy(boolean createLocalCopy) throws CommandFailedException, OperationVetoException
	{
		this.createLocalCopy = createLocalCopy;
	}

	public void setFollowSymLink(boolean followSymLink) throws CommandFailedException, OperationVetoException
	{
		this.followSymLink = followSymLink;
	}

	public void setRecursionEnabled(boolean recursionEnabled) throws CommandFailedException, OperationVetoException
	{
		this.recursionEnabled = recursionEnabled;
	}

	/** The file becomes a file asset of the folder, named as the file, its first version = its content. */
	public void executeImport(ResponseHandler handler, FolderNode folder) throws CommandFailedException, OperationVetoException
	{
		File f = new File(file.getAbsolutePath());
		if (!followSymLink && Files.isSymbolicLink(f.toPath()))
			throw new CommandFailedException("Not imported (a symbolic link): " + f);
		if (f.isDirectory())
			throw new CommandFailedException("Not imported (a folder; the stand-in imports single files): " + f);
		byte[] content;
		try
		{
			content = Files.readAllBytes(f.toPath());
		}
		catch (IOException e)
		{
			throw new CommandFailedException("Cannot import " + f + ": " + e.getMessage(), e);
		}
		VersionControlFileNode node = folder.createVersionControlFileNode(f.getName(), content);
		if (comment != null)
			node.properties().set(PropertyKey.get("Comment"), comment);
		if (createLocalCopy)
			node.writeLocalCopy(true);
	}
}
