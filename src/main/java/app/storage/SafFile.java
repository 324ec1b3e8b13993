/*
 * Adapts a file path so that creating, deleting, renaming, opening and writing go through a
 * Storage Access Framework DocumentFile tree when one is attached, and through plain java.io
 * otherwise. fromPath attaches the first granted tree whose root path covers the given path. Files
 * derived through child, getParent2 and listChildren carry the same tree, root path and context.
 * Each document operation resolves its target afresh through StorageHelper2.findDocumentFile,
 * using the tree URI, the root path and this file's absolute path. Checks such as exists,
 * isDirectory, length and listFiles still read the real filesystem path.
 */
package app.storage;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import androidx.documentfile.provider.DocumentFile;
import my.dorvitra.BrowserUtils;
import my.download.StorageHelper2;

/**
 * File whose operations go through the DocumentFile tree when one is set (document != null) and
 * through plain java.io.File otherwise. Every SafFile derived from this one keeps the same tree,
 * root and context.
 */
public class SafFile extends File implements StorageFile
{
	/**
	 * Context used for content resolver access and document lookups; null for files built without
	 * a tree.
	 */
	private Context context;
	/**
	 * Root document of the granted tree, not the document for this path; null selects the java.io
	 * branch in every method.
	 */
	private DocumentFile document;
	/**
	 * Stream last returned by openRange, kept so close() can release it; a later openRange
	 * replaces the reference.
	 */
	private InputStream stream;
	/**
	 * Filesystem path that the tree root stands for; the part of the absolute path after it is the
	 * path inside the tree.
	 */
	private String rootPath;
	
	public SafFile(String sub) { super(sub); }
	public SafFile(String sub, DocumentFile document, String root, Context c)
	{
		super(sub);
		this.document = document;
		this.rootPath = root;
		this.context = c;
	}
	
	public SafFile(File file) {	super(file.getAbsolutePath()); }
	
	@Override
	public int getSize2() { return 0; }
	
	@Override
	public void close()
	{
		if (stream == null) return;
		try { stream.close();
		} catch (Exception ignored) { }
		stream = null;
	}
	
	@Override
	public File getCacheFile(Context context) { return new File(getAbsolutePath()); }
	
	/**
	 * Strips rootPath from the absolute path and walks the tree from its root, reusing or creating
	 * one directory per segment. Example: root "/storage/X" and path "/storage/X/a/b" give "/a/b",
	 * then "a/b", then ["a", "b"]. A path equal to the root leaves nothing to split and returns
	 * true. A failed create returns false and keeps the levels already made. Being static
	 * synchronized, it serializes calls from all instances, so one call's findFile sees
	 * directories that another call has created.
	 */
	public static synchronized boolean createDirectories(SafFile file)
	{
		if (file == null)
			return false;
		// This is the java.io check even for tree-backed files, so a path the app cannot read
		// falls through to the tree walk.
		if (file.exists()) return true;
		if (file.document == null)
			return file.mkdirs();
		String parent = file.getAbsolutePath().substring(file.rootPath.length());
		String[] paths = null;
		if (parent.length() > 0) 
		{
			if (parent.startsWith("/")) parent = parent.substring(1);
			paths = parent.split("/");
		}
		if (paths == null) 
			return true;
		DocumentFile doc = file.document;
		for (int i = 0; i < paths.length; i++) 
		{
			DocumentFile subdirectory = doc.findFile(paths[i]);
			if (subdirectory == null)
			{
				doc = doc.createDirectory(paths[i]);
				if (doc == null)
					return false;
			} else doc = subdirectory;
		}
		return true;
	}
	
	public static SafFile fromFile(File file, Context context)
	{
		return fromPath(file.getAbsolutePath(), context);
	}
	
