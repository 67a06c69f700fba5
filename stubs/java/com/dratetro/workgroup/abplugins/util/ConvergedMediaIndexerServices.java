// Stand-in for the outside interface com.dratetro.workgroup.abplugins.util.ConvergedMediaIndexerServices: the media indexer,
// which knows which file mobs have media on the storage and where.
package com.dratetro.workgroup.abplugins.util;

import com.dratetro.mi.media.dto.AmaMode;
import com.dratetro.mi.media.dto.DataSource;
import com.dratetro.mi.media.dto.FormatDescriptor;
import com.dratetro.mi.media.dto.UmidDto;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.nxn.JXDK.CommandFailedException;

public interface ConvergedMediaIndexerServices
{
	interface Version
	{
		boolean isFormatDescriptorInterfaceSupported();
	}

	Version getVersion() throws CommandFailedException;

	/** The paths of the media of each file mob that has media; file mobs without media are left out. */
	Map<UmidDto, Collection<String>> findPathByFileMobId(List<UmidDto> fileMobIds, AmaMode mode) throws CommandFailedException;

	/** The media files of each file mob that has media; file mobs without media are left out. */
	Map<UmidDto, Collection<DataSource>> findMediaByFileMobId(List<UmidDto> fileMobIds, AmaMode mode) throws CommandFailedException;

	/** One descriptor per media file of the file mobs that have media. */
	List<FormatDescriptor> findByFmobId(List<UmidDto> fileMobIds) throws CommandFailedException;

	/** One descriptor per media file derived from the sources, with the span of the source it covers. */
	List<FormatDescriptor> findBySrcId(List<UmidDto> sourceIds) throws CommandFailedException;
}
