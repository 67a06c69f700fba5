/*
 * Plain value holder behind IAvidAsset. The constructor stores its five arguments without checks,
 * so nulls are accepted, and each getter returns its field as stored.
 */
package com.dratetro.dms.archivemgr.archive;

import com.dratetro.dms.archivemgr.util.ArchiveRestoreFileMobInfo;

import java.util.List;

/**
 * This class represents an asset that can be archived.
 */
public class DefaultArchiveAvidAsset implements IAvidAsset {

    private String id;
    private String displayName;
    private String aaf;
    private String headframeFile;
    private List<ArchiveRestoreFileMobInfo> mediaList;

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getHeadframeFile() {
        return headframeFile;
    }

    @Override
    public String getAaf() {
        return aaf;
    }

    @Override
    public List<ArchiveRestoreFileMobInfo> getMediaList() {
        return mediaList;
    }

    public DefaultArchiveAvidAsset(String id, String displayName, String aaf, String headframeFile, List<ArchiveRestoreFileMobInfo> mediaList) {
        this.id = id;
        this.displayName = displayName;
        this.aaf = aaf;
        this.headframeFile = headframeFile;
        // The caller's list is kept by reference, not copied, so later changes the caller makes to
        // it show through getMediaList.
        this.mediaList = mediaList;
    }

}
