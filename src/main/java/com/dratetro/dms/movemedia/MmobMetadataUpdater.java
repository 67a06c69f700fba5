/*
 * Records on each master mob the workspaces that hold its media. It collects the master mobs of
 * master clips and rendered effects reachable from the given nodes, then reads the locator of each
 * of their file mobs in one bulk request. It derives a workspace name from each locator path and
 * writes the collected names back as the WORKSPACE property in one bulk update. All reads finish
 * before any write is issued, so a failing read leaves every master mob unchanged.
 */
package com.dratetro.dms.movemedia;

import com.dratetro.dms.archivemgr.util.PipeDelimitedStringSet;
import com.dratetro.dms.archivemgr.util.Util;
import com.dratetro.workgroup.abplugins.commands.FileMobInfoBulkResultGet;
import com.dratetro.workgroup.abplugins.commands.FileMobInfoGet;
import com.dratetro.workgroup.abplugins.commands.GetFileMobInfoBulkCommand;
import com.dratetro.workgroup.abplugins.commands.MasterMobInfoBulkResultGet;
import com.dratetro.workgroup.abplugins.commands.MasterMobInfoSet;
import com.dratetro.workgroup.abplugins.commands.SequenceBulkWalker;
import com.dratetro.workgroup.abplugins.commands.SetMasterMobInfoBulkCommand;
import com.dratetro.workgroup.abplugins.util.AvConstants;
import com.dratetro.workgroup.abplugins.util.AvPropertyKeys;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.FolderNode;
import net.nxn.JXDK.JXDKUtilities;
import net.nxn.JXDK.Node;
import net.nxn.JXDK.OperationVetoException;
import net.nxn.JXDK.ProjectNode;
import net.nxn.JXDK.PropertyKey;
import net.nxn.JXDK.ResponseHandler;
import net.nxn.JXDK.connection.PropertyList;

public class MmobMetadataUpdater {
    
    private final static Logger s_logger = Logger.getLogger(MmobMetadataUpdater.class.getPackage().getName());
    
