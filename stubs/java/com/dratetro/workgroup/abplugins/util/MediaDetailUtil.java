// Stand-in for the asset SDK's media detail finders: choose, among a clip's file mobs, the video of a quality
// (highest, all, or one resolution) and the audio and data tracks that go with it.
package com.dratetro.workgroup.abplugins.util;

import java.util.ArrayList;
import java.util.List;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.DbNode;

public class MediaDetailUtil
{
	/**
	 * getResult: every video file mob goes to addVideo; audio (if included) and data tracks are added when a video was
	 * taken or the clip has no video. A file mob's kind is the first letter of its track (TRACKTYPEDIRCT): V video,
	 * A audio, D data.
	 */
	public abstract static class MediaDetailFinder
	{
		public int numberOfVideo;
		protected boolean audioOnly = true;
		protected boolean audioIncluded;
		protected boolean ancillaryIncluded = true;
		/** The resolution asked for: a display name (or "Highest", "All"). */
		protected final String resolution;

		public MediaDetailFinder(String resolution, boolean audioIncluded)
		{
			this.resolution = resolution;
			this.audioIncluded = audioIncluded;
		}

		public List<DbNode> getResult(List<DbNode> filemobList) throws CommandFailedException
		{
			ArrayList<DbNode> result = new ArrayList<DbNode>();
			List<DbNode> audio = new ArrayList<DbNode>();
			List<DbNode> ancillary = new ArrayList<DbNode>();
			for (DbNode fm : filemobList)
			{
				char kind = kind(fm);
				if (kind == 'V')
				{
					audioOnly = false;
					addVideo(result, fm, null);
				}
				else if (kind == 'A')
				{
					if (audioIncluded)
						audio.add(fm);
				}
				else if (kind == 'D' && ancillaryIncluded)
				{
					ancillary.add(fm);
				}
			}
			if (numberOfVideo > 0 || audioOnly)
			{
				result.addAll(audio);
				result.addAll(ancillary);
			}
			return result;
		}

		public boolean isAudioOnly() throws CommandFailedException
		{
			return audioOnly;
		}

		/** Takes the video when its format (or the display name of its resolution) is the resolution asked for. */
		protected void addVideo(ArrayList<DbNode> result, DbNode filemob, Resolution res)
		{
			try
			{
				String format = filemob.properties().getString(AvPropertyKeys.FILEMOBFORMATDIRECT, "");
				int vcid = filemob.properties().getInt(AvPropertyKeys.RESOLUTIONUIDDIRECT, 0);
				if (format.equalsIgnoreCase(resolution) || Resolutions.fromVCID(vcid).getDisplayName().equalsIgnoreCase(resolution))
				{
					numberOfVideo++;
					result.add(filemob);
				}
			}
			catch (CommandFailedException e)
			{
				// a file mob whose properties cannot be read is not taken
			}
		}

		static char kind(DbNode filemob) throws CommandFailedException
		{
			String t = filemob.properties().getString(AvPropertyKeys.TRACKTYPEDIRCT, "");
			return t.length() > 0 ? Character.toUpperCase(t.charAt(0)) : ' ';
		}
	}

	/**
	 * The video of the best rank: a smaller rank is better (accept), videos of equal rank are all taken. The rank of a
	 * video is the place of its resolution in the resolution table (first is best); a resolution not in it ranks after
	 * all listed ones.
	 */
	public static class FinderForHighest extends MediaDetailFinder
	{
		protected int currentRanking = Integer.MAX_VALUE;

		public FinderForHighest(boolean audioIncluded)
		{
			super("Highest", audioIncluded);
		}

		@Override
		protected void addVideo(ArrayList<DbNode> result, DbNode filemob, Resolution res)
		{
			int rank = rank(filemob);
			if (accept(rank))
			{
				currentRanking = rank;
				result.clear();
				result.add(filemob);
				numberOfVideo = 1;
			}
			else if (rank == currentRanking)
			{
				result.add(filemob);
				numberOfVideo++;
			}
		}

		protected boolean accept(int rank)
		{
			return rank < currentRanking;
		}

		private static int rank(DbNode filemob)
		{
			List<Resolution> table = Resolutions.video();
			try
			{
				int vcid = filemob.properties().getInt(AvPropertyKeys.RESOLUTIONUIDDIRECT, 0);
				for (int i = 0; i < table.size(); i++)
					if (table.get(i).getVCID() == vcid)
						return i;
			}
			catch (CommandFailedException e)
			{
				// unreadable: ranks last
			}
			return table.size();
		}
	}

	/** Every video. */
	public static class FinderForALL extends MediaDetailFinder
	{
		public FinderForALL(boolean audioIncluded)
		{
			super("All", audioIncluded);
		}

		@Override
		protected void addVideo(ArrayList<DbNode> result, DbNode filemob, Resolution res)
		{
			numberOfVideo++;
			result.add(filemob);
		}
	}
}
