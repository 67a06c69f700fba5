// Stand-in for the SDK's common StreamUtilities: stream helpers.
package net.nxn.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtilities
{
	private StreamUtilities()
	{
	}

	/** Copies everything from in to out (neither is closed). */
	public static void transfer(InputStream in, OutputStream out) throws IOException
	{
		byte[] buf = new byte[65536];
		int n;
		while ((n = in.read(buf)) > 0)
			out.write(buf, 0, n);
		out.flush();
	}
}
