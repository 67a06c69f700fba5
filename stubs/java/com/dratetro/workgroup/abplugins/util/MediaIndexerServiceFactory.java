// Stand-in for the outside class com.dratetro.workgroup.abplugins.util.MediaIndexerServiceFactory: gives the media indexer of
// a node's project. The stand-in indexer answers from the project's file mobs and the files on disk.
package com.dratetro.workgroup.abplugins.util;

import com.dratetro.mi.media.dto.AmaMode;
import com.dratetro.mi.media.dto.AudioQualityDescriptor;
import com.dratetro.mi.media.dto.DataSource;
import com.dratetro.mi.media.dto.FormatDescriptor;
import com.dratetro.mi.media.dto.UmidDto;
import com.dratetro.workgroup.media.FormatDescriptorConstants;
import com.dratetro.workgroup.media.Rational;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.DbNode;
import net.nxn.JXDK.Node;
import net.nxn.JXDK.NodeProperties;
import net.nxn.JXDK.ProjectNode;
import net.nxn.JXDK.PropertyKey;

/**
 * A project has a media indexer when its setting com.dratetro.workgroup.settings.MIConnectionURL is set; the setting's
 * value is the indexer's URI (getService(String) finds it by that URI once getService(Node) has given it).
 * A file mob has media when its locator (FILE_MOB_LOCATORDIRECT) names a file on disk (java.io.File on the locator as
 * it is; only if none exists, with '\' read as '/'). The media's path is the name under which the file exists.
 * Its master mob is the one FILEMOBAFFINITYDIRECT names (else one whose Physical_Mob_Dependency holds it).
 * Its source is the master mob's QM_SOURCE_MOBID from frame QM_OFFSET_TO_SOURCE, or else the master mob itself from
 * frame 0; its duration is the file mob's DURATION (else the master mob's), in frames of the master mob's rate
 * (FPS, else the fourth field of QM_TRACK_INFO). Mob ids are compared by value, so case does not matter.
 */
public class MediaIndexerServiceFactory
{
	private static final Logger s_logger = Logger.getLogger(MediaIndexerServiceFactory.class.getName());
	private static final PropertyKey MI_URL = PropertyKey.get("com.dratetro.workgroup.settings.MIConnectionURL");

	/** Indexers given so far, by their URI. */
	private static final Map<String, ConvergedMediaIndexerServices> BY_URI = new HashMap<String, ConvergedMediaIndexerServices>();

	/** The media indexer of the node's project, or null if the project has none. */
	public static ConvergedMediaIndexerServices getService(Node node) throws CommandFailedException
	{
		if (!(node instanceof DbNode))
			throw new CommandFailedException("not a database node: " + node);
		ProjectNode project = ((DbNode) node).getProjectNode();
		if (project == null)
			throw new CommandFailedException("node is in no project: " + node);
		String uri = project.properties().getString(MI_URL, "").trim();
		if (uri.isEmpty())
		{
			s_logger.info("project has no media indexer (" + MI_URL.getPropertyName() + " not set)");
			return null;
		}
		ConvergedMediaIndexerServices service = new ProjectIndex(project);
		synchronized (BY_URI)
		{
			BY_URI.put(uri, service);
		}
		return service;
	}

	/** The media indexer at that URI, or null if no project named it yet. */
	public static ConvergedMediaIndexerServices getService(String uri)
	{
		if (uri == null)
			return null;
		synchronized (BY_URI)
		{
			return BY_URI.get(uri.trim());
		}
	}

	/** The indexer of one project; every question reads the project and the disk afresh. */
	private static final class ProjectIndex implements ConvergedMediaIndexerServices
	{
		private final ProjectNode project;

		ProjectIndex(ProjectNode project)
		{
			this.project = project;
		}

		/** A file mob with media. */
		private static final class Media
		{
			DbNode node;
			UmidDto id;
			String path;
		}

		public Version getVersion()
		{
			return new Version()
			{
				public boolean isFormatDescriptorInterfaceSupported()
				{
					return true;
				}
			};
		}

		public Map<UmidDto, Collection<String>> findPathByFileMobId(List<UmidDto> fileMobIds, AmaMode mode) throws CommandFailedException
		{
			Map<UmidDto, Collection<String>> result = new HashMap<UmidDto, Collection<String>>();
			List<Media> all = online(mode);
			for (UmidDto id : fileMobIds)
				for (Media m : all)
					if (m.id.equals(id))
						add(result, id, m.path);
			return result;
		}

