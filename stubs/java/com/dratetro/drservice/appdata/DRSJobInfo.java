// Stand-in for the outside class com.dratetro.drservice.appdata.DRSJobInfo: a dynamic relink job and its client. The
// stand-in service runs the job at once, in this process, on the asset database and media indexer stand-ins.
package com.dratetro.drservice.appdata;

import com.dratetro.dms.archivemgr.db.RemoteDbConnection;
import com.dratetro.drs.IDRSRelinkParameters.AllowMixedRate;
import com.dratetro.drs.IDRSRelinkParameters.AudioMode;
import com.dratetro.drs.IDRSRelinkParameters.VideoMode;
import com.dratetro.drs.parameters.AudioParameters;
import com.dratetro.drs.parameters.DRConfig;
import com.dratetro.drs.parameters.VideoParameters;
import com.dratetro.drservice.serviceapp.DRJobStatus;
import com.dratetro.mi.media.dto.AmaMode;
import com.dratetro.mi.media.dto.UmidDto;
import com.dratetro.workgroup.abplugins.util.AvPropertyKeys;
import com.dratetro.workgroup.abplugins.util.ConvergedMediaIndexerServices;
import com.dratetro.workgroup.abplugins.util.MediaIndexerServiceFactory;
import com.dratetro.workgroup.media.Rational;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.DbNode;
import net.nxn.JXDK.NodeProperties;
import net.nxn.JXDK.PropertyKey;

/**
 * The job logs in to the asset database on the AM host with the user and password given, finds the clip (the source
 * reference) and relinks each of its tracks (TRACKTYPEDIRCT of its file mobs: "V1", "A1", ...) to one of the file mobs
 * of that track that has media (as the project's media indexer says): video of the resolution id asked for, or the
 * largest (highest quality) or smallest (most compressed) media file; audio of the highest or lowest bit depth. When
 * mixed rates are not allowed and the clip's FPS differs from the rate asked for, no media matches. It records the
 * relinked video's format as the clip's CURRENT_VIDEO_RES, and MEDIA_STATUS "online" if every track was relinked,
 * "offline" if none was, else "partial" (the tracks without a match are made offline). The job's status is kept by
 * host, port and group id.
 */
public class DRSJobInfo
{
	private static final Logger s_logger = Logger.getLogger(DRSJobInfo.class.getName());
	private static final Map<String, DRJobStatus> JOBS = new HashMap<String, DRJobStatus>();

	private String amHostName;
	private String amUser;
	private String amPassword;
	private String sourceReference;
	private String groupID;
	private DRConfig config;

	public void setAmHostName(String amHostName)
	{
		this.amHostName = amHostName;
	}

	public void setAmUser(String amUser)
	{
		this.amUser = amUser;
	}

	public void setAmPassword(String amPassword)
	{
		this.amPassword = amPassword;
	}

	public void setSourceReference(String sourceReference)
	{
		this.sourceReference = sourceReference;
	}

	public void setGroupID(String groupID)
	{
		this.groupID = groupID;
	}

	public void setDRConfig(DRConfig config)
	{
		this.config = config;
	}

	/** Runs the job on the service at host:port; 0 = the job was taken (its outcome is in getStatus). */
	public int doRelink(String host, String port)
	{
		if (sourceReference == null || config == null)
			throw new IllegalStateException("a dynamic relink job needs a source reference and a configuration");
		DRJobStatus status;
		try
		{
			relink();
			status = new DRJobStatus(true, null);
		}
		catch (Exception e)
		{
			s_logger.info("dynamic relink of " + sourceReference + " failed: " + e);
			status = new DRJobStatus(false, e.getMessage() == null ? e.toString() : e.getMessage());
		}
		synchronized (JOBS)
		{
			JOBS.put(key(host, port), status);
		}
		return 0;
	}

	public DRJobStatus getStatus(String host, String port)
	{
		synchronized (JOBS)
		{
			DRJobStatus status = JOBS.get(key(host, port));
			return status != null ? status : new DRJobStatus(false, "no dynamic relink job " + groupID + " at " + host + ":" + port);
		}
	}

	private String key(String host, String port)
	{
		return host + ":" + port + "/" + groupID;
	}