	/**
	 * Returns the first matching tree in key-set order, or null when no granted root covers the
	 * path.
	 */
	public static SafFile fromPath(String path, Context context)
	{
		// looks for a granted tree whose root contains this path
		for (Uri uri : (Set<Uri>) StorageHelper2.grantedUris.keySet())
		{
			String root = StorageHelper2.treeUriToPath(uri);
			// A root ending in "/" matches itself without the slash or any path under it. A root
			// without one needs an exact match or a "/" after it, so "/storage/AB" matches
			// "/storage/AB/x" but not "/storage/ABC".
			if (root.endsWith("/"))
			{
				if (!path.equals(root.substring(0, root.length() - 1)) && !path.startsWith(root))
					continue;
				return new SafFile(path, DocumentFile.fromTreeUri(context, uri), root, context);
			}
			if (!path.equals(root) && !path.startsWith(root + "/"))
				continue;
			return new SafFile(path, DocumentFile.fromTreeUri(context, uri), root, context);
		}
		return null;
	}
	
	@Override
	public boolean delete()
	{
		if (document != null)
		{
			DocumentFile doc = StorageHelper2.findDocumentFile(context, document.getUri(), rootPath, getAbsolutePath());
			// A document that cannot be found reports failure here, whereas a missing plain file
			// counts as already deleted.
			if (doc == null)
				return false;
			return doc.delete();
		} else if (exists() == false) return true;
		return super.delete();
	}
	
	@Override
	public boolean write(InputStream in) { return true; }
	
	@Override
	public boolean equals(Object other)
	{
		if (this == other) return true;
		if (other == null || getClass() != other.getClass()) return false;
		SafFile that = (SafFile) other;
		return getAbsolutePath().equals(that.getAbsolutePath());
	}
	
	@Override
	public List listChildren(FileFilter2 filter)
	{
		// Lists through java.io even for tree-backed files; the filter sees each entry's name,
		// readability and whether it is a file.
		File[] files = listFiles (new FileFilter() { @Override public boolean accept (File file) 
		{
			if (filter == null) return true;
			return filter.accept(file.getName(), file.canRead(), file.isFile());
		}});	
		// listFiles returns null when the path is not a readable directory, which becomes an empty
		// list.
		if (files == null) return Collections.emptyList();
		List<StorageFile> list = new ArrayList<>();
		for (File file : files)
			list.add(document != null ? new SafFile(file.getAbsolutePath(), document, rootPath, context): new SafFile(file.getAbsolutePath()));
		return list;
	}
	
	@Override
	public int hashCode() { return super.hashCode(); }
	
	@Override
	public StorageFile getParent2() 
	{
		File par = getParentFile();
		if (par != null)
			return document != null ? new SafFile(par.getAbsolutePath(), document, rootPath, context): new SafFile(par.getAbsolutePath());
		return null;
	}
	
	@Override
	public void setModified(long time) { throw new RuntimeException(); }
	
	@Override
	public long getModified() { return lastModified(); }
	
	@Override
	public InputStream openRange(long start, long length)
	{
		try
		{
			if (document != null) 
			{
				DocumentFile doc = StorageHelper2.findDocumentFile(context, document.getUri(), rootPath, getAbsolutePath());
				if (doc == null)
					return null;
				stream = context.getContentResolver().openInputStream(doc.getUri());
			} else stream = new FileInputStream(this);
			// Only the start offset is applied. Any exception, including a missing document,
			// yields null.
			if (start > 0) stream.skip(start);
			return stream;
		} catch (Exception fileNotFound) {
			return null;
		}
	}

	@Override
	public String getMimeType()
	{
		return null;
	}
	
	@Override
	public String name() { return getName(); }
	
	@Override
	public boolean isDirectory2() { return isDirectory(); }
	
	@Override
	public void setSize(long size) { }
	
	@Override
	public long size() { return length(); }
	
