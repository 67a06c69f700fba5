package com.dratetro.dms.copymedia;

import com.dratetro.workgroup.abplugins.commands.MasterMobInfoBulkResultGet;
import com.dratetro.workgroup.abplugins.commands.MasterMobInfoSet;
import com.dratetro.workgroup.abplugins.interfaces.AvCheckinCmd;
import com.dratetro.workgroup.abplugins.interfaces.AvCommand;
import com.dratetro.workgroup.abplugins.metadata.FileMob;
import com.dratetro.workgroup.abplugins.metadata.mob;
import com.dratetro.workgroup.abplugins.util.AvPropertyKeys;
import com.dratetro.workgroup.abplugins.util.Resolution;
import com.dratetro.workgroup.abplugins.util.Resolutions;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.FileNode;
import net.nxn.JXDK.FolderNode;
import net.nxn.JXDK.Node;
import net.nxn.JXDK.OperationVetoException;
import net.nxn.JXDK.PropertyMap;
import net.nxn.JXDK.ResponseHandler;
import net.nxn.JXDK.connection.PropertyList;
import net.nxn.common.LocalizationHelper;

/**
 * This extends AvCheckinCmd and runs on the Destination Server to setup the
 * metadata and perform the other necessary operations before delegating to the
 * super class to perform the import.
 */

public class AvCheckinFromCopyMediaCmd extends AvCheckinCmd
{

/**
 * Logger is keyed by package name, so its level is shared with the other classes of this package.
 */
private static final Logger s_logger = Logger.getLogger (AvCheckinFromCopyMediaCmd.class.getPackage().getName()); 


private String srcHost=null;

//property for CopyServer AAF checkin time to update asset status popup when
//copy media to another location
private static final String COPY_AAF_CHECKIN_TIME = "CopyServerAAFCheckinTime";

/**
 * Constructor
 */
	public AvCheckinFromCopyMediaCmd()
	{
		super();
		//do not create sequence version for split version
		super.setCreateSequenceVersion("F");
	}
	
	

	/**
	 * Always true for copy media
	 * @return true
	 */
	public boolean IsOnSameSSServer(String servername)
	{
		return true;
	}
	
	protected PropertyList calculateAudioProperties(mob m, FileMob filemob,
			PropertyList pList) throws CommandFailedException
	{
		// Each audio property is set only when the mob has no direct attribute for it and pList
		// does not already hold it. Values already collected therefore win.
		if (filemob.hasAudio()) 
		{
			//Audio Format and Sample rate properties related with the aaf being imported
			if (m.getSysAttr(AvPropertyKeys.FILEMOBFORMATDIRECT.getPropertyName())==null && !pList.containsKey(AvPropertyKeys.AUDIO_FORMAT)) {
				s_logger.fine("AvCheckinFromCopyMediaCmd::calculateAudioProperties " + 
					"setting (" +AvPropertyKeys.AUDIO_FORMAT.getPropertyName() + "," + filemob.getAudioFormat() +")");
				pList.put(AvPropertyKeys.AUDIO_FORMAT, filemob.getAudioFormat()); 
			}
			if (m.getSysAttr(AvPropertyKeys.SAMPLE_RATE_DIRECT.getPropertyName())==null && !pList.containsKey(AvPropertyKeys.AUDIO_SR)) {
				s_logger.fine("AvCheckinFromCopyMediaCmd::calculateAudioProperties " + 
					"setting (" +AvPropertyKeys.AUDIO_SR.getPropertyName() + ","+String.format(Locale.US,"%.2f",filemob.getSampleRate())+")");
				// Locale.US with two decimals fixes the decimal point regardless of the server
				// locale, e.g. 48000 becomes "48000.00".
				pList.put(AvPropertyKeys.AUDIO_SR, String.format(Locale.US,"%.2f",filemob.getSampleRate())); 
			}
			if (m.getSysAttr(AvPropertyKeys.AUDIO_BIT_DEPTH_DIRECT.getPropertyName())==null && !pList.containsKey(AvPropertyKeys.AUDIO_BIT_DEPTH)) {
				s_logger.fine("AvCheckinFromCopyMediaCmd::calculateAudioProperties " + 
					"setting (" +AvPropertyKeys.AUDIO_BIT_DEPTH.getPropertyName() + "," + filemob.getAudioBitDepth() +")");
				pList.put(AvPropertyKeys.AUDIO_BIT_DEPTH, filemob.getAudioBitDepth()); 
			}
		}
		return pList;
	}
	
