/*
 * A check-in command that turns a metadata file into mobs and prepares master mob updates for
 * them. parseXML extracts XML from the file, rewrites it using the file-mob-ID-to-path map given
 * by setFmobIDPathMap, and parses the result into mobs; the map is empty unless that setter is
 * called first. calculateFileMobs builds one file mob info entry per file mob that has a type
 * string, and merges resolution and workspace properties into the master mob update.
 * handleReturnValues tags each non-sequence master mob node with the workspace passed to the
 * constructor and returns the first node.
 */
package com.dratetro.dms.archivemgr.restore;

import com.dratetro.workgroup.abplugins.commands.FileMobInfoSet;
import com.dratetro.workgroup.abplugins.commands.MasterMobInfoBulkResultGet;
import com.dratetro.workgroup.abplugins.commands.MasterMobInfoBulkResultSet;
import com.dratetro.workgroup.abplugins.commands.MasterMobInfoSet;
import com.dratetro.workgroup.abplugins.interfaces.AvCheckinOnlineDbCmd;
import com.dratetro.workgroup.abplugins.metadata.FileMob;
import com.dratetro.workgroup.abplugins.metadata.MetaDataExtractor;
import com.dratetro.workgroup.abplugins.metadata.locator;
import com.dratetro.workgroup.abplugins.metadata.mob;
import com.dratetro.workgroup.abplugins.metadata.xmltoMob;
import com.dratetro.workgroup.abplugins.util.AvConstants;
import com.dratetro.workgroup.abplugins.util.AvPropertyKeys;
import com.dratetro.workgroup.abplugins.util.AvUtil;
import com.dratetro.workgroup.abplugins.util.Resolutions;
import com.dratetro.workgroup.abplugins.util.WorkspaceNodeAttribute;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.DbNode;
import net.nxn.JXDK.FileNode;
import net.nxn.JXDK.OperationVetoException;
import net.nxn.JXDK.connection.PropertyList;

public class AvCheckinFolderWG4Cmd extends AvCheckinOnlineDbCmd {
    private static final Logger s_logger = Logger.getLogger(AvCheckinFolderWG4Cmd.class.getPackage().getName());
    private String nonUNCWorkspace = "";
    /**
     * Starts empty so modifyXML works without a setter call. setFmobIDPathMap stores the caller's
     * map itself, so later changes the caller makes to that map are seen here.
     */
    private Map<String, String> fmobIDPathMap = new HashMap<String, String>();
    
    /**
     * Static, so one extractor serves every instance of this command.
     */
    private static final MetaDataExtractor metadataExtractor = new MetaDataExtractor();
    public AvCheckinFolderWG4Cmd(String nonUNCWorkspace) {
        this.nonUNCWorkspace = nonUNCWorkspace;
    }

    public void setFmobIDPathMap(Map<String, String> fmobIDPathMap) {
        this.fmobIDPathMap = fmobIDPathMap;
    }

    protected String modifyXML(String xml) {
        // apply the fmobID to source file translations
        OMFLicensableXMLAdaptor adaptor = OMFLicensableXMLAdaptor.getInstance();
        // The map is set just before execute so that this command's translations are the ones
        // applied to this XML.
        adaptor.setTranslationMap(fmobIDPathMap);
        return adaptor.execute(xml);
    }

    /*
     * Preprocess the xml before parsing it into mobs.
     */
    protected ArrayList parseXML(String fileName) throws CommandFailedException {

        String xml = null;
        try {
            // Any IOException while reading is wrapped in a CommandFailedException, so callers
            // only see the command's exception type.
            xml = metadataExtractor.getXmlEx(fileName, "", "");
        } catch (IOException e) {
            throw new CommandFailedException(e);
        }
        s_logger.info("AvCheckinFolderWG4Cmd::parseXML orig xml=" + xml);

        // modify xml before handing it to the parser

        String modifiedXml = modifyXML(xml);
        s_logger.info("AvCheckinFolderWG4Cmd::parseXML modified xml=" + modifiedXml);
        xmltoMob parser = new xmltoMob(getProjectNode(), this);
        // The modified XML is parsed, not the original, so the translated values are what end up
        // in the mobs.
        return parser.parseMobs(new StringReader(modifiedXml));
    }

