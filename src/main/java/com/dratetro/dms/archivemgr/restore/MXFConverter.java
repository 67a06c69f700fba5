package com.dratetro.dms.archivemgr.restore;

import com.dratetro.dms.archivemgr.db.IRemoteDbConnection;
import com.dratetro.dms.archivemgr.det.DETInterface;
import com.dratetro.dms.archivemgr.util.Util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.DbNode;
import net.nxn.JXDK.JXDKUtilities;
import net.nxn.JXDK.ProjectNode;
import net.nxn.JXDK.PropertyKey;
import net.nxn.JXDK.PropertyNotSetException;
import net.nxn.common.Instant;

public class MXFConverter {
    private static final Logger  s_logger = Logger.getLogger(MXFConverter.class.getPackage().getName());

    /**
     * The project property whose value, in MM/dd/yyyy form, is the cutoff date for audio rate
     * conversion.
     */
    private static final PropertyKey FIX_EDIT_RATE_BEFORE_FORWARD = PropertyKey.get("FixEditRateBefore", 16);
	
	/**
	 * Only dateCheck sets this, and only while the constructor runs; every failure path leaves it
	 * false so execute does nothing.
	 */
	private boolean conversionNeeded = false;
	
	private MXFConverter() {
	}

	/**
	 * A converter that never converts and only logs, for callers that need an MXFConverter without
	 * running any check.
	 */
	protected static final MXFConverter NULL_CONVERTER= new MXFConverter() {
		
		@Override
		public void execute(DETInterface det, String filepath) {
			
			s_logger.info("RestoreAvidAssetImpl::MXFConverter::execute NULL converter");
		}
	};

	
	public void execute(DETInterface det, String filepath) {
		
		if(conversionNeeded){
			
			s_logger.info("RestoreAvidAssetImpl::MXFConverter::execute audioRateConverter check conversion"
					          + " for MXF file:" + filepath);
			try {
				
				// The call with false only checks whether conversion applies; the call with true
				// performs it. Exceptions are logged, not rethrown.
				boolean checkConversion = det.MXFConvertAudioRateInterface(filepath, false);
				if(checkConversion){
					//double check if the audio conversion is already done 
					//during avid asset restore, skip if confirmed
					//otherwise apply conversion
					s_logger.info("RestoreAvidAssetImpl::MXFConverter::execute audioRateConverter apply conversion:" + det.MXFConvertAudioRateInterface(filepath, true));
				}
				
			} catch (Exception e) {
		        s_logger.log(Level.SEVERE, e.getMessage(), e);
			}
		}
		
	} 
	
	protected MXFConverter(final IRemoteDbConnection amConn, DbNode node){
		
        s_logger.info("RestoreAvidAssetImpl::MXFConverter query " + FIX_EDIT_RATE_BEFORE_FORWARD.getPropertyName());
		String doAudioConversionStr = "";
		
		// A null connection or node, or an unset project property, leaves conversion off.
		if(amConn != null && node != null){
			
			try {
				
				ProjectNode pNode = amConn.getProjectNode();
				
				if(pNode != null){
					
					//get the FixEditRateBefore property from the Project Node
					//if this property is not defined, no action is needed
					
					doAudioConversionStr = pNode.properties().getString(FIX_EDIT_RATE_BEFORE_FORWARD,null);
					
					if(doAudioConversionStr != null){
						
						s_logger.info("RestoreAvidAssetImpl::MXFConverter found FIX_EDIT_RATE_BEFORE_FORWARD:" + doAudioConversionStr);
						
						// Replaces the node with the matching clip from the connection's project;
						// it throws if none is found, which also leaves conversion off.
						node = clipExistenceCheck(amConn, node, pNode);
						
						//convert the doAudioConversionStr to Instant for comparison
						DateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
						
						Instant doAudioConversionDate = Instant.valueOf(formatter.parse(doAudioConversionStr));
						
						if(doAudioConversionDate != null)
							dateCheck(node, doAudioConversionDate);
					} 
				}
				
			} catch (ParseException e) {
					s_logger.log(Level.SEVERE, FIX_EDIT_RATE_BEFORE_FORWARD.getPropertyName() + " is not in MM/dd/yyyy format :" + doAudioConversionStr, e);
					
			} catch (CommandFailedException fe) {
			    s_logger.log(Level.INFO, "failed to convert " + fe.getMessage(),fe);
			} catch (Exception e){
				s_logger.log(Level.SEVERE, "failed to convert " + e.getMessage(),e);
			}
		}
	}

	//compare the clip's SIMT date and FPS with the FixEditRateBefore date:
	//if the clip date is before that date and FPS equals 59.94, the
	//audio sample rate needs to be converted.
	private void dateCheck(DbNode node, Instant doAudioConversionDate) throws PropertyNotSetException, CommandFailedException {
		
        Instant initialCheckiDate = node.properties().getInstant(PropertyKey.SIMT_DIRECT);
 		String fps = node.properties().getString(PropertyKey.FPS,"");
 		s_logger.info("RestoreAvidAssetImpl::MXFConverter clip initialCheckiDate:" + initialCheckiDate + " FIX_EDIT_RATE_BEFORE_FORWARD:" + doAudioConversionDate + " FPS=" + fps);
        
 		
 		// The clip date must be strictly before the cutoff and FPS must be exactly the string
 		// "59.94".
 		if(initialCheckiDate.before(doAudioConversionDate) && fps.equals("59.94"))
 			conversionNeeded = true;
	}
	
	//if the clip belongs to a different project than the connection's project,
	//look up the same clip by its name in the AM DB
	private DbNode clipExistenceCheck(final IRemoteDbConnection amConn, DbNode node, ProjectNode pNode)
			throws CommandFailedException {
		if(!pNode.getGUID().equals(JXDKUtilities.getProjectNode(node).getGUID())){
			
			String mobid = node.getName();
			
			node =  Util.findFMOB(amConn, mobid);
			
			if(node == null)
				throw new CommandFailedException("RestoreAvidAssetImpl::MXFConverter clip not found in AM DB id:" + mobid);
		} 
		
		return node;
	}
}
