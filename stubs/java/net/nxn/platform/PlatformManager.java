// Stand-in for the SDK's PlatformManager: native libraries and local files of this platform.
package net.nxn.platform;

import java.io.File;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.OperationVetoException;

public final class PlatformManager
{
	private PlatformManager()
	{
	}

	/** Loads the native library of that name from java.library.path (lib<name>.so here). */
	public static void loadLibrary(String name)
	{
		System.loadLibrary(name);
	}

	public static PlatformFile fileFromLocalPath(String path) throws CommandFailedException, OperationVetoException
	{
		return new PlatformFile(new File(path));
	}
}
