/*
 * Reads the segment XML file that DET writes for one file mob. parse opens the file, gets the
 * start time-code offset, and then turns each Seg element into a FileMobSegment with the mob id,
 * and appends it to the caller's list. It returns that offset. A value given to setQmOffset before
 * parse is used when the XML has no usable offset. Any failure is logged and thrown as a
 * CommandFailedException, and the reader is closed in every case.
 */
package com.dratetro.dms.archivemgr.det;

import com.dratetro.workgroup.abplugins.metadata.xmlReader;

import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.nxn.JXDK.CommandFailedException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parses the file mob segment xml file written by DET.
 * 
 */

public class DETFileMobSegmentXMLParser
{

	/**
	 * The file is opened only when parse runs, so a bad path fails there and not in the
	 * constructor.
	 */
	private String xmlFilePath;
	/**
	 * This id is copied into every FileMobSegment that parse creates.
	 */
	private String id;

	/**
	 * Constructor.
	 * 
	 * @param id
	 *            fmobid
	 * @param xmlFilePath
	 *            path of the segment xml file written by DET
	 */
	public DETFileMobSegmentXMLParser(String id, String xmlFilePath)
	{
		this.xmlFilePath = xmlFilePath;
		this.id = id;
	}

	/**
	 * -1 means no fallback offset has been set.
	 */
	private long qmOffset = -1L;

	public void setQmOffset(long qmOffset)
	{
		this.qmOffset = qmOffset;
	}

	/**
	 * Retrieves the time code offset from the DET xml
	 * 
	 * @param x
	 * @return long the time code offest
	 */
	private long getStartTimeCodeOffset(xmlReader x)
	{
		// -1 means no offset has been found yet.
		long startTimeCodeOffset = -1l;
		try
		{
			Node startTimeCodeOffsetStrNode = x.selectSingleNode("StartOffsetFileMob");
			if (startTimeCodeOffsetStrNode != null)
			{
				String startTimeCodeOffsetStr = xmlReader.extractNodeValue(startTimeCodeOffsetStrNode);
				startTimeCodeOffset = Long.parseLong(startTimeCodeOffsetStr);
				s_logger.info("StartOffsetFileMob from xml=" + startTimeCodeOffset);
			}
		}
		catch (Throwable t)
		{
			// A missing node or a value that is not a number (NumberFormatException) both land
			// here and leave the offset at -1.
			s_logger.log(Level.FINE, "Cannot find StartOffsetFileMob, default to -1", t);
		}

		// For example, with no StartOffsetFileMob and qmOffset 500 the result is 500, while an XML
		// value of 1200 returns 1200 whatever qmOffset is; an XML value of -1 is also replaced by
		// qmOffset.
		if (startTimeCodeOffset == -1l && qmOffset != -1l)
		{
			startTimeCodeOffset = qmOffset;
		}
		s_logger.info("StartOffsetFileMob returned=" + startTimeCodeOffset);
		return startTimeCodeOffset;
	}

	public long parse(ArrayList<FileMobSegment> segmentList) throws CommandFailedException
	{
		if (xmlFilePath == null)
		{
			s_logger.severe("Xml string is null within the file mob segment XML");
			throw new CommandFailedException("Xml string is null within the file mob segment XML");
		}
		Reader xmlStringReader = null;
		try
		{
			xmlStringReader = new FileReader(xmlFilePath);

			xmlReader x = new xmlReader(xmlStringReader);
			x.parse();

			long startTimeCodeOffset = getStartTimeCodeOffset(x);

			// Each Seg element must hold numeric I, C, S and E children, read here as segment
			// start, segment count, byte start and byte end.
			NodeList iterMob = x.selectNodes("Seg");
			for (int i = 0; i < iterMob.getLength(); i++)
			{
				Node propertyNode = iterMob.item(i);
				Node segStartNode = xmlReader.selectSingleNode1(propertyNode, "I");
				Node segCountNode = xmlReader.selectSingleNode1(propertyNode, "C");
				Node byteStartNode = xmlReader.selectSingleNode1(propertyNode, "S");
				Node byteEndNode = xmlReader.selectSingleNode1(propertyNode, "E");

				String segStartStr = xmlReader.extractNodeValue(segStartNode);
				String segCountStr = xmlReader.extractNodeValue(segCountNode);
				String byteStartStr = xmlReader.extractNodeValue(byteStartNode);
				String byteEndStr = xmlReader.extractNodeValue(byteEndNode);

				// A missing or non-numeric value throws here and fails the whole parse, but
				// segments already appended for earlier Seg elements stay in segmentList.
				long segStart = Long.parseLong(segStartStr);
				long segCount = Long.parseLong(segCountStr);
				long byteStart = Long.parseLong(byteStartStr);
				long byteEnd = Long.parseLong(byteEndStr);

				s_logger.fine("ID=" + id + ",segStart=" + segStartStr + ",segCount=" + segCount + ",byteStart=" + byteStartStr
						+ ",byteEnd=" + byteEndStr);
				segmentList.add(new FileMobSegment(id, segStart, segCount, byteStart, byteEnd));
			}

			return startTimeCodeOffset;
		}
		catch (Exception e)
		{
			s_logger.log(Level.FINE, "Failed to parse XML", e);
			// The cause is logged only at FINE, and the thrown exception carries just a generic
			// message.
			throw new CommandFailedException("Failed to parse XML");
		}
		finally
		{
			// A failure to close is logged and ignored so that it does not hide the result or the
			// exception from the try block.
			try
			{
				if (xmlStringReader != null)
					xmlStringReader.close();
			}
			catch (Exception e)
			{
				s_logger.log(Level.FINE, "failed to close", e);
			}
		}
	}

	private static final Logger s_logger = Logger.getLogger(DETFileMobSegmentXMLParser.class.getPackage().getName());
}
