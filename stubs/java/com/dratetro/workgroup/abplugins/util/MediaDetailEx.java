// Stand-in for the asset SDK's media detail collector: for the selected clips, sorts the file mobs that match
// profiles (resolution, workspace, audio) into items, calling the hooks that collector subclasses override.
package com.dratetro.workgroup.abplugins.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.dratetro.workgroup.abplugins.commands.MasterMobInfoBulkResultGet;
import com.dratetro.workgroup.abplugins.commands.MasterMobUsage;
import com.dratetro.workgroup.abplugins.commands.SequenceBulkWalker;
import com.dratetro.workgroup.abplugins.commands.StandinMobs;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.DbNode;
import net.nxn.JXDK.Node;
import net.nxn.JXDK.OperationVetoException;
import net.nxn.JXDK.ProjectNode;
import net.nxn.JXDK.ResponseHandler;
import net.nxn.JXDK.filters.NodeFilter;

/**
 * filterItems: the selected nodes that the filter accepts are walked (getSequenceBulkWalkerResultGet,
 * SequenceBulkWalker.getMasters); for each master clip, its file mobs are checked (verifyOnlineEx) and matched
 * (matchClipsByProfile); a clip of which none is taken goes to triggerMasterClipNotMatchError; the rendered effects'
 * file mobs go to populateRenderedEffectsEx.
 */
public class MediaDetailEx
{
	/** Only file mobs whose media is online are collected. */
	protected boolean acceptOnlyOnline = true;
	private final List<Node> selectedNodes;
	private final NodeFilter nodeFilter;

	/** Which file mobs a profile asks for. */
	public static class ProfileKey
	{
		private final String resolution;
		private final String workspace;
		private final boolean audioIncluded;

		public ProfileKey(String resolution, String workspace, boolean audioIncluded)
		{
			this.resolution = resolution;
			this.workspace = workspace;
			this.audioIncluded = audioIncluded;
		}

		public String getResolution()
		{
			return resolution;
		}

		public String getWorkspace()
		{
			return workspace;
		}

		public boolean isAudioIncluded()
		{
			return audioIncluded;
		}

		@Override
		public boolean equals(Object o)
		{
			if (!(o instanceof ProfileKey))
				return false;
			ProfileKey k = (ProfileKey) o;
			return eq(resolution, k.resolution) && eq(workspace, k.workspace) && audioIncluded == k.audioIncluded;
		}

		@Override
		public int hashCode()
		{
			return (resolution != null ? resolution.hashCode() : 0) * 31 + (workspace != null ? workspace.hashCode() : 0) + (audioIncluded ? 1 : 0);
		}

		private static boolean eq(String a, String b)
		{
			return a == null ? b == null : a.equals(b);
		}

		@Override
		public String toString()
		{
			return "ProfileKey[" + resolution + "," + workspace + "," + audioIncluded + "]";
		}
	}

	/** The file mobs collected for one resolution (VCID) of a profile. */
	public static class MediaDetailsItem
	{
		private final String vcid;
		private final String resolution;
		protected List<Node> fileMobList = new ArrayList<Node>();

		public MediaDetailsItem(String vcid, String resolution)
		{
			this.vcid = vcid;
			this.resolution = resolution;
		}

		public List<Node> getFileMobsList()
		{
			return fileMobList;
		}

		public void addFileMob(Node node) throws CommandFailedException
		{
			fileMobList.add(node);
		}

		public String getDisplayName()
		{
			return resolution;
		}

		/** The ids of the collected file mobs. */
		public List<String> getIDList()
		{
			List<String> ids = new ArrayList<String>();
			for (Node n : fileMobList)
			{
				try
				{
					ids.add(n.getName());
				}
				catch (CommandFailedException e)
				{
					// a node without a readable name has no id
				}
			}
			return ids;
		}

		String getVCID()
		{
			return vcid;
		}
	}

