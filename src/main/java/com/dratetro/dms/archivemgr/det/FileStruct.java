package com.dratetro.dms.archivemgr.det;

import java.util.ArrayList;

/**
 * A FileMob record with its partial-file segments. Equality and hashing use only the FileMob id,
 * so records with the same id are equal whatever their filename, segments or partition.
 */
public class FileStruct {
    /**
     * Inner class to assist in having a FileStruct object
     */
    public class FileStructSegment {
        private long startOffset;
        private long endOffset;
        private String partialFn;

        /**
         * Constructor
         * 
         * @param partialFn The partial media file name to which this segment corresponds
         * @param startOffset Offset at which the segment starts
         * @param endOffset Offset at which the segment ends
         */
        public FileStructSegment(String partialFn, long startOffset, long endOffset) {
            this.partialFn = partialFn;
            this.startOffset = startOffset;
            this.endOffset = endOffset;
        }

        // Getters
        /**
         * Returns the Start Offset
         * 
         * @return Start Offset
         */
        public long getStartOffset() {
            return this.startOffset;
        }

        /**
         * Returns the End Offset
         * 
         * @return End Offset
         */
        public long getEndOffset() {
            return this.endOffset;
        }

        /**
         * Returns the PartialFn
         * 
         * @return PartialFn
         */
        public String getPartialFn() {
            return this.partialFn;
        }

        /* (non-Javadoc)
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            String ret = "Start=" + this.startOffset + ",End=" + this.endOffset + ",PartialFn=" + this.partialFn;
            return ret;
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.lang.Object#hashCode()
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Segments are equal only when their owning FileStructs are equal (same id) and both
            // offsets match. partialFn is ignored, so segments that differ only in file name count
            // as duplicates.
            result = prime * result + getOuterType().hashCode();
            result = prime * result + (int) (endOffset ^ (endOffset >>> 32));
            result = prime * result + (int) (startOffset ^ (startOffset >>> 32));
            return result;
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null) return false;
            if (getClass() != obj.getClass()) return false;
            FileStructSegment other = (FileStructSegment) obj;
            if (!getOuterType().equals(other.getOuterType())) return false;
            if (endOffset != other.endOffset) return false;
            if (startOffset != other.startOffset) return false;
            return true;
        }

        /**
         * Returns the outer class object (i.e. FileStruct)
         * 
         * @return The outer class object (i.e. FileStruct)
         */
        private FileStruct getOuterType() {
            return FileStruct.this;
        }
    }

    private String id; // FileMob ID
    private String resolution;
    private String filename; // path to the file
    private ArrayList<FileStructSegment> segments;
    private String mmobId; // id of the associated MasterMob
    private String partition;

    /**
     * Constructor
     * 
     * @param id FileMob ID
     */
    public FileStruct(String id) {
        // Partition stays null here, while the other string fields start empty, so toString shows
        // "partition=null".
        this.id = id;
        this.filename = "";
        this.resolution = "";
        this.mmobId = "";
        this.segments = new ArrayList<FileStructSegment>();
    }

    /**
     * Constructor
     * 
     * @param id FileMob ID
     * @param filename Path to the file
     * @param resolution Resolution of the file
     * @param mmobId ID of the associated MasterMob
     * @param partition Partition associated to this object
     */
    public FileStruct(String id, String filename, String resolution, String mmobId, String partition) {
        this.id = id;
        this.filename = filename;
        this.resolution = resolution;
        this.mmobId = mmobId;
        this.partition = partition;
        this.segments = new ArrayList<FileStructSegment>();
    }

    // Getters
    /**
     * Returns the id
     * 
     * @return FileMob Id
     */
    public String getID() {
        return this.id;
    }

    /**
     * Returns the file path
     * 
     * @return Path to the file
     */
    public String getFn() {
        return this.filename;
    }

    /**
     * Returns the resolution
     * 
     * @return Resolution of the file
     */
    public String getResolution() {
        return this.resolution;
    }

    /**
     * Set the resolution
     * 
     * @param resolution Resolution
     */
    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    /**
     * Returns the id of the associated MasterMob
     * 
     * @return MasterMob Id
     */
    public String getMMOBID() {
        return this.mmobId;
    }

    /**
     * Get the associated partition
     * 
     * @return partition
     */
    public String getPartition() {
        return this.partition;
    }

    /**
     * Set the associated partition
     * 
     * @param partition Partition
     */
    public void setPartition(String partition) {
        this.partition = partition;
    }

    /**
     * Return the ArrayList of FileStructSegment
     * 
     * @return ArrayList of segments
     */
    public ArrayList<FileStructSegment> getSegments() {
        // Returns the live list, not a copy, so caller changes alter this object.
        return this.segments;
    };

    /**
     * Set the ArrayList of FileStructSegment
     * 
     * @param segments ArrayList of segments
     */
    public void setSegments(ArrayList<FileStructSegment> segments) {
        // Stores the given reference as is. A null list makes addSegment and containSegment throw
        // NullPointerException.
        this.segments = segments;
    };

    /**
     * Adds a segment object to this object's ArrayList of segments
     * 
     * @param seg The segment to add
     */
    public void addSegment(FileStructSegment seg) {
        // Duplicates are accepted. Check containSegment first if they must be avoided.
        this.segments.add(seg);
    }

    /**
     * Searches for a segment object in this object's ArrayList of segments
     * 
     * @param seg The segment to look for
     * @return True if the segment is found, false otherwise
     */
    public boolean containSegment(FileStructSegment seg) {
        // Linear scan using FileStructSegment.equals, so it matches on owner id and offsets only.
        return this.segments.contains(seg);
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        String ret = "id=" + this.id + ",fn=" + this.filename + ",resolution=" + this.resolution + ",mmobId=" + this.mmobId
                + ",partition=" + this.partition + ",segments=" + this.segments;
        return ret;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null id hashes to 0, and two records with null ids are equal.
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        FileStruct other = (FileStruct) obj;
        if (id == null) {
            if (other.id != null) return false;
        } else if (!id.equals(other.id)) return false;
        return true;
    }
}
