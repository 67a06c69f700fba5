package com.dratetro.dms.archivemgr.restore;

import com.dratetro.dms.archivemgr.det.FileMobSegment;
import com.dratetro.dms.archivemgr.util.InOut;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.nxn.JXDK.CommandFailedException;

/**
 * This is the merge strategy for the relationship between MediaMobs, FileMobs, and 
 * FileMobSegments.  This strategy will perform two tasks: Map InOut to FileMobSegments
 * and merge all used FileMobSegments if they are contiguous relative to the FileMob.
 * 
 *
 */
public final class FileMobSegmentMergeStrategy
{  
    
    private static final Logger  s_logger = Logger.getLogger(FileMobSegmentMergeStrategy.class.getPackage().getName());

    
    /**
     * This method is responsible for inserting all FileMobSegments that an InOut uses
     * into a TreeSet.
     * 
     * @param mmobIn in value
     * @param mmobOut out value
     * @param fmobStartOffset fmob start
     * @param allSegments all segments
     * @param usedSegments used segments
     * @throws CommandFailedException 
     */
    public void insertUsedSegments(long mmobIn, long mmobOut, long fmobStartOffset, List<FileMobSegment> allSegments, TreeSet<FileMobSegment> usedSegments) throws CommandFailedException
    {
    	s_logger.fine("FileMobSegmentMergeStrategy::insertUsedSegments(" + mmobIn + "," + mmobOut + "," + fmobStartOffset + ",usedSegments.size()=" + usedSegments.size() + ")"); 

    	boolean markinFound = false;
    	
    	long oldSize = usedSegments.size();
    	
    	// Initial condition (assuming >= 1 segment)
    	markinFound = insertUsedSegmentsInitialCase(mmobIn, mmobOut, fmobStartOffset,
    			allSegments, usedSegments, markinFound);
    	
        for(int i = 0; i < allSegments.size(); i++)
        {
        	// 1. Check if mark in falls in this segment.  
        	//    If so, and if mark out does not, then add this segment and look for mark out.
        	// 2. Check if the mark out falls in this segment.  
        	//    If so, add this segment and stop looking.
        	FileMobSegment seg = allSegments.get(i);
        	// A segment covers [start, start+count) on the media mob timeline, e.g. segment start
        	// 100, offset 10, count 50 covers 110 to 159.
        	long start = seg.getSegmentStart() + fmobStartOffset;
        	long count = seg.getSegmentCount();

        	// Once the in point is found, every later segment is added until the one containing
        	// the out point; if no segment holds the out point, all remaining segments are added.
        	if(!markinFound)
        	{
            	if(!(mmobIn < start) && mmobIn < start+count)
            	{
                	markinFound = true;
                	usedSegments.add(seg);
            	}        		
        	}
        	
        	if(markinFound)
        	{
        		usedSegments.add(seg);

        		if(!(mmobOut < start) && mmobOut < start+count)
        			break;
        	}
        }
        long newSize = usedSegments.size();
        s_logger.fine("FileMobSegmentMergeStrategy::insertUsedSegments, added " + (newSize - oldSize) + " items");
    }

	/**
	 * Takes the first segment when the mark-in is before its end (start+count, as the main loop
	 * bounds a segment) and the mark-out is not before its start; if it is taken, the main loop
	 * adds every segment from index 0 on, and the set drops the repeated first segment.
	 */
	private boolean insertUsedSegmentsInitialCase(long mmobIn, long mmobOut,
			long fmobStartOffset, List<FileMobSegment> allSegments,
			TreeSet<FileMobSegment> usedSegments, boolean markinFound) {
		if(allSegments.size() > 0)
    	{
        	FileMobSegment seg = allSegments.get(0);
        	long start = seg.getSegmentStart() + fmobStartOffset;
        	long count = seg.getSegmentCount();
    		if(!(mmobIn >= start + count) && !(mmobOut < start))
        	{
            	markinFound = true;
            	usedSegments.add(seg);
        	}
    	}
		return markinFound;
	}
   
    
    /**
     * Merge two FileMobSegments with a resulting merged segments in firstSeg.
     * 
     * @param firstSeg the first segment.
     * @param secondSeg the second segment.
     */
    private void concatTwoSegments(FileMobSegment firstSeg, FileMobSegment secondSeg)
    {
   		// firstSeg is changed in place and keeps its own start, e.g. start 0 count 100 plus start
   		// 100 count 50 gives start 0 count 150.
   		firstSeg.setEndOffset(secondSeg.getEndOffset());
   		firstSeg.setSegmentCount(firstSeg.getSegmentCount() + secondSeg.getSegmentCount());
    }
    