		public Map<UmidDto, Collection<DataSource>> findMediaByFileMobId(List<UmidDto> fileMobIds, AmaMode mode) throws CommandFailedException
		{
			Map<UmidDto, Collection<DataSource>> result = new HashMap<UmidDto, Collection<DataSource>>();
			List<Media> all = online(mode);
			for (UmidDto id : fileMobIds)
				for (Media m : all)
					if (m.id.equals(id))
						add(result, id, new DataSource(m.path));
			return result;
		}

		public List<FormatDescriptor> findByFmobId(List<UmidDto> fileMobIds) throws CommandFailedException
		{
			List<FormatDescriptor> result = new ArrayList<FormatDescriptor>();
			List<Media> all = online(AmaMode.NON_AMA);
			for (UmidDto id : fileMobIds)
				for (Media m : all)
					if (m.id.equals(id))
						result.add(describe(m, false));
			return result;
		}

		public List<FormatDescriptor> findBySrcId(List<UmidDto> sourceIds) throws CommandFailedException
		{
			List<FormatDescriptor> result = new ArrayList<FormatDescriptor>();
			for (Media m : online(AmaMode.NON_AMA))
			{
				FormatDescriptor fd = describe(m, true);
				if (fd == null)
					continue;
				String source = fd.getProperties().get(SOURCE_ID);
				for (UmidDto id : sourceIds)
					if (id.humanReadableString().equalsIgnoreCase(source))
						result.add(fd);
			}
			return result;
		}

		private static <T> void add(Map<UmidDto, Collection<T>> map, UmidDto key, T value)
		{
			Collection<T> c = map.get(key);
			if (c == null)
				map.put(key, c = new ArrayList<T>());
			if (!c.contains(value))
				c.add(value);
		}

		/** The file mobs of the project that have media (NON_AMA: not those linked in place). */
		private List<Media> online(AmaMode mode) throws CommandFailedException
		{
			List<Media> result = new ArrayList<Media>();
			for (DbNode node : project.allNodes())
			{
				if (!AvConstants.AB_PROPERTY_MIME_TYPE_FILEMOB.equals(node.getMimeType()))
					continue;
				NodeProperties p = node.properties();
				if (mode == AmaMode.NON_AMA && "ama".equals(p.getString(AvPropertyKeys.FILEMOBESSENCETYPE, null)))
					continue;
				String path = existingPath(p.getString(AvPropertyKeys.FILE_MOB_LOCATORDIRECT, ""));
				if (path == null)
					continue;
				Media m = new Media();
				try
				{
					m.id = UmidDto.createDtoFromStringRepresentation(node.getName());
				}
				catch (IllegalArgumentException e)
				{
					continue;
				}
				m.node = node;
				m.path = path;
				result.add(m);
			}
			return result;
		}

		private static String existingPath(String locator)
		{
			if (locator == null || locator.isEmpty())
				return null;
			if (new File(locator).isFile())
				return locator;
			String flipped = locator.replace('\\', '/');
			if (!flipped.equals(locator) && new File(flipped).isFile())
				return flipped;
			return null;
		}

		/** Property of the descriptors findBySrcId gives: the source mob id. */
		private static final String SOURCE_ID = "sourcemob.id";

		/**
		 * The descriptor of a file mob's media. withSource: also the span of its source it covers; null if that is
		 * not known.
		 */
		private FormatDescriptor describe(Media m, boolean withSource) throws CommandFailedException
		{
			NodeProperties p = m.node.properties();
			Map<String, String> props = new LinkedHashMap<String, String>();
			String track = p.getString(AvPropertyKeys.TRACKTYPEDIRCT, "");
			if (track.isEmpty())
				track = p.getString(AvPropertyKeys.FILE_MOB_TYPEDIRECT, "");
			String resolution = p.getString(AvPropertyKeys.RESOLUTIONUIDDIRECT, "0");
			String format = p.getString(AvPropertyKeys.FILEMOBFORMATDIRECT, "");
			props.put(FormatDescriptorConstants.DESCRIPTOR_TYPE.getName(), kind(track, resolution, format));
			props.put(FormatDescriptorConstants.RESOLUTION_ID.getName(), resolution);
			props.put(FormatDescriptorConstants.FORMAT_NAME.getName(), format);
			String trackNumber = track.length() > 1 ? track.substring(1).trim() : "";
			if (trackNumber.matches("[0-9]+"))
				props.put(FormatDescriptorConstants.SOURCEMOB_PHYSICALTRACKNUMBER.getName(), trackNumber);
			File file = new File(m.path);
			props.put("mediaFolder", file.getParent() == null ? "" : file.getParent());
			props.put("mediaFileName", file.getName());
			AudioQualityDescriptor audio = null;
			if (track.startsWith("A"))
			{
				long bits = number(p.getString(AvPropertyKeys.AUDIO_BIT_DEPTH_DIRECT, ""));
				if (bits <= 0)
					bits = number(p.getString(AvPropertyKeys.SAMPLE_SIZE_DIRECT, ""));
				if (bits > 0)
					audio = new AudioQualityDescriptor(bits);
			}
			if (withSource && !addSource(m, props))
				return null;
			return new FormatDescriptor(m.node.getName(), m.path, props, audio);
		}

