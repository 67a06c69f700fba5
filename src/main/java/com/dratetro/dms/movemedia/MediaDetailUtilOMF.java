/*
 * Picks which file mobs of a clip to use. Video mobs are chosen by matching a named resolution
 * label, by best or worst numeric ranking, or all at once, and audio and ancillary mobs are then
 * attached by proxy status or by an explicit audio target. The specific, highest and lowest
 * finders walk the list once, letting addVideo keep the chosen videos and update the inherited
 * numberOfVideo counter. They then append audio and ancillary mobs only when some video was chosen
 * or the audioOnly flag is still set, and any video mob clears that flag. findRankingFromDbNode
 * supplies the ranking that the highest and lowest finders compare, and the static audio helpers
 * are shared by the finders.
 */
package com.dratetro.dms.movemedia;

import com.dratetro.dms.archivemgr.ranking.ResolutionRanking;
import com.dratetro.dms.archivemgr.util.GetFileMobsCmd;
import com.dratetro.dms.archivemgr.util.Util;
import com.dratetro.workgroup.abplugins.util.AvPropertyKeys;
import com.dratetro.workgroup.abplugins.util.MediaDetailUtil;
import com.dratetro.workgroup.abplugins.util.Resolution;
import com.dratetro.workgroup.abplugins.util.Resolutions;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.DbNode;

public class MediaDetailUtilOMF {

	/**
	 * Starting ranking for FinderForLowestOMF, whose accept takes a mob only when its ranking is
	 * greater than the current one, so starting at -999999 lets a real ranking above it win on the
	 * first video.
	 */
	public static final int highestRankingItem = -999999;
	private final static Logger s_logger = Logger.getLogger(MediaDetailUtilOMF.class.getPackage().getName());


	/**
	 * Returns the ranking of a file mob's resolution, looking it up by resolution UID first and by
	 * format name if that gives 0. A failed property read is swallowed, so a mob with neither
	 * property yields 0. Example: with UID 0 the first lookup is skipped, and a format whose
	 * lookup yields 7 returns 7.
	 */
	public static int findRankingFromDbNode(DbNode filemob)
	{
		int itemRanking = 0;

		// Use resolution ID to determine ranking
		try
		{
			int VCID = filemob.properties().getInt(AvPropertyKeys.RESOLUTIONUIDDIRECT);
			if (VCID != 0)
			{
				itemRanking = ResolutionRanking.getInstance().getRanking(VCID);
			}
		}
		catch(CommandFailedException e1) { /* do nothing */ }

		// Use format name to determine ranking
		if (itemRanking == 0)
		{
			// Reached when the UID is 0, when its lookup returned 0, or when reading it failed.
			try
			{
				String format = filemob.properties().getString(AvPropertyKeys.FILEMOBFORMATDIRECT);
				itemRanking = ResolutionRanking.getInstance().getRanking(format);
			}
			catch(CommandFailedException e2) { /* do nothing */ }
		}

		return itemRanking;
	}

	/**
	 * Adds the mob to audioList when its proxy status fits targetAudio, compared ignoring case.
	 * "Proxy" takes proxy mobs, "Uncompressed" takes non-proxy mobs and "All" takes every mob,
	 * while any other value adds nothing. A missing resolution UID is read as 0 before the proxy
	 * check.
	 */
	protected static void addAudioIAS(DbNode filemob, String targetAudio, List<DbNode> audioList) throws CommandFailedException
    {
	    int VCID = filemob.properties().getInt(AvPropertyKeys.RESOLUTIONUIDDIRECT, 0);
	    // add the audio if it matches the requested target: 'Proxy', 'Uncompressed' or 'All'
	    if (GetFileMobsCmd.isProxy(VCID) && targetAudio.equalsIgnoreCase("Proxy")){
    		audioList.add(filemob);
    	}else if (!GetFileMobsCmd.isProxy(VCID) && targetAudio.equalsIgnoreCase("Uncompressed")){
    		audioList.add(filemob);
    	}else if( targetAudio.equalsIgnoreCase("All")){
    		 audioList.add(filemob);
    	}
    }

    /**
     * Chooses proxy or non-proxy audio. Once a video has been chosen, the first chosen video's
     * proxy status overrides proxyDesired so that the audio matches the video; otherwise
     * proxyDesired stands. Audio is then taken from the full allList, not from result.
     */
    protected static void handleAudioFiles(int numberOfVideo,
				             List<DbNode> result,
				             List<DbNode> allList,
				             List<DbNode> audioList,
				             boolean proxyDesired) throws CommandFailedException
    {
        boolean useProxy = proxyDesired;

        if(numberOfVideo > 0 && result.size() > 0 )
        {
            DbNode filemob = result.get(0);

            int VCID = filemob.properties().getInt(AvPropertyKeys.RESOLUTIONUIDDIRECT, 0);

            useProxy = GetFileMobsCmd.isProxy(VCID);

        }

        // should audio using the proxy or top level?
        addAudioFiles(allList, audioList, useProxy);


    }

