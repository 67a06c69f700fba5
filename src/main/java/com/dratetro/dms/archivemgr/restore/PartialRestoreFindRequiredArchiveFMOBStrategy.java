/*
 * Turns a master clip's in/out ranges for one track into media track infos through the adaptor,
 * runs a dynamic relink command on them, and returns the parts of each track's range that the
 * first track's span list does not cover. When the adaptor produces no track infos, the original
 * in/out list is returned unchanged. Each uncovered span becomes an InOut whose start offset is
 * zero.
 */
package com.dratetro.dms.archivemgr.restore;

import com.dratetro.dms.archivemgr.datastructure.MediaTrackInfoWithFMob;
import com.dratetro.dms.archivemgr.db.IDbObject;
import com.dratetro.dms.archivemgr.dr.DynamicRelinkCmd;
import com.dratetro.dms.archivemgr.dr.IDynamicRelinkCmd;
import com.dratetro.dms.archivemgr.util.InOut;
import com.dratetro.dms.archivemgr.util.TrackInOutList;
import com.dratetro.drservice.appdata.MediaTrackInfo;
import com.dratetro.drservice.appdata.Span;
import com.dratetro.drservice.appdata.SpanUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.DbNode;

public class PartialRestoreFindRequiredArchiveFMOBStrategy {
	private static final Logger s_logger = Logger
			.getLogger(PartialRestoreFindRequiredArchiveFMOBStrategy.class
					.getPackage().getName());
	/**
	 * Set to the DynamicRelinkCmd singleton by the constructor; setCmd can replace it, and a null
	 * command makes isExactResolutionOnline skip the relink call.
	 */
	private IDynamicRelinkCmd cmd = null;

	public PartialRestoreFindRequiredArchiveFMOBStrategy() {
		cmd = DynamicRelinkCmd.getInstance();
	}

	public IDynamicRelinkCmd getCmd() {
		return cmd;
	}

	public void setCmd(IDynamicRelinkCmd cmd) {
		this.cmd = cmd;
	}

	/**
	 * Span start is the track's offset into the source and its duration is the track length; for
	 * example, offset 500 and length 50 give a span starting at 500 lasting 50.
	 */
	private Span createSpan(MediaTrackInfoWithFMob info) {
		Span s = new Span();
		s.setStart(info.getOffsetToSource());
		s.setDuration(info.getLength());
		return s;
	}

	public List<InOut> isExactResolutionOnline(String miURL,
			List<? extends MediaTrackInfoWithFMob> trackList) {

		List<InOut> result = new ArrayList<InOut>();
		if (cmd != null) {
			// The command runs on the whole track list before the span list is read from the first
			// element below.
			cmd.execute(miURL, trackList);
		}
		// @todo: what about a track list from MI that has multiple descriptors?
		MediaTrackInfo firstInfo = (MediaTrackInfo) trackList.iterator().next();
		List<Span> spanListFromMI = firstInfo.getSpanList();
		for (Span s : spanListFromMI) {
			s_logger.info("isExactResolutionOnline, found spanFromMI= "
					+ s.toString());
		}
		for (MediaTrackInfoWithFMob trackInfo : trackList) {
			s_logger.info("isExactResolutionOnline, Found trackInfo="
					+ trackInfo.toString());
			Span original = createSpan(trackInfo);
			List<Span> uncoveredSpanList = SpanUtil.findUnCoveredSpans(
					original, spanListFromMI);
			s_logger.info("isExactResolutionOnline, uncoveredSpanList.size()= "
					+ uncoveredSpanList.size());

			for (Span s : uncoveredSpanList) {
				s_logger.info("isExactResolutionOnline, uncovered span= "
						+ s.toString());

				long in = s.getStart();
				long out = s.getOutPoint();

				// The uncovered span's start and out point become the new range, and its start
				// offset is zero.
				result.add(new InOut(in, out, 0L));

			}
		}

		return result;
	}

	public List<InOut> execute(String miURL, IDbObject mmobNode,
			TrackInOutList ioList, String tt, DbNode fmob)
			throws CommandFailedException {
		List<? extends MediaTrackInfoWithFMob> trackList = PartialRestoreInfoToMediaTrackInfoAdaptor
				.getInstance().execute(mmobNode, ioList, tt, fmob);

		// An empty list also comes back when the adaptor hits an unsupported resolution or catches
		// an exception, and the caller then keeps its full in/out list.
		if (trackList.isEmpty()) {
			return ioList.getInOutList();
		}

		return isExactResolutionOnline(miURL, trackList);
	}
}
