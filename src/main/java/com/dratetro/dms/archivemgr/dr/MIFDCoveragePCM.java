/*
 * Computes coverage spans for PCM audio tracks. For each track it asks `cmi.findBySrcId` for the
 * format descriptors of the track's source ID and keeps those that pass a `PCMCoverageFDFilter`.
 * It converts each kept descriptor's sample-based start and duration to the track's frame rate and
 * appends them as `Span`s to that track's own span list. When format descriptors are not
 * supported, or the first track is not a `MediaTrackInfoWithFMobAudio`, the superclass handles the
 * whole collection. Exceptions from the PCM path are rethrown wrapped in `RuntimeException`.
 */
package com.dratetro.dms.archivemgr.dr;

import com.dratetro.dms.archivemgr.datastructure.MediaTrackInfoWithFMobAudio;
import com.dratetro.drservice.appdata.MediaTrackInfo;
import com.dratetro.drservice.appdata.MediaTrackInfoFD;
import com.dratetro.drservice.appdata.Span;
import com.dratetro.drservice.coverage.MIFDCoverage;
import com.dratetro.mi.media.dto.UmidDto;
import com.dratetro.workgroup.media.FormatDescriptor;
import com.dratetro.workgroup.media.FormatDescriptorConstants;
import com.dratetro.workgroup.media.FormatDescriptorUtil;
import com.dratetro.workgroup.media.MediaDescriptor;
import com.dratetro.workgroup.media.Rational;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import net.nxn.JXDK.CommandFailedException;

public class MIFDCoveragePCM extends MIFDCoverageAudio {
	
    /**
     * `PCMCoverageFDFilter.checkPCM` compares a descriptor's type property against this value.
     */
    public static final String PCM_DESCRIPTOR = "pcmdescriptor";
    /**
     * Every track handled on the PCM path must carry exactly this format descriptor string, or the
     * whole call fails.
     */
    private static final String PCM_VCID = "-4";

    public MIFDCoveragePCM() {
    }
    
    public MIFDCoveragePCM(String uri, Collection<FormatDescriptor> fdlist)  throws CommandFailedException, IllegalAccessException {
        super(uri, fdlist);
    }
    
   @Override
   public Collection<? extends MediaTrackInfoFD> getMediaCoverageFD(Collection<? extends MediaTrackInfoFD> mcInfos) {
		if (!isMISupport(MIFDCoverage.MISupportLevel.formatDescriptor)) {
			s_logger.info("Media Indexer does not support format descriptor.  Use old mechanism");
			return super.getMediaCoverageFD(mcInfos);
		}
		
		try {	
			// An empty collection throws here, and the catch below rethrows it wrapped in a
			// `RuntimeException`.
			if(mcInfos.isEmpty() )
				throw new IllegalArgumentException();
	
			List<MediaTrackInfoFD> resultList = new ArrayList<MediaTrackInfoFD>();
			// The first entry decides the kind. When it is a PCM track, every track of mcInfos
			// gets its coverage and is in the result.
			MediaTrackInfo firstInfo = (MediaTrackInfo) mcInfos.iterator().next();
			
			// Only the first entry's type is tested; a later non-PCM entry reaches
			// `getMediaCoverageByMIFD_PCM` and its exception aborts the entire call, discarding
			// spans already added.
			if (firstInfo instanceof MediaTrackInfoWithFMobAudio) 
				for (MediaTrackInfoFD info : mcInfos)
					resultList.add(getMediaCoverageByMIFD_PCM(info));
			else
				return super.getMediaCoverageFD(mcInfos);
			
			return resultList;	
		}catch(Exception e) {
			throw new RuntimeException(e);	
		}
	}
   
