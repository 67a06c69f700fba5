/*
 * A check-in command for restored material: it reports the server as the same one, never asks for
 * file mob binary data, and skips server name setup. calculateFileMobs lets the base class set
 * normal properties first. It then copies audio format, sample rate and bit depth from the file
 * mobs onto the master mob update, and clears the file mob update list. As a result, the check-in
 * carries master mob properties and no file mob entries.
 */
package com.dratetro.dms.archivemgr.restore;

import com.dratetro.workgroup.abplugins.commands.MasterMobInfoBulkResultGet;
import com.dratetro.workgroup.abplugins.commands.MasterMobInfoSet;
import com.dratetro.workgroup.abplugins.interfaces.AvCheckinOnlineDbCmd;
import com.dratetro.workgroup.abplugins.metadata.FileMob;
import com.dratetro.workgroup.abplugins.metadata.mob;
import com.dratetro.workgroup.abplugins.util.AvPropertyKeys;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.DbNode;
import net.nxn.JXDK.Node;
import net.nxn.JXDK.OperationVetoException;
import net.nxn.JXDK.ProjectNode;
import net.nxn.JXDK.ResponseHandler;
import net.nxn.JXDK.connection.PropertyList;

public class AvCheckinFromRestoreCmd extends AvCheckinOnlineDbCmd {

	private static final Logger s_logger = Logger.getLogger(AvCheckinFromRestoreCmd.class.getPackage().getName());
	
	/*
	 * Always treats the server as the same one.
	 */
	
	public boolean IsOnSameSSServer(String servername)
	{
		return true;
	}

	/*
	 * We do not add the binary data for media files that are currently checked-in.
	 */
	protected boolean IsFileMobBinaryNeeded(DbNode node)
	{	
		return false;
	}

	
	/**
	 * Each audio property is set only when the mob has no matching direct system attribute and
	 * pList does not hold it yet. Across several file mobs, the first audio file mob therefore
	 * wins: with file mobs at 48000 and 44100, the list gets "48000.00". Non-audio file mobs
	 * change nothing.
	 */
	protected PropertyList calculateAudioProperties(mob m, FileMob filemob, PropertyList pList) throws CommandFailedException {
        if (filemob.hasAudio()) {
            if (m.getSysAttr(AvPropertyKeys.FILEMOBFORMATDIRECT.getPropertyName()) == null && !pList.containsKey(AvPropertyKeys.AUDIO_FORMAT)) {
                s_logger.fine("AvCheckinFromRestoreCmd::calculateAudioProperties setting (" + AvPropertyKeys.AUDIO_FORMAT.getPropertyName() + "," + filemob.getAudioFormat() + ")");
                pList.put(AvPropertyKeys.AUDIO_FORMAT, filemob.getAudioFormat());
            }
            if (m.getSysAttr(AvPropertyKeys.SAMPLE_RATE_DIRECT.getPropertyName()) == null && !pList.containsKey(AvPropertyKeys.AUDIO_SR)) {
                // Locale.US gives a dot decimal separator with two places whatever the default
                // locale, so 44100.0 becomes "44100.00".
                s_logger.fine("AvCheckinFromRestoreCmd::calculateAudioProperties setting (" + AvPropertyKeys.AUDIO_SR.getPropertyName() + "," + String.format(Locale.US, "%.2f", filemob.getSampleRate()) + ")");
                pList.put(AvPropertyKeys.AUDIO_SR, String.format(Locale.US, "%.2f", filemob.getSampleRate()));
            }
            if (m.getSysAttr(AvPropertyKeys.AUDIO_BIT_DEPTH_DIRECT.getPropertyName()) == null && !pList.containsKey(AvPropertyKeys.AUDIO_BIT_DEPTH)) {
                // set sound bit depth - direct property
                s_logger.fine("AvCheckinFromRestoreCmd::calculateAudioProperties setting (" + AvPropertyKeys.AUDIO_BIT_DEPTH.getPropertyName() + "," + filemob.getAudioBitDepth() + ")");
                pList.put(AvPropertyKeys.AUDIO_BIT_DEPTH, filemob.getAudioBitDepth());
            }
        }
        return pList;
    }
	
	
    @Override
    protected List calculateFileMobs(mob m, MasterMobInfoBulkResultGet.MasterMobInfoResultGet getMMOBInfo, MasterMobInfoSet setMMOBInfo, ArrayList tempFMOBIDList) throws CommandFailedException, OperationVetoException {
        s_logger.fine("AvCheckinFromRestoreCmd::calculateFileMobs m.getFileMobs().size()=" + m.getFileMobs().size());
        // Call base class first to get proper handling of normal properties
        super.calculateFileMobs(m, getMMOBInfo, setMMOBInfo, tempFMOBIDList);

        // add mmob node properties

        PropertyList mmobPropList = setMMOBInfo.getPropertyUpdateList();

        // create a propertyList to be use for the file mobs properties

        PropertyList fileMobtoMasterMobList = new PropertyList();

        List<FileMob> fmobs = m.getFileMobs();

        // collect audio attributes from every file mob

        for (FileMob filemob : fmobs) {

            // One list is reused across the loop, which is what makes the first audio file mob's
            // values stick; it starts fresh, so the checks only see values gathered from these
            // file mobs.
            calculateAudioProperties(m, filemob, fileMobtoMasterMobList);

        }

        // Merged after the base call, so these audio values go into the update list that the base
        // call worked on.
        mmobPropList.putAll(fileMobtoMasterMobList);
        setMMOBInfo.setPropertyUpdateList(mmobPropList);

        // Empty the file mob property list
        setMMOBInfo.getFileMobInfoUpdateList();
        // Replacing the file mob info list with an empty one, together with the empty return,
        // leaves no file mob entries in the check-in.
        setMMOBInfo.setFileMobInfoUpdateList(new ArrayList<>());
        return new ArrayList<>();
    }
    
		
	/*
	 * No server name initialization is done.
	 */
	protected void initSSServerName(ProjectNode projectNode) throws CommandFailedException {
				
	}

	@Override
	protected Object executeCheckIn(ResponseHandler handler, Node node) throws CommandFailedException  , OperationVetoException {
		s_logger.fine("AvCheckinFromRestoreCmd::executeCheckIn");
		return super.executeCheckIn(handler, node);
	}
	
}
