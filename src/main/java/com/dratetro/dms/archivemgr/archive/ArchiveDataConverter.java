/*
 * Turns lists of online file mobs and DET file mob records into IArchiveRestoreFileMobInfo entries
 * and merges them into a metadata list, all logged under one job ID. convertDETFileMob joins each
 * online file mob to DET records by ID and records each handled ID in a caller-owned list.
 * convertToARFMI appends metadata entries built from two online lists.
 * addDETFileMobInfoToMetadataList then copies DET details into metadata entries equal to converted
 * ones, so it only has an effect after that list is filled. getUniqueIDsFromArray collects
 * distinct master mob IDs.
 */
package com.dratetro.dms.archivemgr.archive;

import com.dratetro.dms.archivemgr.util.ArchiveRestoreFileMobInfo;
import com.dratetro.dms.archivemgr.util.FmobInfo;
import com.dratetro.dms.archivemgr.util.IArchiveRestoreFileMobInfo;
import com.dratetro.dms.archivemgr.util.IMMobIDInfo;
import com.dratetro.dms.archivemgr.util.OnlineFmobInfo;
import com.dratetro.workgroup.abplugins.metadata.locator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.OperationVetoException;

public class ArchiveDataConverter
{
	private static final Logger s_logger = Logger.getLogger(ArchiveDataConverter.class.getPackage().getName());
	
	/**
	 * Prefixed to every log message of this instance; the constructor always overwrites the empty
	 * default, so a null argument is logged as "null".
	 */
	private String jobID = "";
	
	public ArchiveDataConverter(String jobID) {
		this.jobID = jobID;
	}
	
	/**
	 * Builds the result by looping over every online file mob and scanning the whole DET list for
	 * it, so the cost is the product of the two sizes; archivedFileMobIDList is the caller's list
	 * and is appended to in place.
	 */
	public ArrayList<IArchiveRestoreFileMobInfo> convertDETFileMob(List<OnlineFmobInfo> onlineFmobList, List<FmobInfo> detFmobInfoList, List<String> archivedFileMobIDList) throws  CommandFailedException, OperationVetoException
	{
		s_logger.fine(jobID + " ArchiveAvidAssetImpl::constructDETFileMob, onlineFmobList.size()=" + onlineFmobList.size() + ",detFmobInfoList.size()=" + detFmobInfoList.size());
		
		ArrayList<IArchiveRestoreFileMobInfo> archiveFileMobList =  new ArrayList<IArchiveRestoreFileMobInfo>();
		
    	Iterator<OnlineFmobInfo> onlineListIter = onlineFmobList.iterator();
        while (onlineListIter.hasNext()) 
        {
			OnlineFmobInfo element = onlineListIter.next();
			
			locator loc = element.getLocator();
        	// The locator's output ID is the key matched against DET record IDs, while the path is
        	// only tested for emptiness in the matched branch and otherwise just logged.
        	String needsToArchiveID = loc.getOutputIDString();
        	String path = loc.getLocator();
            String mmobid = element.getMMOBID();
            
            boolean foundID = false;
            s_logger.info(jobID + " ArchiveAvidAssetImpl::constructDETFileMob, processing onlineFmobList " + needsToArchiveID );
            
        	// The scan does not stop at the first match: if two DET records carry the same ID, two
        	// entries are produced for this one online file mob.
        	Iterator<FmobInfo> fmobListIter = detFmobInfoList.iterator();
            while (fmobListIter.hasNext()) {
            	FmobInfo fmobInfo = fmobListIter.next();
    			String id = fmobInfo.getID();
    			
    			s_logger.fine(jobID +  " ArchiveAvidAssetImpl::constructDETFileMob, processing detFmobInfoList " + needsToArchiveID );
    			
    			// A DET record with a null ID can never match, so it is skipped rather than
    			// causing a NullPointerException.
    			if(id != null && id.equals(needsToArchiveID))
        		{
    				foundID = true;
    				// A match with a null or empty path produces no entry and, because foundID is
    				// already true, no fallback entry either, so this online file mob is left out
    				// of the result entirely.
    				if(path != null && path.length() > 0) {
    				
    					String resolution = loc.getFormat();
    					s_logger.fine(jobID + " ArchiveAvidAssetImpl::constructDETFileMob, resolution =" + resolution);
    					
    					String segment =  fmobInfo.getSegment();
    	                String fiFn = fmobInfo.getFrameIndexFilename();
    	                String binaryFn = fmobInfo.getBinaryFilename();
    	                long duration = fmobInfo.getDuration();
    	                
    	                s_logger.fine(jobID + " ArchiveAvidAssetImpl::constructDETFileMob, id=" + id + ",segment=" + segment + ",fiFn="  + fiFn + ",binaryFn=" + binaryFn);
    	                
    					long filesize = element.getSize();
    			        long rawFileSize = element.getRawSize();
    			        	        
    			        s_logger.fine(jobID + " RawFileSize=" + rawFileSize + ",FileSize= " + filesize + " bytes for " + path + ",duration=" + duration);
    					
    					ArchiveRestoreFileMobInfo m = new ArchiveRestoreFileMobInfo(loc, filesize, mmobid, segment, fiFn, binaryFn, duration);
    					m.setRawSize(rawFileSize);
    					s_logger.fine(jobID + " ArchiveAvidAssetImpl::constructDETFileMob, ArchiveRestoreFileMobInfo:" + m.toString());
    					archiveFileMobList.add(m);
    					
    					// Keeps the ID at most once from this branch, e.g. an ID matched by two
    					// DET records is appended to the caller's list only once.
    					if(archivedFileMobIDList.contains(id)) {
    						s_logger.fine(jobID + " ArchiveAvidAssetImpl::constructDETFileMob, already on the archivedFileMobIDList id=" + id);
    					} else 
    						archivedFileMobIDList.add(id);
    				} else {
    					s_logger.info(jobID + " ArchiveAvidAssetImpl::constructDETFileMob, MI cannot find media for ID=" + id);
    				}
        			
        		} 
        	}
            
            // No DET record carried this ID: the entry is still built from the online data with
            // empty segment and filename fields and zero duration, and its ID is appended without
            // the contains check used in the matched branch.
            if(false == foundID) {
        		
        		long filesize =  element.getSize();
		        s_logger.fine(jobID + " FileSize= " + filesize + " bytes for " + path);
				ArchiveRestoreFileMobInfo m = new ArchiveRestoreFileMobInfo(loc, filesize, mmobid, "", "", "", 0);
				m.setRawSize(element.getRawSize());
				s_logger.fine(jobID + " ArchiveAvidAssetImpl::constructDETFileMob, ArchiveRestoreFileMobInfo:" + m.toString());
				
				archivedFileMobIDList.add(needsToArchiveID);
				
				archiveFileMobList.add(m);
        	}


        }
        
        return archiveFileMobList;
	}
	
	
	/**
	 * Returns each distinct MMOBID in first-seen order, e.g. IDs a, b, a give [a, b]; the contains
	 * check makes this quadratic in the list size, and an empty input gives an empty list.
	 */
	public ArrayList<String> getUniqueIDsFromArray(List<? extends IMMobIDInfo> mmobList)
	{
		ArrayList<String> mobIDs =  new ArrayList<String>();
		
		Iterator<? extends IMMobIDInfo> mmobNameListIter = mmobList.iterator();
        while (mmobNameListIter.hasNext()) {
        	IMMobIDInfo element = mmobNameListIter.next();
        	if(!mobIDs.contains(element.getMMOBID())) {
        		mobIDs.add(element.getMMOBID());
        		s_logger.fine(jobID + " Adding mobid into bulk find list=" + element.getMMOBID());
        	}
        }
        
        return mobIDs;
	}
	

