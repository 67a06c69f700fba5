// Stand-in for the asset SDK's property key names of clips, file mobs and projects.
package com.dratetro.workgroup.abplugins.util;

import net.nxn.JXDK.PropertyKey;

/**
 * Each key's property name is its field name (TRACKTYPEDIRCT is FILE_MOB_TYPEDIRECT), except the few whose names the mob attributes of a check-in carry
 * (the system attributes of a mob set the properties of the same name): MOB_COMPLETE_FORWARD "_OMM_MOB_COMPLETE",
 * QM_TRACK_INFO "_QM_TRACK_INFO", QM_OFFSET_TO_SOURCE "_QM_OFFSET_TO_SOURCE", QM_SOURCE_MOBID "_QM_SOURCE_MOBID",
 * AUDIO_FORMAT "AudioFormat", CURRENT_VIDEO_RES "CurrentVideoResolution", META_DATA_TYPE "binarytype".
 */
public class AvPropertyKeys
{
	// file mob
	public static final PropertyKey FILEMOBAFFINITYDIRECT = PropertyKey.get("FILEMOBAFFINITYDIRECT");
	public static final PropertyKey FILE_MOB_LOCATORDIRECT = PropertyKey.get("FILE_MOB_LOCATORDIRECT");
	public static final PropertyKey FILEMOBSTATUS = PropertyKey.get("FILEMOBSTATUS");
	public static final PropertyKey FILEMOBFORMATDIRECT = PropertyKey.get("FILEMOBFORMATDIRECT");
	public static final PropertyKey SAMPLE_RATE_DIRECT = PropertyKey.get("SAMPLE_RATE_DIRECT");
	public static final PropertyKey SAMPLE_SIZE_DIRECT = PropertyKey.get("SAMPLE_SIZE_DIRECT");
	public static final PropertyKey AUDIO_BIT_DEPTH_DIRECT = PropertyKey.get("AUDIO_BIT_DEPTH_DIRECT");
	public static final PropertyKey NUM_CHANNELS_DIRECT = PropertyKey.get("NUM_CHANNELS_DIRECT");
	public static final PropertyKey REMOTEDIRECT = PropertyKey.get("REMOTEDIRECT");
	public static final PropertyKey ARCHIVEDDIRECT = PropertyKey.get("ARCHIVEDDIRECT");
	public static final PropertyKey FILE_MOB_TYPEDIRECT = PropertyKey.get("FILE_MOB_TYPEDIRECT");
	/** The file mob's track ("V1", "A2", "D1"): the same property as FILE_MOB_TYPEDIRECT. */
	public static final PropertyKey TRACKTYPEDIRCT = FILE_MOB_TYPEDIRECT;
	public static final PropertyKey RESOLUTIONUIDDIRECT = PropertyKey.get("RESOLUTIONUIDDIRECT");
	public static final PropertyKey FILEMOBSIZEDIRECT = PropertyKey.get("FILEMOBSIZEDIRECT");
	public static final PropertyKey FILEMOBESSENCETYPE = PropertyKey.get("FILEMOBESSENCETYPE");
	public static final PropertyKey FILEMOBTYPEDIRECT = PropertyKey.get("FILEMOBTYPEDIRECT");
	public static final PropertyKey FILEMOBARCHIVEFILEASSETRESOLUTIONDIRECT = PropertyKey.get("FILEMOBARCHIVEFILEASSETRESOLUTIONDIRECT");
	public static final PropertyKey FILE_MOB_ORIGINAL_FILENAME = PropertyKey.get("FILE_MOB_ORIGINAL_FILENAME");
	public static final PropertyKey FILE_MOB_FRAME_INDEX_DIRECT = PropertyKey.get("FILE_MOB_FRAME_INDEX_DIRECT");
	public static final PropertyKey FILE_MOB_SEGMENT_DIRECT = PropertyKey.get("FILE_MOB_SEGMENT_DIRECT");

	// master mob / clip
	public static final PropertyKey WORKSPACE = PropertyKey.get("WORKSPACE");
	public static final PropertyKey MOB_COMPLETE_FORWARD = PropertyKey.get("_OMM_MOB_COMPLETE");
	public static final PropertyKey AUDIO_FORMAT = PropertyKey.get("AudioFormat");
	public static final PropertyKey AUDIO_SR = PropertyKey.get("AUDIO_SR");
	public static final PropertyKey AUDIO_BIT_DEPTH = PropertyKey.get("AUDIO_BIT_DEPTH");
	public static final PropertyKey META_DATA_TYPE = PropertyKey.get("binarytype");
	public static final PropertyKey CURRENT_VIDEO_RES = PropertyKey.get("CurrentVideoResolution");
	public static final PropertyKey MEDIA_STATUS = PropertyKey.get("MEDIA_STATUS");
	public static final PropertyKey USER_DEFINED_CATEGORIES = PropertyKey.get("USER_DEFINED_CATEGORIES");
	public static final PropertyKey QM_OFFSET_TO_SOURCE = PropertyKey.get("_QM_OFFSET_TO_SOURCE");
	public static final PropertyKey QM_SOURCE_MOBID = PropertyKey.get("_QM_SOURCE_MOBID");
	public static final PropertyKey QM_TRACK_INFO = PropertyKey.get("_QM_TRACK_INFO");
	public static final PropertyKey LASTRESTOREDDATEFORWARD = PropertyKey.get("LASTRESTOREDDATEFORWARD");
	public static final PropertyKey FPS = PropertyKey.get("FPS");
	public static final PropertyKey WG4ARCHIVETAPEIDFORWARD = PropertyKey.get("WG4ARCHIVETAPEIDFORWARD");
	public static final PropertyKey WG4ARCHIVEIDFORWARD = PropertyKey.get("WG4ARCHIVEIDFORWARD");

	// folder
	public static final PropertyKey OVERRIDE_METADATA_INHERIT = PropertyKey.get("OVERRIDE_METADATA_INHERIT");

	// project
	public static final PropertyKey IS_ARCHIVE_MANAGER_DIRECT = PropertyKey.get("IS_ARCHIVE_MANAGER_DIRECT");
	public static final PropertyKey SHARED_STORAGE_SERVER_NAME = PropertyKey.get("SHARED_STORAGE_SERVER_NAME");
	public static final PropertyKey ARCHIVE_DUP_DIRECT = PropertyKey.get("ARCHIVE_DUP_DIRECT");
	public static final PropertyKey ARCHIVE_SEGMENT_SIZE = PropertyKey.get("ARCHIVE_SEGMENT_SIZE");
	public static final PropertyKey RESTORE_DUP_DIRECT = PropertyKey.get("RESTORE_DUP_DIRECT");
}
