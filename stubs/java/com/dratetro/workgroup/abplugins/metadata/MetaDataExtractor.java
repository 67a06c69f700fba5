// Stand-in for the asset SDK's metadata extractor: reads and edits stand-in "AAF" files.
package com.dratetro.workgroup.abplugins.metadata;

import com.dratetro.standin.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.dratetro.standin.Aaf;
import com.dratetro.workgroup.abplugins.commands.StandinMobs;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.OperationVetoException;

public class MetaDataExtractor
{
	private static final Logger s_logger = Logger.getLogger(MetaDataExtractor.class.getName());

	/**
	 * The XML text of a stand-in AAF file (the callers pass "" for the two further arguments; the whole file is
	 * returned). A file that is not a stand-in AAF file fails with IOException. Where no file has the name and it holds
	 * '\', the name is read with '\' as '/'.
	 */
	public String getXmlEx(String fileName, String filter, String options) throws CommandFailedException, IOException
	{
		File file = Settings.file(fileName);
		Aaf.read(file);
		try (InputStream in = new FileInputStream(file))
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0)
			{
				out.write(buffer, 0, n);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Sets attribute names[i] to values[i] on the mob ids[i] of the AAF file inFile and writes the result to outFile.
	 * Returns the number of ids not found in the file (0: every mob was edited), -1 when the file cannot be read or
	 * written.
	 */
	public int editMobsAttributes(String inFile, String[] ids, String[] names, String[] values, String outFile)
			throws CommandFailedException, OperationVetoException
	{
		try
		{
			Aaf aaf = Aaf.read(Settings.file(inFile));
			int missing = 0;
			for (int i = 0; i < ids.length; i++)
			{
				Aaf.Mob m = aaf.find(ids[i]);
				if (m == null)
				{
					missing++;
				}
				else
				{
					m.attrs.put(names[i], values[i]);
				}
			}
			aaf.write(new File(outFile));
			return missing;
		}
		catch (IOException e)
		{
			s_logger.log(Level.WARNING, "editMobsAttributes failed on " + inFile, e);
			return -1;
		}
	}
}
