// Stand-in for the asset database SDK's VersionControlFileNode: a file asset with versions, checked out and in
// through a local copy (a file under "local/<server>/<project>/<folder path>/" in the data folder).
package net.nxn.JXDK;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.dratetro.standin.Settings;

import net.nxn.platform.PlatformFile;
import net.nxn.platform.PlatformManager;

public class VersionControlFileNode extends FileNode
{
	/** The content of each version, oldest first. */
	final List<byte[]> versions = new ArrayList<byte[]>();
	/** Who has it checked out; null if nobody. */
	String checkedOutBy;

	VersionControlFileNode()
	{
	}

	public PlatformFile getLocalFile() throws CommandFailedException, OperationVetoException
	{
		return PlatformManager.fileFromLocalPath(localFile().getAbsolutePath());
	}

	File localFile() throws CommandFailedException
	{
		String folder = parent != null ? parent.getDbPath() : "/" + project.name;
		return new File(new File(new File(Settings.dataFolder(), "local"), project.server.name), folder.substring(1) + "/" + name);
	}

	byte[] latest()
	{
		return versions.isEmpty() ? new byte[0] : versions.get(versions.size() - 1);
	}

	/** Checks the file asset out to the project's user (refused while another user has it), with a local copy if asked. */
	public void checkOut(boolean localCopy) throws CommandFailedException
	{
		DbServer server = DbServer.of(this);
		synchronized (server)
		{
			String user = project.getUserName();
			if (checkedOutBy != null && !checkedOutBy.equalsIgnoreCase(user))
				throw new CommandFailedException(getDbPath() + " is checked out by " + checkedOutBy);
			checkedOutBy = user != null ? user : "";
			server.changed();
		}
		if (localCopy)
			writeLocalCopy(true);
	}

	/** Writes the latest version to the local copy, unless it is there with that content and force is false. */
	public void writeLocalCopy(boolean force) throws CommandFailedException
	{
		File f = localFile();
		try
		{
			if (!force && f.isFile() && Arrays.equals(java.nio.file.Files.readAllBytes(f.toPath()), latest()))
				return;
			f.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(f);
			try
			{
				out.write(latest());
			}
			finally
			{
				out.close();
			}
		}
		catch (IOException e)
		{
			throw new CommandFailedException("Cannot write the local copy " + f + ": " + e.getMessage(), e);
		}
	}

	/** Takes the local copy as a new version if always is true or it differs from the latest one; ends the check-out. */
	public void checkIn(boolean always) throws CommandFailedException
	{
		File f = localFile();
		byte[] content;
		try
		{
			content = java.nio.file.Files.readAllBytes(f.toPath());
		}
		catch (IOException e)
		{
			throw new CommandFailedException("Cannot read the local copy " + f + ": " + e.getMessage(), e);
		}
		DbServer server = DbServer.of(this);
		synchronized (server)
		{
			if (always || !Arrays.equals(content, latest()))
				versions.add(content);
			checkedOutBy = null;
			server.changed();
		}
	}

	@Override
	Object[] save()
	{
		Object[] s = super.save();
		Object[] r = Arrays.copyOf(s, s.length + 2);
		r[s.length] = new ArrayList<byte[]>(versions);
		r[s.length + 1] = checkedOutBy;
		return r;
	}

	@Override
	@SuppressWarnings("unchecked")
	void restore(Object[] state)
	{
		super.restore(state);
		versions.clear();
		versions.addAll((List<byte[]>) state[state.length - 2]);
		checkedOutBy = (String) state[state.length - 1];
	}
}
