/*
 * Reads an XML file twice: first through xmlReader, so that a malformed file ends in a logged
 * exception, then raw, to cut out the text from the first DETVendorParams opening tag through its
 * closing tag. On any exception the result stays empty, and both readers are closed in the finally
 * block.
 */
package com.dratetro.dms.archivemgr.det;

import com.dratetro.workgroup.abplugins.metadata.xmlReader;

import java.io.FileReader;
import java.io.Reader;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The DETVendorXMLParser will perform just enough parsing of the vendor XML to:
 * <ol>
 * 		<li>Ensure it is valid, 
 * 		<li>Extract the &lt;DETVendorParams group&gt; section.
 * </ol>
 */
public class DETVendorXMLParser {

	private String xmlFn;
	
	private static String startDETVendorParamsTag = "<DETVendorParams";
	private static String endDETVendorParamsTag = "</DETVendorParams>";
	private static final Logger s_logger = Logger.getLogger(DETVendorXMLParser.class.getPackage().getName());

	public DETVendorXMLParser(String fileName) {
		xmlFn = fileName;
	}
	
	public String parse() { 
		
		// A null file name returns an empty string before any file is opened.
		if (xmlFn == null) {
			return "";
		}
		s_logger.fine("DETVendorXMLParser.parse, XMLFn="+xmlFn);
		
		String value = new String();
		Reader xmlStringReader = null;
	    Reader xmlStringReader2 = null;
	    
		try {
			xmlStringReader = new FileReader(xmlFn);
			s_logger.fine("DETVendorXMLParser.parse, created reader");
			xmlReader x = new xmlReader(xmlStringReader);
			x.parse();
			s_logger.fine("DETVendorXMLParser.parse, after parse");
			
			
				// A single read takes at most 10240 characters, so the search below covers only
				// that prefix of the file.
				char[] xmlBuffer = new char[10240];
		  	xmlStringReader2 = new FileReader(xmlFn);
		  	int size = xmlStringReader2.read(xmlBuffer);
		  	if(size > 0) {
		  		String xmlString = new String(xmlBuffer);
		  		int startIndex = xmlString.indexOf(startDETVendorParamsTag);
		  		
		  		if(startIndex != -1){
		  			int endIndex = xmlString.indexOf(endDETVendorParamsTag);
		   			// The end index adds the 18-character closing tag; for example, start 5 and
		   			// closing tag at 40 give substring(5, 58).
		   			value = xmlString.substring(startIndex, (endIndex + endDETVendorParamsTag.length()));
		  		}
		  	}
			
		  	
		  	s_logger.fine("DET Vendor XML="+ value);
			
		} catch (Exception e) {
			s_logger.log(Level.SEVERE, e.getMessage(), e);
		} finally {
	      try {
	        if (xmlStringReader != null) {
	        	xmlStringReader.close();
	        	xmlStringReader = null;
	        }
	        if (xmlStringReader2 != null) {
	        	xmlStringReader2.close();
	        	xmlStringReader2 = null;
	        } 
	        } catch (Exception e) {
				s_logger.log(Level.FINEST, e.getMessage(), e);
	        }
	      
		}
		return value;
	}

}
