package com.dratetro.dms.archivemgr.det;

import com.dratetro.workgroup.abplugins.metadata.mobtoXML;

import java.io.IOException;
import java.util.List;

/**
 * Acts as a super class for specific XML generation. Children of this class
 * should provide custom generation of a given part of the XML.
 *
 */
public abstract class DETXMLGenerator {

	protected static final String AVID = "Avid Technology";
	protected static final String DETDLLVersion = "2.0";
	protected static final String DETDLLName = "MoveFileDLL";

	/* max block move in bytes */
	protected static final String BlockMoveSize = "200000";

	/* max number of sessions */
	protected static final String MaxSession = "3";

	/**
	 * Created once and never cleared. Each generate call appends to it and wraps it again, so an
	 * instance should generate only once.
	 */
	protected StringBuffer xmlString = null;
	protected String path;
	protected String uname;
	protected String passwd;
	protected String cookieFn;
    protected String name ;
    protected String sessionID ;
    protected String assetID ;
    protected boolean isEWCEnabled = false ;

	/**
	 * Constructor
	 * @param name The name of the media
	 * @param id The id of the media
	 */
	public DETXMLGenerator(String name, String id) 
	{
        this.name = name ;
	    xmlString = new StringBuffer();
        this.assetID = id ;
	}

	/**
	 * Generates vendor DET parameter.
	 */
	protected void generateDETVendorParam(String vendorXML) {
		if (vendorXML != null) {
			xmlString.append(vendorXML);
		}
	}
 
	/**
	 * Generates the file list for copy / restore
	 */
	protected abstract void generateFileList(List archiveList, String dir);

	/**
	 * Wraps the generated DET XML in shell.
	 */
	protected void wrapDETShell() {
		// Inserting at index 0 wraps everything appended so far, so this must be the last step.
		xmlString
				.insert(0, "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?><DET version=\"2.0\">");
		xmlString.append("</DET>");
	}

	/**
	 * Generates Metadata section of the DET XML
	 */
	protected void generateMetadataSection() {
		xmlString.append("<Metadata>");
		xmlString.append("<ID>");
		xmlString.append(assetID);
		xmlString.append("</ID>");
		xmlString.append("<Name>");
		xmlString.append(mobtoXML.xmlEncode(name));
		xmlString.append("</Name>");
		xmlString.append("</Metadata>");
	}
	
	protected void generateSessionInfo() {
		// A null session ID is written as the text null.
		xmlString.append("<SessionID>"+sessionID+"</SessionID>");
	}
	
	protected void generateJobID(String jobID) {
		// jobID is written without XML encoding.
		xmlString.append("<JobID>"+jobID+"</JobID>");
	}
	
	protected void generateIsEditWhileCaptureEnabled() {
		String ewcFlag = (isEWCEnabled) ? "1" : "0" ;
		xmlString.append("<EWC>"+ewcFlag+"</EWC>");
	}

	protected void generatePartition(String partition) {
		if (partition!=null && partition.length()>0)
			xmlString.append("<Partition>"+mobtoXML.xmlEncode(partition)+"</Partition>");
	}

	/**
	 * Builds the final XML. You should add sections of the XML in the order
	 * they appear in the XML in this method.
	 * 
	 * @return DET XML string.
	 */
	public String generate(List archiveList, String dir, String vendorXML, String partition, String sID, boolean isEWCEnabled)
			throws IOException 
	{
		this.sessionID = sID ;
		
		generateDETVendorParam(vendorXML);
		generateMetadataSection();
		generateSessionInfo();
		this.isEWCEnabled = isEWCEnabled ;
		
		generateIsEditWhileCaptureEnabled() ;
		if (partition != null && partition.length() > 0) {
			generatePartition(partition);
		}
		
		generateFileList(archiveList, dir);
		wrapDETShell();

		return xmlString.toString();
	}
	/**
	 * Same as the other generate, but it writes JobID instead of the EWC flag.
	 */
	public String generate(List archiveList, String dir, String vendorXML, String partition, String sID, String jobID)
			throws IOException 
	{
		this.sessionID = sID ;
		
		generateDETVendorParam(vendorXML);
		generateMetadataSection();
		generateSessionInfo();
		generateJobID(jobID);
		
		if (partition != null && partition.length() > 0) {
			generatePartition(partition);
		}
		
		generateFileList(archiveList, dir);
		wrapDETShell();

		return xmlString.toString();
	}
}
