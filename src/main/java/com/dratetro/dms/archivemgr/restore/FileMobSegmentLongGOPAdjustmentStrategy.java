/*
 * Moves each InOut's in point back by two, clamping it at zero, but only when the given identifier
 * is in a fixed set of codes. That set is held in a static list which the constructor fills on
 * first construction. Until at least one instance exists, execute therefore matches nothing and
 * leaves every InOut as it is. execute changes the caller's InOut objects in place, touches only
 * in points and returns nothing.
 */
package com.dratetro.dms.archivemgr.restore;

import com.dratetro.dms.archivemgr.util.InOut;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * For long GOP video, moves the in point of each InOut back by two frames
 * (not below zero) so that extra frames are read.
 * 
 *
 */
public final class FileMobSegmentLongGOPAdjustmentStrategy
{  
    private static final Logger  s_logger = Logger.getLogger(FileMobSegmentLongGOPAdjustmentStrategy.class.getPackage().getName());

    /**
     * Shared by all instances and compared with String.equals, so vcid must match exactly. For
     * example, "4005" matches but "04005" or " 4005" does not. After filling, the list holds every
     * code from 4000 to 4062 and from 4070 to 4089. Some entries are added out of order, which
     * contains does not depend on.
     */
    private static final ArrayList<String> longGOPMediaList = new ArrayList<String>();
    
    public FileMobSegmentLongGOPAdjustmentStrategy()
    {
    	// The size check means only the first construction fills the list, and later constructions
    	// add no duplicate entries.
    	if(0 == longGOPMediaList.size())
    	{
        	longGOPMediaList.add("4000");
        	longGOPMediaList.add("4001");
        	longGOPMediaList.add("4002");
        	longGOPMediaList.add("4003");
        	longGOPMediaList.add("4004");
        	longGOPMediaList.add("4005");
        	longGOPMediaList.add("4006");
        	longGOPMediaList.add("4007");
        	longGOPMediaList.add("4008");
        	longGOPMediaList.add("4009");
        	
        	longGOPMediaList.add("4010");
        	longGOPMediaList.add("4011");
        	longGOPMediaList.add("4012");
        	longGOPMediaList.add("4013");
        	longGOPMediaList.add("4014");
        	longGOPMediaList.add("4015");
        	longGOPMediaList.add("4016");
        	longGOPMediaList.add("4017");
        	longGOPMediaList.add("4018");
        	longGOPMediaList.add("4019");
        	
        	longGOPMediaList.add("4020");
        	longGOPMediaList.add("4021");
        	longGOPMediaList.add("4022");
        	longGOPMediaList.add("4023");
        	longGOPMediaList.add("4024");
        	longGOPMediaList.add("4025");
        	longGOPMediaList.add("4026");
        	longGOPMediaList.add("4027");
        	longGOPMediaList.add("4029");
        	longGOPMediaList.add("4030");
        	
        	longGOPMediaList.add("4028");
        	longGOPMediaList.add("4031");
        	longGOPMediaList.add("4032");
        	longGOPMediaList.add("4033");
        	longGOPMediaList.add("4035");
        	longGOPMediaList.add("4036");
        	longGOPMediaList.add("4034");
        	longGOPMediaList.add("4037");
        	longGOPMediaList.add("4038");
        	longGOPMediaList.add("4039");
        	
        	longGOPMediaList.add("4041");
        	longGOPMediaList.add("4042");
        	longGOPMediaList.add("4040");
        	longGOPMediaList.add("4043");
        	longGOPMediaList.add("4044");
        	longGOPMediaList.add("4045");
        	longGOPMediaList.add("4046");
        	longGOPMediaList.add("4047");
        	longGOPMediaList.add("4048");
        	longGOPMediaList.add("4049");
        	
        	longGOPMediaList.add("4050");
        	longGOPMediaList.add("4051");
        	longGOPMediaList.add("4052");
        	longGOPMediaList.add("4053");
        	longGOPMediaList.add("4054");
        	longGOPMediaList.add("4055");
        	longGOPMediaList.add("4056");
        	longGOPMediaList.add("4057");
        	longGOPMediaList.add("4058");
        	longGOPMediaList.add("4059");
        	
        	longGOPMediaList.add("4060");
        	longGOPMediaList.add("4061");
        	longGOPMediaList.add("4062");
        	
        	longGOPMediaList.add("4070");
        	longGOPMediaList.add("4071");
        	longGOPMediaList.add("4072");
        	longGOPMediaList.add("4073");
        	longGOPMediaList.add("4074");
        	longGOPMediaList.add("4075");
        	longGOPMediaList.add("4076");
        	longGOPMediaList.add("4077");

        	longGOPMediaList.add("4078");
        	longGOPMediaList.add("4079");
        	
        	longGOPMediaList.add("4080");
        	longGOPMediaList.add("4081");
        	longGOPMediaList.add("4082");
        	longGOPMediaList.add("4083");
        	longGOPMediaList.add("4084");
        	longGOPMediaList.add("4085");
        	longGOPMediaList.add("4086");
        	longGOPMediaList.add("4087");
        	longGOPMediaList.add("4088");
        	longGOPMediaList.add("4089");
    	}    	
    }
        
    public void execute(String vcid, List<InOut> inoutList)
    {
    	// Calling size here means a null inoutList fails at this line, before the identifier is
    	// checked.
    	s_logger.info("FileMobSegmentLongGOPAdjustmentStrategy::execute(" + vcid + "," + inoutList.size() + ")");
    	
    	// This is a linear search of the list. A null or unlisted vcid makes the whole call a
    	// no-op.
    	if(longGOPMediaList.contains(vcid))
    	{
    		long in;
    		for(InOut inout : inoutList)
    		{
    			in = inout.getIn();
    			// For example, an in point of 5 becomes 3, while an in point of 1 gives 1-2 = -1.
    			// That fails this test, so the else branch sets it to 0.
    			if(in-2 >= 0)
    			{
        			in = in-2;
        			inout.setIn(in);
    			}
    			else
    			{
        			// Clamps at zero so that an in point never goes negative. The out point is
        			// never changed, so the range can only grow by up to two at its start.
        			inout.setIn(0L);
    			}
    		}
    	}
    }
}
