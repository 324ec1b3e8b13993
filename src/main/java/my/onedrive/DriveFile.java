package my.onedrive;

import static app.storage.StorageUris.DELAY_LONG;
import static app.storage.StorageUris.FLAG_LINK;
import static app.storage.StorageUris.FLAG_SHARED;
import static app.storage.StorageUris.RECORD_SEPARATOR;
import static app.storage.StorageUris.STATUS_FAILED;
import static app.storage.StorageUris.STATUS_NOT_FOUND;
import static app.storage.StorageUris.STATUS_NO_SERVICE;
import static app.storage.StorageUris.STATUS_ONLINE;
import static app.storage.StorageUris.STATUS_UNCHECKED;
import static app.storage.StorageUris.TYPE_DRIVE;

import android.content.Context;
import android.os.Looper;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.AbstractInputStreamContent;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.User;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import my.dorvitra.BrowserUtils;
import my.download.ArchiveLoader;
import my.download.ProgressDialogs;
import app.storage.FileFilter2;
import app.storage.GoogleDriveHelper;
import app.storage.StorageFile;
import app.storage.FileFilter2;
import app.storage.GoogleDriveHelper;
import app.storage.StorageFile;

public class DriveFile implements StorageFile {
	/**
	 * MIME type Drive uses for folders; an entry is treated as a directory only when its mimeType
	 * equals this string.
	 */
	private static final String MIME_TYPE_FOLDER = "application/vnd.google-apps.folder";
	/**
	 * Field selector for metadata fetches; trashed is requested so trashed items can be reported
	 * as not found.
	 */
	private static final String FIELDS_META = "id, name, size, modifiedTime, mimeType, trashed";
	/**
	 * Number of entries requested per page by listFolder.
	 */
	private static final int PAGE_SIZE = 1000;
	private String path;
	/**
	 * Boxed so that null means unknown; isDirectory2 unboxes it, so both constructors must set it.
	 */
	private Boolean directory;
	/**
	 * Null until known; size() calls ensureLoaded when it is null.
	 */
	private Long size;
	/**
	 * Null until known; getModified() calls ensureLoaded when it is null.
	 */
	private Long lastModified;
	/**
	 * Set to true only by a successful loadMetadata or by the eager constructor.
	 */
	private boolean loaded;
	private int status = STATUS_UNCHECKED;
	private Context context;
	/**
	 * Flag bits from calculateFlags, fixed at construction and returned by type().
	 */
	private int flags;
	/**
	 * Set by connect and cleared by releaseService, so every remote operation must call connect
	 * first.
	 */
	private Drive.Files files;
	/**
	 * Passed to getDriveService on every connect once requestRefresh has set it; nothing in this
	 * class clears it.
	 */
	private boolean refreshRequested;

	/**
	 * Lazy form: size and lastModified stay null, so the first size() or getModified() call
	 * fetches metadata.
	 */
	public DriveFile(String path, boolean dir, Context context) {
		super();
		this.path = path;
		this.context = context;
		this.directory = dir;
		flags = calculateFlags();
	}

	/**
	 * Eager form used for listing results; loaded is true and status is 0, so no metadata fetch
	 * follows.
	 */
	public DriveFile(String path, boolean dir, long size, long lastModified, Context context) {
		super();
		this.path = path;
		this.directory = dir;
		this.lastModified = lastModified;
		this.size = size;
		this.loaded = true;
		this.status = 0;
		this.context = context;
		flags = calculateFlags();
	}

