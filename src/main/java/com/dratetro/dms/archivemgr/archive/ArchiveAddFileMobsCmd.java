/*
 * Archive-specific command for creating file mobs, extending RelinkFileMobsCmd by overriding its
 * hooks. addMasterMobProperty supplies empty workspace and video resolution values, and
 * createFileMobProperties adds locator, type, original filename, duration and size unit for file
 * mobs that do not yet exist. WriteBinaryForFileMobList walks the inherited filemobList and, for
 * each file mob found in the result map, first checks shared storage for a file mob AAF that is
 * missing while the segment and frame index are present. It then writes the AAF binary, and the
 * zipped segment and frame index binaries, from local files into the node's properties.
 */
package com.dratetro.dms.archivemgr.archive;

import com.dratetro.dms.archivemgr.SupportedPartialMediaCreationList;
import com.dratetro.dms.archivemgr.algorithm.SharedStorageFileRetryHelper;
import com.dratetro.dms.archivemgr.filesystem.ISharedStorageFileClassFactory;
import com.dratetro.dms.archivemgr.util.IArchiveRestoreFileMobInfo;
import com.dratetro.dms.archivemgr.util.RelinkFileMobsCmd;
import com.dratetro.dms.archivemgr.util.Util;
import com.dratetro.workgroup.abplugins.commands.FileMobInfoBulkResultSet;
import com.dratetro.workgroup.abplugins.interfaces.AvCommand;
import com.dratetro.workgroup.abplugins.metadata.locator;
import com.dratetro.workgroup.abplugins.util.AvPropertyKeys;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.DbNode;
import net.nxn.JXDK.FileNode;
import net.nxn.JXDK.OperationVetoException;
import net.nxn.JXDK.PropertyKey;
import net.nxn.JXDK.connection.PropertyList;
import net.nxn.common.LocalizationHelper;
import net.nxn.common.StreamUtilities;

/**
 * This is the Archive command object for creating file mobs
 */
public class ArchiveAddFileMobsCmd extends RelinkFileMobsCmd {

	private static final Logger s_logger = Logger.getLogger(ArchiveAddFileMobsCmd.class.getPackage().getName());
	/**
	 * Built once in the static block with the affinity key set to an empty value, and shared by
	 * every instance.
	 */
	private static PropertyList FMOBPropertyList = new PropertyList();
	/**
	 * File mob type value written under FILEMOBTYPEDIRECT for each new file mob this command
	 * describes.
	 */
	private static final String ARCHIVEFILE = "1";	

	/**
	 * Prefixed to most log lines so messages can be tied to a job.
	 */
	protected String jobID;
	/**
	 * Wraps file paths as shared storage files for IsValidFile; it must be set whenever
	 * IsValidFile receives a non-empty name.
	 */
	ISharedStorageFileClassFactory ssfCF = null; 
	
	static {	
	  FMOBPropertyList.put(AvPropertyKeys.FILEMOBAFFINITYDIRECT, "");		  
	}
	
	/**
	 * Constructor 
	 * @param jobid jobID
	 */
	public ArchiveAddFileMobsCmd(String jobid, ISharedStorageFileClassFactory ssfCF) {
		this.jobID = jobid;
		this.ssfCF =ssfCF;
	}
	
	/**
	 * Add Properties to the ArchiveMgr master mob before creating the file mobs.
	 * 
	 * @return PropertyList
	 */
	@Override
	protected PropertyList addMasterMobProperty()
	{
		// A new list is built on every call, and both keys are given empty values.
		PropertyList pList = new PropertyList();
		pList.put(AvPropertyKeys.WORKSPACE, "");
		s_logger.fine(jobID + " ArchiveAddFileMobsCmd::addMasterMobProperty::put(" + AvPropertyKeys.WORKSPACE.getPropertyName() + ",  " + ")");
		
		pList.put(AvPropertyKeys.CURRENT_VIDEO_RES, "");
		s_logger.fine(jobID + " ArchiveAddFileMobsCmd::addMasterMobProperty::put(" + AvPropertyKeys.CURRENT_VIDEO_RES.getPropertyName() + ",  " + ")");
		
		return pList;
	}

