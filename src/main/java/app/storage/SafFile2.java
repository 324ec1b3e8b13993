/*
 * Presents a Storage Access Framework document, reached through a tree URI and a document ID, as a
 * StorageFile with a slash-separated path relative to the tree root. Instances come from the root
 * constructor, queryDocument, listChildren, createChild or rename, and each keeps the size,
 * modified time and directory flag known at that moment without querying again. findChild and
 * findEntry scan listChildren, which queries the provider on every call, and ensureDirectories
 * builds on findEntry. Reads go through openDescriptor, and openRange keeps its descriptor in a
 * field so close and flush can reach it later.
 */
package app.storage;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;

import my.dorvitra.BrowserUtils;
import my.download.MainActivity;
import my.download.StorageHelper2;

public class SafFile2 implements StorageFile {
	
	private boolean directory;
	private Uri uri;
	private Context context;
	/**
	 * Path from the tree root, "/" for the root itself; it alone drives equals and hashCode and is
	 * appended to lockedRootPath in getAbsolutePath.
	 */
	private String path;
	private String documentId;
	private long length;
	private long lastModified;
	/**
	 * Set by openRange and released by close; flush syncs it when present instead of opening
	 * another descriptor.
	 */
	ParcelFileDescriptor descriptor;
	/**
	 * Set to StorageUris.FLAG_2 by listChildren when there is no UsbStorage root or the query
	 * throws IllegalArgumentException; read back through getSize2, 0 until then.
	 */
	private int status;

	/**
	 * Cursor reads rely on this order: 0 document ID, 1 display name, 2 size, 3 last modified, 4
	 * MIME type.
	 */
	public static final String[] PROJECTION = new String[]{
	DocumentsContract.Document.COLUMN_DOCUMENT_ID,
	DocumentsContract.Document.COLUMN_DISPLAY_NAME,			DocumentsContract.Document.COLUMN_SIZE,
	DocumentsContract.Document.COLUMN_LAST_MODIFIED,
	DocumentsContract.Document.COLUMN_MIME_TYPE,
	DocumentsContract.Document.COLUMN_FLAGS
	};
	
	SafFile2(Context context, Uri uri, String documentId, String path, long length, long lastModified, boolean directory) {
		this.context = context;
		this.uri = uri;
		this.documentId = documentId;
		this.path = path;
		this.length = length;
		this.lastModified = lastModified;
		this.directory = directory;
	}
	
	/**
	 * The document ID is taken from the tree URI itself; a null root leaves documentId null.
	 */
	public SafFile2(Context context, Uri root) {
		this.context = context;
		this.uri = root;
		if(root != null) this.documentId = DocumentsContract.getTreeDocumentId(root);
		this.directory = true;
		this.path = "/";
	}
	
	/**
	 * Walks the path from the UsbStorage root one segment at a time, creating and flushing each
	 * missing directory before descending. For "/a/b" it finds or creates directory "a" under the
	 * root, then "b" inside it. Returns false at the first failed creation, and directories made
	 * before that remain.
	 */
	public static boolean ensureDirectories(SafFile2 saf) {
		if(saf.path.equals("/")) return true;
		SafFile2 parent = UsbStorage.getRoot();
		for(String part : saf.path.substring(1).split("/")) {
			SafFile2 child = parent.findEntry(true, part);
			if(child == null) {
				child = parent.createChild(true, part);
				if(child == null) return false;
				child.flush();
			}
			parent = child;
		}
		return true;
	}
	
