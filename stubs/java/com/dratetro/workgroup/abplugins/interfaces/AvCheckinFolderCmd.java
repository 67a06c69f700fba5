// Stand-in for the asset SDK's check-in to a folder: checks an asset in into its project and links it into the folder.
package com.dratetro.workgroup.abplugins.interfaces;

import com.dratetro.workgroup.abplugins.commands.StandinMobs;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.DbNode;
import net.nxn.JXDK.FolderNode;
import net.nxn.JXDK.LinkNode;
import net.nxn.JXDK.OperationVetoException;
import net.nxn.JXDK.ResponseHandler;

/** New mobs are made in the project's root folder; the folder gets a link to the checked-in asset (its existing link if it has one). */
public abstract class AvCheckinFolderCmd extends AvCheckinCmd
{
	public static AvCheckinFolderCmd create() throws CommandFailedException, OperationVetoException
	{
		return new AvCheckinFolderCmd()
		{
		};
	}

	@Override
	public LinkNode execute(ResponseHandler handler, FolderNode folder) throws CommandFailedException, OperationVetoException
	{
		if (folder == null)
			throw new CommandFailedException("Invalid input parameters: no folder");
		DbNode asset = StandinMobs.resolve((DbNode) super.execute(handler, StandinMobs.projectOf(folder)));
		DbNode existing = folder.findChild(asset.getName());
		if (existing instanceof LinkNode && StandinMobs.resolve(existing) == asset)
			return (LinkNode) existing;
		return folder.createLink(asset);
	}
}