	private void relink() throws Exception
	{
		RemoteDbConnection conn = new RemoteDbConnection();
		conn.init(amHostName, null);
		conn.login(amUser, amPassword, null);
		try
		{
			DbNode clip = conn.getProjectNode().findByMobId(sourceReference);
			if (clip == null)
				throw new CommandFailedException("clip " + sourceReference + " not found on " + amHostName);
			ConvergedMediaIndexerServices mi = MediaIndexerServiceFactory.getService(clip);
			if (mi == null)
				throw new CommandFailedException("the project of clip " + sourceReference + " has no media indexer");

			// the clip's file mobs by track, and which of them have media
			Map<String, List<DbNode>> tracks = new TreeMap<String, List<DbNode>>();
			List<UmidDto> ids = new ArrayList<UmidDto>();
			Map<UmidDto, DbNode> byId = new HashMap<UmidDto, DbNode>();
			for (DbNode fileMob : clip.getDependencies("Physical_Mob_Dependency"))
			{
				String track = fileMob.properties().getString(AvPropertyKeys.TRACKTYPEDIRCT, "");
				if (track.isEmpty())
					track = fileMob.properties().getString(AvPropertyKeys.FILE_MOB_TYPEDIRECT, "");
				if (!tracks.containsKey(track))
					tracks.put(track, new ArrayList<DbNode>());
				try
				{
					UmidDto id = UmidDto.createDtoFromStringRepresentation(fileMob.getName());
					ids.add(id);
					byId.put(id, fileMob);
				}
				catch (IllegalArgumentException e)
				{
					s_logger.info("not a file mob id: " + fileMob.getName());
				}
			}
			Map<UmidDto, Collection<String>> paths = mi.findPathByFileMobId(ids, AmaMode.NON_AMA);
			Map<DbNode, String> media = new HashMap<DbNode, String>();
			for (Map.Entry<UmidDto, Collection<String>> e : paths.entrySet())
			{
				DbNode fileMob = byId.get(e.getKey());
				media.put(fileMob, e.getValue().iterator().next());
				String track = fileMob.properties().getString(AvPropertyKeys.TRACKTYPEDIRCT, "");
				if (track.isEmpty())
					track = fileMob.properties().getString(AvPropertyKeys.FILE_MOB_TYPEDIRECT, "");
				tracks.get(track).add(fileMob);
			}

			boolean rateMatches = rateMatches(clip);
			String videoFormat = null;
			List<String> offline = new ArrayList<String>();
			for (Map.Entry<String, List<DbNode>> t : tracks.entrySet())
			{
				String track = t.getKey();
				DbNode chosen = null;
				if (track.startsWith("V"))
				{
					if (config.getVideo() == null)
						continue;
					chosen = rateMatches ? chooseVideo(t.getValue(), media, config.getVideo()) : null;
					if (chosen != null && videoFormat == null)
						videoFormat = chosen.properties().getString(AvPropertyKeys.FILEMOBFORMATDIRECT, "");
				}
				else if (track.startsWith("A"))
				{
					if (config.getAudio() == null)
						continue;
					chosen = rateMatches ? chooseAudio(t.getValue(), media, config.getAudio()) : null;
				}
				else if (rateMatches && !t.getValue().isEmpty())
					chosen = t.getValue().get(0);
				if (chosen == null)
					offline.add(track);
				else
					s_logger.info("clip " + sourceReference + " track " + track + " relinked to " + chosen.getName() + " (" + media.get(chosen) + ")");
			}
			NodeProperties p = clip.properties();
			if (videoFormat != null)
				p.set(AvPropertyKeys.CURRENT_VIDEO_RES, videoFormat);
			int linked = tracks.size() - offline.size();
			p.set(AvPropertyKeys.MEDIA_STATUS, offline.isEmpty() ? "online" : linked == 0 ? "offline" : "partial");
			if (!offline.isEmpty())
				s_logger.info("clip " + sourceReference + ": no media matches tracks " + offline + ", made offline");
		}
		finally
		{
			conn.logout();
		}
	}

	private boolean rateMatches(DbNode clip) throws CommandFailedException
	{
		if (config.getAllowMixedRate() != AllowMixedRate.No)
			return true;
		String clipRate = clip.properties().getString(PropertyKey.FPS, "");
		if (clipRate.trim().isEmpty() || config.getFrameRate() == null || config.getFrameRate().trim().isEmpty())
			return true;
		try
		{
			return Math.abs(Rational.parseFrameRate(clipRate).doubleValue() - Rational.parseFrameRate(config.getFrameRate()).doubleValue()) < 0.001;
		}
		catch (RuntimeException e)
		{
			throw new CommandFailedException("not a frame rate: " + clipRate + " or " + config.getFrameRate());
		}
	}

	private static DbNode chooseVideo(List<DbNode> candidates, Map<DbNode, String> media, VideoParameters video) throws CommandFailedException
	{
		DbNode best = null;
		for (DbNode c : candidates)
		{
			if (video.getResolutionId() != null)
			{
				if (c.properties().getString(AvPropertyKeys.RESOLUTIONUIDDIRECT, "0").trim().equals(video.getResolutionId().trim()))
					return c;
				continue;
			}
			long size = new File(media.get(c)).length();
			if (best == null || (video.getMode() == VideoMode.MostCompresses ? size < new File(media.get(best)).length()
					: size > new File(media.get(best)).length()))
				best = c;
		}
		return best;
	}

	private static DbNode chooseAudio(List<DbNode> candidates, Map<DbNode, String> media, AudioParameters audio) throws CommandFailedException
	{
		DbNode best = null;
		long bestDepth = 0;
		for (DbNode c : candidates)
		{
			long depth = bitDepth(c);
			boolean better;
			if (best == null)
				better = true;
			else if (depth != bestDepth)
				better = audio.getMode() == AudioMode.Compresses ? depth < bestDepth : depth > bestDepth;
			else
				better = audio.getMode() == AudioMode.Compresses ? new File(media.get(c)).length() < new File(media.get(best)).length()
						: new File(media.get(c)).length() > new File(media.get(best)).length();
			if (better)
			{
				best = c;
				bestDepth = depth;
			}
		}
		return best;
	}

	private static long bitDepth(DbNode fileMob) throws CommandFailedException
	{
		for (PropertyKey key : new PropertyKey[] {AvPropertyKeys.AUDIO_BIT_DEPTH_DIRECT, AvPropertyKeys.SAMPLE_SIZE_DIRECT})
		{
			try
			{
				long v = Long.parseLong(fileMob.properties().getString(key, "").trim());
				if (v > 0)
					return v;
			}
			catch (NumberFormatException e)
			{
				// not set: try the next
			}
		}
		return 0;
	}
}