	/**
	 * Mutates the given track by appending spans to its span list, then returns that same object
	 * rather than a copy.
	 */
	private MediaTrackInfoFD getMediaCoverageByMIFD_PCM(MediaTrackInfoFD sourceTrackInfo) {
		s_logger.info("getMediaCoverageByMIFD_PCM(" + sourceTrackInfo + ")");
		
		try {
			if (sourceTrackInfo == null)
				throw new IllegalArgumentException();
			
			if(!sourceTrackInfo.getFormatDescriptor().equals(PCM_VCID))
	            throw new IllegalArgumentException("Only PCM is supported, fd is" + sourceTrackInfo.getFormatDescriptor());
			
			// `IllegalAccessError` is an `Error`, not an `Exception`, so the catch below lets it
			// propagate unwrapped.
			if (!isMISupport(MIFDCoverage.MISupportLevel.formatDescriptor))
				throw new IllegalAccessError(MIFDCoverage.MISupportLevel.formatDescriptor + " is not supported by the MediaIndexer service : " + MiUri);
	
			UmidDto sourceID = UmidDto.createDtoFromStringRepresentation(sourceTrackInfo.getSourceID());
			
			s_logger.info("getMediaCoverageByMIFD_PCM started findBySrcId on source ID=" + sourceID.humanReadableString());
			// The lookup takes a list, so the single source ID is wrapped in a one-element list.
			List<com.dratetro.mi.media.dto.FormatDescriptor> fdListFromMI = cmi.findBySrcId(Arrays.asList(sourceID));
			s_logger.info("getMediaCoverageByMIFD_PCM findBySrcId return : " + fdListFromMI.size());
			
			if (!fdListFromMI.isEmpty()) {
	
				// Define a filter to be sure we take the correct src mobs.
				PCMCoverageFDFilter filter = new PCMCoverageFDFilter(null, sourceTrackInfo);
				
				// Matching spans are appended to the source track's span list
				List<Span> spanList = sourceTrackInfo.getSpanList();
				
				for (com.dratetro.mi.media.dto.FormatDescriptor miformatDescriptor : fdListFromMI) {
					MediaDescriptor mediaDescriptor = FormatDescriptorUtil.convertMIFormatDescriptor(miformatDescriptor);
					
					// Capture the filemob's position, duration, type and track.
					long start = mediaDescriptor.getLongPropertyValue("starttime.count"); // in the source trackmobslot rate
					// Start and duration are read before filtering only for logging; the values
					// that are kept are converted again below.
					long duration	= mediaDescriptor.getLongPropertyValue("duration.count");	
					String descType	= mediaDescriptor.getDescriptorType();
					long trackID	= mediaDescriptor.getLongPropertyValue(FormatDescriptorConstants.SOURCEMOB_PHYSICALTRACKNUMBER);
					
					mediaDescriptor.getPropertyValue("mediaFolder");
					mediaDescriptor.getPropertyValue("mediaFileName");
					
					s_logger.info("getMediaCoverageByMIFD_PCM found a filemob, start="+start+",duration="+duration+",trackID="+trackID+",type="+descType+",path="+mediaDescriptor.getLocator());
					
					// Deferred logic to see if this media descriptor applies
					if(filter.accept(mediaDescriptor)) {
						// convert start and duration to the source frame rate to match the spans.
						String startSampleRate = mediaDescriptor.getPropertyValue(FormatDescriptorConstants.CLIP_STARTTIME_RATE);
						// Start and duration carry separate rate properties, so each is parsed and
						// converted with its own rate.
						String durationSampleRate = mediaDescriptor.getPropertyValue(FormatDescriptorConstants.CLIP_DURATION_RATE);
						
						Rational sRate = Rational.parseRational(startSampleRate);
						Rational dRate = Rational.parseRational(durationSampleRate);
						
						// Example: start 96000 at rate 48000/1 with a frame rate of 25.0 becomes
						// 96000 / 48000 * 25 = 50 frames.
						start	= toFrameBasedPosition(start, sRate, toRate(sourceTrackInfo.getFrameRate()));
						duration	= toFrameBasedPosition(duration, dRate, toRate(sourceTrackInfo.getFrameRate()));
						
						s_logger.info("match found, start="+ start + ", duration="+duration);
						// Spans are appended in the order the indexer returns descriptors, with no
						// merging or removal of duplicates.
						spanList.add(new Span(start, duration));
					}
				}
			}
			
			return sourceTrackInfo;
		}catch(Exception e) {
			throw new RuntimeException(e);
		}
	}
    
	/**
	 * Divides position by samples per second to get seconds, then multiplies by `rate`; for
	 * example, 1001 samples at 48000/1 and rate 25 gives 0.5213, which rounds to 1. A zero
	 * numerator makes `samples` 0, so a positive position becomes infinity and `Math.round`
	 * returns `Long.MAX_VALUE`.
	 */
	private static long toFrameBasedPosition(long position, Rational samplerate, double rate) {
		// sample rate as samples per second
		double samples = (double)samplerate.getNumerator()/(double)samplerate.getDenominator();
		// convert samples to frames at specified rate
		double result = position/samples;
		result *= rate;
		
		return Math.round(result);
	}
}