		private static String kind(String track, String resolution, String format)
		{
			if (track.startsWith("V"))
				return com.dratetro.workgroup.media.FormatDescriptor.PICTURE;
			if (track.startsWith("A"))
				return "-4".equals(resolution.trim()) || "PCM".equalsIgnoreCase(format.trim()) ? com.dratetro.workgroup.media.FormatDescriptor.PCM
						: com.dratetro.workgroup.media.FormatDescriptor.SOUND;
			return com.dratetro.workgroup.media.FormatDescriptor.DATA;
		}

		/** Adds the source, start, duration and their rates; false if any is not known. */
		private boolean addSource(Media m, Map<String, String> props) throws CommandFailedException
		{
			if (!props.containsKey(FormatDescriptorConstants.SOURCEMOB_PHYSICALTRACKNUMBER.getName()))
				return false;
			DbNode master = master(m.node);
			if (master == null)
				return false;
			NodeProperties mp = master.properties();
			String source = mp.getString(AvPropertyKeys.QM_SOURCE_MOBID, "");
			long start = 0;
			if (source.isEmpty())
				source = master.getName();
			else
				start = Math.max(0, number(mp.getString(AvPropertyKeys.QM_OFFSET_TO_SOURCE, "0")));
			long duration = number(m.node.properties().getString(PropertyKey.DURATION, ""));
			if (duration <= 0)
				duration = number(mp.getString(PropertyKey.DURATION, ""));
			String rateText = mp.getString(PropertyKey.FPS, "");
			if (rateText.trim().isEmpty())
			{
				String[] fields = mp.getString(AvPropertyKeys.QM_TRACK_INFO, "").split(";")[0].split(",");
				rateText = fields.length >= 4 ? fields[3] : "";
			}
			Rational rate;
			try
			{
				rate = Rational.parseFrameRate(rateText);
			}
			catch (RuntimeException e)
			{
				return false;
			}
			if (duration <= 0 || rate.getNumerator() <= 0)
				return false;
			UmidDto sourceId;
			try
			{
				sourceId = UmidDto.createDtoFromStringRepresentation(source);
			}
			catch (IllegalArgumentException e)
			{
				return false;
			}
			props.put(SOURCE_ID, sourceId.humanReadableString());
			props.put("starttime.count", Long.toString(start));
			props.put("duration.count", Long.toString(duration));
			props.put(FormatDescriptorConstants.CLIP_STARTTIME_RATE.getName(), rate.toString());
			props.put(FormatDescriptorConstants.CLIP_DURATION_RATE.getName(), rate.toString());
			return true;
		}

		/** The master mob of a file mob: the one its FILEMOBAFFINITYDIRECT names, else one that depends on it. */
		private DbNode master(DbNode fileMob) throws CommandFailedException
		{
			String id = fileMob.properties().getString(AvPropertyKeys.FILEMOBAFFINITYDIRECT, "");
			DbNode master = id.isEmpty() ? null : project.findByMobId(id);
			if (master != null)
				return master;
			for (DbNode n : project.allNodes())
				if (n.getDependencies("Physical_Mob_Dependency").contains(fileMob))
					return n;
			return null;
		}

		/** The number in text, or -1. */
		private static long number(String text)
		{
			try
			{
				return Long.parseLong(text.trim());
			}
			catch (RuntimeException e)
			{
				return -1;
			}
		}
	}
}