	public MediaDetailEx(List<Node> selectedNodes, NodeFilter nodeFilter)
	{
		this.selectedNodes = selectedNodes != null ? selectedNodes : new ArrayList<Node>();
		this.nodeFilter = nodeFilter;
	}

	public void filterItems(Map<ProfileKey, ArrayList<MediaDetailsItem>> profiles) throws CommandFailedException, OperationVetoException
	{
		List<Node> nodes = new ArrayList<Node>();
		for (Node n : selectedNodes)
			if (nodeFilter == null || nodeFilter.accept(n))
				nodes.add(n);
		if (nodes.isEmpty())
			return;
		ResponseHandler handler = new ResponseHandler();
		ProjectNode project = StandinMobs.projectOf(StandinMobs.resolve(nodes.get(0)));
		SequenceBulkWalker walker = new SequenceBulkWalker();
		SequenceBulkWalker.SequenceBulkWalkerResultGet result = getSequenceBulkWalkerResultGet();
		walker.getMasters(handler, nodes, result);
		Map<String, MasterMobInfoBulkResultGet.MasterMobInfoResultGet> clips = result.getResultMap(AvConstants.AB_PROPERTY_MIME_TYPE_MASTERCLIP);
		if (clips != null)
		{
			for (MasterMobInfoBulkResultGet.MasterMobInfoResultGet clip : clips.values())
			{
				List<MasterMobUsage.FileMobEntry> entries = walker.getFiles(handler, project, Collections.singletonMap(clip.getMobId(), clip));
				Map<String, DbNode> fileMobs = new LinkedHashMap<String, DbNode>();
				verifyOnlineEx(handler, fileMobs, entries);
				if (matchClipsByProfile(profiles, new ArrayList<DbNode>(fileMobs.values()), fileMobs) == 0)
					triggerMasterClipNotMatchError(clip);
			}
		}
		Map<String, MasterMobInfoBulkResultGet.MasterMobInfoResultGet> effects = result.getResultMap(AvConstants.AB_PROPERTY_MIME_TYPE_RENDEREDEFFECT);
		if (effects != null && !effects.isEmpty())
			populateRenderedEffectsEx(handler, profiles, walker.getFiles(handler, project, effects));
	}

	protected SequenceBulkWalker.SequenceBulkWalkerResultGet getSequenceBulkWalkerResultGet()
	{
		return new SequenceBulkWalker.SequenceBulkWalkerResultGet();
	}

	/** Puts the entries' file mobs (only those online when acceptOnlyOnline) into the map, by id. */
	protected void verifyOnlineEx(ResponseHandler responseHandler, Map<String, DbNode> fileMobList, List<MasterMobUsage.FileMobEntry> fileMobsEntry)
			throws CommandFailedException, OperationVetoException
	{
		for (MasterMobUsage.FileMobEntry e : fileMobsEntry)
		{
			DbNode fm = StandinMobs.resolve(e.getFileMob());
			if (!acceptOnlyOnline || StandinMobs.isOnline(fm))
				fileMobList.put(fm.getName(), fm);
		}
	}

	/** Puts the entries' file mobs (only those online when acceptOnlyOnline) into the list. */
	protected void verifyOnline(ArrayList<DbNode> fileMobList, List<MasterMobUsage.FileMobEntry> fileMobsEntry)
	{
		for (MasterMobUsage.FileMobEntry e : fileMobsEntry)
		{
			try
			{
				DbNode fm = StandinMobs.resolve(e.getFileMob());
				if (!acceptOnlyOnline || StandinMobs.isOnline(fm))
					fileMobList.add(fm);
			}
			catch (CommandFailedException | OperationVetoException ex)
			{
				// a file mob that cannot be read is not online
			}
		}
	}