	/** Escapes a value for use inside a quoted Drive query string. */
	private static String escapeQuery(String value) {
		// Backslashes are doubled first so the backslashes added before quotes are not doubled
		// again: O'Brien becomes O\'Brien.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	/**
	 * Turns one page of Drive results into child DriveFile objects and records each child's id in
	 * ResultCache, so later path resolution for these children needs no query.
	 */
	private void addEntries(String[] item, FileList list, FileFilter2 filter, ArrayList<StorageFile> items) {
		for (File file : list.getFiles()) {
			String name = file.getName();
			// Skips entries named "." or "..", which would break the slash-joined child paths.
			if (".".equals(name) || "..".equals(name)) continue;
			boolean isDir = MIME_TYPE_FOLDER.equals(file.getMimeType());
			// The filter receives the bare name, true, and whether the entry is a file.
			if (filter != null && !filter.accept(name, true, !isDir)) continue;
			// A root path has no item[3], so children start from "": "a.txt" becomes "/a.txt",
			// while under item[3] "/docs" it becomes "/docs/a.txt".
			String childPath = item.length < 4 ? "" : item[3];
			childPath += "/" + file.getName();
			// The second field is replaced with "-", and the modified time is cut to whole
			// seconds: 1700000000123 ms becomes 1700000000000.
			items.add(new DriveFile(item[0] + RECORD_SEPARATOR + "-" + RECORD_SEPARATOR + item[2] + RECORD_SEPARATOR + childPath, isDir, getFileSize(file), (getModifiedMillis(file) / 1000) * 1000, context));
			ResultCache.putCached(item[0] + "\t" + item[2], childPath, file.getId());
		}
	}

	/**
	 * Resolves this item's path to an id, then fetches the requested fields. A missing id marks
	 * the item failed and returns null; a 401 error triggers forget, reconnect and one retry whose
	 * exceptions propagate to the caller; any other error sets ONLINE|FAILED and returns null.
	 */
	private File fetchFile(String[] item, String fields) throws IOException {
		// Cache key shared by every id lookup in this class: item[0], a tab, then item[2].
		String cacheKey = item[0] + "\t" + item[2];
		try {
			String id = ResultCache.getOrLoad(cacheKey, item[3], resolver);
			if (id == null) {
				lastModified = 0l;
				size = 0l;
				status = STATUS_FAILED;
				loaded = false;
				return null;
			}
			return files.get(id).setFields(fields).execute();
		} catch (Exception e) {
			if (e.getMessage().toLowerCase().indexOf("401 unauthorized") >= 0) {
				GoogleDriveHelper.forget(item[2]);
				if (!connect()) {
					return null;
				}
				String id = ResultCache.getOrLoad(cacheKey, item[3], resolver);
				if (id == null) {
					lastModified = 0l;
					size = 0l;
					status = STATUS_FAILED;
					loaded = false;
					return null;
				}
				return files.get(id).setFields(fields).execute();
			}
			
			status = STATUS_ONLINE | STATUS_FAILED;
		}
		return null;
	}

	private long getFileSize(File file) {
		Long size = file.getSize();
		return size == null ? 0 : size.longValue();
	}

	private long getModifiedMillis(File file) {
		DateTime modified = file.getModifiedTime();
		return modified != null ? modified.getValue() : 0;
	}

	/**
	 * Fetches metadata if not yet loaded. On the main thread the fetch runs on a worker joined for
	 * at most DELAY_LONG; after a timeout the current loaded value is returned while the worker
	 * may still fill in the fields later.
	 */
	private boolean ensureLoaded() {
		if (!loaded) {
			if (Looper.myLooper() == Looper.getMainLooper()) {
				try {
					Thread t = new Thread(new Runnable() {
						public void run() {
							loadMetadata();
							if (loaded) {
								return;
							}
						}
					});
					t.start();
					t.join(DELAY_LONG);
				} catch (Exception e) {
					// ignore
				}
			} else {
				loadMetadata();
			}
		}
		return loaded;
	}

	/**
	 * Lists the children of a folder into items. Roots query either shared items or My Drive's top
	 * level, depending on FLAG_SHARED; deeper paths resolve the parent id and query its children.
	 * A 401 on the first page is retried once. Further pages are fetched through nextPageToken.
	 * The handle is released at the end.
	 */
	private void listFolder(String[] item, ArrayList<StorageFile> items, FileFilter2 filter) {
		if (!connect()) {
			return;
		}
		try {
			status = STATUS_ONLINE;
			String quest;

			synchronized (files) {
				// Fewer than four fields means the path names a root, not a folder below it.
				if (item.length < 4) {
					quest = (flags & FLAG_SHARED) != 0
							? "sharedWithMe=true and trashed=false"
							: "'root' in parents and trashed=false";
				} else {
					String parentId = ResultCache.getOrLoad(item[0] + "\t" + item[2], item[3], resolver);
					if (parentId == null) {
						status = STATUS_FAILED;
						return;
					}
					quest = "'" + parentId + "' in parents and trashed=false";
				}
			}

			FileList list;
			try {
				list = files.list()
						.setSpaces("drive")
						.setQ(quest)
						.setFields("nextPageToken, files(id, name, size, modifiedTime, mimeType, trashed)")
						.setPageSize(PAGE_SIZE)
						.execute();
			} catch (Exception e) {
				if (e.getMessage().toLowerCase().indexOf("401 unauthorized") >= 0) {
					GoogleDriveHelper.forget(item[2]);
					if (!connect()) {
						return;
					}
					status = STATUS_ONLINE;
					synchronized (files) {
						list = files.list()
								.setSpaces("drive")
								.setQ(quest)
								.setFields("nextPageToken, files(id, name, size, modifiedTime, mimeType, trashed)")
								.setPageSize(PAGE_SIZE)
								.execute();
					}
				} else {
					status = STATUS_ONLINE | STATUS_FAILED;
					return;
				}
			}

			// An empty result is ambiguous, so the folder itself is fetched: if it is missing or
			// trashed, status becomes NOT_FOUND; otherwise it is simply empty.
			if (list == null || list.getFiles() == null || list.getFiles().isEmpty()) {
				if (item.length >= 4) {
					String parentId = ResultCache.getOrLoad(item[0] + "\t" + item[2], item[3], resolver);
					if (parentId == null) {
						status = STATUS_FAILED;
					} else {
						File file = files.get(parentId).setFields(FIELDS_META).execute();
						if (file == null || file.getTrashed()) {
							status = STATUS_NOT_FOUND;
						}
					}
				}
			} else {
				addEntries(item, list, filter, items);

				// Caps paging at 1000 further pages, which at PAGE_SIZE 1000 bounds a listing near
				// one million entries.
				for (int i = 0; i < 1000; i++) {
					String token = list.getNextPageToken();
					if (token != null) {
						// The "+" suffix shows that more pages are still being fetched, for
						// example "1000+".
						ProgressDialogs.showStatus(items.size() + "+", false);
						list = files.list()
						.setSpaces("drive")
						.setQ(quest)
						.setFields("nextPageToken, files(id, name, size, modifiedTime, mimeType, trashed)")
						.setPageSize(PAGE_SIZE)
						.setPageToken(token)
						.execute();
						if (list != null && list.size() > 0) {
							addEntries(item, list, filter, items);
						} else {
							// A page with no entries ends paging even if a token was returned.
							break;
						}
					}
					else {
						// The final count is shown only when at least one extra page was fetched
						// (i > 0), which also closes the "n+" progress shown before it.
						if (i > 0) {
							ProgressDialogs.showStatus(String.valueOf(items.size()), true);
						}
						break;
					}
				}
			}
		} catch (Exception e) {
			status = STATUS_ONLINE | STATUS_FAILED;
		}
		releaseService();
	}

	/**
	 * Lists a gdr3 link root, which shows exactly one entry: the item the link points to. A 401
	 * error is retried once.
	 */
	private void listSingle(String[] item, ArrayList<StorageFile> items, FileFilter2 filter) {
		if (!connect()) {
			return;
		}
		try {
			status = STATUS_ONLINE;
			String id = extractId(BrowserUtils.decodeLink(item[0].substring(7)));
			File file;
			try {
				file = files.get(id).setFields(FIELDS_META).execute();
			} catch (Exception e) {
				if (e.getMessage().toLowerCase().indexOf("401 unauthorized") >= 0) {
					GoogleDriveHelper.forget(item[2]);
					if (!connect()) {
						return;
					}
					status = STATUS_ONLINE;
					synchronized (files) {
						file = files.get(id).setFields(FIELDS_META).execute();
					}
				} else {
					status = STATUS_ONLINE | STATUS_FAILED;
					return;
				}
			}
			if (file == null) {
				status = STATUS_NOT_FOUND;
			} else {
				addSingle(item, file, filter, items);
			}
		} catch (Exception e) {
			status = STATUS_ONLINE | STATUS_FAILED;
		}
		releaseService();
	}

	/**
	 * Pulls a Drive id out of a link. Both markers are eight characters long, so index + 8 lands
	 * on the id: ".../folders/ABC?x=1" gives "ABC" (ended by '?'), and ".../file/d/XYZ/view" gives
	 * "XYZ" (ended by '/'). Text without either marker is returned whole as the id.
	 */
	private String extractId(String link) {
		int index = link.indexOf("folders/");
		if (index < 0) {
			index = link.indexOf("/file/d/");
		}
		if (index < 0) {
			return link;
		}
		index += 8;
		int end = link.indexOf('/', index);
		if (end < 0) {
			end = link.indexOf('?', index);
		}
		if (end < 0) {
			return link.substring(index);
		}
		return link.substring(index, end);
	}

	/**
	 * Adds one entry one level below the root, as "/" + name. Unlike addEntries, the filter
	 * receives the name with its leading slash, and the id is cached under the same key.
	 */
	public void addSingle(String[] item, File file, FileFilter2 filter, ArrayList<StorageFile> items) {
		String childPath = "/" + file.getName();
		boolean isDir = MIME_TYPE_FOLDER.equals(file.getMimeType());
		if (filter == null || filter.accept(childPath, true, !isDir)) {
			items.add(new DriveFile(item[0] + RECORD_SEPARATOR + "-" + RECORD_SEPARATOR + item[2] + RECORD_SEPARATOR + childPath, isDir, getFileSize(file), (getModifiedMillis(file) / 1000) * 1000, context));
			ResultCache.putCached(item[0] + "\t" + item[2], childPath, file.getId());
		}
	}

	/**
	 * Fills in directory, size and lastModified for this path. Roots are treated as directories
	 * with zero size and time. For directories only existence is checked. Files take their size
	 * and a time cut to seconds, and a trashed file is marked ONLINE|NOT_FOUND with zeros. Any
	 * exception clears the values and leaves loaded false.
	 */
	private void loadMetadata() {
		String[] item = path.split(RECORD_SEPARATOR);
		if (!connect()) {
			return;
		}
		try {
			if (item.length < 4) {
				directory = Boolean.TRUE;
				lastModified = 0l;
				size = 0l;
			} else {
				synchronized (files) {
					File file = fetchFile(item, FIELDS_META);
					Long length;
					// Unboxes the directory flag set by the constructor; a null file here means
					// missing, not an error.
					if (directory) {
						if (file == null || file.getTrashed()) {
							status = STATUS_NOT_FOUND;
						}
						lastModified = 0l;
						length = 0l;
					} else if (file == null) {
						// fetchFile has already set status and cleared the fields, so loaded stays
						// false and a later access tries again.
						return;
					} else if (!file.getTrashed()) {
						lastModified = getModifiedMillis(file) / 1000 * 1000;
						length = getFileSize(file);
					} else {
						status = STATUS_ONLINE | STATUS_NOT_FOUND;
						lastModified = 0l;
						length = 0l;
					}
					size = length;
				}
			}
			loaded = true;
			releaseService();
		} catch (Exception e) {
			lastModified = 0l;
			size = 0l;
			status = STATUS_ONLINE | STATUS_FAILED;
			loaded = false;
		}
	}

	/**
	 * Maps the path scheme to flags: gdr2 marks shared-with-me roots, gdr3 marks link roots, and
	 * any other prefix counts as plain Drive.
	 */
	private int calculateFlags() {
		if (path.startsWith("gdrv://")) {
			return TYPE_DRIVE;
		}
		if (path.startsWith("gdr2://")) {
			return TYPE_DRIVE | FLAG_SHARED;
		}
		if (path.startsWith("gdr3://")) {
			return TYPE_DRIVE | FLAG_LINK;
		}
		return TYPE_DRIVE;
	}

	/**
	 * Gets a Drive service for this path. When none is available, getDriveService reports the
	 * failure code through the one-element array, and that code becomes status.
	 */
	boolean connect() {
		int[] statusCode = new int[1];
		Drive service = GoogleDriveHelper.getDriveService(path, context, statusCode, refreshRequested);
		if (service == null) {
			status = statusCode[0];
			return false;
		}
		files = service.files();
		boolean success = files != null;
		status = success ? STATUS_ONLINE : STATUS_NO_SERVICE;
		return success;
	}

	/**
	 * Drops the handle; the next remote call must connect again.
	 */
	private void releaseService() {
		files = null;
	}

	/**
	 * Downloads the full content of the file with the given Drive id, not of this object's path.
	 * Only a 401 error is retried, and a failed retry returns null without changing status.
	 */
	public InputStream openStream(String id) {
		if (!connect()) {
			return null;
		}
		// Reads the handle once into a local variable so the null check and the request use the
		// same handle.
		Drive.Files filesService = files;
		if (filesService == null) {
			return null;
		}
		try {
			return filesService.get(id).executeMediaAsInputStream();
		} catch (Exception e) {
			if (e.getMessage().toLowerCase().indexOf("401 unauthorized") >= 0) {
				String[] item = path.split(RECORD_SEPARATOR);
				GoogleDriveHelper.forget(item[2]);
				if (!connect()) {
					return null;
				}
				try {
					return files.get(id).executeMediaAsInputStream();
				} catch (Exception retry) {
					return null;
				}
			}
			status = STATUS_ONLINE | STATUS_FAILED;
			return null;
		}
	}

	/**
	 * Creates a file with the given content and returns its new id. With a null parentId no
	 * parents are set on the metadata.
	 */
	private String createFile(String name, AbstractInputStreamContent content, String parentId) throws IOException {
		File metadata = new File();
		metadata.setName(name);
		Drive.Files.Create create;
		String fields;
		if (parentId != null) {
			metadata.setParents(Collections.singletonList(parentId));
			create = files.create(metadata, content);
			fields = "id, parents";
		} else {
			create = files.create(metadata, content);
			fields = "id";
		}
		File file = create.setFields(fields).execute();
		return file.getId();
	}

	/**
	 * Deletes the item this path resolves to through files.delete. Roots (fewer than four fields)
	 * are never deleted and return false. A 401 error gets one reconnect and retry.
	 */
	private boolean deleteRemote() {
		if (!connect()) {
			return false;
		}
		status = STATUS_ONLINE;
		String[] item = path.split(RECORD_SEPARATOR);
		if (item.length < 4) {
			return false;
		}
		try {
			String id = ResultCache.getOrLoad(item[0] + "\t" + item[2], item[3], resolver);
			if (id == null) {
				status = STATUS_FAILED;
				return false;
			}
			files.delete(id).execute();
			return true;
		} catch (Exception e) {
			if (e.getMessage().toLowerCase().indexOf("401 unauthorized") >= 0) {
				GoogleDriveHelper.forget(item[2]);
				if (!connect()) {
					return false;
				}
				status = STATUS_ONLINE;
				try {
					String id = ResultCache.getOrLoad(item[0] + "\t" + item[2], item[3], resolver);
					if (id == null) {
						status = STATUS_FAILED;
						return false;
					}
					files.delete(id).execute();
					return true;
				} catch (Exception e2) {
					status = STATUS_ONLINE | STATUS_FAILED;
				}
				return false;
			}
			status = STATUS_ONLINE | STATUS_FAILED;
			return false;
		}
	}

	/**
	 * Finds the id of a non-trashed file with exactly this name in the given folder, or in My
	 * Drive's top level when parentId is null. Only the first 10 matches are read. With several
	 * matches, the one with the earliest modifiedTime wins: times 300, 100 and 200 pick 100.
	 */
	private String findFileId(String fileName, String parentId) throws IOException {
		String nameEscaped = escapeQuery(fileName);
		String quest;
		if (parentId != null) {
			quest = "name='" + nameEscaped + "' and '" + parentId + "' in parents and trashed=false";
		} else {
			quest = "name='" + nameEscaped + "' and 'root' in parents and trashed=false";
		}
		FileList list = files.list()
				.setSpaces("drive")
				.setQ(quest)
				.setFields("files(id, modifiedTime)")
				.setPageSize(10)
				.execute();
		List<File> all = list.getFiles();
		if (all.size() == 0) {
			return null;
		}
		File file;
		if (all.size() == 1) {
			file = all.get(0);
		} else {
			ArrayList<File> sorted = new ArrayList<File>(all);
			Collections.sort(sorted, new Comparator<File>() {
				public int compare(File lhs, File rhs) {
					return Long.compare(lhs.getModifiedTime().getValue(), rhs.getModifiedTime().getValue());
				}
			});
			file = sorted.get(0);
		}
		return file.getId();
	}

	/**
	 * Same name lookup as findFileId, but with the folder MIME type prepared for creation. When
	 * nothing matches it returns null, or creates the folder when create is true. Among
	 * duplicates, the earliest-modified match is returned.
	 */
	private String findOrCreateFolder(String name, String parentId, boolean create) throws IOException {
		File metadata = new File();
		metadata.setName(name);
		metadata.setMimeType("application/vnd.google-apps.folder");

		String quest;
		if (parentId != null) {
			quest = "name='" + escapeQuery(name) + "' and '" + parentId + "' in parents and trashed=false";
		} else {
			quest = "name='" + escapeQuery(name) + "' and 'root' in parents and trashed=false";
		}

		FileList list = files.list()
				.setSpaces("drive")
				.setQ(quest)
				.setFields("files(id, modifiedTime)")
				.setPageSize(10)
				.execute();
		List<File> all = list.getFiles();
		File target;
		if (all.size() == 0) {
			if (!create) {
				return null;
			}

			target = files.create(metadata)
					.setFields("id")
					.execute();
		} else if (all.size() == 1) {
			target = all.get(0);
		} else {
			ArrayList<File> sorted = new ArrayList<File>(all);
			Collections.sort(sorted, new Comparator<File>() {
				public int compare(File lhs, File rhs) {
					return Long.compare(lhs.getModifiedTime().getValue(), rhs.getModifiedTime().getValue());
				}
			});
			target = sorted.get(0);
		}
		return target.getId();
	}

	/**
	 * Returns the id of an existing file with this name under parent, or creates an empty file
	 * there and returns the new id. A failed creation is swallowed and yields null. A 401 error
	 * during the lookup gets one reconnect and retry.
	 */
	public String findOrUpload(String name, String mime, String parent) {
		if (!connect()) {
			return null;
		}
		if (files == null) {
			return null;
		}

		String existing;
		try {
			existing = findFileId(name, parent);
		} catch (Exception e) {
			if (e.getMessage().toLowerCase().indexOf("401 unauthorized") >= 0) {
				GoogleDriveHelper.forget(path.split(RECORD_SEPARATOR)[2]);
				if (!connect()) {
					return null;
				}
				status = STATUS_ONLINE;
				try {
					existing = findFileId(name, parent);
				} catch (Exception retry) {
					return null;
				}
			} else {
				status = STATUS_ONLINE | STATUS_FAILED;
				return null;
			}
		}

		if (existing == null) {
			try {
				// Zero-length content whose stream can be rebuilt on demand, which is why
				// retrySupported can report true.
				existing = createFile(name, new AbstractInputStreamContent(mime) {

					public long getLength() {
						return 0;
					}

					public boolean retrySupported() {
						return true;
					}

					@Override
					public InputStream getInputStream() {
						return new ByteArrayInputStream(new byte[0]);
					}
				}, parent);
			} catch (Exception e) {
			}
		}
		return existing;
	}

	/**
	 * Returns the id of a folder with this name under parentId, creating it when absent, with one
	 * reconnect and retry on a 401 error.
	 */
	public String createFolder(String name, String parentId) {
		if (!connect()) {
			return null;
		}
		if (files == null) {
			return null;
		}

		try {
			return findOrCreateFolder(name, parentId, true);
		} catch (Exception e) {
			if (e.getMessage().toLowerCase().indexOf("401 unauthorized") >= 0) {
				GoogleDriveHelper.forget(path.split(RECORD_SEPARATOR)[2]);
				if (!connect()) {
					return null;
				}
				status = STATUS_ONLINE;
				try {
					return findOrCreateFolder(name, parentId, true);
				} catch (Exception retry) {
					return null;
				}
			} else {
				status = STATUS_ONLINE | STATUS_FAILED;
				return null;
			}
		}
	}

	public void requestRefresh() {
		refreshRequested = true;
	}

	/**
	 * Replaces the content of fileId and sets its modifiedTime to lastModified in milliseconds.
	 * Returns HTTP-style codes: 200 on success, 503 when no service is available or on errors that
	 * are not Drive JSON errors, and otherwise the Drive status code.
	 */
	public int updateContent(AbstractInputStreamContent content, String fileId, long lastModified) {
		if (!connect()) {
			return 503;
		}
		if (files == null) {
			return 503;
		}

		File metadata = new File();
		metadata.setModifiedTime(new DateTime(lastModified));
		try {
			files.update(fileId, metadata, content).execute();
			return 200;
		} catch (GoogleJsonResponseException e) {
			int statusCode = e.getStatusCode();
			if (statusCode == 401) {
				GoogleDriveHelper.forget(path.split(RECORD_SEPARATOR)[2]);
				if (!connect()) {
					return 401;
				}
				status = STATUS_ONLINE;
				try {
					files.update(fileId, metadata, content).execute();
					return 200;
				} catch (Exception retry) {
					status = STATUS_ONLINE | STATUS_FAILED;
					// statusCode still holds the original 401 here, so a failed retry reports 401.
					return statusCode;
				}
			}
			status = STATUS_ONLINE | STATUS_FAILED;
			return statusCode;
		} catch (Exception e) {
			return 503;
		}
	}

	public int uploadFile(java.io.File localFile, String mimeType, String fileId, long lastModified) {
		AbstractInputStreamContent content = new FileContent(mimeType, localFile);
		return updateContent(content, fileId, lastModified);
	}

	/**
	 * Returns the status bit mask, not a size.
	 */
	@Override
	public int getSize2() {
		return status;
	}

	@Override
	public java.io.File getCacheFile(Context context0) {
		String[] item = path.split(RECORD_SEPARATOR);
		item[1] = "-";
		return ArchiveLoader.getCacheFile(context0, item);
	}

	@Override
	public boolean write(InputStream fis) {
		return true;
	}

	@Override
	public List listChildren(final FileFilter2 filter) {
		final ArrayList<StorageFile> out = new ArrayList<StorageFile>();
		final String[] item = path.split(RECORD_SEPARATOR);
		if (Looper.myLooper() == Looper.getMainLooper()) {
			try {
				Thread t = new Thread(new Runnable() {
					public void run() {
						if (item.length < 4 && (flags & FLAG_LINK) != 0) {
							listSingle(item, out, filter);
						} else {
							listFolder(item, out, filter);
						}
					}
				});
				t.start();
				// Waits at most DELAY_LONG. After a timeout an empty list is returned and the
				// worker's results are not used.
				t.join(DELAY_LONG);
				if (t.isAlive()) {
					return new ArrayList<StorageFile>();
				}
			} catch (InterruptedException e) {
			}
		} else {
			if (item.length < 4 && (flags & FLAG_LINK) != 0) {
				listSingle(item, out, filter);
			} else {
				listFolder(item, out, filter);
			}
		}
		return out;
	}

	@Override
	public StorageFile getParent2() {
		String[] item = path.split(RECORD_SEPARATOR);
		if (item.length < 4) return this;
		int index = item[3].lastIndexOf('/');
		if (index == 0) {
			return new DriveFile(item[0] + RECORD_SEPARATOR + item[1] + RECORD_SEPARATOR + item[2], true, context);
		}
		return new DriveFile(item[0] + RECORD_SEPARATOR + "-" + RECORD_SEPARATOR + item[2] + RECORD_SEPARATOR + item[3].substring(0, index), true, context);
	}

	@Override
	public void setModified(long value) {
		this.lastModified = value;
	}

	@Override
	public long getModified() {
		if (lastModified != null) {
			return lastModified.longValue();
		}
		ensureLoaded();
		if (lastModified != null) {
			return lastModified.longValue();
		}
		return 0;
	}

	@Override
	public InputStream openRange(long offset, long length) {
		if (!connect()) {
			return null;
		}
		if (files == null) {
			return null;
		}
		status = STATUS_ONLINE;
		String[] item = path.split(RECORD_SEPARATOR);
		try {
			String id = ResultCache.getOrLoad(item[0] + "\t" + item[2], item[3], resolver);
			if (id == null) {
				status = STATUS_FAILED;
				return null;
			}
			if (offset >= 0 && length > 0) {
				Drive.Files.Get get = files.get(id);
				HttpHeaders headers = new HttpHeaders();
				// HTTP ranges include their end byte, so offset 100 with length 50 requests
				// "bytes=100-149".
				headers.setRange("bytes=" + offset + "-" + (offset + length - 1));
				get.setRequestHeaders(headers);
				return get.executeMediaAsInputStream();
			}
			return files.get(id).executeMediaAsInputStream();
		} catch (Exception e) {
			String message = e.getMessage();
			if (message != null && message.toLowerCase().indexOf("401 unauthorized") >= 0) {
				GoogleDriveHelper.forget(item[2]);
				if (!connect()) {
					return null;
				}
				status = STATUS_ONLINE;
				try {
					String id = ResultCache.getOrLoad(item[0] + "\t" + item[2], item[3], resolver);
					if (id == null) {
						status = STATUS_FAILED;
						return null;
					}
					if (offset >= 0 && length > 0) {
						Drive.Files.Get get = files.get(id);
						HttpHeaders headers = new HttpHeaders();
						headers.setRange("bytes=" + offset + "-" + (offset + length - 1));
						get.setRequestHeaders(headers);
						return get.executeMediaAsInputStream();
					}
					return files.get(id).executeMediaAsInputStream();
				} catch (Exception retry) {
					return null;
				}
			}
			status = STATUS_ONLINE | STATUS_FAILED;
		}
		return null;
	}

	@Override
	public String getMimeType() {
		String[] item = path.split(RECORD_SEPARATOR);
		if (flags == TYPE_DRIVE) {
			return item[2];
		}
		if (!connect()) {
			return null;
		} else {
			File file;
			// Locks on the handle that connect has just set.
			synchronized (files) {
				try {
					file = fetchFile(item, "owners(displayName,emailAddress)");
				} catch (Exception e) {
					lastModified = 0l;
					size = 0l;
					status = STATUS_ONLINE | STATUS_FAILED;
					loaded = false;
					return null;
				}
			}
			if (file == null) {
				return null;
			}
			List<User> users = file.getOwners();
			if (users != null && users.size() > 0) {
				StringBuilder sb = new StringBuilder();
				for (User user : users) {
					sb.append('\n');
					sb.append(user.getDisplayName());
					sb.append('(');
					sb.append(user.getEmailAddress());
					sb.append(')');
				}
				// Each owner line is preceded by '\n', so dropping the first character removes the
				// leading newline.
				return sb.substring(1);
			}
		}
		return null;
	}

	@Override
	public boolean isDirectory2() {
		return directory.booleanValue();
	}

	@Override
	public void setSize(long value) {
		this.size = value;
	}

	@Override
	public void close() {
		releaseService();
	}

	@Override
	public boolean delete() {
		final boolean[] result = new boolean[1];
		if (Looper.myLooper() == Looper.getMainLooper()) {
			try {
				Thread t = new Thread(new Runnable() {
					public void run() {
						result[0] = deleteRemote();
					}
				});
				t.start();
				t.join(DELAY_LONG);
			} catch (Exception e) {
				// ignore
			}
		} else {
			result[0] = deleteRemote();
		}
		return result[0];
	}

	@Override
	public boolean equals(Object another) {
		if (another == null) return false;
		if (!(another instanceof DriveFile)) return false;
		return path.equals(((DriveFile)another).path);
	}

	@Override
	public boolean exists() {
		return true;
	}

	@Override
	public String getAbsolutePath() {
		return path;
	}

	@Override
	public int hashCode() {
		return path.hashCode();
	}

	@Override
	public String name() {
		String[] item = path.split(RECORD_SEPARATOR);
		if (item.length < 4) return "";
		return BrowserUtils.getFileName(item[3]);
	}

	@Override
	public long size() {
		if (size != null) {
			return size.longValue();
		}
		ensureLoaded();
		if (size != null) {
			return size.longValue();
		}
		return 0;
	}

	@Override
	public int type() {
		return flags;
	}

	/**
	 * Resolves a slash path to a Drive id by walking it from the root. "/docs/2020" first resolves
	 * "/docs", from the map or by recursing, then queries "2020" under that id. Each resolved id
	 * is put into map, only the first match per name is used, and null is returned when not
	 * connected, when any segment is missing, or when the path has no leading slash.
	 */
	private final ResultCache.Loader resolver = new ResultCache.Loader() {
		public String load(HashMap map, String pathKey) throws IOException {
			if (files == null) return null;
			int index = pathKey.lastIndexOf('/');
			FileList list;
			if (index == 0) {
				// For link roots, the first-level name is not queried: the id comes from the link
				// itself.
				if ((flags & FLAG_LINK) != 0) {
					try {
						String link = BrowserUtils.decodeLink(path.split(RECORD_SEPARATOR)[0].substring(7));
						String id = extractId(link);
						File file = files.get(id).setFields("id").execute();
						if (file != null) {
							map.put(pathKey, file.getId());
							return file.getId();
						}
					} catch (Exception e) {
						// ignore
					}
					return null;
				}
				String q;
				// Shared roots search items shared with the user; plain roots search My Drive's
				// top level.
				if ((flags & FLAG_SHARED) != 0) {
					q = "sharedWithMe=true and trashed=false and name='" + escapeQuery(pathKey.substring(1)) + "'";
				} else {
					q = "'root' in parents and trashed=false and name='" + escapeQuery(pathKey.substring(1)) + "'";
				}
				list = files.list()
						.setSpaces("drive")
						.setQ(q)
						.setFields("files(id)")
						.setPageSize(1)
						.execute();
				if (list.getFiles() == null || list.getFiles().isEmpty()) {
					return null;
				}
			} else if (index > 0) {
				String parentPath = pathKey.substring(0, index);
				String parentId = (String) map.get(parentPath);
				if (parentId == null) {
					parentId = load(map, parentPath);
				}
				if (parentId != null) {
					list = files.list()
							.setSpaces("drive")
							.setQ("'" + parentId + "' in parents and trashed=false and name='" + escapeQuery(pathKey.substring(index + 1)) + "'")
							.setFields("files(id)")
							.setPageSize(1)
							.execute();
					if (list.getFiles() == null || list.getFiles().isEmpty()) {
						return null;
					}
				} else {
					return null;
				}
			} else {
				return null;
			}
			String id = list.getFiles().get(0).getId();
			map.put(pathKey, id);
			return id;
		}
	};
}