	/**
	 * File mob creation is inhibited for AvidWS copy media operation
	 * @throws OperationVetoException 
	 */
	protected List calculateFileMobs(mob m,
			MasterMobInfoBulkResultGet.MasterMobInfoResultGet getMMOBInfo,	MasterMobInfoSet setMMOBInfo, 
			ArrayList tempFMOBIDList) throws CommandFailedException, OperationVetoException
	{
		// A fresh empty list every call, so no file mobs are created for this checkin.
		return new ArrayList();
	}


	/**
	 * Collects the properties for the copy media checkin
	 */
	protected String collectProperties(mob m,
			PropertyMap targetNodePropertyList, //existing node properties to be overriden
			PropertyMap pList) // target node properties
			throws CommandFailedException
	{
		//for CopyMedia, set the source host name
		AvCommand.collectAlwaysOverrideProperty(pList, "SourceServerName", this.srcHost);
		
		//for Container, the source AAF checkin time in local time is added property 
		//to make timestamp in UI more consistent
		String currentDate=DateFormat.getDateTimeInstance().format(new Date());
		// The default locale and time zone shape this string, so its format varies with the
		// server's settings.
		s_logger.info("AvCheckinFromCopyMediaCmd::setting CopyServerAAFCheckinTime=" + currentDate);
		AvCommand.collectAlwaysOverrideProperty(pList, COPY_AAF_CHECKIN_TIME, currentDate);
		
		boolean override = false;
		FolderNode f = getContainerNode();
	    // A missing flag counts as true, i.e. override.
	    override = f.properties().getBoolean(AvPropertyKeys.OVERRIDE_METADATA_INHERIT, true);

	    s_logger.fine("AvCheckinFromNearlineCmd::CollectProperties override flag is " + override + " targetNodePropertyList=" + targetNodePropertyList);
	    
	    // With no existing node properties there is nothing to preserve, so override is forced on.
	    if (override || targetNodePropertyList == null) {
	      override = true;
	    }
	    // Must run before the property builders. It removes attributes from m, and they must
	    // already be gone when the properties are collected.
	    calculateMetadataUpdateAllowed(targetNodePropertyList, m);
	    
	    createUserProperties(m, override, targetNodePropertyList, pList);
			
	    return createSystemProperties(m, override, targetNodePropertyList, pList);

	}
	
	//re-use code from nearline restore metadata handling
	private static boolean isMobComplete(PropertyMap targetNodePropertyList)
		      throws CommandFailedException
		  {
		boolean isComplete = true;
		if (targetNodePropertyList != null) {
			// A missing key counts as complete, and so does a null map. Only the exact value "0"
			// marks a mob incomplete.
			String mobComplete = targetNodePropertyList.getString(AvPropertyKeys.MOB_COMPLETE_FORWARD, "1");
			if (mobComplete.equals("0"))
				isComplete = false;
			}
		      
		      return isComplete;
		  }
		
	/**
	 * EWC scenario, meta data override is allowed for checkin under Archive Locations.
	 * @throws CommandFailedException 
	 * Refer to AvCheckinNearlineCmd::calculateMetadataUpdateAllowed
	 */
	protected void calculateMetadataUpdateAllowed(PropertyMap targetNodePropertyList, mob m) throws CommandFailedException{
		//when restore specified file mob, it is not allowed to always update the metadata
		String result = (String)m.getAttribute('I', "metaDataUpdateAllowed");

		// The result is cached on m as the 'I' attribute metaDataUpdateAllowed. Later calls for
		// the same mob change nothing.
		if (result == null) 
		{
			//first interaction, default the setting
			result = "T";
			// With no existing node, result stays "T" and m is left unchanged.
			if (targetNodePropertyList != null) 
			{
				//structured data(EDL/OMF/AAF) is not allowed to be overriden in any case,
				//a temporary ReadOnly restriction we are bypassing until the system 
				//is more familiar with restrictions on structured data
				String inComingMetadataType = (String)m.getSysAttr("binarytype");
				// The "" default makes the length check fail when the existing node has no
				// metadata type.
				String existingMetadataType = targetNodePropertyList.getString(AvPropertyKeys.META_DATA_TYPE,"");
				//OMF EWC and nearline on same destination host, Editable converted to ReadOnly
				if(existingMetadataType.length()>0 && inComingMetadataType!=null && 
					inComingMetadataType.equals("OMF") && existingMetadataType.equals("AAF")){
					//delete the binarytype so this restore will treat "binarytype=OMF" as "binarytype=AAF"
					m.removeAttribute('S', "binarytype");
					result = "F";
				}
				//necessary checks for EWC on top of IDLM
				boolean inComingEWC="0".equals(m.getSysAttr("_OMM_MOB_COMPLETE"));
				// An incoming incomplete mob ("0") over a complete container loses its
				// completeness, duration and _QM attributes. It also blocks the metadata update.
				boolean containerEWCComplete=isMobComplete(targetNodePropertyList);
				if(containerEWCComplete && inComingEWC){
					//remove some system attributes
					m.removeAttribute('S', "_OMM_MOB_COMPLETE");
					m.removeAttribute('S', "_EWC_EXPECTED_DUR");
					m.removeAttribute('S', "Duration");
					m.removeAttribute('S', "_EWC_KNOWN_MEDIA_DUR");
					m.removeAttribute('S', "_QM_TRACK_INFO");
					m.removeAttribute('S', "_QM_OFFSET_TO_SOURCE");
					m.removeAttribute('S', "_QM_SOURCE_MOBID");
					result = "F";
				}
				//For IPV, the metadata from IPV is blocked when the mob is a WAN proxy
				//and the existing resolution is one of the IPV split-version resolutions
				if(isIPVMetadataBlocked(m, targetNodePropertyList)){
					// The IPV branch only strips attributes. It does not change result, which
					// keeps whatever the checks above set.
					s_logger.info("AvCheckinFromCopyMediaCmd::calculateMetadataUpdateAllowed removing IPV properties");
					m.removeAttribute('S', "AudioFormat");
					m.removeAttribute('S', "Duration");
					m.removeAttribute('S', "End");
					m.removeAttribute('S', "CurrentVideoResolution");
					
					m.removeAttribute('S', "MarkIN");
					m.removeAttribute('S', "MarkOUT");
					m.removeAttribute('S', "Start");
				}
			}
			// Stored value is always "T" or "F".
			m.addAttribute('I', "metaDataUpdateAllowed", result);
		}
	}

