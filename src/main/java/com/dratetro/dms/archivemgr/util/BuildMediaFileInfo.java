/*
 * Mutable value object that gathers the inputs for building one media file entry. It holds IDs,
 * file names, video and audio parameters, track type, mmobIn, mmobCount and start offset, the
 * frame-index, raw and metadata files, a segment, a video format and a partition. Numeric values
 * are held as strings and pass through unchanged, with no parsing or range check. Every field
 * except the segment has a setter, so callers can change details after construction.
 */
package com.dratetro.dms.archivemgr.util;

import com.dratetro.dms.archivemgr.det.FileMobSegment;

public class BuildMediaFileInfo 
{
	private String mmobid;
	private String filemobid;
	private String filemobFn;
	private String videoResolution;
	private String audioSampleRate;
	private String audioSampleSize;
	private String trackType;
	private String mmobIn;
	/**
	 * mmobIn, mmobCount and startOffset are kept as text; any conversion to numbers is up to the
	 * code that reads them.
	 */
	private String mmobCount;
	private String startOffset;
	private String fiFilename;
	private String rawFile;
	private String metadataFile;
	private FileMobSegment seg;
	private String fakeTrackFilename;  // this is to create fake filemob
	private String videoFormat;
	private String partition;
	/**
	 * Starts false in the constructor; only setRewrapped changes it.
	 */
	private boolean isRewrapped;
	
	/**
	 * Takes every field except metadataFile and the rewrapped flag, in the order the fields are
	 * declared; each string argument is stored exactly as given, null included.
	 */
	public BuildMediaFileInfo(String mmobid, String filemobid, String filemobFn, String videoResolution,
						  String audioSampleRate, String audioSampleSize, String trackType, 
						  String mmobIn, String mmobCount, String startOffset, 
						  String fiFilename, String rawFile, FileMobSegment seg, String fakeTrackFilename,
						  String videoFormat, String partition)
	{
		super();
		this.mmobid = mmobid;
		this.filemobid = filemobid;
		this.filemobFn = filemobFn;
		this.videoResolution = videoResolution;
		this.audioSampleRate = audioSampleRate;
		this.audioSampleSize = audioSampleSize;
		this.trackType = trackType;
		this.mmobIn = mmobIn;
		this.mmobCount = mmobCount;
		this.startOffset = startOffset;
		this.fiFilename = fiFilename;
		this.rawFile = rawFile;
		this.seg = seg;
		this.fakeTrackFilename = fakeTrackFilename;
		this.videoFormat = videoFormat;
		this.partition = partition;
		this.isRewrapped = false;
		// metadataFile is not a constructor argument; it starts as an empty string rather than
		// null and changes only through setMetadataFile.
		this.metadataFile = "";
	}
	
	public String getAudioSampleRate() {
		return audioSampleRate;
	}

	public void setAudioSampleRate(String audioSampleRate) {
		this.audioSampleRate = audioSampleRate;
	}

	public String getAudioSampleSize() {
		return audioSampleSize;
	}

	public void setAudioSampleSize(String audioSampleSize) {
		this.audioSampleSize = audioSampleSize;
	}

	public String getFiFilename() {
		return fiFilename;
	}

	public void setFiFilename(String fiFilename) {
		this.fiFilename = fiFilename;
	}

	public String getFilemobid() {
		return filemobid;
	}

	public void setFilemobid(String filemobid) {
		this.filemobid = filemobid;
	}

	public String getMetadataFile() {
		return metadataFile;
	}

	public void setMetadataFile(String metadataFile) {
		this.metadataFile = metadataFile;
	}

	public String getMmobCount() {
		return mmobCount;
	}

	public void setMmobCount(String mmobCount) {
		this.mmobCount = mmobCount;
	}

	public String getMmobid() {
		return mmobid;
	}

	public void setMmobid(String mmobid) {
		this.mmobid = mmobid;
	}

	public String getMmobIn() {
		return mmobIn;
	}

	public void setMmobIn(String mmobIn) {
		this.mmobIn = mmobIn;
	}

	public String getRawFile() {
		return rawFile;
	}

	public void setRawFile(String rawFile) {
		this.rawFile = rawFile;
	}

	public String getStartOffset() {
		return startOffset;
	}

	public void setStartOffset(String startOffset) {
		this.startOffset = startOffset;
	}

	public String getTrackType() {
		return trackType;
	}

	public void setTrackType(String trackType) {
		this.trackType = trackType;
	}

	public String getVideoResolution() {
		return videoResolution;
	}

	public void setVideoResolution(String videoResolution) {
		this.videoResolution = videoResolution;
	}

	public String getFilemobFn() {
		return filemobFn;
	}

	public void setFilemobFn(String filemobFn) {
		this.filemobFn = filemobFn;
	}

	/**
	 * The segment is fixed at construction because it has no setter, but the FileMobSegment
	 * returned here is the stored object itself, so changes made through it affect this instance.
	 */
	public FileMobSegment getSeg() {
		return seg;
	}
	
	public String getFakeTrackFilename() {
		return fakeTrackFilename;
	}

	public void setFakeTrackFilename(String fakeTrackFilename) {
		this.fakeTrackFilename = fakeTrackFilename;
	}

	public String getVideoFormat() {
		return videoFormat;
	}

	public void setVideoFormat(String videoFormat) {
		this.videoFormat = videoFormat;
	}

	public String getPartition() {
		return partition;
	}

	public void setPartition(String partition) {
		this.partition = partition;
	}
	
	public boolean isRewrapped() {
		return isRewrapped;
	}

	public void setRewrapped(boolean isRewrapped) {
		this.isRewrapped = isRewrapped;
	}
}
