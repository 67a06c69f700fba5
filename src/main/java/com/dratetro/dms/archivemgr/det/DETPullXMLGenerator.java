package com.dratetro.dms.archivemgr.det;

import com.dratetro.dms.archivemgr.util.Util;
import com.dratetro.workgroup.abplugins.metadata.mobtoXML;

import java.util.ArrayList;
import java.util.List;

/**
 * Generate DET XML specific for pulling archive content. This class should be
 * used when the content needs to be restored
 */
public class DETPullXMLGenerator extends DETXMLGenerator {
	/**
	 * Defaults to 0, so segments are left out unless setPartialRestore is called with a non-zero
	 * value.
	 */
	protected int partialRestore;
	protected boolean bestEffortRestore = false ;
	/**
	 * Constructor
	 * 
	 * @param name The name of the media
	 * @param id The id of the media
	 */
	public DETPullXMLGenerator(String name, String id) {
		super(name, id);
	}
	
	/**
	 * Whether the partial restore should be enabled (0 disables it)
	 * 
	 * @param partialRestore
	 */
	public void setPartialRestore(int partialRestore) {
		this.partialRestore = partialRestore;
	}

	public void setBestEffortRestore(boolean isSet) {
		this.bestEffortRestore = isSet ;
	}

	/**
	 * The optional BestEffortRestore flag goes before the Filelist. Entries whose ID or filename
	 * is null or empty are skipped entirely.
	 */
	protected void generateFileList(List archiveList, String dir) {
		String restoreXML = "";
		if (bestEffortRestore)
			restoreXML += "<BestEffortRestore>1</BestEffortRestore>";

		restoreXML += "<Filelist>";

		for (int i = 0; i < archiveList.size(); i++) {
			FileStruct fm = (FileStruct) archiveList.get(i);

			String mfName = fm.getFn();
			String id = fm.getID();
			String resolution = fm.getResolution();
			String partition = fm.getPartition();

			if (id != null && mfName != null && id.length() != 0 && mfName.length() != 0) {
				String tmpXML = "<File ";
				tmpXML += "ClipID=\"";
				tmpXML += fm.getMMOBID();
				tmpXML += "\">";
				tmpXML += "<ID>";
				tmpXML += id;
				tmpXML += "</ID>";
				// Separators are flipped before encoding, so the encoded name holds the flipped
				// form.
				mfName = Util.flipFileSeparator(mfName);
				tmpXML += "<Filename>";
				tmpXML += mobtoXML.xmlEncode(mfName);
				tmpXML += "</Filename>";
				tmpXML += "<Resolution>";
				// A null or empty resolution is written as Unknown, so the element is never empty.
				if (resolution == null || resolution.length() == 0)
					tmpXML += "Unknown";
				else
					tmpXML += resolution;
				tmpXML += "</Resolution>";
				tmpXML += "<Partition>";
				// Not checked, so a null partition is written as the text null.
				tmpXML += partition;
				tmpXML += "</Partition>";

				// This must run before </File> is appended, because the Segments block sits inside
				// the File element.
				tmpXML = generatePartialRestoreList(fm, tmpXML);

				tmpXML += "</File>";

				restoreXML += tmpXML;
			}

		}

		restoreXML += "</Filelist>";
		xmlString.append(restoreXML);
	}
	
	/**
	 * Returns tmpXML unchanged when partial restore is off or the file has no segments, so no
	 * empty <Segments/> is ever written.
	 */
	private String generatePartialRestoreList(FileStruct fm, String tmpXML) {
		// Appends a <Segments> block with one <Segment> (start/end offset and
		// partial file name) per segment of the file.
		
		if (partialRestore != 0) {
			if ( fm.getSegments().size()>0) {
				tmpXML += "<Segments>";
				
				ArrayList segments = fm.getSegments();
				for (int j=0; j< segments.size(); j++) {
					FileStruct.FileStructSegment s = ((FileStruct.FileStructSegment)segments.get(j));
					long startOffset = s.getStartOffset();
					long endOffset = s.getEndOffset();
					String partialFn = s.getPartialFn();
					
					tmpXML += "<Segment>";
					tmpXML += "<StartOffset>";
					tmpXML += startOffset;
					tmpXML += "</StartOffset>";
					
					tmpXML += "<EndOffset>";
					tmpXML += endOffset;
					tmpXML += "</EndOffset>";
					
					tmpXML += "<PartialFilename>";
					tmpXML += mobtoXML.xmlEncode(partialFn);
					tmpXML += "</PartialFilename>";
					
					tmpXML += "</Segment>";
				}
				tmpXML += "</Segments>";
			}			
		}
		return tmpXML;
	}
}
