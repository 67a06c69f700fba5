package com.dratetro.dms.archivemgr.archive;

import com.dratetro.dms.archivemgr.util.ArchiveRestoreFileMobInfo;

import java.util.List;

/**
 * This interface abstracts an asset that is to be archived.
 */
public interface IAvidAsset {
    /**
     * Read-only view of an archivable asset; it declares no setters.
     */
    public String getId();

    public String getDisplayName();

    public String getHeadframeFile();

    public String getAaf();

    public List<ArchiveRestoreFileMobInfo> getMediaList();
}
