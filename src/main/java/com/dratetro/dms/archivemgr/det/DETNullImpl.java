/*
 * Start only stores the request XML and resets the progress. Each status poll then adds 70
 * percent, so the first poll reports 70 and the second caps the report at 100. getResult parses
 * the stored XML again and builds a result document with every file marked "1". Start must run
 * before getResult, because getResult reads the stored XML.
 */
package com.dratetro.dms.archivemgr.det;

import java.io.Reader;
import java.io.StringReader;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.nxn.JXDK.CommandFailedException;

/**
 * DET implementation that does no native transfer: it reports simulated progress and returns the files of the
 * started request as its result.
 * 
 */
public class DETNullImpl extends DefaultDETImpl
{
	@Override
	public void LoadNativeLibrary() throws CommandFailedException
	{
		// Only loads the library; no DET instance is created.
		LoadNativeLibraryOnly();
	}

	@Override
	public void Destroy()
	{
	}

	/**
	 * Static, so every instance shares this step size.
	 */
	private static int increment = 70;
	private int percentage = 0;

	@Override
	public DETStatus GetStatusWithErrorCode(int errorCode)
	{
		// Starting from 0, the first poll gives 70 with state 1, and the second gives 140, which
		// is reported as 100 with state 2; later polls stay at 100.
		percentage += increment;

		if (percentage >= 100)
		{
			return new DETStatus(100, 2);
		}
		else
		{
			return new DETStatus(percentage, 1);
		}
	}

	@Override
	public int Start(int type, String xml)
	{
		// Marks the inherited start flag so that isStartSent reports true after this call.
		isStartSent = true;
		percentage = 0;
		this.xml = xml;
		return 0;
	}

	@Override
	public int Stop()
	{
		return 0;
	}

	@Override
	public int Cancel()
	{
		return 0;
	}

	@Override
	public String GetStateString(int nState)
	{
		return "";
	}

	@Override
	public String GetErrorString(int nErrorcode)
	{
		return "";
	}

	private String xml;

	/**
	 * return a string value of the status of the d.e.t. operation/session - one char of a recognized code: " " "1" or "0"
	 * 
	 * @return String
	 */
	public String getStatusHelper()
	{
		// Every file in the result gets this same status.
		return "1";
	}

	@Override
	public String getResult()
	{
		Reader xmlStringReader = new StringReader(xml);
		DETFileXMLParser p = new DETFileXMLParser(xmlStringReader);

		String resultString = "";
		try
		{
			p.parse();

			// The header is written only after parse succeeds, so a parse failure makes getResult
			// return an empty string.
			resultString = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><DET><Filelist>";

			List<DETFileXMLParser.Result> archiveList = p.getResultList();

			for (DETFileXMLParser.Result item : archiveList)
			{
				resultString += "<File>";
				resultString += "<ID>";
				resultString += item.getID();
				resultString += "</ID>";
				resultString += "<Filename>";
				// getPath returns the filename read from the File element.
				resultString += item.getPath();
				resultString += "</Filename>";

				resultString += "<Status>" + getStatusHelper() + "</Status>";

				resultString += "</File>";
			}
			resultString += "</Filelist></DET>";

		}
		catch (Exception e)
		{
			// Errors are only logged; the caller gets either an empty string or the document built
			// so far.
			s_logger.log(Level.INFO, e.getMessage(), e);
		}
		return resultString;
	}

	private static final Logger s_logger = Logger.getLogger(DETNullImpl.class.getPackage().getName());
}
