/*
 * Builds the XML file list sent to the copy job, with one File element for each archived file mob
 * whose locator has both an ID and a filename. For each file it computes a destination path,
 * either next to the source in the workspace of destSSHost or under the configured media
 * destination folders. When EWC is enabled, it instead places the file in the MXF media folder and
 * records a matching locator for later retrieval through getLocList. The XML goes into the
 * inherited xmlString buffer.
 */
package com.dratetro.dms.copymedia.det;

import com.dratetro.dms.archivemgr.det.DETXMLGenerator;
import com.dratetro.dms.archivemgr.util.IArchiveRestoreFileMobInfo;
import com.dratetro.dms.archivemgr.util.Util;
import com.dratetro.workgroup.abplugins.metadata.locator;
import com.dratetro.workgroup.abplugins.metadata.mobtoXML;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class DETCopyXMLGenerator extends DETXMLGenerator {

	private static final Logger s_logger = Logger.getLogger(DETCopyXMLGenerator.class.getPackage().getName());

	/**
	 * Must be set through setMediaDestFolderList before generateFileList runs, because both the
	 * MXF folder lookup and the non-workspace destination path read it.
	 */
	ArrayList<String> mediaDestFolderList = null;
	boolean useSourceWorkspace = false;
	/**
	 * Only read when useSourceWorkspace is true, together with the inherited sessionID.
	 */
	String destSSHost = null;

	// EWC locators generated for the destination files
	ArrayList<locator> ewcLocList = new ArrayList<locator>();

	/**
	 * Returns the live list, not a copy; it grows with every generateFileList call, and nothing
	 * shown here clears it.
	 */
	public ArrayList<locator> getLocList() {
		return ewcLocList;
	}

	public DETCopyXMLGenerator(String name, String id, boolean useSrcWS) {
		super(name, id);
		this.useSourceWorkspace = useSrcWS;
	}

	public void setMediaDestFolderList(ArrayList<String> mediaDestFolderList) {
		this.mediaDestFolderList = mediaDestFolderList;
	}

	public void setDestSSHost(String host) {
		this.destSSHost = host;
	}

	@Override
	protected void generateFileList(List archiveList, String dir) {
		// Looked up once before the loop; only the EWC branch uses it.
		String MXFMediaDir = Util.retrieveMediaDestinationFolderBasedOnMetadataType(mediaDestFolderList, "mxf");

		xmlString.append("<Filelist>");

		for (int i = 0; i < archiveList.size(); i++) {
			IArchiveRestoreFileMobInfo fm = (IArchiveRestoreFileMobInfo) archiveList.get(i);
			locator loc = fm.getLocator();

			String id = loc.getOutputIDString();
			String fn = loc.getLocator();
			String resolution = loc.getFormat();
			String type = loc.getType();
			// Stays 0 when the size is missing, empty or not a number, so a size of "abc" is
			// written as 0 rather than failing the whole list.
			long filesize = 0;
			try {
				String s = loc.getSize();
				if (s != null && s.length() != 0)
					filesize = Long.parseLong(loc.getSize());
			} catch (NumberFormatException e) {

			}

			// Entries without an ID or filename are dropped completely: they get no XML element
			// and no EWC locator.
			if (id != null && fn != null && id.length() != 0 && fn.length() != 0) {
				/* Flip the path separators. */
				fn = Util.flipFileSeparator(fn);
				String destFn;
				
				// use source file location as destination if Copy to Source Workspace.
				if (useSourceWorkspace){
					destFn = Util.generateUniqueFilepathOnExtForUseSourceWorkspace(destSSHost, fn, sessionID, "CopyServer");
				} else {
					destFn = Util.generateUniqueFilepathOnExt(mediaDestFolderList, fn);
				}
				
				if (isEWCEnabled) {
					/* generate EWC destFn. just take the fileName from destFn. i.e. path + fileName */
					File f = new File(Util.getFileName(destFn));
					// Keeps only the file name and joins it with a backslash, so a destination
					// ending in clip.mxf with MXF folder E:\mxf becomes E:\mxf\clip.mxf, whatever
					// folder was chosen above.
					destFn = MXFMediaDir + "\\" + f.getName();
					s_logger.info("DETCopyXMLGenerator::generateFileList EWC destFn="+destFn);

					/* create EWC Locator */
					locator ewcLocator = new locator(id, destFn, "", "", "", "", "", "", "");
					ewcLocList.add(ewcLocator);
				}

				xmlString.append("<File>");
				xmlString.append("<ID>");
				xmlString.append(id);
				xmlString.append("</ID>");
				xmlString.append("<Filename>");
				xmlString.append(mobtoXML.xmlEncode(fn));
				xmlString.append("</Filename>");
				xmlString.append("<DestFilename>");
				xmlString.append(mobtoXML.xmlEncode(destFn));
				xmlString.append("</DestFilename>");
				xmlString.append("<Resolution>");
				xmlString.append(resolution);
				xmlString.append("</Resolution>");
				xmlString.append("<TrackType>");
				xmlString.append(type);
				xmlString.append("</TrackType>");
				xmlString.append("<Filesize>");
				xmlString.append(filesize);
				xmlString.append("</Filesize>");
				xmlString.append("</File>");
			}
		}

		xmlString.append("</Filelist>");
	}

}
