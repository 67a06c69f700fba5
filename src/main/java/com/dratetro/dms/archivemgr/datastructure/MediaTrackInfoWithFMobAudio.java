/*
 * Audio variant of the file-mob track info that adds a bit depth. The constructor stores the bit
 * depth after the parent constructor has run, and toString appends it to the fields the parent
 * prints.
 */
package com.dratetro.dms.archivemgr.datastructure;

import com.dratetro.drservice.appdata.MediaTrackInfo;

public class MediaTrackInfoWithFMobAudio extends MediaTrackInfoWithFMob {

    /**
     * The constructor always overwrites this starting 24 with its argument, so only setBitDepth
     * changes it afterwards.
     */
    private long bitDepth = 24;

    public long getBitDepth() {
        return bitDepth;
    }

    public void setBitDepth(long bitDepth) {
        this.bitDepth = bitDepth;
    }

    public MediaTrackInfoWithFMobAudio(String sourceIDString, String formatDesc, int physicalTrackNumber, MediaTrackInfo.TrackType trackKind, long offsetToSource, long length,
            String frameRate, String fmob, long bitDepth) {
        super(sourceIDString, formatDesc, physicalTrackNumber, trackKind, offsetToSource, length, frameRate, fmob);
        this.bitDepth = bitDepth;
    }

    @Override
    public String toString() {
        return "MediaTrackInfoWithFMobAudio{" + "sourceID=" + getSourceID() + ", fd=" + getFormatDescriptor() + ", formatDesc=" + getFormatDescriptor() + ", kind="
                + getTrackType() + ", trackID=" + getTrackID() + ", offset=" + getOffsetToSource() + ", length=" + getLength() + ", frameRate=" + getFrameRate()
                + ", fmob=" + getFmob() + ", spanList.size()=" + getSpanList().size() + ",bitDepth=" + bitDepth + '}';
    }

}