	/**
	 * Returns null when there is no row, the display name is empty, or anything throws; the
	 * directory flag comes from the MIME type column.
	 */
	static SafFile2 queryDocument(Context context, Uri tree, String documentId, String path) {
		Cursor c = null;
		try {
			
			ContentResolver resolver = context.getContentResolver();
			Uri uri = DocumentsContract.buildDocumentUriUsingTree(tree, documentId);
			c = resolver.query(uri, PROJECTION, null, null, null);
			
			if(c != null && c.moveToNext()) {
				String name = c.getString(1);
				if(name != null && name.length() > 0) return new SafFile2(context, uri, documentId, path, c.getLong(2), c.getLong(3),"vnd.android.document/directory".equals(c.getString(4)));
			}
		} catch (Exception e) {}
		finally {
			if (c != null) {
				try { c.close(); } catch (Exception ignore) {}
			}
		}
		return null;
	}
	
	public OutputStream openOutputStream3() throws FileNotFoundException {

		// Returns null instead of a stream while UsbStorage.isNotFat() holds.
		if(UsbStorage.isNotFat()) return null;

		ContentResolver resolver = context.getContentResolver();
		return resolver.openOutputStream(uri);
		
	}
	
	@Override
	public InputStream openRange(long offset, long count) {
		try {
			// Each call opens a fresh descriptor and stores it in the field, so close() releases
			// the most recent one.
			descriptor = openDescriptor();
			FileInputStream fis = new FileInputStream(descriptor.getFileDescriptor());
			// The skip happens only for a non-negative offset with a positive count, so offset -1
			// reads from 0; count never limits how many bytes the stream yields.
			if (offset >= 0 && count > 0) {
				fis.skip(offset);
			}

			return fis;
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	@Override
	public File getCacheFile(Context ctx) {
		return new File(getAbsolutePath());
	}

	@Override
	public long size() {
		return length;
	}

	@Override
	public boolean exists() {
		// The root, whose getParent2 returns itself, always exists; otherwise the last path
		// segment must be listed in the parent with the same directory flag.
		if(context == null) return false;
		SafFile2 parent = (SafFile2) getParent2();
		if(parent == this) return true;
		int idx = path.lastIndexOf('/');
		if(idx < 0) return true;
		String name = path.substring(idx + 1);
		SafFile2 child = parent.findEntry(directory, name);
		return child != null;
	}

	@Override
	public long getModified() {
		return lastModified;
	}

	public String getDocumentId() {
		return documentId;
	}

	@Override
	public boolean delete() {

		if(UsbStorage.isNotFat()) return false;

		try {
			ContentResolver resolver = context.getContentResolver();
			return DocumentsContract.deleteDocument(resolver, uri);
		} catch(Exception e) {
			return false;
		}
	}

	@Override
	public void close() {
		ParcelFileDescriptor pfd = descriptor;
		if(pfd != null) {
			try {
				pfd.close();
			} catch (Exception e) {}
			descriptor = null;
		}
	}

	@Override
	public boolean isDirectory2() {
		return directory;
	}
	
	@Override
	public List listChildren(FileFilter2 filter) {
		List list = new ArrayList();
		StorageFile root = UsbStorage.getRoot();
		if(root == null) {
			status = StorageUris.FLAG_2;
			return list;
		}
		Cursor cursor = null;
		try {
			ContentResolver resolver = context.getContentResolver();
			Uri uri = DocumentsContract.buildChildDocumentsUriUsingTree(this.uri, documentId);
			cursor = resolver.query(uri, PROJECTION, null, null, null);
			if (cursor == null)
				return list;
			while(cursor.moveToNext()) {
				String docName = cursor.getString(1);
				if(docName != null && docName.length() > 0) {
					String displayName = cursor.getString(1);
					boolean isDir = "vnd.android.document/directory".equals(cursor.getString(4));
					if(filter != null) {
						if(!filter.accept(displayName, true, !isDir)) continue;
					}
					String name = path.equals("/") ? "/" + displayName : path + "/" + displayName;
					String documentId = cursor.getString(0);
					list.add(new SafFile2(context, DocumentsContract.buildDocumentUriUsingTree(this.uri, documentId), documentId, name, cursor.getLong(2), cursor.getLong(3), isDir));
				}
			}
		}
		catch (IllegalArgumentException e) {
			status = StorageUris.FLAG_2;
		}
		catch (Exception e) {
		}
		finally {
			try { if(cursor != null) cursor.close(); } catch (Exception e) {}
		}
		return list;
	}
	
	/**
	 * First child with this display name, file or directory alike.
	 */
	public SafFile2 findChild(String name) {
		List list = listChildren(new FileFilter2() {
				@Override
				public boolean accept(String childName, boolean readable, boolean isFile) {
					return name.equals(childName);
				}
			});
		if(list != null && list.size() > 0) return (SafFile2) list.get(0);
		return null;
	}
	
	/**
	 * First child whose name and type both match; with duplicates the first listed wins.
	 */
	public SafFile2 findEntry(boolean isDir, String name) {
		List list = listChildren(new FileFilter2() {
				@Override
				public boolean accept(String childName, boolean readable, boolean isFile) {
					return name.equals(childName) && isDir == !isFile;
				}
			});
		if(list != null && list.size() > 0) return (SafFile2) list.get(0);
		return null;
	}
	
	@Override
	public String name() {
		return BrowserUtils.getFileName(path);
	}
	
	/**
	 * Derives the parent from the document ID without a query. An ID whose colon is its last
	 * character, like "vol:", returns itself. "vol:a/b/c" yields ID "vol:a/b" and path "/a/b"
	 * under the tree URI StorageHelper2 maps from "vol", with size and time 0. "vol:a" has no
	 * slash and falls back to the UsbStorage root.
	 */
	@Override
	public StorageFile getParent2() {
		int colon = documentId.indexOf(':');
		if(colon == documentId.length() - 1) {
			return this;
		}
		
		int pos = documentId.lastIndexOf('/');
		if(pos > 0) {
			String volumeName = documentId.substring(0, colon);
			String parentDocumentId = documentId.substring(0, pos);
			String parentPath = "/" + parentDocumentId.substring(parentDocumentId.indexOf(':') + 1);
			Uri parentUri = DocumentsContract.buildDocumentUriUsingTree(StorageHelper2.volumeNameToTreeUri(volumeName), parentDocumentId);
			return new SafFile2(context, parentUri, parentDocumentId, parentPath, 0, 0, true);
		} else {
			return UsbStorage.getRoot();
		}
	}
	
	@Override
	public String getAbsolutePath() {
		return MainActivity.lockedRootPath + path;
	}
	
	@Override
	public int hashCode() {
		return path.hashCode();
	}
	
	/**
	 * Only paths are compared, so documents from different trees with the same relative path are
	 * equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if(obj == null) {
			return false;
		}
		if(!(obj instanceof SafFile2)) {
			return false;
		}
		return path.equals(((SafFile2) obj).path);
	}
	
	/**
	 * The cached time changes first; the three filesystem times are then set on the volume
	 * directory path plus this path, and a missing directory, missing view or IOException ends the
	 * call silently.
	 */
	@Override
	public void setModified(long newModified) {
		this.lastModified = newModified;
		String volumeName = documentId.split("\\:")[0];
		File f = BrowserUtils.findVolumeDirectory(context, volumeName);
		if(f == null) return;
		String absolutePath = f.getAbsolutePath();
		BasicFileAttributeView attrs = Files.getFileAttributeView(Paths.get(absolutePath + path), BasicFileAttributeView.class);
		if(attrs == null) return;
		FileTime time = FileTime.fromMillis(newModified);
		try {
			attrs.setTimes(time, time, time);
		} catch (IOException e) {}
	}
	
	/**
	 * The returned stream owns a descriptor separate from the field and closes it only once,
	 * however often close is called.
	 */
	public InputStream openFileInputStream() {
		final ParcelFileDescriptor pfd = openDescriptor();
		return new FileInputStream(pfd.getFileDescriptor()) {
			private boolean closed;
			@Override
			public void close() throws IOException {
				super.close();
				if(!closed) {
					closed = true;
					pfd.close();
				}
			}
		};
	}
	
	public Uri getUri() {
		return uri;
	}
	
	@Override
	public int getSize2() {
		return status;
	}
	
	@Override
	public String getMimeType() {
		return null;
	}
	
	/**
	 * The root opens the tree's children URI; other paths open their document URI read-only, with
	 * IOException rethrown unchecked.
	 */
	public ParcelFileDescriptor openDescriptor() {
		try {
			if(path.equals("/")) {
				return context.getContentResolver().openFileDescriptor(DocumentsContract.buildChildDocumentsUriUsingTree(uri, documentId), "r");
			} else {
				return context.getContentResolver().openFileDescriptor(uri, "r");
			}
		} catch(IOException e) {
			throw sneakyThrow(e);
		}
	}

	@Override
	public void setSize(long newSize) {
		this.length = newSize;
	}

	/**
	 * After creating through the provider, the result is built from predicted values, not read
	 * back. The ID joins with "/" unless this ID ends in ":", so "vol:" gives "vol:x" and "vol:a"
	 * gives "vol:a/x"; the path becomes "/x" at the root or "/a/x" below. Returns null while
	 * UsbStorage.isNotFat() holds or when the call throws.
	 */
	public SafFile2 createChild(boolean directory, String name) {

		if(UsbStorage.isNotFat()) return null;

		try {
			Uri uri;
			if(directory) {
				ContentResolver resolver = context.getContentResolver();
				uri = DocumentsContract.buildChildDocumentsUriUsingTree(this.uri, documentId);
				uri = DocumentsContract.createDocument(resolver, uri, "vnd.android.document/directory", name);
				return new SafFile2(context, uri, documentId + (documentId.endsWith(":") ? "" : "/") + name, (path.equals("/") ? "" : path) + "/" + name, 0, System.currentTimeMillis(), true);
			}
			ContentResolver resolver = context.getContentResolver();
			uri = DocumentsContract.buildChildDocumentsUriUsingTree(this.uri, documentId);
			uri = DocumentsContract.createDocument(resolver, uri, "application/octet-stream", name);
			return new SafFile2(context, uri, documentId + (documentId.endsWith(":") ? "" : "/") + name, (path.equals("/") ? "" : path) + "/" + name, 0, System.currentTimeMillis(), directory);
		} catch (Exception e) {}
		return null;
	}
	
	@Override
	public boolean write(InputStream input) throws IOException {
		if (input != null) {
			input.close();
		}
		return true;
	}
	
	@Override
	public int type() {
		return StorageUris.FLAG_U32;
	}
	
	/**
	 * The new ID keeps everything up to the last '/' (or the colon when there is none) and appends
	 * name: "vol:a/b" becomes "vol:a/c", "vol:b" becomes "vol:c". The path is cut at its last '/'
	 * the same way; size and directory flag carry over.
	 */
	public SafFile2 rename(String name) {
		if(UsbStorage.isNotFat()) return null;
		try {
			ContentResolver resolver = context.getContentResolver();
			Uri newUri = DocumentsContract.renameDocument(resolver, uri, name);
			if(newUri != null) {
				return new SafFile2(context, newUri, documentId.substring(0, Math.max(documentId.lastIndexOf('/'), documentId.indexOf(':')) + 1) + name, path.substring(0, path.lastIndexOf('/') + 1) + name, size(), System.currentTimeMillis(), directory);
			}
		} catch (Exception e) {}
		return null;
	}

	public void flush() {
		// Syncs the openRange descriptor, or opens and closes a temporary one; every error is
		// swallowed.
		try {
			ParcelFileDescriptor pfd = descriptor;
			if(pfd != null) {
				pfd.getFileDescriptor().sync();
			} else {
				pfd = openDescriptor();
				try {
					pfd.getFileDescriptor().sync();
				} finally {
					pfd.close();
				}
			}
		} catch (Exception e) {}
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
