/*
 * Parses the result XML that DET returns, read from a Reader. Each File element becomes a Result
 * in resultList. A File with no Segments node, or with an empty one, is also added to
 * fullRestoredResultList. Each Segment element becomes a PartialRestoredResult in
 * partialResultList and sets partialRestore. Parsing holds a lock on the class, and the getters
 * return the live lists, which grow each time parse runs.
 */
package com.dratetro.dms.archivemgr.det;

import com.dratetro.dms.archivemgr.util.IFmobIDPath;
import com.dratetro.dms.archivemgr.util.Util;
import com.dratetro.workgroup.abplugins.metadata.xmlReader;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Parses the xml string returned from the xml object data.
 * 
 */
public class DETFileXMLParser
{
	/**
	 * parse reads this reader but does not close it; the caller keeps ownership.
	 */
	private Reader xmlStringReader;
	/**
	 * Becomes true once any File has at least one Segment, and is never reset.
	 */
	private boolean partialRestore = false;
	/**
	 * Holds every File in document order, whether it was restored fully or in part.
	 */
	private ArrayList<Result> resultList = new ArrayList<Result>();

	private ArrayList<PartialRestoredResult> partialResultList = new ArrayList<PartialRestoredResult>();
	private ArrayList<Result> fullRestoredResultList = new ArrayList<Result>();
	
	/**
	 * A partially restored file with its start and end offsets.
	 * 
	 */
	public static class PartialRestoredResult 
	{
		/**
		 * The offsets stay as the strings read from the XML and are not parsed into numbers.
		 */
		private String startOffset;
		private String endOffset;
		private String filename;
		
		/**
		 * This constructor sets empty offsets, while parseSegmentsNode uses "0" for an offset that
		 * is missing.
		 */
		public PartialRestoredResult(String f) 
		{ 
			filename = f; 
			startOffset = "";
			endOffset = "";
		}
		public PartialRestoredResult(String f, String s, String e) 
		{ 
			filename = f; 
			startOffset = s;
			endOffset = e;
		}
		
		public String getStartOffset() {
			return startOffset;
		}

		public String getEndOffset() 
		{
			return endOffset;
		}

		public String getFilename() 
		{
			return filename;
		}

		/**
		 * Built from the lower-cased filename so that it agrees with equalsIgnoreCase in equals;
		 * for example "A.mxf" and "a.MXF" count as one entry, and filename must not be null.
		 */
		public int hashCode() 
		{
			return filename.toLowerCase().hashCode();
		}
		
		public boolean equals(Object o)
		{
			if (o != null && o instanceof PartialRestoredResult)
			{
				PartialRestoredResult n = (PartialRestoredResult) o;
				return filename.equalsIgnoreCase(n.filename); 
			}
			return false;
		}
	}

	/**
	 * A result is identified by its id alone; filename, status and the other fields play no part
	 * in equality.
	 */
	public static class Result implements IFmobIDPath
	{
		private String id;
		private String filename;
		private String metadataFile;
		private String mediaDirectory;
		private String status;
		
		public void setStatus(String status)
		{
			this.status = status;
		}
		public Result(String i, String f, String status, String metadataFile, String mediaDir)
		{
			id=i;
			filename=f;
			this.status=status;
			this.metadataFile = metadataFile;
			this.mediaDirectory = mediaDir;
		}
		
		/**
		 * Leaves every field null, so hashCode and equals throw until an id is set.
		 */
		public Result()
		{
		}
		
		public String getID()
		{
			return id;
		}
		
		public String getFilename()
		{
			return filename;
		}
		public String getStatus()
		{
			return status;
		}
		public String getMetadataFilename()
		{
			return metadataFile;
		}
		public String getMediaDirectory()
		{
			return mediaDirectory;
		}
		
		public void setFilename(String fn)
		{
			filename = fn;
		}
		
		/**
		 * Requires a non-null id, which a File element without an ID child does not have.
		 */
		public int hashCode()
		{
			return id.hashCode();
		}
		
		public boolean equals(Object o)
		{
			if (o instanceof Result)
			{
				Result n = (Result) o;
				return id.equals(n.id); 
			}
			else if (o instanceof String)	// a plain id string matches the result with that id
			{
				return id.equals(o);
			}
			return false;
		}
		

		/**
		 * getPath and getFMOBID present the filename and the id through IFmobIDPath.
		 */
		@Override
		public String getPath() {
			return getFilename();
		}
		@Override
		public String getFMOBID() {
			return getID();
		}
	}

	/** 
	 * Initialize parser without a reader; {@link #parse()} then throws an IOException.
	 */
	public DETFileXMLParser()
	{
		xmlStringReader = null;
	}
	/**
	 * Constructor initializing parser for parsing given xml.
	 * 
	 * @param x
	 *            reader over the output xml of DET
	 */
	public DETFileXMLParser(Reader x)
	{
		xmlStringReader = x;
	}
	
	public boolean getPartialRestore() { 
		return partialRestore; 
	}
	