    private static final String LOCR_ID = "locr id=";
    private static final String NETL_ID = "netlocator=";

    /**
     * Builds the file mob info list for the master mob and copies the
     * collected properties onto the master mob.
     */
    @Override
    protected List calculateFileMobs(mob m, MasterMobInfoBulkResultGet.MasterMobInfoResultGet getMMOBInfo, MasterMobInfoSet setMMOBInfo, ArrayList tempFMOBIDList) throws CommandFailedException, OperationVetoException {

        s_logger.log(Level.FINE, "AvCheckinFolderWG4Cmd::calculateFileMobs(" + getMMOBInfo + "," + m + "," + setMMOBInfo + ')');
        // list for FileMobInfo for transfer to AB

        List<FileMobInfoSet> fmobInfoList = new ArrayList<FileMobInfoSet>();
        List<String> fmobIDList = new ArrayList<String>();
        // A mob with no file mobs returns an empty list and leaves setMMOBInfo and tempFMOBIDList
        // untouched.
        if (m.hasFileMobs()) {

            // Attributes at the mMOB level

            PropertyList targetNodePropertyList = getMMOBInfo.getTargetNodePropertyList();

            Set<String> workspaces = new HashSet<String>();
            // Workspaces start from the mob itself and, when a target node exists, are joined with
            // the ones already on it, so the union is what gets written back.
            workspaces.addAll(AvUtil.toWorkspaceSet(m));
            
            // Stays empty when there is no target node, and in that case the empty value is what
            // gets written later.
            String currentVideoResolution = "";
            if (null != targetNodePropertyList) {
            	// Need to propagate any changes to Current-Video-Resolution back up.
                currentVideoResolution = targetNodePropertyList.getString(AvPropertyKeys.CURRENT_VIDEO_RES,"");
                workspaces.addAll(WorkspaceNodeAttribute.getInstance().get(targetNodePropertyList, Collections.<String>emptySet()));
            }
            PropertyList resolutionList = new PropertyList();

            List<FileMob> fmobs = m.getFileMobs();

            for (FileMob fmob : fmobs) {
                String fmobid = fmob.getUID();
                String fmobLocr = fmob.getLocator();
                String fmobName = fmob.getName();

                // Only file mobs with a type string are handled.
                String fmobType = "";
                // A file mob with an empty type string is skipped and contributes neither an info
                // entry nor an ID.
                if (fmob.getTypeString().length() > 0) {
                    fmobType = fmob.getTypeString();
                    // Uses only the first VCID and the first format, so each typed file mob must
                    // have at least one of each. The VCID is mapped to a resolution, and that
                    // resolution's UID is kept as a decimal string.
                    String fmobResolutionUID = Integer.toString(Resolutions.fromVCID(((Integer) fmob.getVCIDs().get(0)).intValue()).getUID());
                    String fmobFormat = (String) fmob.getFormats().get(0);
                    String fmobSize = Long.toString(fmob.getSize());
                    String fmobSampleRate = Float.toString(fmob.getSampleRate());
                    String fmobSampleSize = Integer.toString(fmob.getSampleSize());
                    String fmobNumOfChannel = Integer.toString(fmob.getNumberOfChannels());
                    locator loc = new locator(fmobid, fmobLocr, fmobName, fmobType, fmobResolutionUID, fmobFormat, fmobSize, fmobSampleRate, fmobSampleSize, fmobNumOfChannel);

                    // The same resolutionList is handed to every file mob, so their properties end
                    // up in one list for the master mob.
                    FileMobInfoSet fmobInfo = calculateFileMob(m, loc, resolutionList);
                    fmobInfoList.add(fmobInfo);
                    // Keep track of the fmobIDs.
                    fmobIDList.add(loc.getOutputIDString());
                }
            }

            // Nothing is written to the master mob unless at least one typed file mob was found.
            if (!fmobIDList.isEmpty()) {

                WorkspaceNodeAttribute.getInstance().set(resolutionList, workspaces);
                
                String primary = (String)m.getInternalAttr("primary");
                // With no target node, or on the primary mob, the value read from the target node
                // (or the empty string) replaces any value already in resolutionList; for example,
                // a primary mob whose target has a resolution keeps that resolution. In all other
                // cases the existing value stands. The null check comes first, so primary is only
                // compared when a target node exists.
                if(null == targetNodePropertyList || primary.equals("1")) {
                        s_logger.log(Level.FINE, "AvCheckinFolderWG4Cmd::calculateFileMobs, overriding CurrentVideoResolution to " + currentVideoResolution);
                        resolutionList.put(AvPropertyKeys.CURRENT_VIDEO_RES, currentVideoResolution);
                } else {
                        s_logger.log(Level.FINE, "AvCheckinFolderWG4Cmd::calculateFileMobs, CurrentVideoResolution is not overriden and it is " + currentVideoResolution);
                }

                // update attr list. Attributes from all the file mobs.

                PropertyList mmobPropList = setMMOBInfo.getPropertyUpdateList();
                // The merged resolution and workspace properties are added to the existing update
                // list, which is then set back on setMMOBInfo.
                mmobPropList.putAll(resolutionList);
                setMMOBInfo.setPropertyUpdateList(mmobPropList);

                // set file mob list

                setMMOBInfo.setFileMobInfoUpdateList(fmobInfoList);
                // IDs are added to the caller's list only on this path, in the same order as
                // fmobInfoList.
                tempFMOBIDList.addAll(fmobIDList);
            }
        }
        // All done
        return fmobInfoList;
    }

