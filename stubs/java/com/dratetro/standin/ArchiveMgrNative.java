// Stand-in for the native library "ArchiveMgr" (det/DET.java) and its archive vendor: stubs/native/ArchiveMgr.c forwards each native here.
// Archive store (setting "store"): <store>/<partition, or "default">/<file-mob id>, the archived file's bytes.
// A WG4 archive asset (pull File of Type WG4): <store>/wg4/<TapeName>/<ArchiveID>/ holds its metadata files (stand-in AAF,
// see Aaf), and its subfolder media/ the media files, each named as the base name of a file mob's locator in the metadata.
// Segment file: <FileMobSegments><Seg><I>first frame</I><C>frames</C><S>first byte</S><E>end byte, exclusive</E></Seg>...</FileMobSegments>.
// Frame-index file: a line "FrameIndex <file-mob id> frames=<n> bytes=<size>", then one line "<frame> <offset> <length>" per frame;
// a file mob of n frames and size bytes has frame k at bytes [k*size/n, (k+1)*size/n).
// Media file: its bytes; it may begin with a line "STANDIN-MEDIA frames=<n>" naming its frame count, read when neither
// an AAF read so far nor the caller gives it (a local archive's duration "-2").
// Partial media file (buildOneMediaFile): a line "STANDIN-PARTIAL-MEDIA original=<id> filemob=<new id> in=<frame> count=<frames>",
// then the bytes of those frames.
package com.dratetro.standin;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public final class ArchiveMgrNative
{
	/** Operations of Start: DET.DETPush, DET.DETPull and the edit-while-capture push. */
	private static final int PUSH = 0;
	private static final int PULL = 1;
	private static final int EWC_PUSH = 100;

	/** Native codes as DefaultDETImpl names them (keNoError, keUnimplemented, keInvalidXML, keMissingFile, keSessionFailed). */
	private static final int NO_ERROR = 0;
	private static final int UNIMPLEMENTED = 1;
	private static final int INVALID_XML = 5;
	private static final int MISSING_FILE = 9;
	private static final int SESSION_FAILED = 12;

	/** Run states as DefaultDETImpl names them (krsIdle, krsRun, krsCancel, krsFinish). */
	private static final String IDLE = "0";
	private static final String RUN = "1";
	private static final String CANCEL = "4";
	private static final String FINISH = "5";

	private static final String PARTIAL_MEDIA = "STANDIN-PARTIAL-MEDIA";
	private static final String VENDOR_XML = "DETVendor.xml";

	private static class Session
	{
		volatile String state = IDLE;
		volatile int percent = 0;
		volatile boolean cancelled = false;
		volatile String result = "";
		final StringBuffer errors = new StringBuffer();

		void error(String text)
		{
			errors.append(errors.length() > 0 ? "; " : "").append(text);
		}
	}

	/** A file mob met in an AAF file, with its master mob. */
	private static class FileMobRef
	{
		final Aaf.Mob mob;
		final Map<String, String> fileMob;

		FileMobRef(Aaf.Mob mob, Map<String, String> fileMob)
		{
			this.mob = mob;
			this.fileMob = fileMob;
		}
	}

	private static final AtomicLong lastSession = new AtomicLong();
	private static final Map<Long, Session> sessions = new ConcurrentHashMap<>();
	/** The file mobs of the AAF files read so far, by lower-case id. */
	private static final Map<String, FileMobRef> fileMobs = new ConcurrentHashMap<>();

	private ArchiveMgrNative()
	{
	}

	// ---- vendor library

	public static String findDllname()
	{
		return Settings.get("vendordll", "ArchiveStore");
	}

	/** Setting "vendorxml", else the vendor XML that the build puts beside the library (on java.library.path). */
	public static String findXmlname()
	{
		String xml = Settings.get("vendorxml", null);
		if (xml != null)
			return xml;
		for (String dir : System.getProperty("java.library.path", "").split(File.pathSeparator))
		{
			File f = new File(dir, VENDOR_XML);
			if (f.isFile())
				return f.getPath();
		}
		return "";
	}

	/** The vendor's work is done in this class, so any named vendor library is there. */
	public static int LoadVendorLibrary(String dll)
	{
		return dll == null || dll.length() == 0 ? MISSING_FILE : NO_ERROR;
	}

	public static int LoadVendorLibrary64(String dll)
	{
		return LoadVendorLibrary(dll);
	}

	public static void UnloadVendorLibrary()
	{
	}

	// ---- sessions

	public static long init()
	{
		long h = lastSession.incrementAndGet();
		sessions.put(h, new Session());
		return h;
	}

	public static int Start(long h, int op, String xml)
	{
		Session s = sessions.get(h);
		if (s == null)
			return SESSION_FAILED;
		if (op != PUSH && op != PULL && op != EWC_PUSH)
		{
			s.error("operation " + op + " is not supported");
			return UNIMPLEMENTED;
		}
		Element root;
		try
		{
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)))
					.getDocumentElement();
		}
		catch (Exception e)
		{
			s.error("invalid request XML: " + e.getMessage());
			return INVALID_XML;
		}
		s.state = RUN;
		int block = 65536;
		Element vendor = child(root, "DETVendorParams");
		if (vendor != null)
			block = (int) number(text(vendor, "BlockSize"), block);
		String partition = text(root, "Partition");
		StringBuilder result = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><DET><Filelist>");
		NodeList files = root.getElementsByTagName("File");
		int listed = 0;
		for (int i = 0; i < files.getLength() && !s.cancelled; i++)
		{
			Element f = (Element) files.item(i);
			if (op == PULL && "WG4".equals(text(f, "Type")))
			{
				listed += pullWG4(s, f, block, result);
				continue;
			}
			String id = text(f, "ID");
			String name = text(f, "Filename");
			if (empty(id) || empty(name))
			{
				s.error("request File " + (i + 1) + " has no ID or Filename");
				continue;
			}
			listed++;
			String dest = text(f, "DestFilename");
			if (op == PULL)
				pull(s, f, id, name, empty(text(f, "Partition")) ? partition : text(f, "Partition"), block, result);
			else if (dest != null)
				fileResult(result, id, dest, transfer(s, id, Settings.file(name), null, new File(dest), block), null);
			else
			{
				File archived = stored(partition, id);
				archived.getParentFile().mkdirs();
				fileResult(result, id, name, transfer(s, id, Settings.file(name), null, archived, block), null);
			}
			s.percent = (i + 1) * 100 / files.getLength();
		}
		s.result = result.append("</Filelist></DET>").toString();
		s.percent = 100;
		s.state = s.cancelled ? CANCEL : FINISH;
		return listed > 0 ? NO_ERROR : MISSING_FILE;
	}

	/** Writes the archived file of one request File to its Filename, or the requested byte ranges to their PartialFilenames. */
	private static void pull(Session s, Element f, String id, String name, String partition, int block, StringBuilder result)
	{
		File archived = stored(partition, id);
		Element segments = child(f, "Segments");
		if (segments == null || child(segments, "Segment") == null)
		{
			fileResult(result, id, name, transfer(s, id, archived, null, new File(name), block), null);
			return;
		}
		boolean ok = true;
		StringBuilder written = new StringBuilder();
		for (Node n = segments.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (!(n instanceof Element) || !"Segment".equals(n.getNodeName()))
				continue;
			Element seg = (Element) n;
			String start = text(seg, "StartOffset");
			String end = text(seg, "EndOffset");
			String partial = text(seg, "PartialFilename");
			long[] range = { number(start, -1), number(end, -1) };
			if (empty(partial) || range[0] < 0 || range[1] < range[0])
			{
				s.error("segment " + start + "-" + end + " of " + id + " is not a byte range with a PartialFilename");
				ok = false;
			}
			else if (transfer(s, id, archived, range, new File(partial), block))
				written.append("<Segment><StartOffset>").append(range[0]).append("</StartOffset><EndOffset>").append(range[1])
						.append("</EndOffset><PartialFilename>").append(escape(partial)).append("</PartialFilename></Segment>");
			else
				ok = false;
		}
		fileResult(result, id, name, ok, written.length() > 0 ? "<Segments>" + written + "</Segments>" : null);
	}

	/**
	 * Writes a WG4 archive asset (see the top of this file) to MediaDirectory + "\" + each file's name, and lists first its
	 * media (ID the file mob id, Filename the locator: the path the media was archived from), then its metadata files (ID the
	 * first mob's id, Filename the file's name), so that each metadata file is checked in after all the media are in place.
	 * A file mob whose media file is missing is listed with Status 0. Returns 1, or 0 if there is no such asset.
	 */
	private static int pullWG4(Session s, Element f, int block, StringBuilder result)
	{
		String tape = value(text(f, "TapeName"), "");
		String archiveId = text(f, "ArchiveID");
		String dir = text(f, "MediaDirectory");
		File asset = new File(new File(new File(Settings.archiveStore(), "wg4"), safe(tape)), safe(value(archiveId, "")));
		File[] metadataFiles = asset.listFiles();
		if (empty(archiveId) || empty(dir) || metadataFiles == null)
		{
			s.error("no WG4 archive asset " + tape + ":" + archiveId + " to pull into " + dir);
			return 0;
		}
		Arrays.sort(metadataFiles);
		StringBuilder metadata = new StringBuilder();
		Set<String> pulled = new HashSet<>();
		for (File meta : metadataFiles)
		{
			if (!meta.isFile())
				continue;
			Aaf aaf = readAaf(meta.getPath());
			String metaId = aaf == null || aaf.mobs.isEmpty() ? meta.getName() : aaf.mobs.get(0).id();
			for (Aaf.Mob mob : aaf == null ? new ArrayList<Aaf.Mob>() : aaf.mobs)
				for (Map<String, String> fm : mob.fileMobs)
				{
					String id = fm.get("id");
					String locator = fm.get("locator");
					if (empty(id) || empty(locator) || !pulled.add(id.toLowerCase()))
						continue;
					String name = locator.substring(Math.max(locator.lastIndexOf('\\'), locator.lastIndexOf('/')) + 1);
					File media = new File(new File(asset, "media"), name);
					fileResult(result, id, locator, transfer(s, id, media, null, new File(dir + "\\" + name), block), null);
				}
			fileResult(metadata, metaId, meta.getName(), transfer(s, metaId, meta, null, new File(dir + "\\" + meta.getName()), block), null);
		}
		result.append(metadata);
		return 1;
	}

	private static void fileResult(StringBuilder result, String id, String name, boolean ok, String segments)
	{
		result.append("<File><ID>").append(escape(id)).append("</ID><Filename>").append(escape(name)).append("</Filename><Status>")
				.append(ok ? "1" : "0").append("</Status>").append(segments == null ? "" : segments).append("</File>");
	}

	/** Copies the file (or the byte range {start, end} of it) to a new file; a failure is recorded in the session. */
	private static boolean transfer(Session s, String id, File from, long[] range, File to, int block)
	{
		if (!from.isFile())
		{
			s.error("no file " + from.getPath() + " for " + id);
			return false;
		}
		File part = new File(to.getPath() + ".part");
		try
		{
			try (RandomAccessFile in = new RandomAccessFile(from, "r"); OutputStream out = new FileOutputStream(part))
			{
				long start = range == null ? 0 : range[0];
				long end = range == null ? in.length() : range[1];
				if (end > in.length())
					throw new EOFException("byte " + end + " is past the end of " + from.getPath());
				copy(in, start, end, out, block);
			}
			Files.move(part.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		}
		catch (IOException | RuntimeException e)
		{
			part.delete();
			s.error("failed to write " + to.getPath() + " for " + id + ": " + e);
			return false;
		}
	}

	private static void copy(RandomAccessFile in, long start, long end, OutputStream out, int block) throws IOException
	{
		byte[] buf = new byte[Math.max(block, 1)];
		in.seek(start);
		for (long left = end - start; left > 0;)
		{
			int n = in.read(buf, 0, (int) Math.min(buf.length, left));
			if (n < 0)
				throw new EOFException();
			out.write(buf, 0, n);
			left -= n;
		}
	}

	/** The archived file of a file mob. */
	private static File stored(String partition, String id)
	{
		String folder = empty(partition) || "null".equals(partition) ? "default" : safe(partition);
		return new File(new File(Settings.archiveStore(), folder), safe(id));
	}

	public static String[] GetStatus(long h)
	{
		Session s = sessions.get(h);
		return s == null ? null : new String[] { Integer.toString(s.percent), s.state };
	}

	public static String getResult(long h)
	{
		Session s = sessions.get(h);
		return s == null ? "" : s.result;
	}

	public static String GetLastError(long h, int code)
	{
		Session s = sessions.get(h);
		return s == null ? "no session " + h : s.errors.toString();
	}

	public static int Stop(long h)
	{
		return sessions.remove(h) == null ? SESSION_FAILED : NO_ERROR;
	}

	public static int Cancel(long h)
	{
		Session s = sessions.get(h);
		if (s == null)
			return SESSION_FAILED;
		s.cancelled = true;
		if (!FINISH.equals(s.state))
			s.state = CANCEL;
		return NO_ERROR;
	}

	// ---- AAF

	/** Rows {master mob id, duration, "1" if a master clip (partial restore possible) else "0"} of the media-holding mobs. */
	public static String[][] getMasterMobIDList(String aaf)
	{
		return masterMobs(aaf, false);
	}

	/** The same without rendered effects (the stand-in AAF's motion effects). */
	public static String[][] getMasterMobIDListSkipMotionEffect(String aaf)
	{
		return masterMobs(aaf, true);
	}

	private static String[][] masterMobs(String aafName, boolean skipEffects)
	{
		Aaf aaf = readAaf(aafName);
		if (aaf == null)
			return null;
		List<String[]> rows = new ArrayList<>();
		for (Aaf.Mob mob : aaf.mobs)
		{
			if ("sequence".equals(mob.type()) || (skipEffects && "renderedeffect".equals(mob.type())))
				continue;
			rows.add(new String[] { mob.id(), value(mob.get("duration"), "0"), "renderedeffect".equals(mob.type()) ? "0" : "1" });
		}
		for (Aaf.Mob mob : aaf.mobs)
			for (Map<String, String> cut : mob.cuts)
				if (cut.get("mmob") != null && aaf.find(cut.get("mmob")) == null)
					rows.add(new String[] { cut.get("mmob"), "0", "1" });
		return rows.toArray(new String[rows.size()][]);
	}

	/** Rows {mmob id, in, out, start offset, track, fmob id, name, tape, mmob type, slot} of the cuts of the sequences. */
	public static String[][] getMasterMobSegmentListWithNames(String aafName)
	{
		Aaf aaf = readAaf(aafName);
		if (aaf == null)
			return null;
		List<String[]> rows = new ArrayList<>();
		for (Aaf.Mob sequence : aaf.mobs)
		{
			if (!"sequence".equals(sequence.type()))
				continue;
			for (Map<String, String> cut : sequence.cuts)
			{
				Aaf.Mob master = aaf.find(value(cut.get("mmob"), ""));
				String track = value(cut.get("track"), "");
				String fmob = cut.get("fmob");
				if (fmob == null && master != null)
					for (Map<String, String> fm : master.fileMobs)
						if (fmob == null && track.equals(fm.get("track")))
							fmob = fm.get("id");
				rows.add(new String[] { value(cut.get("mmob"), ""), value(cut.get("in"), "0"), value(cut.get("out"), "0"),
						value(cut.get("start"), "0"), track, value(fmob, ""),
						value(cut.get("name"), master == null ? "" : value(master.get("name"), "")),
						master == null ? "" : value(master.get("tape"), ""),
						master != null && "renderedeffect".equals(master.type()) ? "precompute" : "masterclip", value(cut.get("slot"), "") });
			}
		}
		return rows.toArray(new String[rows.size()][]);
	}

	/**
	 * One row {file mob id, segment file, frame-index file, file mob AAF, duration} for the one file mob in the four 1-element
	 * arrays (id, master mob duration, partial-restore flag, media file); the files are written into dir. null if the media
	 * file is missing. The file mob AAF is that of the AAF read that holds the file mob, else one of what is known of it.
	 */
	public static String[][] getFileMobFrameIndexAndSegmentList(String dir, int segmentFrames, Object[] ids, Object[] durations,
			Object[] partial, Object[] files)
	{
		String id = (String) ids[0];
		File media = Settings.file((String) files[0]);
		if (empty(id) || !media.isFile())
			return null;
		FileMobRef ref = fileMobs.get(id.toLowerCase());
		long frames = number(ref == null ? null : ref.fileMob.get("duration"), number((String) durations[0], mediaFrames(media)));
		long size = media.length();
		String[] row = { id, "", "", "", Long.toString(frames) };
		try
		{
			if (frames > 0 && "1".equals(partial[0]))
			{
				row[1] = writeSegments(new File(dir, safe(id) + ".seg.xml"), id, frames, size, segmentFrames > 0 ? segmentFrames : frames);
				row[2] = writeFrameIndex(new File(dir, safe(id) + ".fit"), id, frames, size);
			}
			if (ref != null || frames > 0)
			{
				Aaf one = new Aaf();
				Aaf.Mob mob = new Aaf.Mob();
				Map<String, String> fm = new LinkedHashMap<>();
				if (ref != null)
				{
					mob.attrs.putAll(ref.mob.attrs);
					fm.putAll(ref.fileMob);
				}
				else
				{
					fm.put("id", id);
					fm.put("locator", (String) files[0]);
					fm.put("duration", Long.toString(frames));
				}
				mob.fileMobs.add(fm);
				one.mobs.add(mob);
				File binary = new File(dir, safe(id) + ".fmob.aaf");
				one.write(binary);
				row[3] = binary.getPath();
			}
		}
		catch (IOException e)
		{
			return null;
		}
		return new String[][] { row };
	}

	private static long frameOffset(long frame, long frames, long size)
	{
		return frame * size / frames;
	}

	private static String writeSegments(File file, String id, long frames, long size, long segmentFrames) throws IOException
	{
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<FileMobSegments ID=\"" + escape(id) + "\">\n");
		for (long first = 0; first < frames; first += segmentFrames)
		{
			long count = Math.min(segmentFrames, frames - first);
			sb.append("<Seg><I>").append(first).append("</I><C>").append(count).append("</C><S>")
					.append(frameOffset(first, frames, size)).append("</S><E>").append(frameOffset(first + count, frames, size))
					.append("</E></Seg>\n");
		}
		write(file, sb.append("</FileMobSegments>\n").toString());
		return file.getPath();
	}

	private static String writeFrameIndex(File file, String id, long frames, long size) throws IOException
	{
		StringBuilder sb = new StringBuilder("FrameIndex " + id + " frames=" + frames + " bytes=" + size + "\n");
		for (long k = 0; k < frames; k++)
		{
			long offset = frameOffset(k, frames, size);
			sb.append(k).append(' ').append(offset).append(' ').append(frameOffset(k + 1, frames, size) - offset).append('\n');
		}
		write(file, sb.toString());
		return file.getPath();
	}

	/**
	 * Builds a partial media file for frames [in, in+count) of a file mob from the raw file that the pull wrote (those frames'
	 * bytes), under a new file-mob id, into destDir; with a metadata file name, also writes an AAF with a new master clip of it.
	 * Returns {new media file, new file-mob id, error text ("" on success)}.
	 */
	public static String[] buildOneMediaFile(String aafName, String mmob, String fmob, String fmobAaf, String videoRes,
			String audioRate, String audioSize, String trackType, String in, String count, String startOffset, String fiFn,
			String rawFile, String metadataFile, String destDir)
	{
		File raw = Settings.file(rawFile);
		long first = number(in, -1);
		long frames = number(count, 0);
		if (!raw.isFile())
			return new String[] { "", "", "no raw media file " + rawFile };
		if (first < 0 || frames <= 0)
			return new String[] { "", "", "no frame range in=" + in + " count=" + count };
		String newFmob = newMobId(fmob);
		String name = rawFile.substring(Math.max(rawFile.lastIndexOf('\\'), rawFile.lastIndexOf('/')) + 1) + ".mxf";
		String path = destDir + "\\" + name;
		File media = new File(path);
		try
		{
			long bytes = empty(fiFn) ? raw.length() : frameBytes(Settings.file(fiFn), first, frames);
			if (raw.length() < bytes)
				return new String[] { "", "", "raw media file " + rawFile + " has " + raw.length() + " of " + bytes + " bytes" };
			try (RandomAccessFile source = new RandomAccessFile(raw, "r"); OutputStream out = new FileOutputStream(media))
			{
				out.write((PARTIAL_MEDIA + " original=" + fmob + " filemob=" + newFmob + " in=" + first + " count=" + frames + "\n")
						.getBytes(StandardCharsets.ISO_8859_1));
				copy(source, 0, bytes, out, 65536);
			}
			if (!empty(metadataFile))
				writePartialClip(new File(metadataFile), aafName, fmobAaf, mmob, fmob, newFmob, path, videoRes, audioRate, audioSize,
						trackType, first, frames, media.length());
		}
		catch (IOException e)
		{
			media.delete();
			return new String[] { "", "", "failed to build " + path + ": " + e };
		}
		return new String[] { path, newFmob, "" };
	}

	/** The byte count of frames [first, first+frames) in a frame-index file. */
	private static long frameBytes(File index, long first, long frames) throws IOException
	{
		long bytes = 0;
		long found = 0;
		try (BufferedReader r = new BufferedReader(new FileReader(index)))
		{
			r.readLine();
			for (String line = r.readLine(); line != null; line = r.readLine())
			{
				String[] f = line.trim().split(" ");
				long k = number(f[0], -1);
				if (f.length == 3 && k >= first && k < first + frames)
				{
					bytes += number(f[2], 0);
					found++;
				}
			}
		}
		if (found != frames)
			throw new IOException(index.getPath() + " indexes " + found + " of the " + frames + " frames from " + first);
		return bytes;
	}

	private static void writePartialClip(File file, String aafName, String fmobAaf, String mmob, String fmob, String newFmob, String path,
			String videoRes, String audioRate, String audioSize, String trackType, long first, long frames, long size) throws IOException
	{
		// the file mob's own AAF first, so that the asset's AAF, which holds its master mob, names the master
		for (String name : new String[] { fmobAaf, aafName })
			if (!empty(name))
				readAaf(name);
		FileMobRef ref = fileMobs.get(fmob.toLowerCase());
		Aaf.Mob clip = new Aaf.Mob();
		Map<String, String> fm = new LinkedHashMap<>();
		if (ref != null)
		{
			clip.attrs.putAll(ref.mob.attrs);
			fm.putAll(ref.fileMob);
		}
		clip.attrs.put("id", newMobId(mmob));
		clip.attrs.put("type", "masterclip");
		clip.attrs.put("name", value(clip.get("name"), mmob) + " " + first + "-" + (first + frames - 1));
		clip.attrs.put("duration", Long.toString(frames));
		fm.put("id", newFmob);
		fm.put("track", trackType);
		fm.put("locator", path);
		fm.put("resolution", videoRes);
		fm.put("samplerate", audioRate);
		fm.put("samplesize", audioSize);
		fm.put("size", Long.toString(size));
		fm.put("duration", Long.toString(frames));
		clip.fileMobs.add(fm);
		Aaf aaf = new Aaf();
		aaf.mobs.add(clip);
		aaf.write(file);
	}

	/** A new 68-character mob id with the label and instance of the given one. */
	private static String newMobId(String like)
	{
		String hex = UUID.randomUUID().toString().replace("-", "");
		String label = like != null && like.length() == 68 && like.charAt(26) == '-' && like.charAt(33) == '-' ? like.substring(0, 34)
				: "060a2b340101010101010f0013-000000-";
		return label + hex.substring(0, 16) + "-" + hex.substring(16, 28) + "-" + hex.substring(28);
	}

	/** Copies the AAF, with the locators of the given file mobs replaced, to out: 0, or -3 if a file mob is not in it, -1 on failure. */
	public static int updateNetworkLocators(String in, String out, String[] ids, String[] paths)
	{
		Aaf aaf = readAaf(in);
		if (aaf == null)
			return -1;
		int replaced = 0;
		for (int i = 0; i < ids.length; i++)
		{
			boolean found = false;
			for (Aaf.Mob mob : aaf.mobs)
				for (Map<String, String> fm : mob.fileMobs)
					if (ids[i] != null && ids[i].equalsIgnoreCase(fm.get("id")))
					{
						fm.put("locator", paths[i]);
						found = true;
					}
			if (found)
				replaced++;
		}
		try
		{
			aaf.write(new File(out));
		}
		catch (IOException e)
		{
			return -1;
		}
		return replaced == ids.length ? 0 : -3;
	}

	private static Aaf readAaf(String name)
	{
		try
		{
			Aaf aaf = Aaf.read(Settings.file(name));
			for (Aaf.Mob mob : aaf.mobs)
				for (Map<String, String> fm : mob.fileMobs)
					if (fm.get("id") != null)
						fileMobs.put(fm.get("id").toLowerCase(), new FileMobRef(mob, fm));
			return aaf;
		}
		catch (IOException e)
		{
			return null;
		}
	}

	// ---- media and workspaces

	/** Free megabytes of the workspace's folder (\\server\workspace, as the project names it); -99 if there is no such folder. */
	public static long getFreeSpaceFromWorkspaceNative(String server, String user, String password, String workspace)
	{
		File folder = Settings.file("\\\\" + server + "\\" + workspace);
		return folder.isDirectory() ? folder.getUsableSpace() / (1024 * 1024) : -99;
	}

	/** A stand-in media file carries no MXF headers to fix: 0 for an existing file, -1 otherwise. */
	public static int MXFConvert(String path)
	{
		return Settings.file(path).isFile() ? 0 : -1;
	}

	/** A stand-in media file has no MXF audio edit rate, so none needs converting: 0 (false) for an existing file, -1 otherwise. */
	public static int MXFConvertAudioRate(String path, boolean convert)
	{
		return Settings.file(path).isFile() ? 0 : -1;
	}

	/** The original file-mob id recorded in a partial media file made by buildOneMediaFile, else "". */
	public static String getPartialMediaOriginalFMOBID(String path)
	{
		File f = Settings.file(path);
		if (!f.isFile())
			return "";
		byte[] head = new byte[512];
		int n = 0;
		try (InputStream in = new FileInputStream(f))
		{
			for (int r = 0; n < head.length && (r = in.read(head, n, head.length - n)) > 0;)
				n += r;
		}
		catch (IOException e)
		{
			return "";
		}
		String line = new String(head, 0, n, StandardCharsets.ISO_8859_1);
		if (!line.startsWith(PARTIAL_MEDIA + " ") || line.indexOf('\n') < 0)
			return "";
		for (String field : line.substring(0, line.indexOf('\n')).split(" "))
			if (field.startsWith("original="))
				return field.substring("original=".length());
		return "";
	}

	/** The frame count named by a media file's "STANDIN-MEDIA frames=<n>" first line, else 0. */
	private static long mediaFrames(File media)
	{
		byte[] head = new byte[64];
		int n = 0;
		try (InputStream in = new FileInputStream(media))
		{
			for (int r = 0; n < head.length && (r = in.read(head, n, head.length - n)) > 0;)
				n += r;
		}
		catch (IOException e)
		{
			return 0;
		}
		String line = new String(head, 0, n, StandardCharsets.ISO_8859_1);
		return line.startsWith("STANDIN-MEDIA frames=") && line.indexOf('\n') > 0
				? number(line.substring("STANDIN-MEDIA frames=".length(), line.indexOf('\n')), 0) : 0;
	}

	// ---- helpers

	private static Element child(Element e, String name)
	{
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && name.equals(n.getNodeName()))
				return (Element) n;
		return null;
	}

	private static String text(Element e, String name)
	{
		Element c = child(e, name);
		return c == null ? null : c.getTextContent();
	}

	private static boolean empty(String s)
	{
		return s == null || s.length() == 0;
	}

	private static String value(String s, String def)
	{
		return s == null ? def : s;
	}

	/** The number in s if it is one and positive or zero, else def. */
	private static long number(String s, long def)
	{
		try
		{
			long n = Long.parseLong(s.trim());
			return n >= 0 ? n : def;
		}
		catch (RuntimeException e)
		{
			return def;
		}
	}

	private static String safe(String s)
	{
		return s.replaceAll("[^A-Za-z0-9._-]", "_");
	}

	private static String escape(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void write(File file, String text) throws IOException
	{
		try (Writer w = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))
		{
			w.write(text);
		}
	}
}
