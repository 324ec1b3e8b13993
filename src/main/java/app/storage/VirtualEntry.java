/*
 * Represents an entry inside an archive as a path made of fields joined by
 * StorageUris.RECORD_SEPARATOR, where field 3 is the path inside the archive. Name, parent and
 * cache file are derived by splitting that string. The entry cannot be read, listed or deleted,
 * and always reports that it exists. Equality and hashing depend only on the path string.
 */
package app.storage;

import android.content.Context;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import my.dorvitra.BrowserUtils;
import my.download.ArchiveLoader;

public class VirtualEntry implements StorageFile
{
	public VirtualEntry(String path, boolean dir, long size, long modified, Context c)
	{
		this.path = path;
		this.directory = dir;
		this.modified = modified;
		this.size = size;
		this.resolved = true;
		context = c;
	}
	
	/**
	 * Leaves size and modified null, which size() and getModified() report as 0.
	 */
	public VirtualEntry(String path, boolean dir, Context c)
	{
		this.path = path;
		context = c;
		directory = dir;
	}
	
	
	@Override
	public int getSize2()
	{
		return StorageUris.FLAG_256;
	}
	
	@Override
	public void close() { }
	
	@Override
	public File getCacheFile(Context context)
	{
		// Needs at least two fields. Field 1 is replaced with "-" before the cache lookup, so
		// entries differing only in that field share one cache file.
		String[] paths = path.split(StorageUris.RECORD_SEPARATOR);
		paths[1] = "-";
		return ArchiveLoader.getCacheFile(context, paths);
	}
	
	@Override
	public boolean delete()
	{
		return false;
	}
	
	@Override
	public boolean write(InputStream in)
	{
		return true;
	}
	
	@Override
	public boolean equals(final Object obj)
	{
		if (obj == null) return false;
		if (!(obj instanceof VirtualEntry)) return false;
		final VirtualEntry other = (VirtualEntry) obj;
		return path.equals(other.path);
	}
	
	@Override
	public List listChildren(FileFilter2 filter)
	{
		return new ArrayList<>();
	}
	
	@Override
	public int hashCode()
	{
		return path.hashCode();
	}
	
	@Override
	public StorageFile getParent2()
	{
		String[] paths = path.split(StorageUris.RECORD_SEPARATOR);
		// Fewer than four fields means the archive root, which is its own parent. An inner path
		// like "/a" (slash at index 0) gives the first three fields unchanged. A deeper path like
		// "/a/b" keeps "/a", with field 1 replaced by "-".
		if (paths.length < 4) return this;//root
		int index = paths[3].lastIndexOf('/');
		if (index == 0) return new VirtualEntry(paths[0] + StorageUris.RECORD_SEPARATOR + paths[1] + StorageUris.RECORD_SEPARATOR + paths[2], true, context);
		return new VirtualEntry(paths[0] + StorageUris.RECORD_SEPARATOR + "-" + StorageUris.RECORD_SEPARATOR + paths[2] + StorageUris.RECORD_SEPARATOR + paths[3].substring(0, index), true, context);
	}
	
	@Override
	public void setModified(long time) { }
	
	@Override
	public long getModified()
	{
		// Null only after the two-argument constructor.
		return modified != null ? modified: 0;
	}

	@Override
	public InputStream openRange(long start, long length) 
	{
		return null;
	}
	
	@Override
	public String name()
	{
		String[] paths = path.split(StorageUris.RECORD_SEPARATOR);
		if (paths.length < 4) return null;
		return BrowserUtils.getFileName(paths[3]);
	}

	@Override
	public String getMimeType()
	{
		return null;
	}
	
	@Override
	public boolean isDirectory2()
	{
		return directory;
	}
	
	@Override
	public void setSize(long size) { }
	
	@Override
	public long size()
	{
		return size != null ? size : 0;
	}
	
	@Override
	public String getAbsolutePath()
	{
		return path;
	}

	@Override
	public boolean exists()
	{
		return true;
	}
	
	@Override
	public int type()
	{
		return StorageUris.FLAG_B16384;
	}
	
	private Long modified;
	private Long size;
	
	private String path;
	
	/**
	 * Boxed, but both constructors set it, so isDirectory2 unboxes a non-null value.
	 */
	private Boolean directory;
	private boolean resolved;
	
	private Context context;
}
