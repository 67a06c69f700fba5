/*
 * A mutable record of one segment run of a file mob, holding an id, a segment start and count, and
 * start and end offsets. Equality, hashing and ordering all use only segmentStart and
 * segmentCount. Two instances with different ids or offsets are therefore equal, hash alike and
 * sort next to each other. Since setters can change those two fields, changing them while an
 * instance sits in a hash-based or sorted collection leaves it in the wrong place for lookups.
 */
package com.dratetro.dms.archivemgr.det;

public class FileMobSegment implements Comparable {
    private String id;
    private long startOffset;
    private long endOffset;
    private long segmentStart;
    private long segmentCount;

    public FileMobSegment(String id, long segmentStart, long segmentCount, long startOffset, long endOffset) {
        this.id = id;
        this.segmentStart = segmentStart;
        this.segmentCount = segmentCount;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
    }

    public String getID() {
        return id;
    }

    public long getStartOffset() {
        return startOffset;
    }

    public long getEndOffset() {
        return endOffset;
    }

    public long getSegmentStart() {
        return segmentStart;
    }

    public long getSegmentCount() {
        return segmentCount;
    }

    public void setStartOffset(long startOffset) {
        this.startOffset = startOffset;
    }

    public void setEndOffset(long endOffset) {
        this.endOffset = endOffset;
    }

    public void setSegmentStart(long segmentStart) {
        this.segmentStart = segmentStart;
    }

    public void setSegmentCount(long segmentCount) {
        this.segmentCount = segmentCount;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "id=" + id + ",segStart=" + segmentStart + ",segCount=" + segmentCount + ",startOffset=" + startOffset
                + ",endOffset=" + endOffset;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the 64-bit value into an int by XORing its high half onto its low half, the same
        // folding Long.hashCode uses; id and offsets are left out to stay consistent with equals.
        result = prime * result + (int) (segmentCount ^ (segmentCount >>> 32));
        result = prime * result + (int) (segmentStart ^ (segmentStart >>> 32));
        return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        FileMobSegment other = (FileMobSegment) obj;
        // Only segmentCount and segmentStart decide equality; id, startOffset and endOffset may
        // differ between equal objects.
        if (segmentCount != other.segmentCount) return false;
        if (segmentStart != other.segmentStart) return false;
        return true;
    }

    /* (non-Javadoc)
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(Object o) {
        // A null argument or one of another type yields 0, so it compares as equal rather than
        // throwing.
        if (o != null && o instanceof FileMobSegment) {
            FileMobSegment item = (FileMobSegment) o;
            // Orders by segmentStart first; for example start 10 sorts before start 12 whatever
            // their counts are.
            if (this.segmentStart < item.segmentStart) {
                return -1;
            } else if (this.segmentStart > item.segmentStart) {
                return 1;
            } else {
                // Ties on segmentStart fall back to segmentCount; for example start 10 with count
                // 3 against start 10 with count 5 returns -1.
                return compareToSegmentCount(item);
            }
        }
        return 0;
    }

    private int compareToSegmentCount(FileMobSegment item) {
        if (this.segmentCount < item.segmentCount) {
            return -1;
        } else if (this.segmentCount > item.segmentCount) {
            return 1;
        }
        return 0;
    }
}
