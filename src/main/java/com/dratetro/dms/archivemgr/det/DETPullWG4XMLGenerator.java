package com.dratetro.dms.archivemgr.det;

import com.dratetro.workgroup.abplugins.metadata.mobtoXML;

import java.util.List;

/**
 * Generate DET XML specific for pulling WG4 archive content. This class should be
 * used when the content needs to be restored
 */
public class DETPullWG4XMLGenerator extends DETXMLGenerator {
	
	/**
	 * Constructor
	 * @param name The name of the media
	 * @param id The id of the media
	 */
	public DETPullWG4XMLGenerator(String name, String id) 
	{
		super(name, id);
	}

	/**
	 * Every entry must be a WG4Identifiers, or the cast throws ClassCastException. Null entries
	 * are skipped, and an empty list still yields an empty <Filelist></Filelist>.
	 */
	protected void generateFileList(List archiveList, String directory) {
		String restoreXML = "<Filelist>";

		for (int i = 0; i < archiveList.size(); i++) {
			WG4Identifiers wg4id = (WG4Identifiers) archiveList.get(i);
			if (wg4id != null) {

				String archiveID = wg4id.getArchiveID();
				String tapename = wg4id.getTapeName();

				String tmpXML = "<File>";
				tmpXML += "<Type>WG4</Type>";
				tmpXML += "<ArchiveID>";
				tmpXML += archiveID;
				tmpXML += "</ArchiveID>";
				tmpXML += "<TapeName>";
				tmpXML += tapename;
				tmpXML += "</TapeName>";
				tmpXML += "<MediaDirectory>";
				// The same directory is written into every File element.
				tmpXML += mobtoXML.xmlEncode(directory);
				tmpXML += "</MediaDirectory>";
				tmpXML += "</File>";

				restoreXML += tmpXML;
			}

		}

		restoreXML += "</Filelist>";

		xmlString.append(restoreXML);
	}
	
	/**
	 * Not static, so creating one needs an enclosing generator instance, e.g. gen.new
	 * WG4Identifiers("T1:42").
	 */
	public class WG4Identifiers {
		private String archiveID = new String();
		private String tapeName = new String();
		
		// expects "<tapeName>:<archiveID>"
		public WG4Identifiers(String concatID)
		{
			// "T1:42" gives tape T1 and archive 42. Text without ':' has no second element, so
			// this throws ArrayIndexOutOfBoundsException. With "a:b:c", parts after b are dropped.
			String [] idArray = concatID.split(":");
			tapeName = idArray[0];
			archiveID = idArray[1];
		}
		
		public WG4Identifiers(String tname, String archiveid)
		{
			this.archiveID = archiveid;
			this.tapeName = tname;
		}
		
		String getArchiveID()
		{
			return archiveID;
		}
		
		String getTapeName()
		{
			return tapeName;
		}
	}
}