    // The return value handling of the AB is customized for this MOB.
    protected Object handleReturnValues(ArrayList mobList, Map setMMOBNodeMap) throws CommandFailedException {
        DbNode returnTopNode = null;

        // Mobs are visited in list order, so the node returned is the first mob's master mob node,
        // or null when mobList is empty.
        for (int i = 0; i < mobList.size(); i++) {

            mob m = (mob) mobList.get(i);
            String id = m.getID().toAAFIDString();
            MasterMobInfoBulkResultSet.MasterMobInfoResultSet mmobInfoSet = (MasterMobInfoBulkResultSet.MasterMobInfoResultSet) setMMOBNodeMap.get(id);
            if (mmobInfoSet == null) {
                // A mob with no entry in the result map stops the loop and fails the whole call.
                throw new CommandFailedException("Mob not found id =" + id);
            }
            FileNode mmobNode = (FileNode) mmobInfoSet.getReturnNode();

            // for Restored sequences DO NOT set workspace property on
            // created sequence mmobs.

            String mimeType = mmobNode.getMimeType();
                // Sequence master mobs are skipped; every other mime type gets the workspace that
                // was given to the constructor.
                if (!mimeType.equals(AvConstants.AB_PROPERTY_MIME_TYPE_SEQUENCE)) {
                    // for media mobs set the workspace property
                    s_logger.fine("patchFileMobUsage, set property on the MMOB for " + AvPropertyKeys.WORKSPACE.getPropertyName() + "=" + nonUNCWorkspace);
                    try {
                        mmobNode.properties().set(AvPropertyKeys.WORKSPACE, nonUNCWorkspace);
                    }
                    catch (Exception e) {
                        // A failed property write is logged and the loop carries on, so one node's
                        // failure does not fail the rest.
                        s_logger.log(Level.INFO, "failed to set workspace property,"+e.getMessage(),e);
                        
                    }
                }
            if (returnTopNode == null) {
                returnTopNode = mmobNode;
            }

        }

        // return the first node as the one to display.
        return returnTopNode;
    }
}
