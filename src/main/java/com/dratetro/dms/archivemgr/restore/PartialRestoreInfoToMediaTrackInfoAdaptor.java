/*
 * Builds one MediaTrackInfoWithFMob for each in/out range of a track, combining the master clip's
 * source mob ID and frame rate, a track label such as "A2", and the file mob's descriptor. A
 * single instance is created lazily and reused. execute checks the master clip properties and
 * throws if either is missing. It then picks a descriptor string (the resolution ID, or the format
 * label when that ID is 0) and delegates to executeAux. Any exception thrown while building the
 * list is logged, and an empty list is returned instead.
 */
package com.dratetro.dms.archivemgr.restore;

import com.dratetro.dms.archivemgr.datastructure.MediaTrackInfoWithFMob;
import com.dratetro.dms.archivemgr.datastructure.MediaTrackInfoWithFMobAudio;
import com.dratetro.dms.archivemgr.db.IDbObject;
import com.dratetro.dms.archivemgr.util.InOut;
import com.dratetro.dms.archivemgr.util.TrackInOutList;
import com.dratetro.drservice.appdata.MediaTrackInfo;
import com.dratetro.workgroup.abplugins.util.AvPropertyKeys;
import com.dratetro.workgroup.media.FormatDescriptor;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.DbNode;

//
// Convert info to InfoTrack for Media Index cmd
//
public class PartialRestoreInfoToMediaTrackInfoAdaptor {
	private static final Logger s_logger = Logger
			.getLogger(PartialRestoreInfoToMediaTrackInfoAdaptor.class
					.getPackage().getName());
	private static PartialRestoreInfoToMediaTrackInfoAdaptor _theInstance = null;
	private static List<FormatDescriptor> fdListFromDB = new ArrayList<FormatDescriptor>();

	private PartialRestoreInfoToMediaTrackInfoAdaptor() {

	}

	/**
	 * Creates the instance on the first call and returns the same object on every later call.
	 */
	public static PartialRestoreInfoToMediaTrackInfoAdaptor getInstance() {
		if (_theInstance == null) {
			_theInstance = new PartialRestoreInfoToMediaTrackInfoAdaptor();
		}
		return _theInstance;
	}

	/**
	 * Only the first character matters: "V2" is picture, "A1" is sound, "D1" is data and anything
	 * else is unknown; tt must be non-null.
	 */
	MediaTrackInfo.TrackType extractTrackKind(String tt) {
		if (tt.startsWith("V")) {
			return MediaTrackInfoWithFMob.PICTURE;
		} else if (tt.startsWith("A")) {
			return MediaTrackInfoWithFMob.SOUND;
		} else if (tt.startsWith("D")) {
			return MediaTrackInfoWithFMob.DATA;
		} else {
			return MediaTrackInfoWithFMob.UNKNOWN;
		}
	}

	// Video, 0, 0, 23976, 32, 0, 0, 0, 0, 0, 1, 0, 64, 0, 0, 0, false, false,
	// false, false, false, false, 480, 486; 0,1,0,1600,0,0,1019 ;
	String extractFrameRate(String qmTrackInfo) {
		s_logger.info(
				"PartialRestoreInfoToMediaTrackInfoAdaptor::extractFrameRate("
						+ qmTrackInfo + ")");
		// Stays empty when the input is null or the first ';' section has fewer than four comma
		// fields; for the sample above, field index 3 is " 23976" with its leading space, because
		// nothing is trimmed.
		String frameRate = "";
		if (qmTrackInfo != null) {
			String[] trackArray = qmTrackInfo.split(";");
			if ((trackArray != null) && (trackArray.length > 0)) {
				String[] trackComponents = trackArray[0].split(",");
				if ((trackComponents != null) && (trackComponents.length >= 4)) {
					frameRate = trackComponents[3];
				}
			}
		}
		s_logger.info(
				"PartialRestoreInfoToMediaTrackInfoAdaptor::extractFrameRate, frameRate="
						+ frameRate);
		return frameRate;
	}

	// A1 -> 1; A2 -> 2
	int extractPhysicalTrackNumber(String tt) {
		// Everything after the first character must parse as an integer: "A12" gives 12, while "V"
		// alone or "A1b" throws NumberFormatException.
		String physicalTrackNumberStr = tt.substring(1);
		Integer physicalTrackNumber = Integer.parseInt(physicalTrackNumberStr);
		return physicalTrackNumber;
	}

