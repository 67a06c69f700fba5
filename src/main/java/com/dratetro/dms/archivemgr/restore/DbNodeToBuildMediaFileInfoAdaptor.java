/*
 * Builds the BuildMediaFileInfo record that describes one file-mob segment to restore. It merges
 * properties read from a database node with values the caller passes in. A lazily created shared
 * instance exposes execute, which returns null when the node or segment is missing. Otherwise
 * execute picks a destination folder for "mxf" from the given list and reads the original
 * filename, sample rate and size, resolution, format and partition from the node. From these it
 * derives a track path and a raw media file name. The instance holds no per-call state.
 */
package com.dratetro.dms.archivemgr.restore;

import com.dratetro.dms.archivemgr.db.IDbObject;
import com.dratetro.dms.archivemgr.det.FileMobSegment;
import com.dratetro.dms.archivemgr.util.BuildMediaFileInfo;
import com.dratetro.dms.archivemgr.util.Util;
import com.dratetro.workgroup.abplugins.util.AvPropertyKeys;

import java.util.List;
import java.util.logging.Logger;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.OperationVetoException;

public class DbNodeToBuildMediaFileInfoAdaptor
{
	/**
	 * Stays null until the first getInstance call creates the one shared instance.
	 */
	private static DbNodeToBuildMediaFileInfoAdaptor theInstance = null ;
    private static final Logger  s_logger = Logger.getLogger(DbNodeToBuildMediaFileInfoAdaptor.class.getPackage().getName());

    /**
     * Private so that getInstance is the only way to obtain an instance.
     */
    private DbNodeToBuildMediaFileInfoAdaptor()
    {
    }

	/**
	 * Singleton patttern.
	 * 
	 * @return an instance of the DbNodeToBuildMediaFileInfoAdaptor
	 */
    public static DbNodeToBuildMediaFileInfoAdaptor getInstance()
    {
        if (null == theInstance)
                theInstance = new DbNodeToBuildMediaFileInfoAdaptor() ;

        return theInstance ;
    }
    
    /**
     * This method is responsible for adapting DbNode data to BuildMediaFileInfo.
     * 
     * @return BuildMediaFileInfo object
     */
    public BuildMediaFileInfo execute(IDbObject node, FileMobSegment seg, String mmobid, String fiFn, String tt, long startOffset, String oldfilemobAAF,
    		List<String> mediaDestFolderList, String tempDir, int currentSize) throws CommandFailedException, OperationVetoException
    {
    	// Kept null so that the early return below hands the caller null rather than a partly
    	// filled record.
    	BuildMediaFileInfo buildMFInfo = null; 
    	
    	if(null == node || null == seg)
    	{
            s_logger.info("DbNodeToBuildMediaFileInfoAdaptor::execute, node is null or seg is null");
    		return buildMFInfo;
    	}

        // This folder feeds both the track path and, when an original filename exists, the prefix
        // of the raw media file name.
        String mediaDestFolder = Util.retrieveMediaDestinationFolderBasedOnMetadataType(mediaDestFolderList, "mxf" ) ;
        
        // Defaults to an empty string, and that emptiness is what selects the segment-ID form of
        // rawMediaFileName below.
        String origFilename = node.getString(AvPropertyKeys.FILE_MOB_ORIGINAL_FILENAME, "");
        
        String sampleRate = node.getString(AvPropertyKeys.SAMPLE_RATE_DIRECT, "");
        
        String sampleSize = node.getString(AvPropertyKeys.SAMPLE_SIZE_DIRECT, "");

        // Unlike the other properties, a missing resolution falls back to the literal "140"
        // instead of an empty string.
        String videoResolution = node.getString(AvPropertyKeys.RESOLUTIONUIDDIRECT, "140");
        
        String videoFormat = node.getString(AvPropertyKeys.FILEMOBFORMATDIRECT, "");

        // Built with a backslash and never passed through flipFileSeparator, so it keeps that
        // separator even though rawMediaFileName may not.
        String fakeTrackFilename = mediaDestFolder + "\\" + Util.getFileName(origFilename);

        String partition = node.getString(Util.ArchivePartitionKey, "");

        // For example, segment ID S1, start 100, count 50 and currentSize 3 give "S1_100_50_3".
        String rawMediaFileName = seg.getID() + "_" + seg.getSegmentStart() + "_" + seg.getSegmentCount() + "_" + currentSize;
        // When origFilename is set, the folder and original file name replace the segment ID
        // prefix, keeping the same "_start_count_size" suffix.
        if(!Util.isNullOrEmpty(origFilename))
        {
        	rawMediaFileName = mediaDestFolder + "\\" + Util.getFileName(origFilename) + "_" + seg.getSegmentStart() + "_" + seg.getSegmentCount() + "_" + currentSize;
        }
        
        // Applied after either branch, so both name forms get the same separator handling before
        // they are logged and stored.
        rawMediaFileName = Util.flipFileSeparator(rawMediaFileName);
        
        s_logger.info("DbNodeToBuildMediaFileInfoAdaptor::execute, Adding loc " + fakeTrackFilename);
        s_logger.info("DbNodeToBuildMediaFileInfoAdaptor::execute, Adding seg " + seg);
        s_logger.info("DbNodeToBuildMediaFileInfoAdaptor::execute, Adding node.getName() " + node.getID());
        s_logger.info("DbNodeToBuildMediaFileInfoAdaptor::execute, Adding rawMediaFileName " + rawMediaFileName);
        s_logger.info("DbNodeToBuildMediaFileInfoAdaptor::execute, Adding video resolution " + videoResolution);
        s_logger.info("DbNodeToBuildMediaFileInfoAdaptor::execute, Adding sampleRate " + sampleRate);
        s_logger.info("DbNodeToBuildMediaFileInfoAdaptor::execute, Adding sampleSize " + sampleSize);
        s_logger.info("DbNodeToBuildMediaFileInfoAdaptor::execute, Adding track type " + tt);
        s_logger.info("DbNodeToBuildMediaFileInfoAdaptor::execute, Adding fiFn " + fiFn);
        s_logger.info("DbNodeToBuildMediaFileInfoAdaptor::execute, Adding videoFormat " + videoFormat);
        s_logger.info("DbNodeToBuildMediaFileInfoAdaptor::execute, Adding StartOffset " + startOffset);
        s_logger.info("DbNodeToBuildMediaFileInfoAdaptor::execute, Adding partition " + partition);
        
        // The arguments are positional, so their order must match the BuildMediaFileInfo
        // constructor. Segment start, count and startOffset go in as decimal strings, while seg
        // itself is also passed whole.
        buildMFInfo = new BuildMediaFileInfo(mmobid,
        									 node.getID(),
        									 oldfilemobAAF,
						                     videoResolution,
						                     sampleRate,
						                     sampleSize,
						                     tt,
						                     Long.toString(seg.getSegmentStart()),
						                     Long.toString(seg.getSegmentCount()),
						                     Long.toString(startOffset),
						                     fiFn,
						                     rawMediaFileName,
						                     seg,
						                     fakeTrackFilename,
						                     videoFormat,
						                     partition ) ;
       

    	return buildMFInfo ;
    }

}
