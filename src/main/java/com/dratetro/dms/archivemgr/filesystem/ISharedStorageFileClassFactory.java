package com.dratetro.dms.archivemgr.filesystem;

import java.io.File;

/**
 * Decides which ISharedStorageFile implementation wraps a given File.
 */
public interface ISharedStorageFileClassFactory {

	/*
	 * will wrap a java.io.File - should implement java file interface - or a 
	 * file system adaptor
	 */
	ISharedStorageFile create(File f);
	
	
}
