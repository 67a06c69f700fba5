/*
 * A coverage subclass that decides audio matches by bit depth. For MediaTrackInfoWithFMobAudio
 * tracks, the track's bit depth must equal the descriptor's lowest bit depth exactly, and every
 * other track type matches unconditionally.
 */
package com.dratetro.dms.archivemgr.dr;

import com.dratetro.dms.archivemgr.datastructure.MediaTrackInfoWithFMobAudio;
import com.dratetro.drservice.appdata.MediaTrackInfoFD;
import com.dratetro.drservice.coverage.MIFDCoverage;
import com.dratetro.mi.media.dto.AudioQualityDescriptor;
import com.dratetro.workgroup.media.FormatDescriptor;

import java.util.Collection;

import net.nxn.JXDK.CommandFailedException;

public class MIFDCoverageAudio extends MIFDCoverage {

    public MIFDCoverageAudio() {
        super();
    }

    public MIFDCoverageAudio(String uri, Collection<FormatDescriptor> fdlist) throws CommandFailedException,
            IllegalAccessException {
        super(uri, fdlist);
    }

    protected boolean matchBitRate(MediaTrackInfoFD mtInfo, AudioQualityDescriptor audioQualityDescr) {
        // instanceof is false for null, so a null track info returns true. For example, a 24-bit
        // track against a lowest depth of 16 returns false.
        if (mtInfo instanceof MediaTrackInfoWithFMobAudio) {
            return matchBitRateHelper(((MediaTrackInfoWithFMobAudio) mtInfo).getBitDepth(),
                    (audioQualityDescr.getLowestBitDepth()));
        } else {
            return true;
        }
    }

    /**
     * A package-visible exact-equality check; no tolerance or ordering is applied, so 16 against
     * 24 fails in either direction.
     */
    boolean matchBitRateHelper(long desired, long fromMI) {
        return desired == fromMI;
    }
}