    /**
     * Appends each audio mob of allList whose proxy status equals proxyDesired; non-audio mobs are
     * skipped.
     */
    protected static void addAudioFiles(List<DbNode> allList, List<DbNode> audioList, boolean proxyDesired) throws CommandFailedException {
        for (DbNode filemob : allList)
        {
        	int VCID = filemob.properties().getInt(AvPropertyKeys.RESOLUTIONUIDDIRECT, 0);
        	if( Util.isAudio(filemob) )
			{
				boolean proxy = GetFileMobsCmd.isProxy(VCID);

				if(( proxy && proxyDesired ) ||
				   (!proxy && !proxyDesired ) )
				{
					audioList.add(filemob);
				}
			}
        }
    }

	/**
	 * Keeps the video mobs matching the resolution label res and attaches audio and ancillary mobs
	 * to them.
	 */
	public static class FinderForSpecificOMF extends MediaDetailUtil.MediaDetailFinder
	{
		protected String res;
		protected boolean audioSelectionEnabled = true;
		protected String targetAudio = null;

		public FinderForSpecificOMF(String resolution, boolean audioIncluded, boolean audioSelectionEnabled, String targetAudio)
		{
			super(resolution,audioIncluded);
			res = resolution;
			this.audioSelectionEnabled = audioSelectionEnabled;
			this.targetAudio = targetAudio;
		}

		/**
		 * A non-empty targetAudio takes precedence over audioSelectionEnabled; with no target,
		 * disabled selection defers to the base finder's getResult.
		 */
		@Override
		public List<DbNode> getResult (List<DbNode> filemobList) throws CommandFailedException
		{
			if (targetAudio != null && targetAudio.length() >0 )
			{
				return getResultIndependentAudioSelection( filemobList);
			}else {
				if (!audioSelectionEnabled)
				{
					return super.getResult(filemobList);
				}
				else   // targeting resolution Id
				{
					return getResultAudioSelectionEnabled(filemobList);
				}
			}
		}

		/**
		 * Collects matching videos and, if ancillaryIncluded is set, ancillary mobs, then audio
		 * whose proxy status is settled by handleAudioFiles.
		 */
		protected List<DbNode> getResultAudioSelectionEnabled(List<DbNode> filemobList)throws CommandFailedException
		{
			ArrayList<DbNode> result = new ArrayList<DbNode>();
			ArrayList<DbNode> audioList = new ArrayList<DbNode>();
			ArrayList<DbNode> ancillaryList = new ArrayList<DbNode>();

			for (DbNode filemob : filemobList)
			{
				if( Util.isVideo(filemob) )
				{
					audioOnly = false;
					this.addVideo(result, filemob, null);
				}
				else if (Util.isAncillary(filemob))
				{
					if(ancillaryIncluded)
						ancillaryList.add(filemob);
				}

			}

			if(audioIncluded)
            {
                // If res names no known resolution, proxyDesired stays false and non-proxy audio
                // is taken when no video matched.
                Resolution r = Resolutions.fromPropertyName(res);

                boolean proxyDesired = false;

                if (r != null)
                    proxyDesired = GetFileMobsCmd.isProxy(r.getVCID());

                handleAudioFiles(numberOfVideo, result, filemobList, audioList, proxyDesired);

            }

            // When videos exist but none match res, result is empty and the audio and ancillary
            // mobs are dropped with them.
            if (numberOfVideo > 0 || audioOnly)
                result.addAll(audioList);

            if (numberOfVideo > 0 || audioOnly)
                result.addAll(ancillaryList);

            return result;

		}
		/**
		 * Selects videos as getResultAudioSelectionEnabled does, but picks audio by targetAudio
		 * through addAudioIAS.
		 */
		protected List<DbNode> getResultIndependentAudioSelection(List<DbNode> filemobList)throws CommandFailedException
		{
			ArrayList<DbNode> result = new ArrayList<DbNode>();
			ArrayList<DbNode> audioList = new ArrayList<DbNode>();
			ArrayList<DbNode> ancillaryList = new ArrayList<DbNode>();
			boolean hasAudio = false;

			for (DbNode filemob : filemobList)
			{
				if( Util.isVideo(filemob) )
					{
						audioOnly = false;
						this.addVideo(result, filemob, null);
					}
				else if( Util.isAudio(filemob) )
					{
						hasAudio = true;
						addAudioIAS(filemob, targetAudio, audioList );
					}
				else if (Util.isAncillary(filemob))
					{
						if(ancillaryIncluded)
							ancillaryList.add(filemob);
					}

			}
			// If the clip has audio but none of it fits an Uncompressed or Proxy target, the whole
			// selection is discarded and numberOfVideo is reset to 0, so matched videos are not
			// returned without their audio. With "All" every audio mob was added, so this branch
			// is not taken.
			if( hasAudio && (targetAudio.equalsIgnoreCase("Uncompressed") || targetAudio.equalsIgnoreCase("Proxy"))  && audioList.size() ==0 )
			{
				s_logger.info("requested uncompressed or proxy but audioList.size()=0 and hasAudio");
				numberOfVideo = 0;
				return new ArrayList<DbNode>();
			}
			if (numberOfVideo > 0 || audioOnly)
				result.addAll(audioList);

			if (numberOfVideo > 0 || audioOnly)
				result.addAll(ancillaryList);

			return result;

		}