	/**
	 * The returned lists are the parser's own, so changes made by a caller show up in the parser
	 * too.
	 */
	public ArrayList<Result> getResultList() { 
		return resultList; 
	}

	public ArrayList<PartialRestoredResult> getPartialRestoreResultList() { 
		return partialResultList; 
	}

	public ArrayList<Result> getFullRestoredResultList() { 
		return fullRestoredResultList; 
	}
	
	/**
	 * Synchronized parse
	 */
	public void parse() throws SAXParseException, SAXException, IOException, ParserConfigurationException
	{
		// parsing is serialized across all parser instances
		synchronized (DETFileXMLParser.class)
		{
			// This check runs while the class lock is held, so the IOException is thrown from
			// inside the lock.
			if (xmlStringReader == null)
			{
				throw new IOException("Invalid argument,xmlStringReader is null");
			}
			xmlReader x = new xmlReader(xmlStringReader);
			x.parse();

			// Each File element gives one Result; a child element that is missing leaves its field
			// null.
			NodeList iterMob = x.selectNodes("File");
			for (int i = 0; i < iterMob.getLength(); i++)
			{
				Node fileNode = iterMob.item(i);

				Node idNode = xmlReader.selectSingleNode1(fileNode, "ID");
				Node filenameNode = xmlReader.selectSingleNode1(fileNode, "Filename");
				Node metadataFileNode = xmlReader.selectSingleNode1(fileNode, "MetadataFile");
				Node mediaDirNode = xmlReader.selectSingleNode1(fileNode, "MediaDirectory");
				Node statusNode = xmlReader.selectSingleNode1(fileNode, "Status");
				
				String id = null;
				String filename = null;
				String metadataFile = null;
				String mediaDir = null;
				String status = null;
				
				if (idNode!=null)	id = xmlReader.extractNodeValue(idNode);
				if (filenameNode!=null)	filename = xmlReader.extractNodeValue(filenameNode);
				if (metadataFileNode!=null)	metadataFile = xmlReader.extractNodeValue(metadataFileNode);
				if (mediaDirNode!=null)	mediaDir = xmlReader.extractNodeValue(mediaDirNode);
				if (statusNode!=null)	status = xmlReader.extractNodeValue(statusNode);
				// The filename goes through Util.flipFileSeparator before it is stored and logged.
				filename = Util.flipFileSeparator(filename);
				s_logger.info("ID="+id+",filename="+filename+",status="+status+",metadataFile="+metadataFile);

				// Every file goes into resultList, so a file restored in part appears there and
				// also, through its segments, in partialResultList.
				Result result = new Result(id, filename, status, metadataFile, mediaDir);
				resultList.add(result);
				
				// A File without a Segments node counts as fully restored; a Segments node with no
				// Segment elements reaches the same list inside parseSegmentsNode.
				Node segmentsNode = xmlReader.selectSingleNode1(fileNode, "Segments");
				if (segmentsNode != null)
				{
					parseSegmentsNode(result, segmentsNode);
				}
				else
				{
					fullRestoredResultList.add(result);
				}
			}

		}
	}

	/**
	 * For whole source files if Segments node is empty that means Source file is restored back completely, If Segments is not empty then we know
	 * it is partially restored.
	 * 
	 * @param result
	 * @param segmentsNode
	 */
	private void parseSegmentsNode(Result result, Node segmentsNode)
	{
		NodeList segmentNodes = xmlReader.selectNodes1(segmentsNode, "Segment");
		if (segmentNodes.getLength() > 0)
		{
			// yes, partial restore is performed
			partialRestore = true;
		}
		else
		{
			fullRestoredResultList.add(result);
		}
		// every segment is treated as a partial restore, even if there is only one
		for (int j = 0; j < segmentNodes.getLength(); j++)
		{
			Node segmentNode = segmentNodes.item(j);
			// Defaults for missing children: an empty file name and offsets of "0".
			String partialFn = "";
			String startOffset = "0";
			String endOffset = "0";

			Node partialFnNode = xmlReader.selectSingleNode1(segmentNode, "PartialFilename");
			Node startOffsetNode = xmlReader.selectSingleNode1(segmentNode, "StartOffset");
			Node endOffsetNode = xmlReader.selectSingleNode1(segmentNode, "EndOffset");

			if (partialFnNode != null)
			{
				partialFn = xmlReader.extractNodeValue(partialFnNode);
			}
			if (startOffsetNode != null)
			{
				startOffset = xmlReader.extractNodeValue(startOffsetNode);
			}
			if (endOffsetNode != null)
			{
				endOffset = xmlReader.extractNodeValue(endOffsetNode);
			}
			partialFn = Util.flipFileSeparator(partialFn);
			s_logger.info("partialFn=" + partialFn + ",startOffset=" + startOffset + ",endOffset=" + endOffset);
			// The entry holds the partial file name and offsets only; nothing in it points back to
			// the source Result.
			partialResultList.add(new PartialRestoredResult(partialFn, startOffset, endOffset));
		}

	}

	private static final Logger s_logger = Logger.getLogger(DETFileXMLParser.class.getPackage().getName());
}
