package com.dratetro.dms.archivemgr.db;

/**
 * signal that this interface represents a metadata file
 */
public interface IMetadataFile {

}