	/**
	 * AddProperty for FileMob.  It is overriding the Parent
	 * one in order to add the Properties needed in Archive mgr
	 *
	 * for example FILE_MOB_LOCATORDIRECT
	 *
	 * Following is Archive mgr specific Properties:
	 *   FILE_MOB_LOCATORDIRECT
	 *   FILEMOBTYPEDIRECT
	 *   FILE_MOB_ORIGINAL_FILENAME
	 *
	 * @param archiveFileMob IArchiveRestoreFileMobInfo object for a media location
 	 * @param pList PropertyList
	 * @throws CommandFailedException
	 * @throws OperationVetoException
	 */
	@Override
	protected void createFileMobProperties(IArchiveRestoreFileMobInfo archiveFileMob, PropertyList pList) throws CommandFailedException, OperationVetoException
	{
		// For a file mob that already exists, pList is left untouched so its stored metadata is
		// not rewritten.
		if (!archiveFileMob.isAlreadyExists() )
		{
			locator loc = archiveFileMob.getLocator();

			// The parent's properties go in first, then the archive-specific keys below are added
			// to the same list.
			super.createFileMobProperties(archiveFileMob, pList);
			pList.put(AvPropertyKeys.FILE_MOB_LOCATORDIRECT, loc.getID());
			s_logger.fine(jobID + " createFileMobProperties::put(" + AvPropertyKeys.FILE_MOB_LOCATORDIRECT.getPropertyName() + ", " + loc.getID() + ")");

			pList.put(AvPropertyKeys.FILEMOBTYPEDIRECT, ARCHIVEFILE);
			s_logger.fine(jobID + " createFileMobProperties::put(" + AvPropertyKeys.FILEMOBTYPEDIRECT.getPropertyName() + ", " +  ARCHIVEFILE + ")");
			pList.put(AvPropertyKeys.FILE_MOB_ORIGINAL_FILENAME, loc.getLocator());
			s_logger.fine(jobID + " createFileMobProperties::put(" + AvPropertyKeys.FILE_MOB_ORIGINAL_FILENAME.getPropertyName() + ", " + loc.getLocator() + ")");


			pList.put(PropertyKey.DURATION, archiveFileMob.getDuration());
			s_logger.fine(jobID + " createFileMobProperties::put(" + PropertyKey.DURATION.getPropertyName() + ", " + archiveFileMob.getDuration());
			// Only the unit is set here, fixed to KB.
			pList.put(Util.filesizeunitKey, "KB");
			s_logger.fine(jobID + " createFileMobProperties::put(" + Util.filesizeunitKey.getPropertyName() + ", " +  "KB" + ")");
		}else {
			s_logger.fine(jobID + " createFileMobProperties already exists and do not update metadata");
		}
	}

	/**
	 * Write AAF binary into the given file mob node
	 * @param filemob
	 * @param element
	 * @throws CommandFailedException
	 */
	private void WriteBinaryForFileMob(FileNode filemob, IArchiveRestoreFileMobInfo element) throws CommandFailedException {
		s_logger.fine(jobID + "ArchiveAddFileMobsCmd::WriteBinaryForFileMob(" + filemob.getDbPath() + ",binaryFilepath=" + element.getBinaryFn());

		// write AAF
		String binaryFilename = element.getBinaryFn();
		// Existence is checked on the local file system with java.io.File, unlike CheckForGMTV,
		// which goes through shared storage; a missing file is only logged, and writing continues
		// with the segment.
		if ((binaryFilename != null) && (binaryFilename.length() > 0)) {
			File ff = new File(binaryFilename);
			if (ff.exists()) {
				// The file mob AAF is written uncompressed through AvCommand.setAAFBinary.
				setBinary(filemob, binaryFilename);
			} else {
				s_logger.fine(jobID + " WriteAAFBinaryForFileMobs, no file mob binary for " + filemob.getName());
			}
		}

		// write segment AAF
		String segmentFn = element.getSegment();
		// Frame Index
		String fiFn = element.getFrameIndexFn();

		// Segment and frame index are each zipped into their own property key, and either may be
		// absent without failing the method.
		if ((segmentFn != null) && (segmentFn.length() > 0)){
			File hFile = new File(segmentFn);
			s_logger.fine("WriteAAFBinaryForFileMobs, checking on " + segmentFn );
			if (hFile.exists() ) {
				s_logger.fine("WriteAAFBinaryForFileMobs, file exists");
				// This class name selects the zip branch in setCompressedBinary.
				setCompressedBinary(filemob, hFile, AvPropertyKeys.FILE_MOB_SEGMENT_DIRECT,ZipOutputStream.class.getName());
			}else {
				s_logger.fine(jobID + " WriteAAFBinaryForFileMobs, no file mob segmentFn for " + filemob.getName());
			}
		}

		if ((fiFn != null) && (fiFn.length() > 0)){
			File hFile = new File(fiFn);
			s_logger.fine("WriteAAFBinaryForFileMobs, checking on " + fiFn );
			if (hFile.exists() ) {
				s_logger.fine("WriteAAFBinaryForFileMobs, file exists");
				setCompressedBinary(filemob, hFile, AvPropertyKeys.FILE_MOB_FRAME_INDEX_DIRECT,ZipOutputStream.class.getName());
			} else {
				s_logger.fine("WriteAAFBinaryForFileMobs, no file mob fiFn for " + filemob.getName());
			}
		}
	}