    /**
     * Inspect the usedSegments list to see if two consecutive segments are contiguous.  
     * If they are merge these two into one new segment.
     * @param usedSegments A tree set of FileMobSegments.
     * 
     * @return The merged segments list
     */
    private ArrayList<FileMobSegment> mergeSegments(TreeSet<FileMobSegment> usedSegments)
    {
    	s_logger.info("FileMobSegmentMergeStrategy::mergeSegments(" + usedSegments.size() + ")");
    	ArrayList<FileMobSegment> mergedSegmentList = new ArrayList<FileMobSegment>();
    	// Depends on the set's ordering to visit segments by position; sets of zero or one segment
    	// are returned unchanged.
    	if(usedSegments.size() > 1)
    	{
	    	Iterator<FileMobSegment> iter = usedSegments.iterator();
	    	
	    	FileMobSegment prevElement = iter.next();
	    	
	    	while(iter.hasNext())
	    	{
	    		FileMobSegment currentElement = iter.next();
	    		// Contiguity uses the raw segment start without any offset; prevElement stays put
	    		// so it can absorb several contiguous segments in a row.
	    		if((prevElement.getSegmentStart() + prevElement.getSegmentCount()) == currentElement.getSegmentStart())
	    		{
	    			// Merge the two segments.
	    			concatTwoSegments(prevElement, currentElement);
	    			
	    			// Cannot modify a set unless you use an iterator.
	    			iter.remove();
	    		}
	    		else
	    		{
	    			prevElement = currentElement;
	    		}
	    	}
    	}
    	mergedSegmentList.addAll(usedSegments);
    	return mergedSegmentList;
    }
    
    /**
     * This method is responsible for merging the InOut of a MediaMob with the segments
     * for a FileMob.  When finished we should have a list of all used and merged segments
     * for the FileMob.
     * @param fmobid fmobid, only used for logging
     * @param allSegments all segments
     * @param ioList InOut list
     * @param startTimeCodeOffset shift value
     * @return list of resulting merged segments.
     */
    public ArrayList<FileMobSegment> merge(String fmobid, List<FileMobSegment> allSegments, List<InOut> ioList, long startTimeCodeOffset)
    {
    	s_logger.info("FileMobSegmentMergeStrategy::merge(" + fmobid + "," + allSegments.size() + "," + ioList.size() + "," + startTimeCodeOffset + ")");
    	
    	ArrayList<FileMobSegment> mergedSegmentList = new ArrayList<FileMobSegment>();
    	try {
    	
			TreeSet<FileMobSegment> usedSegments = new TreeSet<FileMobSegment>();

	    	for(InOut element : ioList)
	    	{
				// Each InOut gets its own set, whose segments are then added to the union, so an
				// in point found for one InOut does not carry over to the next.
				TreeSet<FileMobSegment> usedSegmentsTemp = new TreeSet<FileMobSegment>();

	    		long mmobIn = element.getIn();
	    		long mmobOut = element.getOut();
	    		
	    		long mmobStartOffset = element.getStartOffset();
	    		
	    		// A startTimeCodeOffset of -1 means neither the InOut start offset nor any segment
	    		// offset is applied.
	    		if(-1 == startTimeCodeOffset)
	    		{
		    		insertUsedSegments(mmobIn, mmobOut, 0, allSegments, usedSegmentsTemp);	    			
	    		}
	    		else
	    		{
		    		mmobIn = mmobIn + mmobStartOffset;
		    		mmobOut = mmobOut + mmobStartOffset;
	    			insertUsedSegments(mmobIn, mmobOut, startTimeCodeOffset, allSegments, usedSegmentsTemp);	    			
	    		}
	    		usedSegments.addAll(usedSegmentsTemp);
	    	}
	    	mergedSegmentList = mergeSegments(usedSegments);
    	} catch (CommandFailedException e) {
    		s_logger.log(Level.SEVERE, e.getMessage(), e);
    	}
    	return mergedSegmentList;
    }
}
