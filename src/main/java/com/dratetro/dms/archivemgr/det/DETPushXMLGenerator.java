package com.dratetro.dms.archivemgr.det;

import com.dratetro.dms.archivemgr.util.ArchiveRestoreFileMobInfo;
import com.dratetro.dms.archivemgr.util.Util;
import com.dratetro.workgroup.abplugins.metadata.locator;
import com.dratetro.workgroup.abplugins.metadata.mobtoXML;

import java.util.ArrayList;
import java.util.List;

/**
 * Generate DET XML specific for pushing archive content. This class should be
 * used when the content needs to be archive
 */
public class DETPushXMLGenerator extends DETXMLGenerator {
	/**
	 * Constructor
	 * @param name The name of the media to be archive
	 * @param id The id of the media to be archive 
	 */
	public DETPushXMLGenerator(String name, String id) 
	{
		super(name, id);
	}
 
	protected void generateFileList(List archiveList, String dir) 
	{
		xmlString.append("<Filelist>");
		// Output IDs already written. A repeated ID is skipped, so only its first entry counts.
		ArrayList<String> idList = new ArrayList<String>();
		for (int i = 0; i < archiveList.size(); i++) {
			ArchiveRestoreFileMobInfo fm = (ArchiveRestoreFileMobInfo) archiveList.get(i);
			locator loc = fm.getLocator();
			String id = loc.getOutputIDString();
			if(!idList.contains(id))
			{
				// The ID is recorded before the filename check. If the first entry for an ID has
				// an empty filename, later entries with that ID are skipped too.
				idList.add(id);
				String fn = loc.getLocator();

				String resolution = fm.getDisplayResolution();
				long filesize = fm.getRawSize();
				
				// Entries with a null or empty ID or filename produce no File element.
				if (id != null && fn != null && id.length() != 0 && fn.length() != 0) {
					fn = Util.flipFileSeparator(fn);
					
					xmlString.append("<File ");
					xmlString.append("ClipID=\"");
					xmlString.append(fm.getMMOBID());
					xmlString.append("\">");
					xmlString.append("<ID>");
					xmlString.append(id);
					xmlString.append("</ID>");
					xmlString.append("<Filename>");
					xmlString.append(mobtoXML.xmlEncode(fn));
					xmlString.append("</Filename>");
					xmlString.append("<Resolution>");
					if (resolution == null || resolution.length() == 0)
						xmlString.append("Unknown");
					else
						xmlString.append(resolution);
					xmlString.append("</Resolution>");
					xmlString.append("<Filesize>");
					// This is the raw byte count as a decimal number.
					xmlString.append(filesize);
					xmlString.append("</Filesize>");
					xmlString.append("</File>");
				}
			}
		}

		xmlString.append("</Filelist>");
	}
}