	/** Each profile's finder chooses among the clip's file mobs; those on the profile's workspace go into items. Returns the number taken. */
	protected int matchClipsByProfile(Map<ProfileKey, ArrayList<MediaDetailsItem>> profiles, List<DbNode> filemob, Map<String, DbNode> masterFileMobMap)
			throws CommandFailedException
	{
		int taken = 0;
		for (Map.Entry<ProfileKey, ArrayList<MediaDetailsItem>> entry : profiles.entrySet())
		{
			List<DbNode> result = getFinder(entry.getKey()).getResult(filemob);
			for (DbNode fm : result)
			{
				if (!matchWorkspace(entry.getKey(), fm))
					continue;
				String vcid = fm.properties().getString(AvPropertyKeys.RESOLUTIONUIDDIRECT, "0");
				String format = fm.properties().getString(AvPropertyKeys.FILEMOBFORMATDIRECT, "");
				updateMediaDetail(getMediaDetailsItem(entry.getValue(), vcid, format), fm);
				taken++;
			}
		}
		return taken;
	}

	/** The online file mobs of rendered effects go into the items of every profile whose workspace they are on. */
	protected void populateRenderedEffectsEx(ResponseHandler responseHandler, Map<ProfileKey, ArrayList<MediaDetailsItem>> profiles,
			List<MasterMobUsage.FileMobEntry> reffectFileMobsEntry) throws CommandFailedException, OperationVetoException
	{
		ArrayList<DbNode> fileMobs = new ArrayList<DbNode>();
		verifyOnline(fileMobs, reffectFileMobsEntry);
		for (Map.Entry<ProfileKey, ArrayList<MediaDetailsItem>> entry : profiles.entrySet())
			for (DbNode fm : fileMobs)
				if (matchWorkspace(entry.getKey(), fm))
				{
					String vcid = fm.properties().getString(AvPropertyKeys.RESOLUTIONUIDDIRECT, "0");
					String format = fm.properties().getString(AvPropertyKeys.FILEMOBFORMATDIRECT, "");
					updateMediaDetail(getMediaDetailsItem(entry.getValue(), vcid, format), fm);
				}
	}

	/** Highest: the best video; All: every video; any other name: the videos of that resolution. */
	protected MediaDetailUtil.MediaDetailFinder getFinder(ProfileKey profileKey)
	{
		if ("Highest".equalsIgnoreCase(profileKey.getResolution()))
			return new MediaDetailUtil.FinderForHighest(profileKey.isAudioIncluded());
		if ("All".equalsIgnoreCase(profileKey.getResolution()))
			return new MediaDetailUtil.FinderForALL(profileKey.isAudioIncluded());
		return new MediaDetailUtil.MediaDetailFinder(profileKey.getResolution(), profileKey.isAudioIncluded())
		{
		};
	}

	/** The file mob's media is on the profile's workspace (any, when the profile names none). */
	protected boolean matchWorkspace(ProfileKey profile, Node filemob) throws CommandFailedException
	{
		String wanted = profile.getWorkspace();
		if (wanted == null || wanted.length() == 0)
			return true;
		String ws = StandinMobs.workspaceOf(filemob.properties().getString(AvPropertyKeys.FILE_MOB_LOCATORDIRECT, ""));
		String w = StandinMobs.workspaceOf(wanted);
		return ws != null && ws.equalsIgnoreCase(w != null ? w : wanted);
	}

	/** The item of that VCID in the list, added if there is none. */
	protected MediaDetailsItem getMediaDetailsItem(ArrayList<MediaDetailsItem> itemList, String VCID, String format)
	{
		for (MediaDetailsItem item : itemList)
			if (item.getVCID().equals(VCID))
				return item;
		MediaDetailsItem item = new MediaDetailsItem(VCID, format);
		itemList.add(item);
		return item;
	}

	protected void updateMediaDetail(MediaDetailsItem item, Node filemob) throws CommandFailedException
	{
		item.addFileMob(filemob);
	}

	/** A clip of which no file mob matched (nothing more to do here; collectors record it). */
	protected void triggerMasterClipNotMatchError(MasterMobInfoBulkResultGet.MasterMobInfoResultGet masterMobInfoResultGet)
	{
	}
}