		/**
		 * Counts and keeps a video only when Util.compareFDLabels accepts it for res.
		 */
		protected void addVideo(ArrayList<DbNode> result, DbNode filemob, Resolution notUsed)
		{
			if(Util.compareFDLabels(filemob, res))
			{
				numberOfVideo++;
				result.add(filemob);
			}
		}

	}


	/**
	 * Keeps the video mobs tied for the best ranking, where the smaller ranking number wins, and
	 * attaches audio and ancillary mobs.
	 */
	public static class FinderForHighestOMF extends MediaDetailUtil.FinderForHighest
	{

		/**
		 * Proxy preference for audio when no video was chosen; FinderForLowestOMF sets it to true.
		 */
		protected boolean proxyDesired = false;
		protected boolean audioSelectionEnabled = true;
		protected String targetAudio = null;
		public FinderForHighestOMF(boolean audioIncluded, boolean audioSelectionEnabled, String targetAudio)
		{
			super(audioIncluded);
			proxyDesired = false;
			this.audioSelectionEnabled = audioSelectionEnabled;
			this.targetAudio = targetAudio;
		}

		public List<DbNode> getResult (List<DbNode> filemobList) throws CommandFailedException
		{
			if (targetAudio != null && targetAudio.length () >0 )
			{
				return getResultIndependentAudioSelection( filemobList);
			}else {
				if( audioSelectionEnabled )
				{
					return getResultWithAudioSelectionEnabled(filemobList);
				}
				else
				{
					return getResultWithAudioSelectionDisabled(filemobList);
				}
			}
		}

		protected List<DbNode> getResultIndependentAudioSelection(List<DbNode> filemobList)throws CommandFailedException
		{
			ArrayList<DbNode> result = new ArrayList<DbNode>();
			ArrayList<DbNode> audioList = new ArrayList<DbNode>();
			ArrayList<DbNode> ancillaryList = new ArrayList<DbNode>();
			boolean hasAudio = false;

			for (DbNode filemob : filemobList)
			{
				if( Util.isVideo(filemob) )
				{
					audioOnly = false;
					this.addVideo(result, filemob, null);
				}
				else if (Util.isAudio(filemob))
				{
					hasAudio = true;
					addAudioIAS(filemob, targetAudio, audioList);
				}
				else if (Util.isAncillary(filemob))
				{
					if(ancillaryIncluded)
						ancillaryList.add(filemob);
				}
			}
			if( audioList.size() == 0 && hasAudio ==true 
					&& (targetAudio.equalsIgnoreCase("Uncompressed") || targetAudio.equalsIgnoreCase("Proxy")) ){
				numberOfVideo = 0;
				return new ArrayList<DbNode>();
			}
			if (numberOfVideo > 0 || audioOnly)
                result.addAll(audioList);

            if (numberOfVideo > 0 || audioOnly)
                result.addAll(ancillaryList);

			return result;

		}
		/**
		 * Ancillary mobs are collected here without consulting the ancillaryIncluded field, and
		 * audio proxy status follows handleAudioFiles.
		 */
		public List<DbNode> getResultWithAudioSelectionEnabled (List<DbNode> filemobList) throws CommandFailedException
		{
			boolean ancillaryIncluded = true;
			ArrayList<DbNode> result = new ArrayList<DbNode>();
			ArrayList<DbNode> audioList = new ArrayList<DbNode>();
			ArrayList<DbNode> ancillaryList = new ArrayList<DbNode>();

			for (DbNode filemob : filemobList)
			{
				if( Util.isVideo(filemob) )
				{
					audioOnly = false;
					this.addVideo(result, filemob, null);
				}
                else if (Util.isAncillary(filemob))
                {
                    ancillaryList.add(filemob);
                }
			}

			if(audioIncluded)
            {
                handleAudioFiles(numberOfVideo, result,  filemobList, audioList, proxyDesired);

            }

            if (numberOfVideo > 0 || audioOnly)
                result.addAll(audioList);

            if (numberOfVideo > 0 || audioOnly)
                result.addAll(ancillaryList);

			return result;

		}

