// Stand-in for the asset SDK's XML-to-mob reader: turns the text of a stand-in "AAF" file into mobs.
package com.dratetro.workgroup.abplugins.metadata;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import com.dratetro.standin.Aaf;
import com.dratetro.workgroup.abplugins.interfaces.AvCheckinCmd;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.ProjectNode;

public class xmltoMob
{
	/** The project and the check-in that the mobs are read for (the format needs neither). */
	public xmltoMob(ProjectNode projectNode, AvCheckinCmd command)
	{
	}

	/** The mobs of the AAF text, in the file's order (the first is the asset that was checked out). */
	public ArrayList parseMobs(StringReader xml) throws CommandFailedException
	{
		ArrayList<mob> mobs = new ArrayList<mob>();
		try
		{
			for (Aaf.Mob m : Aaf.read(xml).mobs)
				mobs.add(new mob(m));
		}
		catch (IOException e)
		{
			throw new CommandFailedException("cannot read the mobs of the metadata", e);
		}
		return mobs;
	}
}
