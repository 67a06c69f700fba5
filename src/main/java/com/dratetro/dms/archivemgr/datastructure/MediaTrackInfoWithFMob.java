/*
 * Adds a file mob ID to the track description from MediaTrackInfoFD. The seven track values go
 * straight to the parent constructor, and the ID is stored through setFmob. The static constants
 * re-expose track types from MediaTrackInfo under short names. toString prints the inherited
 * getters, the ID and the span count on one line.
 */
package com.dratetro.dms.archivemgr.datastructure;

import com.dratetro.dms.movemedia.MediaDetailUtilOMF;
import com.dratetro.drservice.appdata.MediaTrackInfo;
import com.dratetro.drservice.appdata.MediaTrackInfoFD;

import java.util.logging.Logger;

/**
 * Media track info that also carries the file mob ID.
 */
public class MediaTrackInfoWithFMob extends MediaTrackInfoFD {
    private String fmob = null;

    public static final MediaTrackInfo.TrackType PICTURE = MediaTrackInfo.TrackType.PICTURE;
    public static final MediaTrackInfo.TrackType SOUND = MediaTrackInfo.TrackType.SOUND;
    public static final MediaTrackInfo.TrackType DATA = MediaTrackInfo.TrackType.DataEssenceTrack;
    public static final MediaTrackInfo.TrackType UNKNOWN = MediaTrackInfo.TrackType.PICTURE;

    private static final Logger s_logger = Logger.getLogger(MediaDetailUtilOMF.class.getPackage().getName());

    public MediaTrackInfoWithFMob(String sourceIDString, String formatDesc, int physicalTrackNumber, MediaTrackInfo.TrackType trackKind, long offsetToSource, long length,
            String frameRate, String fmob) {
        super(sourceIDString, formatDesc, physicalTrackNumber, trackKind, offsetToSource, length, frameRate);
        // Because the ID is stored through the setter, a subclass that overrides setFmob has its
        // override run during construction.
        setFmob(fmob);
    }

    public String getFmob() {
        return fmob;
    }

    public void setFmob(String fmob) {
        this.fmob = fmob;
    }

    @Override
    public String toString() {
        return "MediaTrackInfoWithFMob{" + "sourceID=" + getSourceID() + ", fd=" + getFormatDescriptor() + ", formatDesc=" + getFormatDescriptor() + ", kind="
                + getTrackType() + ", trackID=" + getTrackID() + ", offset=" + getOffsetToSource() + ", length=" + getLength() + ", frameRate=" + getFrameRate()
                + ", fmob=" + getFmob() + ", spanList.size()=" + getSpanList().size() + '}';
    }

}
