// Stand-in for the outside class com.dratetro.drservice.coverage.MIFDCoverage: finds which spans of a source's tracks
// media on the storage covers, by asking the media indexer at a URI.
package com.dratetro.drservice.coverage;

import com.dratetro.drservice.appdata.MediaTrackInfoFD;
import com.dratetro.drservice.appdata.Span;
import com.dratetro.mi.media.dto.AudioQualityDescriptor;
import com.dratetro.mi.media.dto.UmidDto;
import com.dratetro.workgroup.abplugins.util.ConvergedMediaIndexerServices;
import com.dratetro.workgroup.abplugins.util.MediaIndexerServiceFactory;
import com.dratetro.workgroup.media.FormatDescriptor;
import com.dratetro.workgroup.media.FormatDescriptorConstants;
import com.dratetro.workgroup.media.FormatDescriptorUtil;
import com.dratetro.workgroup.media.MediaDescriptor;
import com.dratetro.workgroup.media.Rational;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.nxn.JXDK.CommandFailedException;

public abstract class MIFDCoverage
{
	public enum MISupportLevel
	{
		formatDescriptor
	}

	protected static final Logger s_logger = Logger.getLogger("MIFDCoverage");

	/** The media indexer; null when none was given (then nothing is covered). */
	protected ConvergedMediaIndexerServices cmi;
	protected String MiUri;
	/** The known formats (FDList.getAll()). */
	protected Collection<FormatDescriptor> formats;

	public MIFDCoverage()
	{
		formats = Collections.emptyList();
	}

	/** uri: the media indexer URI that a project names (see MediaIndexerServiceFactory.getService(String)). */
	public MIFDCoverage(String uri, Collection<FormatDescriptor> fdlist) throws CommandFailedException, IllegalAccessException
	{
		MiUri = uri;
		formats = fdlist == null ? Collections.<FormatDescriptor> emptyList() : new ArrayList<FormatDescriptor>(fdlist);
		cmi = MediaIndexerServiceFactory.getService(uri);
		if (cmi == null)
			throw new CommandFailedException("no media indexer at " + uri);
	}

	public boolean isMISupport(MISupportLevel level)
	{
		if (cmi == null)
			return false;
		try
		{
			return level == MISupportLevel.formatDescriptor && cmi.getVersion().isFormatDescriptorInterfaceSupported();
		}
		catch (Exception e)
		{
			s_logger.log(Level.WARNING, "media indexer at " + MiUri + " did not answer", e);
			return false;
		}
	}

	/**
	 * Adds to each track's span list the spans (in frames of the track's rate) that online media of the track's
	 * source, track number, kind and format covers. A track whose source cannot be asked about gets no span.
	 */
	public Collection<? extends MediaTrackInfoFD> getMediaCoverageFD(Collection<? extends MediaTrackInfoFD> tracks)
	{
		if (cmi == null)
			return tracks;
		for (MediaTrackInfoFD track : tracks)
		{
			try
			{
				addCoverage(track);
			}
			catch (Exception e)
			{
				s_logger.log(Level.WARNING, "no coverage found for " + track, e);
			}
		}
		return tracks;
	}

	private void addCoverage(MediaTrackInfoFD track) throws Exception
	{
		UmidDto source = UmidDto.createDtoFromStringRepresentation(track.getSourceID());
		DefaultCoverageFDFilter filter = new DefaultCoverageFDFilter(findFormat(track.getFormatDescriptor()), track);
		double rate = toRate(track.getFrameRate());
		for (com.dratetro.mi.media.dto.FormatDescriptor fd : cmi.findBySrcId(Arrays.asList(source)))
		{
			MediaDescriptor md = FormatDescriptorUtil.convertMIFormatDescriptor(fd);
			if (!filter.accept(md))
				continue;
			if (fd.getAudioQualityDescriptor() != null && !matchBitRate(track, fd.getAudioQualityDescriptor()))
				continue;
			long start = toFrames(md.getLongPropertyValue("starttime.count"),
					Rational.parseRational(md.getPropertyValue(FormatDescriptorConstants.CLIP_STARTTIME_RATE)), rate);
			long duration = toFrames(md.getLongPropertyValue("duration.count"),
					Rational.parseRational(md.getPropertyValue(FormatDescriptorConstants.CLIP_DURATION_RATE)), rate);
			s_logger.info("media of file mob " + md.getFileMobID() + " covers " + start + "+" + duration + " of " + track.getSourceID());
			track.getSpanList().add(new Span(start, duration));
		}
	}

	/** The known format that text names (resolution id or name), or null. */
	protected FormatDescriptor findFormat(String text)
	{
		for (FormatDescriptor fd : formats)
			if (fd.isNamedBy(text))
				return fd;
		return null;
	}

	/** Whether audio of that quality serves the track; here any does. */
	protected boolean matchBitRate(MediaTrackInfoFD track, AudioQualityDescriptor audioQuality)
	{
		return true;
	}

	/** Frames per second of a frame rate text ("25", "29.97", "30000/1001", "23976"). */
	protected double toRate(String frameRate) throws CommandFailedException
	{
		try
		{
			return Rational.parseFrameRate(frameRate).doubleValue();
		}
		catch (RuntimeException e)
		{
			throw new CommandFailedException("not a frame rate: " + frameRate, e);
		}
	}

	/** count units of unitRate (per second) as frames of frameRate, rounded. */
	private static long toFrames(long count, Rational unitRate, double frameRate)
	{
		return Math.round(count / unitRate.doubleValue() * frameRate);
	}
}
