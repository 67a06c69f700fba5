/*
 * Gathers media details for a copy job by adjusting the move-media collector it extends. It
 * collects only online media and accepts file mobs from any workspace. Rendered effects are added
 * only when precompute media is to be copied.
 */
package com.dratetro.dms.copymedia;

import com.dratetro.dms.movemedia.MediaDetailCollectorEX;
import com.dratetro.workgroup.abplugins.commands.MasterMobUsage;
import com.dratetro.workgroup.abplugins.util.MediaDetailEx;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.Node;
import net.nxn.JXDK.OperationVetoException;
import net.nxn.JXDK.ResponseHandler;
import net.nxn.JXDK.filters.NodeFilter;

@SuppressWarnings("unused")
public class MediaDetailCollectorCopy extends MediaDetailCollectorEX
{
	private final static Logger s_logger=Logger.getLogger( MediaDetailCollectorCopy.class.getPackage().getName() );

	/**
	 * Chooses whether populateRenderedEffectsEx delegates to the superclass or skips rendered
	 * effects entirely.
	 */
	private boolean copyPrecomputeMedia = false;


	/**
	 * The node list and master mob filter go unchanged to the superclass.
	 */
	public MediaDetailCollectorCopy(List<Node> selNodes, NodeFilter masterMobFilter, boolean copyPrecomputeMedia)
	{
		super(selNodes, masterMobFilter);
		this.copyPrecomputeMedia=copyPrecomputeMedia;
		s_logger.log(Level.INFO, "Starting MediaDetailCollectorCopy, setting acceptOnlyOnline to true" );
		// Set after the superclass constructor has run, so that constructor itself does not see
		// the change.
		super.acceptOnlyOnline=true;//Copy Media only collects online media
	}

    //assumes a consistent workspace name from the source collection
    @Override
    protected boolean matchWorkspace(MediaDetailEx.ProfileKey profile,Node filemob) throws CommandFailedException
    {
   		//never reject on workspacename
           return true;
    }

    //rendered effects are only collected when precompute media is copied
    @Override
	protected void populateRenderedEffectsEx(ResponseHandler responseHandler,
			Map<MediaDetailEx.ProfileKey, ArrayList<MediaDetailEx.MediaDetailsItem>> profiles,
			List<MasterMobUsage.FileMobEntry> reffectFileMobsEntry)
			throws CommandFailedException, OperationVetoException {
                
                // When the flag is off, rendered effect entries are never added to the profiles
                // map.
                if(copyPrecomputeMedia) {	
                	s_logger.info("MediaDetailCollectorCopy::populateRenderedEffectsEx Use rendered effects for Copy");
                	super.populateRenderedEffectsEx(responseHandler, profiles, reffectFileMobsEntry);
                } else {
                	s_logger.info("MediaDetailCollectorCopy::populateRenderedEffectsEx Ignoring rendered effects for Copy");
                }
	}
}
