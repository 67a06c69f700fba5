// Stand-in for the archive plug-in's check-in into the archive-manager database: the file mobs it writes describe
// archived media (not yet archived: status "1", remote), found by their id.
package com.dratetro.workgroup.abplugins.archivemgr;

import com.dratetro.workgroup.abplugins.commands.FileMobInfoSet;
import com.dratetro.workgroup.abplugins.commands.StandinMobs;
import com.dratetro.workgroup.abplugins.interfaces.AvCheckinCmd;
import com.dratetro.workgroup.abplugins.metadata.locator;
import com.dratetro.workgroup.abplugins.metadata.mob;
import com.dratetro.workgroup.abplugins.util.AvPropertyKeys;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.OperationVetoException;
import net.nxn.JXDK.connection.PropertyList;

/**
 * An archive file mob's locator is its id and its media path is kept as FILE_MOB_ORIGINAL_FILENAME; it is remote
 * (REMOTEDIRECT "1"), an archive file (FILEMOBTYPEDIRECT "1") of an archived resolution
 * (FILEMOBARCHIVEFILEASSETRESOLUTIONDIRECT "1"), and not archived until the archive job says so (FILEMOBSTATUS "1").
 */
public abstract class AvCheckinArchiveCmd extends AvCheckinCmd
{
	@Override
	protected FileMobInfoSet calculateFileMob(mob m, locator loc, PropertyList pList) throws CommandFailedException, OperationVetoException
	{
		FileMobInfoSet set = super.calculateFileMob(m, loc, pList);
		PropertyList props = StandinMobs.propertiesOf(set);
		if (loc.getLocator() != null && loc.getLocator().length() > 0)
			props.put(AvPropertyKeys.FILE_MOB_ORIGINAL_FILENAME, loc.getLocator());
		props.put(AvPropertyKeys.FILE_MOB_LOCATORDIRECT, loc.getOutputIDString());
		props.put(AvPropertyKeys.FILEMOBSTATUS, "1");
		props.put(AvPropertyKeys.REMOTEDIRECT, "1");
		props.put(AvPropertyKeys.FILEMOBTYPEDIRECT, "1");
		props.put(AvPropertyKeys.FILEMOBARCHIVEFILEASSETRESOLUTIONDIRECT, "1");
		return set;
	}
}