	/**
	 * For each converted entry, finds the first metadata entry equal to it and passes both to
	 * copyDETInfo; converted entries with no equal metadata entry are skipped, and neither list
	 * gains or loses elements.
	 */
	public void addDETFileMobInfoToMetadataList(List<IArchiveRestoreFileMobInfo> archiveFileMobList, List<IArchiveRestoreFileMobInfo> metadataFmobForAddFileMobList)
	{
		Iterator<IArchiveRestoreFileMobInfo> detListIter = archiveFileMobList.iterator();
        while (detListIter.hasNext()) {
        	IArchiveRestoreFileMobInfo archiveRestoreFileMobInfo = detListIter.next();
        	
        	int index = metadataFmobForAddFileMobList.indexOf(archiveRestoreFileMobInfo);
        	s_logger.fine(jobID + "addDETFileMobInfoToMetadataList index=" + index);
			if(index!=-1) {
				ArchiveRestoreFileMobInfo.copyDETInfo(archiveRestoreFileMobInfo, metadataFmobForAddFileMobList.get(index));
				
			}
        }

	}
	
	/**
	 * Appends one entry per online file mob, all of doNotExistList with the flag false before all
	 * of alreadyExistList with the flag true; existing metadata entries are kept and no duplicate
	 * check is made.
	 */
	public void convertToARFMI(List<IArchiveRestoreFileMobInfo> metadataFmobForAddFileMobList, ArrayList<OnlineFmobInfo> doNotExistList, ArrayList<OnlineFmobInfo> alreadyExistList)
	{
		s_logger.fine(jobID + " ArchiveAvidAssetImpl::convertToARFMI(" + metadataFmobForAddFileMobList.size() + ","+ doNotExistList.size() + "," + alreadyExistList.size() + ")" );
		
		
		Iterator<OnlineFmobInfo> mmobListIter1 = doNotExistList.iterator();
        while (mmobListIter1.hasNext()) 
        {
			OnlineFmobInfo element = mmobListIter1.next();
			ArchiveRestoreFileMobInfo m = new ArchiveRestoreFileMobInfo(element.getLocator(), element.getMMOBID(), false);
			metadataFmobForAddFileMobList.add(m);

        }
        
        
		Iterator<OnlineFmobInfo> mmobListIter2 = alreadyExistList.iterator();
        while (mmobListIter2.hasNext()) 
        {
			OnlineFmobInfo element = mmobListIter2.next();
			ArchiveRestoreFileMobInfo m = new ArchiveRestoreFileMobInfo(element.getLocator(), element.getMMOBID(), true); 
			metadataFmobForAddFileMobList.add(m);

        }
        
        s_logger.fine(jobID + " ArchiveAvidAssetImpl::convertToARFMI, allArchiveList.size() = " + metadataFmobForAddFileMobList.size());
	}
}