	/**
	 * Precondition: targetNodePropertyList is non-null. The only caller invokes this inside the
	 * non-null branch.
	 */
	private static boolean isIPVMetadataBlocked(mob m, PropertyMap targetNodePropertyList){
		s_logger.info("AvCheckinFromCopyMediaCmd::isIPVMetadataBlocked m.isWANProxy()=" + m.isWANProxy());
		//only WAN scenario
		if(m.isWANProxy()){
			String dbResolution=targetNodePropertyList.getString(AvPropertyKeys.CURRENT_VIDEO_RES,"");
			// Matching is by display name against the stored CURRENT_VIDEO_RES string.
			// Non-WAN-proxy mobs always return false.
			Resolution res1509 = Resolutions.fromVCID(1509);
			Resolution res1510 = Resolutions.fromVCID(1510);
			String vcid1509String=res1509.getDisplayName();
			String vcid1510String=res1510.getDisplayName();
			s_logger.info("AvCheckinFromCopyMediaCmd::isIPVMetadataBlocked dbResolution="+dbResolution+",vcid1509String="+vcid1509String+",vcid1510String="+vcid1510String);
			
			//existing resolution is one of the IPV split-version resolutions
			if(dbResolution.equals(vcid1509String) || dbResolution.equals(vcid1510String)){
				return true;
			}

		}
		return false;
	}

	@Override
	protected Object executeCheckIn(ResponseHandler handler, Node node) throws CommandFailedException, OperationVetoException {
		s_logger.fine("AvCheckinFromNearlineCmd::executeCheckIn sourceHost="+srcHost);
		// setSrcHost must be called before checkin. A null source host fails here, before the base
		// class does any work.
		if (srcHost==null) {
			String errorStr = LocalizationHelper.getString("com.dratetro.workgroup.abplugins.exception.InvalidInputParameters");
			s_logger.severe(errorStr + "sourceHost="+srcHost);
			throw new CommandFailedException(errorStr);
		}
	    return super.executeCheckIn(handler, node);
	}

	public String getSrcHost()
	{
		return srcHost;
	}



	public void setSrcHost(String srcHost)
	{
		this.srcHost = srcHost;
	}

	
	//handle the binary file override: an empty path falls back to the base class binary file
	@Override
	protected void setBinary(FileNode node, String binaryFilePath) throws CommandFailedException {
	    // Null leaves the base class binary untouched. An empty path re-applies the base class's
	    // own binary file, and any other path is used as given.
	    if (binaryFilePath != null) {
	    	s_logger.log(Level.WARNING,"setBinary binaryFilePath=" + binaryFilePath);
	    	if(binaryFilePath.length() == 0){
	    		s_logger.log(Level.WARNING,"setBinary binaryFilePath use =" + super.getBinaryFile());
	    		super.setBinary(node, super.getBinaryFile());
	    	}else{
	    		s_logger.log(Level.WARNING,"setBinary binaryFilePath use original file =" + super.getBinaryFile());
	    		super.setBinary(node, binaryFilePath);
	    	}

	    } else {
	      s_logger.fine("binary is not overridden");
	    }
	  }
}
