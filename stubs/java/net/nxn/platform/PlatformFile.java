// Stand-in for the SDK's PlatformFile: a file of the local file system.
package net.nxn.platform;

import java.io.File;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.OperationVetoException;

public class PlatformFile
{
	private final File file;

	PlatformFile(File file)
	{
		this.file = file;
	}

	public String getAbsolutePath() throws CommandFailedException, OperationVetoException
	{
		return file.getAbsolutePath();
	}

	@Override
	public String toString()
	{
		return file.toString();
	}
}
