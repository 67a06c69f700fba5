// Stand-in for the asset SDK's constants: the mime types of the asset kinds.
package com.dratetro.workgroup.abplugins.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.OperationVetoException;

public class AvConstants
{
	public static final String AB_PROPERTY_MIME_TYPE_MASTERCLIP = "application/x-mob-masterclip";
	public static final String AB_PROPERTY_MIME_TYPE_SEQUENCE = "application/x-mob-sequence";
	public static final String AB_PROPERTY_MIME_TYPE_RENDEREDEFFECT = "application/x-mob-renderedeffect";
	public static final String AB_PROPERTY_MIME_TYPE_FILEMOB = "application/x-mob-filemob";
	public static final String AB_PROPERTY_MIME_TYPE_ARCHIVED_FILE_ASSET = "application/x-archived-file-asset";
	/** Assets archived by the older (WG4) archive: a clip and a sequence. */
	public static final String AB_PROPERTY_MIME_TYPE_WG4ARCHIVE_MASTERCLIP = "application/x-wg4archive-masterclip";
	public static final String AB_PROPERTY_MIME_TYPE_WG4ARCHIVE_SEQUENCE = "application/x-wg4archive-sequence";

	private static final Set<String> AVID_MIME_TYPES = Collections.unmodifiableSet(new LinkedHashSet<String>(Arrays.asList(
			AB_PROPERTY_MIME_TYPE_MASTERCLIP, AB_PROPERTY_MIME_TYPE_SEQUENCE, AB_PROPERTY_MIME_TYPE_RENDEREDEFFECT,
			AB_PROPERTY_MIME_TYPE_FILEMOB)));

	/** The mime types of the media assets (mobs), as against file assets. */
	public static Set<String> getAvidMimeTypes() throws CommandFailedException, OperationVetoException
	{
		return AVID_MIME_TYPES;
	}
}
