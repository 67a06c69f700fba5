/*
 * Builds `DefaultSharedStorageFileImpl` wrappers for files; `getInstance` returns a new factory on
 * every call, not a shared instance.
 */
package com.dratetro.dms.archivemgr.filesystem;

import java.io.File;

public class SharedStorageFileClassFactory implements
		ISharedStorageFileClassFactory {

	private SharedStorageFileClassFactory() {

	}

	public static SharedStorageFileClassFactory getInstance() {
		return new SharedStorageFileClassFactory();
	}

	@Override
	public ISharedStorageFile create(File f) {
		return new DefaultSharedStorageFileImpl (f);
	}

}