	public List<? extends MediaTrackInfoWithFMob> execute(IDbObject mmobNode,
			TrackInOutList ioList, String tt, DbNode fmob)
			throws CommandFailedException {
		s_logger.info(
				"PartialRestoreInfoToMediaTrackInfoAdaptor::execute(" + mmobNode
						+ "," + ioList.size() + "," + tt + "," + fmob);
		List<? extends MediaTrackInfoWithFMob> trackList = new ArrayList<MediaTrackInfoWithFMob>(
				ioList.size());
		String sourceIDString = mmobNode.getString(
				AvPropertyKeys.QM_SOURCE_MOBID, "");
		// An empty source mob ID aborts the call with CommandFailedException naming the property
		// and the node path.
		if (sourceIDString.length() == 0) {
			throw new CommandFailedException(
					"Failed to retrieve "
							+ AvPropertyKeys.QM_SOURCE_MOBID
									.getPropertyName() + " from "
							+ mmobNode.getPath());
		}
		String frameRate = extractFrameRate(mmobNode.getString(
				AvPropertyKeys.QM_TRACK_INFO, ""));
		// Also thrown when the track info property is missing, because the default "" yields an
		// empty frame rate.
		if (frameRate.length() == 0) {
			throw new CommandFailedException(
					"Failed to retrieve "
							+ AvPropertyKeys.QM_TRACK_INFO
									.getPropertyName() + " from "
							+ mmobNode.getPath());
		}
		int vcid = fmob.properties().getInt(
				AvPropertyKeys.RESOLUTIONUIDDIRECT, 0);
		String label = fmob.properties().getString(
				AvPropertyKeys.FILEMOBFORMATDIRECT, "");
		// in case it is a audio selection fmob
		int bitDepth = fmob.properties().getInt(
				AvPropertyKeys.AUDIO_BIT_DEPTH, 0);
		s_logger.info("bitDepth=" + bitDepth + " for " + fmob.getName());
		// for old archived case, will get vcid=0, get string from
		// AvPropertyKeys.FILEMOBFORMATDIRECT
		String fdString = Integer.toString(vcid);
		// if vcid==0, use string instead of descriptor id
		try {
			if (vcid == 0) {
				fdString = label;
			}
			// If the ID is 0 and the label is empty, nothing is built and the empty list is
			// returned.
			if (!fdString.isEmpty()) {
				trackList = executeAux(ioList.getInOutList(), sourceIDString,
						tt, frameRate, bitDepth,
						new DescriptorClass(fmob.getName(), fdString));
			} else {
				s_logger.info(
						"This resolution is not supported, always bring back partial media, label="
								+ label);
			}
		} catch (Exception e) {
			// Catches failures from executeAux, such as a non-numeric track label; trackList still
			// holds the empty list created above.
			s_logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return trackList;
	}

	List<MediaTrackInfoWithFMob> executeAux(List<InOut> inOutArrayList,
			String sourceIDString, String tt, String frameRate, int bitDepth,
			DescriptorClass v) {
		List<MediaTrackInfoWithFMob> trackList = new ArrayList<MediaTrackInfoWithFMob>(
				inOutArrayList.size());
		MediaTrackInfo.TrackType trackKind = extractTrackKind(tt);
		int physicalTrackNumber = extractPhysicalTrackNumber(tt);
		if (frameRate.length() > 0) {
			for (InOut io : inOutArrayList) {
				// The in point is shifted by the range's start offset to give the position in the
				// source.
				long offsetToSource = io.getIn() + io.getStartOffset(); // need to add the startOffset
				// The length includes both end points: in 100 and out 149 give 50.
				long length = io.getOut() - io.getIn() + 1;
				MediaTrackInfoWithFMob info = null;
				// The descriptor string "-4" selects the audio variant, which also carries the
				// file mob's bit depth; every other descriptor uses the base type.
				if (v.fd.equalsIgnoreCase("-4")) {
					// audio tracks also carry the audio bit depth
					info = new MediaTrackInfoWithFMobAudio(sourceIDString,
							v.fd, physicalTrackNumber, trackKind,
							offsetToSource, length, frameRate, v.mobid, bitDepth);
				} else {
					info = new MediaTrackInfoWithFMob(sourceIDString, v.fd,
							physicalTrackNumber, trackKind, offsetToSource,
							length, frameRate, v.mobid);
				}
				s_logger.info(
						"ConvertToMediaTrackInfoList, Inserting " + info
								.toString());
				trackList.add(info);
			}
		}

		return trackList;
	}

	/**
	 * Pairs the file mob's name, stored as mobid, with the descriptor string chosen in execute.
	 */
	public static class DescriptorClass {
		public String mobid;
		public String fd;

		public DescriptorClass(String mobid, String fd) {
			this.mobid = mobid;
			this.fd = fd;
		}
	}
}