	/**
	 * Returns false for a null or empty name without touching storage; otherwise it asks
	 * SharedStorageFileRetryHelper.exists, which yields false both for a missing file and when the
	 * check throws.
	 */
	protected boolean IsValidFile(String filename) {
		boolean result = false;
		if ( (filename != null) && (filename.length() > 0)) {
			result = SharedStorageFileRetryHelper.exists(ssfCF.create(new File(filename)));
		}
		return result;
	}

	/** Check the files in shared storage: fails when the binary AAF is missing
	 *   while the segment AAF and the frame index are present
	 * @param element
	 */
	protected void CheckForGMTV(IArchiveRestoreFileMobInfo element) throws CommandFailedException {
		String binaryFilename = element.getBinaryFn();
		String segmentFn = element.getSegment();
		String fiFn = element.getFrameIndexFn();

		boolean binaryFnValid = IsValidFile(binaryFilename);
		boolean segmentFnValid = IsValidFile(segmentFn);
		
		// For fixed frame media the frame index file is not checked
		locator l = element.getLocator();
		String mediafn = l.getLocator();
		String resolutionUID = l.getResolutionUID();
		boolean fiFnValid = false;
		// Fixed-frame resolutions count the frame index as present, so for them a missing binary
		// with a present segment is enough to fail.
		if (SupportedPartialMediaCreationList.isFixedFrame(resolutionUID)){
			fiFnValid = true;
		}else {
			fiFnValid = IsValidFile(fiFn);
		}
		
		s_logger.fine(jobID + "CheckForGMTV, bV=" + binaryFnValid +  ",sV=" + segmentFnValid + ",fV=" +fiFnValid + ",media=" + mediafn );

		// Example: binary missing, segment present and frame index present gives !false && (true
		// && true), so the command fails; if the segment is also missing, nothing is thrown here.
		if (!(binaryFnValid) && (segmentFnValid && fiFnValid)) {			
			throw new CommandFailedException("GMTV: filemob aaf is empty, media="+mediafn);			
		}	
	}

	
	/**
	 * <p>Writes out the AAF binary
	 * for each FileMob that was created or already exists in database.
	 *
	 * @param  setFMOBBulkResultMap map containing  (locator id -> FileMobInfoResultSet object)
	 */
	@Override
	protected void WriteBinaryForFileMobList(Map setFMOBBulkResultMap ) throws CommandFailedException
	{
		// setFMOBBulkResultMap must not be null, since its size is read for logging before any
		// check.
		s_logger.fine(jobID + "ArchiveAddFileMobsCmd::WriteBinaryForFileMobList, setFMOBBulkResultMap.size()=" + setFMOBBulkResultMap.size());
		// filemobList is inherited from RelinkFileMobsCmd, and each element is matched to its
		// result by the locator's output ID string.
		Iterator iter = filemobList.iterator();
		while (iter.hasNext()) {
			IArchiveRestoreFileMobInfo element = (IArchiveRestoreFileMobInfo) iter.next();
			String id = element.getLocator().getOutputIDString();
			FileMobInfoBulkResultSet.FileMobInfoResultSet r = (FileMobInfoBulkResultSet.FileMobInfoResultSet)setFMOBBulkResultMap.get(id);
			// Elements with no result or no file mob node are only logged and skipped.
			if ( r != null) {
				FileNode filemob  =  (FileNode)r.getFileMob();
				if ( filemob != null) {					
					//check for GMC & TV
					CheckForGMTV(element);
					WriteBinaryForFileMob(filemob, element);
				}else {
					s_logger.fine(jobID + " file mob is null in archive mgr after creation, id=" + id);
				}
			} else {
				s_logger.fine(jobID + " file mob does not exist in archive mgr after creation, id=" + id);
			}
		}
	}