		/**
		 * With audio selection off, any mob that is neither video nor ancillary is treated as
		 * audio and kept whenever audioIncluded is set, whatever its proxy status.
		 */
		public List<DbNode> getResultWithAudioSelectionDisabled (List<DbNode> filemobList) throws CommandFailedException
		{
			boolean ancillaryIncluded = true;
			ArrayList<DbNode> result = new ArrayList<DbNode>();
			ArrayList<DbNode> audioList = new ArrayList<DbNode>();
			ArrayList<DbNode> ancillaryList = new ArrayList<DbNode>();

			for (DbNode filemob : filemobList)
			{

				if( Util.isVideo(filemob) )
				{
					audioOnly = false;

					this.addVideo(result,filemob,null);
				}
				else if (Util.isAncillary(filemob))
				{
					ancillaryList.add(filemob);
				}
				else if(audioIncluded)
				{
					audioList.add(filemob);
				}
			}

			if (numberOfVideo > 0 || audioOnly)
                result.addAll(audioList);

            if (numberOfVideo > 0 || audioOnly)
                result.addAll(ancillaryList);

			return result;

		}

		/**
		 * Keeps the group of videos tied for the best ranking seen so far. Example in the highest
		 * finder with the current group at ranking 5: a ranking-3 video clears result to that one
		 * video with numberOfVideo 1, and a second ranking-3 video is appended, making it 2.
		 * Result holds only videos during the loop, so clearing drops just the previous group.
		 */
		protected void addVideo(ArrayList<DbNode> result, DbNode filemob, Resolution notused)
		{

			int itemRanking = findRankingFromDbNode(filemob);
			if (accept(itemRanking))
			{
				currentRanking = itemRanking;
				result.clear();
				result.add(filemob);
				numberOfVideo = 1;
			}
			else if (currentRanking == itemRanking)
			{
				result.add(filemob);
				numberOfVideo++;
			}
		}

		/**
		 * True only when itemRanking beats the current ranking; an equal ranking is handled as a
		 * tie by addVideo.
		 */
		protected boolean accept(int itemRanking)
		{
			return (currentRanking > itemRanking);
		}
	}

	/**
	 * Reverses the comparison so the largest ranking number wins, and prefers proxy audio when no
	 * video is chosen.
	 */
	public static class FinderForLowestOMF extends FinderForHighestOMF
	{
		public FinderForLowestOMF(boolean audioIncluded, boolean audioSelectionEnabled, String targetAudio)
		{
			super(audioIncluded,audioSelectionEnabled,targetAudio);
			currentRanking=highestRankingItem;
			proxyDesired = true;
		}

		@Override
		protected boolean accept(int itemRanking)
		{
			return  (currentRanking < itemRanking);
		}
	}


	/**
	 * Returns every video and ancillary mob. Audio is filtered by targetAudio when one is set and
	 * otherwise included only when audioIncluded is set, whether or not any video was found.
	 */
	public static class FinderForALLOMF extends MediaDetailUtil.FinderForALL
	{
		protected String targetAudio = null;
		public FinderForALLOMF(boolean audioIncluded,String targetAudio)
		{
			super(audioIncluded);
			this.targetAudio = targetAudio;
		}

		public List<DbNode> getResult (List<DbNode> filemobList) throws CommandFailedException
		{
			boolean ancillaryIncluded = true;
			ArrayList<DbNode> result = new ArrayList<DbNode>();

			for (DbNode filemob : filemobList)
			{
				if( Util.isVideo(filemob) )
				{
					audioOnly = false;
					this.numberOfVideo++;
					result.add(filemob);
				}
				else if (Util.isAncillary(filemob)) {
					result.add(filemob);
				}
				else if( Util.isAudio(filemob) )
				{
					if ( targetAudio != null && targetAudio.length() >0 )
						addAudioIAS(filemob, targetAudio, result);
					else {
						if(audioIncluded)
						{
							result.add(filemob);
						}
					}
				}
			}

			return result;

		}
	}

}
