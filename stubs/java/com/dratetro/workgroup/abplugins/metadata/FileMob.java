// Stand-in for the asset SDK's FileMob: a file mob of a master mob, as read from a stand-in "AAF" file.
package com.dratetro.workgroup.abplugins.metadata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.OperationVetoException;

public class FileMob
{
	private final Map<String, String> attrs;

	/** Stand-in use: the attributes of a "filemob" element of the stand-in AAF format. */
	public FileMob(Map<String, String> attrs)
	{
		this.attrs = attrs;
	}

	public String getUID() throws CommandFailedException, OperationVetoException
	{
		return text("id");
	}

	public String getLocator() throws CommandFailedException, OperationVetoException
	{
		return text("locator");
	}

	/** The file mob's display name ("name"), else its id. */
	public String getName() throws CommandFailedException, OperationVetoException
	{
		String name = attrs.get("name");
		return name != null ? name : text("id");
	}

	/** The track, e.g. "V1", "A2", "D1"; "" when the file mob has none. */
	public String getTypeString() throws CommandFailedException, OperationVetoException
	{
		return text("track");
	}

	/** The resolution ids (VCIDs) of the media: the file mob's one "resolution", 0 when it has none. */
	public List getVCIDs() throws CommandFailedException, OperationVetoException
	{
		List<Integer> list = new ArrayList<Integer>();
		list.add(Integer.valueOf((int) number("resolution")));
		return list;
	}

	public List getFormats() throws CommandFailedException, OperationVetoException
	{
		List<String> list = new ArrayList<String>();
		list.add(text("format"));
		return list;
	}

	public long getSize() throws CommandFailedException, OperationVetoException
	{
		return number("size");
	}

	public int getSampleSize() throws CommandFailedException, OperationVetoException
	{
		return (int) number("samplesize");
	}

	public int getNumberOfChannels() throws CommandFailedException, OperationVetoException
	{
		return (int) number("channels");
	}

	public boolean hasAudio() throws CommandFailedException
	{
		return text("track").toUpperCase().startsWith("A");
	}

	public String getAudioFormat() throws CommandFailedException
	{
		return text("format");
	}

	public float getSampleRate() throws CommandFailedException
	{
		String v = attrs.get("samplerate");
		try
		{
			return v == null || v.trim().length() == 0 ? 0f : Float.parseFloat(v.trim());
		}
		catch (NumberFormatException e)
		{
			throw new CommandFailedException("file mob " + attrs.get("id") + ": bad samplerate " + v);
		}
	}

	/** Bits per sample: the sample size is in bytes. */
	public int getAudioBitDepth() throws CommandFailedException
	{
		return (int) number("samplesize") * 8;
	}

	private String text(String name)
	{
		String v = attrs.get(name);
		return v != null ? v : "";
	}

	private long number(String name) throws CommandFailedException
	{
		String v = attrs.get(name);
		if (v == null || v.trim().length() == 0)
		{
			return 0;
		}
		try
		{
			return (long) Double.parseDouble(v.trim());
		}
		catch (NumberFormatException e)
		{
			throw new CommandFailedException("file mob " + attrs.get("id") + ": bad " + name + " " + v);
		}
	}
}