	/**
	 * @param binaryFilePath
	 * @throws CommandFailedException
	 */
	private void setBinary(FileNode node,String binaryFilePath)
	throws CommandFailedException {
		 if (binaryFilePath != null)
		 {
		 		File binaryFile = new File(binaryFilePath);
		 		AvCommand.setAAFBinary(node, binaryFile);
		 }else {
		 	s_logger.fine(jobID + " binary is not overridden");
		 }
	 }

	/**
	 * Set the Compressed binary file
	 * @param n
	 * @param ff
	 * @param key
	 * @param compressionClass
	 * @throws CommandFailedException
	 */
	 private static void setCompressedBinary(DbNode n, File ff, PropertyKey key,String compressionClass)
 		throws CommandFailedException
 		{
		
			// A null node or file fails with a localized invalid-input message before any stream
			// is opened.
			if (n == null || ff == null)
			{
				String errorStr = LocalizationHelper.getString("com.dratetro.workgroup.abplugins.exception.InvalidInputParameters");
				s_logger.severe(errorStr);
				throw new CommandFailedException(errorStr);
			}
		    
			FileInputStream fileStream = null;
			OutputStream ostream = null;
			OutputStream compressedOstream = null;
			try
			{
				s_logger.fine("setCompressedBinary(" + n + ", " + ff.getAbsolutePath() + "," + key.getPropertyName() + "," + compressionClass + ")");
				fileStream = new FileInputStream(ff);
				// Output stream for the given property key; it is closed in finally along with the
				// input and zip streams.
				ostream = n.properties().getOutputStream(key);  
			   
				// A null or empty compression class writes the file as is; only ZipOutputStream's
				// class name is accepted, and any other name fails.
				if (compressionClass != null && compressionClass.length() != 0)
				{
					if (compressionClass.equals(ZipOutputStream.class.getName()))
					{
						ZipOutputStream zipOstream = new ZipOutputStream(ostream);
						compressedOstream = zipOstream;
						// The single zip entry is named after the node, not after the source file.
						zipOstream.putNextEntry(new ZipEntry(n.getName()));
				        StreamUtilities.transfer(fileStream, zipOstream);
				        // The entry and the zip are finished here, so a failure to write the end of
				        // the archive is not lost in finally.
				        zipOstream.closeEntry();
				        zipOstream.finish();
					}
					else 
					{
						String errorStr = LocalizationHelper.getString("com.dratetro.workgroup.abplugins.exception.NotSupportedCompressionMethod");
						s_logger.severe(errorStr);
						throw new CommandFailedException(errorStr);
					}
				}
				else
				{
					StreamUtilities.transfer(fileStream, ostream);
				}
	
			}
			catch (FileNotFoundException e)
			{
				// File, argument and I/O failures are each wrapped in CommandFailedException.
				throw new CommandFailedException(e);
			}
			catch (IllegalArgumentException e)
			{
				throw new CommandFailedException(e);
			}
			catch (IOException e)
			{
				throw new CommandFailedException(e);
			}
			finally
			{
				// Close failures are only logged, so they cannot replace an exception already
				// propagating from the try block.
				try
				{
					if(fileStream != null)
					{
						fileStream.close();
					}
					if (compressedOstream != null)
					{
						// Closing the zip stream finishes it if the try block did not reach
						// finish.
						compressedOstream.close();
					}
					if(ostream != null)
					{
						ostream.close();
					}
				} 
				catch (IOException e)
				{
		            // Just tracing this exception.
					s_logger.log(Level.INFO, e.getMessage(), e);
				}
			}
 	}


}