    public MmobMetadataUpdater()
    {
        
    }
    
    
    /**
     * Requires a non-empty topLevelNodeList; an empty one throws before any request is made. The
     * folder is used both to find the project that the bulk commands run against and as the parent
     * of each MasterMobInfoSet.
     */
    public void execute(ResponseHandler handler, FolderNode folder, List<Node> topLevelNodeList) 
        throws CommandFailedException, OperationVetoException
    {
        s_logger.info("MmobMetadataUpdater.execute("+folder+","+topLevelNodeList.size()+")");
        
        if( topLevelNodeList.size() == 0)
            throw new CommandFailedException("topLevelNdoeList.size() == 0");
        
        // get project node
        ProjectNode project = JXDKUtilities.getProjectNode(folder);
        
        // walk the tree and get the master mobs of master clips and rendered effects
        SequenceBulkWalker sequenceBulkWalker = new SequenceBulkWalker();
        
        // The same map is returned for rendered effects and master clips, so both kinds end up in
        // one map; other mime types get null.
        SequenceBulkWalker.SequenceBulkWalkerResultGet masterClipSet = new SequenceBulkWalker.SequenceBulkWalkerResultGet()
        {
            public Map<String, MasterMobInfoBulkResultGet.MasterMobInfoResultGet> getResultMap(String mimeType)
            {
                if (mimeType.equals(AvConstants.AB_PROPERTY_MIME_TYPE_RENDEREDEFFECT) ||
                    mimeType.equals(AvConstants.AB_PROPERTY_MIME_TYPE_MASTERCLIP))
                {
                    return resultMap;
                }
                else
                {
                    return null;
                }
            }
        };
        
        sequenceBulkWalker.getMasters(handler, topLevelNodeList, masterClipSet);

        //
        // get all filemobs of all the masterclips which has been found by the sequencebulkwalker
        //
        Map<String, MasterMobInfoBulkResultGet.MasterMobInfoResultGet> resultMap = 
            masterClipSet.getResultMap(AvConstants.AB_PROPERTY_MIME_TYPE_MASTERCLIP);
        
        // resultMap, fetched with the master clip type, also holds rendered effects because both
        // types share one map; one FileMobInfoGet is queued per file mob id of every master mob.
        List<FileMobInfoGet> fileMobInfoGetList = new ArrayList<FileMobInfoGet>();
        for(Map.Entry<String, MasterMobInfoBulkResultGet.MasterMobInfoResultGet> entry: resultMap.entrySet())
        {
            MasterMobInfoBulkResultGet.MasterMobInfoResultGet mmobInfoGet = entry.getValue();
            
            List<String> filemobidList = mmobInfoGet.getFileMobs();
            for(String filemobid : filemobidList)
            {
                FileMobInfoGet fileMobInfoGet = new FileMobInfoGet(filemobid);
                fileMobInfoGetList.add(fileMobInfoGet);
            }
        }

        s_logger.info("MmobMetadataUpdater.execute, found "+fileMobInfoGetList.size()+" file mobs");
        
        // Only the locator property is requested, since the workspace name is derived from it
        // alone.
        List<PropertyKey> fileMobInfoGetPropertyList = new ArrayList<PropertyKey>();
        fileMobInfoGetPropertyList.add(AvPropertyKeys.FILE_MOB_LOCATORDIRECT);
        
        //
        // get the locators for all filemobs
        //
        GetFileMobInfoBulkCommand command = GetFileMobInfoBulkCommand.create(fileMobInfoGetList, fileMobInfoGetPropertyList);
        // One round trip fetches the locators for all file mobs, and the returned map is keyed by
        // file mob id for the lookups in the second pass.
        FileMobInfoBulkResultGet result = command.executeGetFileMobInfoBulkCommand(handler, project);
        Map<String, FileMobInfoBulkResultGet.FileMobInfoResultGet> fileMobInfoResultMap = result.getFileMobInfos();
        
        List<MasterMobInfoSet> mmobInfoSetList = new ArrayList<MasterMobInfoSet>(resultMap.size());
        
        //
        // put together the workspace string and set it to the master mob
        //

        for(Map.Entry<String, MasterMobInfoBulkResultGet.MasterMobInfoResultGet> entry: resultMap.entrySet())
        {
            MasterMobInfoBulkResultGet.MasterMobInfoResultGet mmobInfoGet = entry.getValue();
            
            List<String> filemobidList = mmobInfoGet.getFileMobs();
            // Gathers the workspace names of this master mob's file mobs; a missing locator is
            // read as an empty path before it is passed to Util.getWorkspaceFromPath.
            PipeDelimitedStringSet wsPDString = new PipeDelimitedStringSet();
            for(String filemobid : filemobidList)
            {
                FileMobInfoBulkResultGet.FileMobInfoResultGet fmobResultGet = fileMobInfoResultMap.get(filemobid);
                
                PropertyList fileMobPropertyList = fmobResultGet.getProperties();
                
                String locatorPath = fileMobPropertyList.getString(AvPropertyKeys.FILE_MOB_LOCATORDIRECT, "");
                String workspaceName = Util.getWorkspaceFromPath(locatorPath);
                s_logger.fine("MmobMetadataUpdater.execute, workspacename="+workspaceName);
                wsPDString.add(workspaceName);
            }
            
            //
            // Create master mob info
            //
            PropertyList targetNodePList = mmobInfoGet.getTargetNodePropertyList();
            // The target node's mime type is carried into the set request and defaults to an empty
            // string when absent.
            String mimeType = targetNodePList.getString(PropertyKey.MIMETYPE_FORWARD, "");
            s_logger.info("MmobMetadataUpdater.execute, set workspacename="+wsPDString.toString()+" on "+mmobInfoGet.getMobId()+", mimeType="+mimeType);
            MasterMobInfoSet mobInfoSet = new MasterMobInfoSet(folder, mmobInfoGet.getMobId(), mimeType);
            PropertyList pList = new PropertyList();
            pList.put(AvPropertyKeys.WORKSPACE, wsPDString);
            
            mobInfoSet.setPropertyUpdateList(pList);
            
            // One update is queued per master mob, matching the capacity the list was created
            // with.
            mmobInfoSetList.add(mobInfoSet);
        }
        
        //
        // Execute the set property command
        //
        SetMasterMobInfoBulkCommand setMMOBCmd = SetMasterMobInfoBulkCommand.create(mmobInfoSetList);
        // All WORKSPACE updates are applied against the project in a single bulk call.
        setMMOBCmd.executeSetMasterMobInfoBulk(handler, project);
        
    }   

}