	public boolean rename(String to)
	{
		if (document != null)
		{
			DocumentFile doc = StorageHelper2.findDocumentFile(context, document.getUri(), rootPath, getAbsolutePath());
			if (doc == null)
				return false;
			if (doc.renameTo(to) == false)
			{
				// A failed renameTo is followed by a check for a document already under the new
				// name in the parent, which counts as success. The 100 ms wait happens only off
				// the main thread, so the UI thread is never put to sleep.
				if (Looper.getMainLooper() != Looper.myLooper()) 
				{
					try { Thread.sleep(100);
					} catch (Exception ignored) {}
				}
				doc = StorageHelper2.findDocumentFile(context, document.getUri(), rootPath, getParent() + "/" + to);
				if (doc != null)
					return true;
			} else return true;
			return false;
		}
		return renameTo(new File(getParent(), to));
	}
	
	public File createFile(String name)
	{
		if (document == null) 
		{
			try
			{
				File file = new File(getAbsolutePath(), name);
				// Opening and closing a FileOutputStream creates an empty file, or truncates one
				// that already exists.
				new FileOutputStream(file).close();
				return file;
			} catch (IOException e) { return null; }
		} 
		DocumentFile d = StorageHelper2.findDocumentFile(context, document.getUri(), rootPath, getAbsolutePath());
		// The document is created with a generic binary MIME type. Callers get back a plain File,
		// without the tree.
		if (d == null || d.createFile("application/octet-stream", name) == null) return null;
		return new File(getAbsolutePath(), name);
	}
	
	public File createDirectory(String folder)
	{
		if (document != null)
		{
			DocumentFile d = StorageHelper2.findDocumentFile(context, document.getUri(), rootPath, getAbsolutePath());
			if (d == null || d.createDirectory(folder) == null) return null;
			return new File(getAbsolutePath(), folder);
		} 
		File file = new File(getAbsolutePath(), folder);
		if (file.mkdir()) return file;
		return null;
	}
	
	/**
	 * The tree branch creates a single level named sub. The java.io branch uses mkdirs, which
	 * returns false, giving null, when the directory already exists.
	 */
	public SafFile createDirectoryPath(String sub)
	{
		if (document != null)
		{
			DocumentFile d = StorageHelper2.findDocumentFile(context, document.getUri(), rootPath, getAbsolutePath());
			d = d == null ? null : d.createDirectory(sub);
			if (d != null)
				return new SafFile(new File(getAbsolutePath(), sub).getAbsolutePath(), document, rootPath, context);
		} else {
			File file = new File(getAbsolutePath(), sub);
			if (file.mkdirs())
				return new SafFile(file);
		}
		return null;
	}
	
	public SafFile child(String name)
	{
		// The child keeps this file's tree, so it can be opened or created through the same grant.
		return document != null ? new SafFile(getAbsolutePath() + "/" + name, document, rootPath, context): new SafFile(getAbsolutePath() + "/" + name);
	}
	
	public OutputStream openOutputStream2() 
	{
		try 
		{
			if (document != null)
			{
				// Reuses the existing document, truncating it, or else looks up the parent directory
				// and creates a new document named after this file. The parent must already exist in the tree.
				DocumentFile doc = StorageHelper2.findDocumentFile(context, document.getUri(), rootPath, getAbsolutePath());
				// findDocumentFile may not find a document for a file that does not exist yet, so
				// creation falls back to the parent.
				if (doc == null)
				{
					doc = StorageHelper2.findDocumentFile(context, document.getUri(), rootPath, getParent());
					if (doc == null)
						return null;
					doc = doc.createFile("application/octet-stream", name());
				}
				// createFile can return null.
				if (doc == null) return null;
				// Mode "wt" truncates, so a shorter write leaves none of the old content behind.
				return context.getContentResolver().openOutputStream(doc.getUri(), "wt");
			}
			return new FileOutputStream(this);
		} catch (Exception fileNotFound) { return null; }
	}
	
	@Override
	public int type() {	return StorageUris.ONE;	}
	
	public boolean isDocumentBacked()  { return document != null; }
}
