/*
 * Adapts a `java.io.File` to `ISharedStorageFile` by forwarding each call to the wrapped file;
 * `toString` gives the absolute path, and `listFiles` wraps each child in a new adapter.
 */
package com.dratetro.dms.archivemgr.filesystem;

import java.io.File;

public class DefaultSharedStorageFileImpl implements ISharedStorageFile {

	/**
	 * The constructor does not check for null, so with a null file every method throws
	 * `NullPointerException`.
	 */
	private File f = null;
	
	/*
	 * 
	 * delegated methods - signatures are same
	 * as delegate (File f)
	 * 
	 */
	
	public DefaultSharedStorageFileImpl (File f) {
		this.f = f;
	}
	
	@Override
	public boolean exists() {
	
		return f.exists();
	}

	@Override
	public long length() {
		
		return f.length();
	}

	@Override
	public String toString() {
		
		return f.getAbsolutePath();
	}

	@Override
	public boolean renameTo(File dest) {
		
		return f.renameTo(dest);
	}

	@Override
	public String getName() {
	
		return f.getName();
	}

	@Override
	public boolean delete() {
		return f.delete();
	}

	@Override
	public ISharedStorageFile[] listFiles() {
		
		int length = 0;

		File[] files = this.f.listFiles();
		// `File.listFiles` returns null when the path is not a directory or cannot be read;
		// callers get an empty array instead.
		if ( files == null )		
			return new ISharedStorageFile[length];
		
		
		length = files.length;
		ISharedStorageFile[] iFiles = new ISharedStorageFile[length];
		
		// Each non-null entry gets its own new wrapper, and output positions match input positions
		// one to one.
		for ( int i=0; i<length; i++ ) {
			File f = files[i];
			if ( f != null ) 
				iFiles[i] = new DefaultSharedStorageFileImpl(files[i]);
		}

		return iFiles;
	}

	@Override
	public String getAbsolutePath() {
		
		return f.getAbsolutePath();
	}

}
