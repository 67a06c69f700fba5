/*
 * Holds one file mob's id, segment, frame index filename, binary filename and duration. All of
 * these are set only through the constructor, since the class has no setters.
 */
package com.dratetro.dms.archivemgr.util;

public class FmobInfo {
    private String id;
    private String segment;
    private String frameIndexFn;
    private String binaryFn;
    private long duration;

    public FmobInfo(String id, String seg, String fi, String binaryFn, long duration) {
        this.id = id;
        this.segment = seg;
        this.frameIndexFn = fi;
        this.binaryFn = binaryFn;
        this.duration = duration;
    }

    public String getID() {
        return this.id;
    }

    public String getSegment() {
        return this.segment;
    }

    public String getFrameIndexFilename() {
        return this.frameIndexFn;
    }

    public String getBinaryFilename() {
        return this.binaryFn;
    }

    public long getDuration() {
        return this.duration;
    }

    /**
     * Duration is left out of this string, so two instances that differ only in duration print the
     * same text.
     */
    public String toString() {
        return "id=" + id + ",segment=" + segment + ",frameIndexFn=" + frameIndexFn + ",binaryFn=" + binaryFn;
    }
}
