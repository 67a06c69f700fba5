// Stand-in for the asset SDK's clip status update: recomputes the media status of a clip (or of a sequence's clips).
package com.dratetro.workgroup.abplugins.commands;

import com.dratetro.standin.Settings;

import java.util.List;

import com.dratetro.workgroup.abplugins.util.AvPropertyKeys;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.DbNode;
import net.nxn.JXDK.Node;
import net.nxn.JXDK.OperationVetoException;
import net.nxn.JXDK.ResponseHandler;

/**
 * MEDIA_STATUS becomes "online" when every file mob of the clip is online, "offline" when none is (or it has none),
 * else "partial". A file mob is online when its FILEMOBSTATUS says so and, where the media indexer may be used, its
 * media file (FILE_MOB_LOCATORDIRECT) is on the storage. A sequence gets the status of all its clips' file mobs.
 */
public class UpdateClipStatusCommand
{
	private boolean allowUseMediaIndexer = true;

	public static UpdateClipStatusCommand create() throws CommandFailedException, OperationVetoException
	{
		return new UpdateClipStatusCommand();
	}

	public void setAllowUseMediaIndexer(boolean allow) throws CommandFailedException, OperationVetoException
	{
		allowUseMediaIndexer = allow;
	}

	public void execute(ResponseHandler handler, Node node) throws CommandFailedException, OperationVetoException
	{
		DbNode top = StandinMobs.resolve(node);
		int all = 0;
		int online = 0;
		List<DbNode> masters = StandinMobs.masters(top);
		for (DbNode master : masters)
		{
			int[] counts = count(master);
			master.properties().set(AvPropertyKeys.MEDIA_STATUS, status(counts[0], counts[1]));
			all += counts[0];
			online += counts[1];
		}
		if (!masters.contains(top))
			top.properties().set(AvPropertyKeys.MEDIA_STATUS, status(all, online));
	}

	private int[] count(DbNode master) throws CommandFailedException
	{
		int all = 0;
		int online = 0;
		for (DbNode fm : StandinMobs.fileMobs(master))
		{
			all++;
			if (StandinMobs.isOnline(fm) && (!allowUseMediaIndexer || onStorage(fm)))
				online++;
		}
		return new int[] { all, online };
	}

	private static boolean onStorage(DbNode fileMob) throws CommandFailedException
	{
		String path = fileMob.properties().getString(AvPropertyKeys.FILE_MOB_LOCATORDIRECT, "");
		return path.length() > 0 && Settings.file(path).isFile();
	}

	private static String status(int all, int online)
	{
		return online == 0 ? "offline" : online == all ? "online" : "partial";
	}
}
