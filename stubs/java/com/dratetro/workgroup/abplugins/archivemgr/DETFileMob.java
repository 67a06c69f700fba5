// Stand-in for the archive plug-in's DET file mob: a file mob as the data mover sees it (media, segment and frame index files).
package com.dratetro.workgroup.abplugins.archivemgr;

import net.nxn.JXDK.CommandFailedException;

public class DETFileMob
{
	private final String id;
	private final String mediaFilename;
	private final String segment;
	private final String frameIndexFilename;
	private final String resolution;
	private final long filesize;

	public DETFileMob(String id, String mediaFilename, String segment, String frameIndexFilename, String resolution, long filesize)
	{
		this.id = id;
		this.mediaFilename = mediaFilename;
		this.segment = segment;
		this.frameIndexFilename = frameIndexFilename;
		this.resolution = resolution;
		this.filesize = filesize;
	}

	public String getID() throws CommandFailedException
	{
		return id;
	}

	public String getMediaFilename() throws CommandFailedException
	{
		return mediaFilename;
	}

	public String getSegment()
	{
		return segment;
	}

	public String getFrameIndexFilename()
	{
		return frameIndexFilename;
	}

	public String getResolution() throws CommandFailedException
	{
		return resolution;
	}

	public long getFilesize() throws CommandFailedException
	{
		return filesize;
	}
}
