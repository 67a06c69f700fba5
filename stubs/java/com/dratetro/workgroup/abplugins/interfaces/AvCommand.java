// Stand-in for the asset SDK's plug-in command base: commands run on nodes, and the binaries (AAF, headframe,
// zipped binary properties) of asset nodes.
package com.dratetro.workgroup.abplugins.interfaces;

import com.dratetro.standin.Settings;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipInputStream;

import com.dratetro.workgroup.abplugins.commands.StandinMobs;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.DbNode;
import net.nxn.JXDK.FileNode;
import net.nxn.JXDK.OperationVetoException;
import net.nxn.JXDK.PropertyKey;
import net.nxn.JXDK.PropertyMap;
import net.nxn.JXDK.PropertyNotSetException;
import net.nxn.JXDK.commands.Command;

public abstract class AvCommand implements Command
{
	/** The binary of an asset node that holds its metadata (a stand-in AAF file). */
	static final String AAF = "AAF";
	/** The binary of an asset node that holds its headframe picture. */
	static final String HEADFRAME = "Headframe";

	/** A list of names written "a|b|" (with the tail '|', the default) or "a|b"; names repeat once, ignoring case. */
	public static class PipeDelimitedString
	{
		private final List<String> names = new ArrayList<String>();
		private boolean tail = true;

		public PipeDelimitedString(String list)
		{
			if (list != null)
				for (String s : list.split("\\|"))
					add(s);
		}

		public void setTail(boolean tail) throws CommandFailedException, OperationVetoException
		{
			this.tail = tail;
		}

		/** Adds the name unless it is empty or already listed. */
		public void add(String name)
		{
			if (name == null || name.trim().length() == 0)
				return;
			for (String n : names)
				if (n.equalsIgnoreCase(name.trim()))
					return;
			names.add(name.trim());
		}

		@Override
		public String toString()
		{
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < names.size(); i++)
			{
				if (i > 0)
					sb.append('|');
				sb.append(names.get(i));
			}
			if (tail && !names.isEmpty())
				sb.append('|');
			return sb.toString();
		}
	}

	public static void deleteFileIgnoreException(String path)
	{
		try
		{
			if (path != null)
				new File(path).delete();
		}
		catch (RuntimeException e)
		{
			// ignored, as the name says
		}
	}

	/** Puts a property that a check-in writes whatever the folder's inheritance says. */
	public static void collectAlwaysOverrideProperty(PropertyMap list, String name, String value) throws CommandFailedException
	{
		if (value == null)
			list.asMap().remove(name);
		else
			list.asMap().put(name, value);
	}

	/** Writes the node's headframe picture to the file; PropertyNotSetException when it has none. */
	public static void getHeadframe(DbNode node, File file) throws CommandFailedException, OperationVetoException
	{
		byte[] data = StandinMobs.resolve(node).getBinary(HEADFRAME);
		if (data == null)
			throw new PropertyNotSetException("No headframe on " + node);
		write(file, data);
	}

	/** Writes the node's stored AAF to the file; a node without one gets the AAF made from the database. */
	public static void getAAFBinary(DbNode node, File file) throws CommandFailedException
	{
		DbNode n = StandinMobs.resolve(node);
		byte[] data = n.getBinary(AAF);
		if (data != null)
			write(file, data);
		else
			try
			{
				StandinMobs.toAaf(n).write(file);
			}
			catch (IOException e)
			{
				throw new CommandFailedException("Cannot write " + file, e);
			}
	}

	public static void setAAFBinary(FileNode node, File file) throws CommandFailedException
	{
		try
		{
			node.setBinary(AAF, StandinMobs.read(Settings.file(file.getPath())));
		}
		catch (IOException e)
		{
			throw new CommandFailedException("Cannot read " + file, e);
		}
	}

	/**
	 * Writes the binary property of the node to the file, unpacked with the named stream class (only
	 * java.util.zip.ZipInputStream: its first entry) or as it is (no class); PropertyNotSetException when it has none.
	 */
	public static void getCompressedBinary(DbNode node, File file, PropertyKey key, String compressionClass)
			throws CommandFailedException, OperationVetoException
	{
		byte[] data = StandinMobs.resolve(node).getBinary(key.getPropertyName());
		if (data == null)
			throw new PropertyNotSetException("No " + key.getPropertyName() + " on " + node);
		if (compressionClass == null || compressionClass.length() == 0)
		{
			write(file, data);
			return;
		}
		if (!compressionClass.equals(ZipInputStream.class.getName()))
			throw new CommandFailedException("Compression not supported: " + compressionClass);
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data)); OutputStream out = new FileOutputStream(file))
		{
			if (zip.getNextEntry() == null)
				throw new CommandFailedException("Empty zip in " + key.getPropertyName() + " of " + node);
			StandinMobs.copy(zip, out);
		}
		catch (IOException e)
		{
			throw new CommandFailedException("Cannot unpack " + key.getPropertyName() + " of " + node, e);
		}
	}

	static void write(File file, byte[] data) throws CommandFailedException
	{
		try
		{
			StandinMobs.write(file, data);
		}
		catch (IOException e)
		{
			throw new CommandFailedException("Cannot write " + file, e);
		}
	}
}
