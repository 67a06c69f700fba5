/*
 * A subset of `java.io.File` operations, letting callers handle storage files through an
 * interface.
 */
package com.dratetro.dms.archivemgr.filesystem;

import java.io.File;

public interface ISharedStorageFile {

	boolean exists () ;

	long length ();

	boolean renameTo (File dest);

	String getName();

	boolean delete();

	ISharedStorageFile[] listFiles();

	String getAbsolutePath();
		
}
