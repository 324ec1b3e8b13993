/*
 * Supplies the pages of an image viewer from one of two sources. With type 4, one picked file is
 * read as a zip through a ZipStreamChannel. Its image entries and archive entries become pages,
 * and loadEntries marks each one ready once its bytes are available. Archive entries are extracted
 * to cache by extractEntry and opened by openArchive, so their images count as sub-pages.
 * Otherwise the pages are the image files next to the opened file: extract tasks copy them into
 * cache files on a pool, starting at the opened file, or they are read straight from a document
 * folder when partial transfer is set. entryCounts and loadedPages hold the page count of each
 * entry and drive getPage, getPageIndex and size, while resultCache holds decoded page info and a
 * LoadListener gets progress and errors.
 */
package my.dorvitra;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import app.storage.FileFilter2;
import app.storage.SafFile2;
import app.storage.StorageFile;
import app.storage.StorageUris;
import app.storage.UsbStorage;
import app.storage.ZipStreamChannel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.archive.ArchiveHandler;
import app.archive.AlzEntry;
import my.dorvitra.rar.RarEntry;
import my.dorvitra.rar.RarFile;
import my.dorvitra.z7.Zip7Archive;
import my.dorvitra.z7.Zip7Entry;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.compress.utils.IOUtils;
import my.download.AppUtils;
import my.download.FileHandle;
import my.download.MainActivity;
import my.download.PageLocation;
import my.download.PageSource;
import my.download.PasswordDialog;
import my.download.StringIds;
import my.download.BitmapUtils;
import my.download.ImageViewView;
import my.download.ArchiveLoader;

public class ArchivePageSource implements PageSource
{
	/**
	 * Minimum gap in milliseconds between throttled onProgress calls; the call that reports full
	 * loading is sent regardless of the gap.
	 */
	private static final long PROGRESS_INTERVAL = 300;
	/**
	 * Reader for the type 4 archive. Every entry read locks on it, so only one thread reads
	 * through it at a time.
	 */
	private ZipFile zipFile;
	private File file;
	private String password;
	/**
	 * Byte source under zipFile in type 4 mode; canLoadEntry asks it whether an entry's bytes can
	 * be read yet.
	 */
	private ZipStreamChannel seekableSource;
	/**
	 * Folder-mode copy pool. It is shut down by the task that completes loading, by restartFrom
	 * and by close, and loadPages waits on it.
	 */
	private ThreadPoolExecutor executor;
	/**
	 * Type 4 pages in sort order, image entries and archive entries alike; compactLoadedEntries
	 * can rebuild it with empty archives removed.
	 */
	private ArrayList<ZipArchiveEntry> entries = new ArrayList<ZipArchiveEntry>();
	/**
	 * Keyed by index into entries: the image entries listed from the nested archive extracted from
	 * that entry.
	 */
	private Map<Integer, ArrayList<ArchiveEntry>> nestedEntries = Collections.synchronizedMap(new HashMap<Integer, ArrayList<ArchiveEntry>>());
	/**
	 * Keyed by index into entries: the open handle of that nested archive, used to decode its
	 * sub-pages.
	 */
	private Map<Integer, FileHandle> nestedArchives = Collections.synchronizedMap(new HashMap<Integer, FileHandle>());
	/**
	 * Set by restartFrom so the replaced loadPages run does not close its last item; that run
	 * clears it again when it finishes.
	 */
	private boolean restarting;
	/**
	 * Decoded page info. Folder mode keys it by item index; collectLoadedPages keys it by flat
	 * page number, counting sub-pages.
	 */
	private HashMap<Integer, ImageItem> resultCache = new HashMap<Integer, ImageItem>();
	/**
	 * Output files being written right now, guarded by locking the list itself, so two tasks never
	 * copy to the same file at once.
	 */
	private ArrayList<File> extracting = new ArrayList<File>();
	/**
	 * minViewed and maxViewed bound the viewed pages relative to startIndex; setRange sets them
	 * and loadPlaceholder widens them.
	 */
	int minViewed;
	int maxViewed;
	private Comparator sortComparator;
	private int pageCount;
	private LoadListener listener;
	/**
	 * Pages per entry index once known: 1 for an image, the image count for a nested archive. A
	 * missing key means the entry is not scanned yet.
	 */
	private Map<Integer, Integer> entryCounts = Collections.synchronizedMap(new HashMap<Integer, Integer>());
	/**
	 * Counts copied from entryCounts only for the unbroken run of known entries from index 0, so
	 * page numbering never passes an unknown entry.
	 */
	private Map<Integer, Integer> loadedPages = Collections.synchronizedMap(new HashMap<Integer, Integer>());
	/**
	 * Archive entry indexes already handed to a background extraction, so loadEntries starts each
	 * one at most once.
	 */
	private List<Integer> visitedIndexes = Collections.synchronizedList(new ArrayList<Integer>());
	private boolean hasNestedEntries;
	/**
	 * Position of the opened file in the sorted item list; folder loading starts here and
	 * getSplitCount returns it.
	 */
	private int startIndex;
	/**
	 * The partial-transfer flag; getTileInfo then decodes a folder page on its first request
	 * instead of waiting for a copy.
	 */
	private boolean loadOnDemand;
	private boolean closed;
	private String encoding;
	private int viewWidth;
	private int viewHeight;
	private int sortOrder;
	private boolean loaded;
	private long totalSize;
	/**
	 * Folder mode: the StorageFile items, one per page. Type 4: a one-element list holding the
	 * picked file.
	 */
	private List items;
	private Activity activity;
	/**
	 * Latest status code, read by the loaders to refuse or explain a page; setPassword sets it to
	 * 17 and a successful decode resets it to 0.
	 */
	private int errorCode;
	/**
	 * Set by close to cancelled, or by an extract task to its final failed or skipped status;
	 * loadPages stops queueing on cancelled or failed.
	 */
	private int loadStatus;
	/**
	 * Set when a nested archive holds a plain text entry; isReady returns it.
	 */
	private boolean hasExtras;
	private int archiveType;
	/**
	 * Uptime of the last throttled onProgress call, compared against PROGRESS_INTERVAL.
	 */
	private long progressTimeMs;

	/**
	 * Builds the page list at once; folder mode then starts copying on a background thread. The
	 * listener is not set yet here, so the listener calls in this constructor only run if one was
	 * set before.
	 */
	public ArchivePageSource(final File file, StorageFile pickedFile, Activity activity, int type, boolean hasPartialTransfer, int orientation) throws IOException 
	{
		this.archiveType = type;
		this.file = file;
		this.sortOrder = orientation;
		this.activity = activity;
		this.loadOnDemand = hasPartialTransfer;
		int[] sorted;
		int i;

		if (type == 4)
		{
			items = Collections.singletonList(pickedFile);
			encoding = AppUtils.getCharsetForLocale();
			totalSize = pickedFile.size();
			seekableSource = new ZipStreamChannel(pickedFile, file, this);

			try 
			{
				// If the zip reader cannot be opened, the channel is closed before the exception
				// is rethrown, so no source is left open.
				zipFile = new ZipFile(new SourceChannel(seekableSource), file.getAbsolutePath(), encoding, true);
			} 
			catch (Exception e) 
			{
				seekableSource.close();
				throw e;
			}

			Enumeration<ZipArchiveEntry> e = zipFile.getEntries();

			while (e.hasMoreElements()) 
			{
				ZipArchiveEntry entry = e.nextElement();

				// An encrypted entry sets code 2, or 17 when a password is known, but the entry is
				// still listed as a page.
				if (entry.getGeneralPurposeBit().usesEncryption())
				{
					errorCode = (password != null ? 17 : 2);
				}

				String entryName = entry.getName();
				String entryExt = AppUtils.getExtension(entryName);

				if (entry.isDirectory()) 
				{
					continue;
				}

				// Only image and archive entries become pages; every other non-directory entry is
				// dropped.
				if (AppUtils.isImageExtension(entryExt))
				{
					entries.add(entry);
				}
				else
				{
					if (AppUtils.isArchiveExtension(entryExt))
					{
						entries.add(entry);
						hasNestedEntries = true;
					}
				}
			}

			// Order 255 shuffles, orders 0 and 6 both use name comparator 6, and any other order
			// is passed to nameComparator unchanged.
			sortComparator = (orientation == 255 ? BitmapUtils.randomComparator() : (orientation == 0 || orientation == 6) ? BitmapUtils.nameComparator(6) : BitmapUtils.nameComparator(orientation)); 
			Collections.sort(entries, sortComparator);

			// Each archive entry counts as one page here; loadEntries and extractEntry later
			// supply its real sub-page count.
			pageCount = entries.size();
			if (errorCode == 2 && listener != null)
			{
				listener.onError(2, null);
			}
		}
		else
		{
			// With partial transfer the items are the images of the parent document folder;
			// otherwise ArchiveLoader lists the parent directory.
			if (hasPartialTransfer)
			{
				SafFile2 folder = UsbStorage.findDocument(file.getParentFile(), false);
				items = listFolderFiles(folder);
				totalSize = folder.size();
				folder.close();
			}
			else
			{
				items = ArchiveLoader.listFiles(file.getParentFile(), activity);
				totalSize = file.length();				
			}

			pageCount = items.size();

			// Random order: every other item is shuffled and the opened file is put first, so
			// reading starts at it and startIndex stays 0.
			if (orientation == 255)
			{
				ArrayList<StorageFile> newItems = new ArrayList<StorageFile>();
				StorageFile myselfFile = null;
				
				for (i = 0;i < pageCount; i++)
				{
					StorageFile item = (StorageFile) items.get(i);

					if (!item.name().equals(file.getName()))
					{
						newItems.add(item);
					}
					else
					{
						myselfFile = item;
					}
				}

				Collections.sort(newItems, createRandomComparator());
				
				if (myselfFile != null)
				{
					newItems.add(0, myselfFile);
				}
				
				items = newItems;
				startIndex = 0;
			}
			else
			{
				// For orders 0 and 6 the listing order is kept. The opened file is then found by
				// name; if it is absent, startIndex stays 0.
				if (orientation > 0 && orientation != 6)
				{
					Collections.sort(items, FilesystemFragmentV21.createComparator(orientation));
				}

				for (i = 0; i < pageCount; i++)
				{
					StorageFile item = (StorageFile) items.get(i);

					if (item.name().equals(file.getName()))
					{
						startIndex = i;
						break;
					}
				}
			}

			int currentIndex = 0;
			// Example: with 5 items and the opened file at 2, sorted becomes {2, 3, 4, 1, 0}; the
			// currentIndex checks keep every write inside the array.
			sorted = new int[pageCount];

			// Load order: from the opened file to the end, then backwards to the beginning
			for (i = startIndex; i < pageCount; i++)
			{
				if (currentIndex < pageCount)
				{
					sorted[currentIndex] = i;
					currentIndex++;
				}
				else
				{
					break;
				}
			}

			if (startIndex > 0)
			{
				for (i = startIndex - 1; i >= 0; i--)
				{
					if (currentIndex < pageCount)
					{
						sorted[currentIndex] = i;
						currentIndex++;
					}
					else
					{
						break;
					}
				}
			}

			// Partial-transfer pages are not copied: each is marked ready with count 1 at once,
			// and loadFolderPage reads it on demand.
			if (hasPartialTransfer)
			{
				for (i = 0; i < sorted.length; i++)
				{
					int pageIndex = sorted[i];
					entryCounts.put(pageIndex, 1);
					loadedPages.put(pageIndex, 1);
				}

				loaded = true;

				if (listener != null)
				{
					listener.onProgress(loadedPages.keySet(), pageCount);
				}
			}
			else
			{
				// loadPages runs on its own thread because it blocks for up to 60 minutes waiting
				// for the pool.
				executor = ArchiveLoader.createExecutor(5, pageCount);

				new Thread(new Runnable() 
				{
					public void run() 
					{
						loadPages(sorted, executor);
					}
				}).start();
			}
		}
	}

	/**
	 * Copy chunk size for extract tasks: 0x20000 is 131072 bytes.
	 */
	static long BUF_SIZE = 0x20000;

	/**
	 * Returns a task that copies one item into its cache file, decodes its page info into
	 * resultCache, marks the page loaded and reports progress. A failed copy is queued again after
	 * a one-second pause, with at most three attempts in all.
	 */
	private Runnable createExtractTask(final int pageIndex, final StorageFile pickedFile, final File outFile, final int retryCount)
	{
		return new Runnable() 
		{
			public void run()
			{
				int finalStatus = ArchiveLoader.STATUS_RUNNING;
				long size = pickedFile.size();

				// A zero-size item is not read: an empty output file is created and the page still
				// counts as loaded.
				if (size != 0)
				{
					// If another task is already writing this output file, this one returns
					// without touching status or progress.
					synchronized (extracting)
					{
						if (extracting.contains(outFile))
						{
							return;
						}

						extracting.add(outFile);
					}

					InputStream ins = null;
					FileOutputStream fos = null;

					try
					{
						// openRange(0, -1) opens the whole item; a null stream is handled in the
						// else branch below.
						ins = pickedFile.openRange(0, -1);

						if (ins != null)
						{
							// If the cache directory no longer exists the task returns here; the
							// finally block still closes the item and releases the output file.
							if (!outFile.getParentFile().exists())
							{
								return;
							}

							fos = new FileOutputStream(outFile);
							byte[] buf = new byte[(int) BUF_SIZE];
							// Each read asks for at most what is left. For a 300000-byte item the
							// reads are 131072, 131072, then 37856 bytes, and then readSize
							// reaches 0.
							int readSize = (int) Math.min(BUF_SIZE, size - 0);
							int written = 0;

							while (finalStatus != ArchiveLoader.STATUS_CANCELLED && finalStatus != ArchiveLoader.STATUS_FAILED && readSize > 0)
							{
								int count = ins.read(buf, 0, readSize);

								// A read that returns zero or less ends the copy early; the short
								// file is then handled by the checks that follow.
								if (count <= 0)
								{
									break;
								}

								written += count;
								fos.write(buf, 0, count);
								readSize = (int) Math.min(BUF_SIZE, size - written);
							}

							fos.close();
						}
						else
						{
							// With no stream, the item counts as skipped when getSize2 has the
							// FLAG_MIN_VALUE bit, else as failed.
							finalStatus = (((pickedFile.getSize2() & StorageUris.FLAG_MIN_VALUE) != 0) ? ArchiveLoader.STATUS_SKIPPED : ArchiveLoader.STATUS_FAILED);
						}
					}
					catch (Exception e)
					{
						if (fos != null)
						{
						    try
						    {
								fos.close();
							}
						    catch (Exception x)
						    {

							}
						}

				    	// Any exception while copying deletes the partial file and marks the copy
				    	// failed, unless it is already cancelled.
				    	outFile.delete();

						if (finalStatus != ArchiveLoader.STATUS_CANCELLED)
						{
							finalStatus = ArchiveLoader.STATUS_FAILED;
						}
					}
					finally
					{
						if (ins != null)
						{
							try 
							{
								ins.close();

								// A cancelled copy deletes its file and returns from inside the
								// finally block, so the item close and extracting release below
								// are skipped on that path.
								if (finalStatus == ArchiveLoader.STATUS_CANCELLED)
								{
									outFile.delete();
									return;
								}

								if (!pickedFile.write(ins))
								{
									outFile.delete();

									if (finalStatus != ArchiveLoader.STATUS_CANCELLED)
									{
										finalStatus = ArchiveLoader.STATUS_FAILED;
									}
								}
							} 
							catch (Exception e) 
							{

							}
						}

						pickedFile.close();

						synchronized (extracting)
						{
							extracting.remove(outFile);
						}
					}
				}
				else
				{
					try 
					{
						FileOutputStream fos = new FileOutputStream(outFile);
						fos.close();
					} 
					catch (Exception x) 
					{

					}
				}
 
				// The cache file gets the item's modification time because loadPages reuses a
				// cache file only when both length and lastModified match; Math.max turns a
				// negative time into 0.
				if (finalStatus != ArchiveLoader.STATUS_CANCELLED && finalStatus != ArchiveLoader.STATUS_FAILED)
				{
					outFile.setLastModified(Math.max(0, pickedFile.getModified()));

					ImageItem pageResult = loadFilePage(outFile, 0, 0, 0, 8);

					synchronized (resultCache)
					{
						resultCache.put(pageIndex, pageResult);
					}

					entryCounts.put(pageIndex, 1);
					loadedPages.put(pageIndex, 1);

					// The task that brings loadedPages up to pageCount sets loaded and shuts the
					// pool down, which ends the wait in loadPages.
					if (!loaded && loadedPages.size() == pageCount)
					{
						loaded = true;
						executor.shutdown();
					}
				}
				else
				{
					outFile.delete();

					// Retry count check: attempt 0 fails and queues attempt 1, attempt 1 queues
					// attempt 2, and a failure at attempt 2 stops, since 3 is not below 3.
					if (finalStatus == ArchiveLoader.STATUS_FAILED && retryCount + 1 < 3 && pageIndex < pageCount)
					{
						pickedFile.close();
						AppUtils.sleepQuietly(1000);
						executor.execute(createExtractTask(pageIndex, pickedFile, outFile, retryCount + 1));
						return;
					}

					// The final failed or skipped status is kept; a failed one makes loadPages
					// stop queueing further tasks.
					loadStatus = finalStatus;
				}

				// Progress is sent at most once per PROGRESS_INTERVAL, except that the call after
				// full loading is always sent unless the source is closed.
				if (!closed && listener != null && (SystemClock.uptimeMillis() - progressTimeMs > PROGRESS_INTERVAL || loaded))
				{
					listener.onProgress(loadedPages.keySet(), pageCount);
					progressTimeMs = SystemClock.uptimeMillis();
				}
			}
		};
	}

	/**
	 * Decodes one top-level type 4 entry. BitmapUtils.decode pulls the bytes through the
	 * ImageSource: type 3 hands it a cache file and type 0 an open entry stream, with zipFile as
	 * owner. Any throwable shows an error dialog and returns ImageItem(15).
	 */
	private PageSource.ImageItem loadZipEntryPage(final ZipArchiveEntry zipEntry, int maxWidth, int maxHeight, int cropMode, int flags)
	{
		try
		{
			final String entrySuffix = AppUtils.getExtension(zipEntry.getName());

			BitmapUtils.ImageSource entrySource = new BitmapUtils.ImageSource()
			{
				File cachedFile;
				@Override
				public String getName()
				{
					return zipEntry.getName();
				}

				@Override
				public Object get()
				{
					try 
					{
						if (getType() == 3)
						{
							// The cached copy is reused only while it is a file whose length
							// equals the entry size; a missing or short copy is written again.
							if (cachedFile == null || !cachedFile.isFile() || cachedFile.length() != zipEntry.getSize())
							{
								// A name with a ".." segment is refused before it is used to build
								// a cache path.
								if (!isContainedPath(zipEntry.getName()))
								{
									return null;
								}

								cachedFile = AppUtils.getCacheChildFile(file, zipEntry.getName(), activity);
								FileOutputStream cachedStream = new FileOutputStream(cachedFile);
								InputStream zipStream = null;

								// Password setup, opening and copying all happen under the zipFile
								// lock, so no other thread reads through the reader in between.
								synchronized (zipFile)
								{
									if (password != null)
									{
										usePassword(password);

										// If the entry fails to open with a password, the cached
										// password is dropped through PasswordDialog, the partial
										// copy is deleted and code 18 is reported.
										try 
										{
											zipStream = openEntry(zipEntry);
										} 
										catch (Exception x)
										{
											errorCode = 18;
											PasswordDialog.removeCachedPassword(getUri());
											IOUtils.closeQuietly(cachedStream);
											cachedFile.delete();
											listener.onError(errorCode, null);
											return null;
										}
									}
									else
									{
										zipStream = openEntry(zipEntry);
									}

									try
									{
										IOUtils.copy(zipStream, cachedStream, 32768);
									}
									finally
									{
										IOUtils.closeQuietly(zipStream);
										IOUtils.closeQuietly(cachedStream);
									}
								}

								IOUtils.closeQuietly(cachedStream);
								return cachedFile;
							}
							else
							{
								return cachedFile;
							}
						}
						else
						{
							// The stream is returned while the lock is held but read by the
							// decoder afterwards; getOwner hands zipFile to the decoder for this
							// type.
							synchronized (zipFile)
							{
								if (password == null)
								{
									return openEntry(zipEntry);	
								}
								else
								{
									usePassword(password);

									try 
									{
										return openEntry(zipEntry);
									} 
									catch (Exception e)
									{
										errorCode = 18;
										PasswordDialog.removeCachedPassword(getUri());

										if (cachedFile != null)
										{
											cachedFile.delete();
										}

										listener.onError(errorCode, null);
										return null;
									}
								}
							}
						}
					} 
					catch (Exception x) 
					{
						// Only a message containing ENAMETOOLONG after its first character reports
						// code 8; every exception here makes get return null.
						String message = x.getMessage();
						if (message != null && message.indexOf("ENAMETOOLONG") > 0)
						{
							errorCode = 8;
							listener.onError(errorCode, null);
						}

						return null;
					}
				}

				@Override
				public String getExtension()
				{
					return entrySuffix;
				}

				@Override
				public int getType()
				{
					// TIFF always goes through a file. GIF and WebP do so only above API 27 when
					// bit 0x100 of aniMode2 is set.
					if ("tif".equals(entrySuffix) || "tiff".equals(entrySuffix))
					{
						return 3;
					}

					if (Build.VERSION.SDK_INT > 27 && (MainActivity.aniMode2 & 0x100) != 0 && ("gif".equals(entrySuffix) || "webp".equals(entrySuffix)))
					{
						return 3;
					}

					// Formats the app cannot decode directly also go through a file (3); all
					// others are streamed (0).
					int formatCode = AppUtils.getImageTypeCode(entrySuffix);
					return AppUtils.isUnsupportedFormat(formatCode) ? 3 : 0;
				}

				@Override
				public Object getOwner()
				{
					return getType() == 0 ? zipFile : null;
				}

				@Override
				public int size()
				{
					// An unknown entry size of -1 is reported as 0.
					return Math.max(0, (int) zipEntry.getSize());
				}
			};

			ImageItem entryResult = BitmapUtils.decode(entrySource, maxWidth, maxHeight, cropMode, flags);

			// EXIF orientation is read only after a successful decode and only for extensions
			// ExifUtils accepts.
			if (entryResult.bitmap != null && ExifUtils.isExifExtension(entrySuffix))
			{
				entryResult.rotation = ExifUtils.readExifOrientation(entrySource);
			}

			return entryResult;
		}
		catch (final Throwable e)
		{
			activity.runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					AppUtils.showSendErrorDialog(activity, AppUtils.stackTraceToString(e), StringIds.errormail_title);
				}
			});
		}

		return new ImageItem(15);
	}

	/**
	 * Decodes one page from a nested archive, choosing the reader by entry class: zip, RAR, 7z or
	 * the ArchiveHandler entry type. Each source hands the decoder a file in cache. Any throwable,
	 * or an entry of another class, returns ImageItem(15) with no dialog.
	 */
	private PageSource.ImageItem loadNestedEntryPage(final FileHandle nestedSource, final ArchiveEntry nestedEntry, int maxWidth, int maxHeight, int cropMode, int flags)
	{
		try
		{
			if (nestedEntry instanceof ZipArchiveEntry)
			{
				final ZipArchiveEntry zipEntry = (ZipArchiveEntry) nestedEntry;

				if (zipEntry.getGeneralPurposeBit().usesEncryption())
				{
					// An encrypted entry in a nested zip is refused with code 19 and the nested
					// file's name as detail. The password check below runs only when the handle is
					// zipFile itself.
					if (nestedSource != zipFile)
					{
						ImageItem encResult = new ImageItem();
						errorCode = 19;
						encResult.errorCode = 19;
						encResult.detail = BrowserUtils.getFileName(nestedSource.getFile());
						return encResult;
					}
					else
					if (password == null)
					{
						return new PageSource.ImageItem(2);
					}
					else
					{
						errorCode = 17;
					}
				}

				final String entrySuffix = AppUtils.getExtension(zipEntry.getName());

				BitmapUtils.ImageSource entrySource = new BitmapUtils.ImageSource()
				{
					File cachedFile;

					@Override
					public String getName()
					{
						return zipEntry.getName();
					}

					@Override
					public Object get()
					{
						try 
						{
							if (cachedFile == null || !cachedFile.isFile() || cachedFile.length() != zipEntry.getSize())
							{
								if (!isContainedPath(getName()))
								{
									return null;
								}

								// The cache folder is the nested archive's base name followed by
								// the entry size, and the entry name is the child path.
								cachedFile = AppUtils.getCacheSubFile(ArchiveLoader.getBaseName(new File(nestedSource.getFile())) + size(), getName(), activity);
								FileOutputStream cachedStream = new FileOutputStream(cachedFile);

								// Locking on the nested handle keeps two decodes from reading
								// through the same nested reader at once.
								synchronized (nestedSource)
								{
									InputStream nestedStream = null;

									try
									{
										nestedStream = ((ZipFile) nestedSource).getInputStream(zipEntry);
										IOUtils.copy(nestedStream, cachedStream, 32768);
									}
									finally
									{
										IOUtils.closeQuietly(nestedStream);
										IOUtils.closeQuietly(cachedStream);
									}
								}

								IOUtils.closeQuietly(cachedStream);
								return cachedFile;
							}
							else
							{
								return cachedFile;
							}
						} 
						catch (Exception x) 
						{
							return null;
						}
					}
					@Override
					public String getExtension()
					{
						return entrySuffix;
					}

					@Override
					public int getType()
					{
						return 3;
					}

					@Override
					public Object getOwner()
					{
						return null;
					}

					@Override
					public int size()
					{
						return Math.max(0, (int) zipEntry.getSize());
					}
				};

				ImageItem entryResult = BitmapUtils.decode(entrySource, maxWidth, maxHeight, cropMode, flags);

				if (entryResult.bitmap != null && ExifUtils.isExifExtension(entrySuffix))
				{
					entryResult.rotation = ExifUtils.readExifOrientation(entrySource);
				}

				return entryResult;
			}
			else
			if (nestedEntry instanceof RarEntry)
			{
				final RarEntry rarEntry = (RarEntry) nestedEntry;

				if (rarEntry.isEncrypted())
				{
					if (password == null)
					{
						return new PageSource.ImageItem(2);
					}
					else
					{
						errorCode = 17;
					}
				}

				final String entrySuffix = AppUtils.getExtension(rarEntry.getName());

				BitmapUtils.ImageSource entrySource = new BitmapUtils.ImageSource()
				{
					File cachedFile;

					@Override
					public String getName()
					{
						return rarEntry.getName();
					}

					@Override
					public Object get()
					{
						try 
						{
							long entrySize = rarEntry.getSize();

							if (cachedFile == null || !cachedFile.isFile() || cachedFile.length() != entrySize)
							{
								if (!isContainedPath(getName()))
								{
									return null;
								}
								cachedFile = AppUtils.getCacheSubFile(ArchiveLoader.getBaseName(new File(nestedSource.getFile())) + size(), getName(), activity);

								// RAR extraction errors are ignored here; the length check below
								// decides: a copy whose length is not the entry size makes get
								// return null.
								try 
								{
									((RarFile) nestedSource).extract(rarEntry.getName(), cachedFile, null);
								}
								catch (Exception x)
								{

								}

								if (cachedFile.length() == entrySize)
								{
									return cachedFile;
								}
								else
								{
									return null;
								}
							}
							else
							{
								return cachedFile;
							}
						} 
						catch (Exception x) 
						{
							return null;
						}
					}

					@Override
					public String getExtension()
					{
						return entrySuffix;
					}

					@Override
					public int getType()
					{
						return 3;
					}

					@Override
					public Object getOwner()
					{
						return null;
					}

					@Override
					public int size()
					{
						return (int) rarEntry.getSize();
					}
				};

				ImageItem entryResult = BitmapUtils.decode(entrySource, maxWidth, maxHeight, cropMode, flags);

				if (entryResult.bitmap != null && ExifUtils.isExifExtension(entrySuffix))
				{
					entryResult.rotation = ExifUtils.readExifOrientation(entrySource);
				}

				return entryResult;
			}
			else
			if (nestedEntry instanceof Zip7Entry)
			{
				if (((Zip7Entry) nestedEntry).isEncrypted())
				{
					if (password == null)
					{
						return new PageSource.ImageItem(2);
					}
					else
					{
						errorCode = 17;
					}
				}

				final String entrySuffix = AppUtils.getExtension(nestedEntry.getName());

				BitmapUtils.ImageSource entrySource = new BitmapUtils.ImageSource()
				{
					@Override
					public String getName()
					{
						return nestedEntry.getName();
					}

					@Override
					public Object get()
					{
						try 
						{
							// The 7z archive returns the file itself; an ENAMETOOLONG failure
							// returns ImageItem(8) as the source object instead of a file.
							return ((Zip7Archive) nestedSource).getFile2(nestedEntry.getName(), activity);
						} 
						catch (Exception x)
						{
							String message = x.getMessage();

							if (message != null && message.indexOf("ENAMETOOLONG") > 0)
							{
								return new ImageItem(8);
							}

							return null;
						}
					}

					@Override
					public String getExtension()
					{
						return entrySuffix;
					}

					@Override
					public int getType()
					{
						return 3;
					}

					@Override
					public Object getOwner()
					{
						return null;
					}

					@Override
					public int size()
					{
						return Math.max(0, (int) nestedEntry.getSize());
					}
				};

				ImageItem entryResult = BitmapUtils.decode(entrySource, maxWidth, maxHeight, cropMode, flags);

				if (entryResult.bitmap != null && ExifUtils.isExifExtension(entrySuffix))
				{
					entryResult.rotation = ExifUtils.readExifOrientation(entrySource);
				}

				return entryResult;		
			}
			else
			if (nestedEntry instanceof AlzEntry)
			{
				final AlzEntry compressedEntry = (AlzEntry) nestedEntry;

				if (compressedEntry.isEncrypted())
				{
					if (password == null)
					{
						return new PageSource.ImageItem(2);
					}
					else
					{
						errorCode = 17;
					}
				}

				final ArchiveHandler compressedArchive = (ArchiveHandler) nestedSource;
				String compressionType = compressedArchive.getCompressionName(compressedEntry);

				// Entries using AZO compression are refused with code 12 and the method name as
				// detail, before any extraction.
				if (compressionType.equals("AZO"))
				{
					ImageItem azoResult = new ImageItem();
					azoResult.errorCode = 12;
					azoResult.detail = compressionType;
					return azoResult;
				}

				final String entrySuffix = AppUtils.getExtension(compressedEntry.getName());

				BitmapUtils.ImageSource entrySource = new BitmapUtils.ImageSource()
				{
					File cachedFile;

					@Override
					public String getName()
					{
						return compressedEntry.getName();
					}

					@Override
					public Object get()
					{
						try 
						{
							// The output file is chosen once per source; it is extracted again
							// whenever it is missing or has the wrong length.
							if (cachedFile == null)
							{
								cachedFile = compressedArchive.getOutputFile(compressedEntry, activity);
							}

							if (!cachedFile.isFile() || cachedFile.length() != compressedEntry.getSize())
							{
								FileOutputStream cachedStream = new FileOutputStream(cachedFile);

								synchronized (compressedArchive)
								{
									compressedArchive.extract(compressedEntry, cachedStream, null);
								}

								IOUtils.closeQuietly(cachedStream);
								return cachedFile;
							}
							else
							{
								return cachedFile;
							}
						} 
						catch (Exception x) 
						{
							return null;
						}
					}

					@Override
					public String getExtension()
					{
						return entrySuffix;
					}

					@Override
					public int getType()
					{
						return 3;
					}

					@Override
					public Object getOwner()
					{
						return null;
					}

					@Override
					public int size()
					{
						return Math.max(0, (int) compressedEntry.getSize());
					}
				};

				ImageItem entryResult = BitmapUtils.decode(entrySource, maxWidth, maxHeight, cropMode, flags);

				if (entryResult.bitmap != null && ExifUtils.isExifExtension(entrySuffix))
				{
					entryResult.rotation = ExifUtils.readExifOrientation(entrySource);
				}

				return entryResult;		
			}
		}
		catch (Throwable e)
		{

		}

		return new PageSource.ImageItem(15);
	}

	/**
	 * Copies a document's content into outputFile through its file descriptor; both streams are
	 * closed even when the copy throws.
	 */
	static void copyToFile(SafFile2 source, File outputFile) throws IOException
	{
		FileOutputStream fos = new FileOutputStream(outputFile);
		DescriptorStream ds = null;

		try
		{
			ds = new DescriptorStream(source.openDescriptor());
			IOUtils.copy(ds, fos);
		}
		finally
		{
			IOUtils.closeQuietly(fos);
			IOUtils.closeQuietly(ds);
		}
	}

	/**
	 * Reads a page straight from a document folder. Formats that need a file are copied into a
	 * cache folder named from the page's path; the others are streamed over the descriptor as type
	 * 2.
	 */
	private PageSource.ImageItem loadFolderPage(final SafFile2 pageFile, int maxWidth, int maxHeight, int cropMode, int flags)
	{
		try
		{
			final String entrySuffix = AppUtils.getExtension(pageFile.name());

			BitmapUtils.ImageSource entrySource = new BitmapUtils.ImageSource()
			{
				File cachedFile;
				@Override
				public String getName()
				{
					return pageFile.name();
				}

				@Override
				public Object get()
				{
					try 
					{
						if (getType() == 3)
						{
							if (cachedFile == null || !cachedFile.isFile() || cachedFile.length() != pageFile.size())
							{
								cachedFile = AppUtils.getCacheSubFile(ArchiveLoader.getCacheDirName(pageFile.getAbsolutePath()), pageFile.name(), activity);
								copyToFile(pageFile, cachedFile);
							}

							return cachedFile;
						}
						else
						{
							return new DescriptorStream(pageFile.openDescriptor());	
						}
					} 
					catch (IOException e) 
					{
						return null;
					}
				}

				@Override
				public String getExtension()
				{
					return entrySuffix;
				}

				@Override
				public int getType()
				{
					int formatCode = AppUtils.getImageTypeCode(entrySuffix);
					return AppUtils.isUnsupportedFormat(formatCode) ? 3 : 2;
				}

				@Override
				public Object getOwner()
				{
					return null;    
				}

				@Override
				public int size()
				{
					return Math.max(0, (int) pageFile.size());
				}
			};

			ImageItem entryResult = BitmapUtils.decode(entrySource, maxWidth, maxHeight, cropMode, flags);

			if (entryResult.bitmap != null && ExifUtils.isExifExtension(entrySuffix))
			{
				entryResult.rotation = ExifUtils.readExifOrientation(entrySource);
			}

			return entryResult;
		}
		catch (final Throwable e)
		{
			activity.runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					AppUtils.showSendErrorDialog(activity, AppUtils.stackTraceToString(e), StringIds.errormail_title);
				}
			});
		}

		return new PageSource.ImageItem(15);
	}

	/**
	 * Decodes a page that is already a file on disk; the file itself is the source, as type 3.
	 */
	private PageSource.ImageItem loadFilePage(final File pageFile, int maxWidth, int maxHeight, int cropMode, int flags)
	{
		try
		{
			final String entrySuffix = AppUtils.getExtension(pageFile.getName());

			BitmapUtils.ImageSource entrySource = new BitmapUtils.ImageSource()
			{
				@Override
				public String getName()
				{
					return pageFile.getName();
				}

				@Override
				public Object get()
				{
					return pageFile;
				}

				@Override
				public String getExtension()
				{
					return entrySuffix;
				}

				@Override
				public int getType()
				{
					return 3;
				}

				@Override
				public Object getOwner()
				{
					return null;    
				}

				@Override
				public int size()
				{
					return Math.max(0, (int) pageFile.length());
				}
			};

			ImageItem entryResult = BitmapUtils.decode(entrySource, maxWidth, maxHeight, cropMode, flags);

			if (entryResult.bitmap != null && ExifUtils.isExifExtension(entrySuffix))
			{
				entryResult.rotation = ExifUtils.readExifOrientation(entrySource);
			}

			return entryResult;
		}
		catch (final Throwable e)
		{
			activity.runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					AppUtils.showSendErrorDialog(activity, AppUtils.stackTraceToString(e), StringIds.errormail_title);
				}
			});
		}

		return new PageSource.ImageItem(15);
	}
	
	/**
	 * Any exception from the availability check counts as not yet available, so loadEntries just
	 * tries the entry again on a later call.
	 */
	private boolean canLoadEntry(ZipArchiveEntry entry) 
	{
		try 
		{
			return seekableSource.isEntryAvailable(entry);
		} 
		catch (Exception e) 
		{
			return false;
		}
	}

	/**
	 * Walks the load order. A page whose cache file already matches the item is decoded at once;
	 * any other page is queued as an extract task. It then waits for the pool and closes the last
	 * item it touched.
	 */
	private void loadPages(int[] arrangedIndexes, final ThreadPoolExecutor executor)
	{
		StorageFile item = null;

		for (int i : arrangedIndexes)
		{
			// Stops if an index is past the current item list, which close empties.
			if (i >= items.size())
			{
				return;
			}

			item = (StorageFile) items.get(i);
			File outputFile = item.getCacheFile(activity);
			outputFile.getParentFile().mkdirs();

			// A cache file is reused only when its length equals the item size and its
			// lastModified equals the item's modification time, as stamped by the extract task.
			if (outputFile.exists() && outputFile.length() == item.size() && outputFile.lastModified() == item.getModified())
			{
				ImageItem pageResult = loadFilePage(outputFile, 0, 0, 0, 8);

				synchronized (resultCache)
				{
					resultCache.put(i, pageResult);
				}
				entryCounts.put(i, 1);
				loadedPages.put(i, 1);

				if (!loaded && loadedPages.size() == pageCount)
				{
					loaded = true;
					executor.shutdown();
				}

				// Once reuse alone has loaded every page, progress is sent and the walk ends.
				if (loaded && listener != null)
				{
					listener.onProgress(loadedPages.keySet(), pageCount);
					break;
				}
			}
			else
			if (loadStatus != ArchiveLoader.STATUS_CANCELLED 
				&& loadStatus != ArchiveLoader.STATUS_FAILED 
				&& !executor.isTerminating())
			{
				executor.execute(createExtractTask(i, item, outputFile, 0));
			}
			else
			{
				break;
			}
		}

		try 
		{
			// The wait ends when the pool is shut down and drained, whether by the last task,
			// restartFrom or close, or after 60 minutes; interruption is ignored.
			executor.awaitTermination(60, TimeUnit.MINUTES);
		} 
		catch (Exception e) 
		{

		}

		// The replaced run of a restart leaves its item open and only clears restarting.
		if (item != null && !restarting)
		{
			item.close();
		}

		if (restarting)
		{
			restarting = false;
		}

		return;
	}

	/**
	 * Adds the image entries of a nested RAR to newList, sorted. Directories and __MACOSX or
	 * .DS_Store entries are skipped. An encrypted entry reports code 19 with its name and returns
	 * before anything is added, as does closing the source.
	 */
	private void collectRarEntries(ArrayList newList, Iterable entries)
	{
		String entryName;
		ArrayList<RarEntry> imgList = new ArrayList<RarEntry>();

		for (RarEntry entry : (Iterable<RarEntry>) entries)
		{
			if (closed)
			{
				return;
			}

			if (entry.isDirectory())
			{
				continue;
			}

			if (entry.isEncrypted())
			{
				errorCode = 19;
				listener.onError(19, entry.getName());
				return;
			}

			entryName = entry.getName();

			if (entryName.startsWith("__MACOSX/") || entryName.startsWith(".DS_Store/")) 
			{
				continue;
			}

			String ext = AppUtils.getExtension(entryName);

			if (AppUtils.isImageExtension(ext))
			{
				imgList.add(entry);
			}
			else
			{
				if (AppUtils.isPlainTextExtension(ext))
				{
					hasExtras = true;
				}
			}
		}

		// A failing sort is ignored, so the images keep archive order.
		try 
		{
			Collections.sort(imgList, sortComparator);
		} 
		catch (Exception e) 
		{

		}

		newList.addAll(imgList);
	}

	/**
	 * Same scan for a nested 7z archive, after which the listed images are extracted in one pass
	 * so getFile2 can return their files later.
	 */
	private void collectSevenZipEntries(ArrayList newList, Zip7Archive sevenZipFile)
	{
		String entryName;
		List<ArchiveEntry> entries = sevenZipFile.getList();
		ArrayList<ArchiveEntry> imgList = new ArrayList<ArchiveEntry>();

		for (ArchiveEntry entry : entries)
		{
			if (closed)
			{
				return;
			}

			if (entry.isDirectory())
			{
				continue;
			}

			if (((Zip7Entry) entry).isEncrypted())
			{
				errorCode = 19;
				listener.onError(19, entry.getName());
				return;
			}

			entryName = entry.getName();

			if (entryName.startsWith("__MACOSX/") || entryName.startsWith(".DS_Store/")) 
			{
				continue;
			}

			String ext = AppUtils.getExtension(entryName);

			if (AppUtils.isImageExtension(ext))
			{
				imgList.add(entry);
			}
			else
			{
				if (AppUtils.isPlainTextExtension(ext))
				{
					hasExtras = true;
				}
			}
		}

		try 
		{
			Collections.sort(imgList, sortComparator);
		} 
		catch (Exception e) 
		{

		}

		// Extraction is skipped on the main thread
		if (Looper.myLooper() != Looper.getMainLooper())
		{
			sevenZipFile.extractAll2(activity, imgList, null);
		}

		newList.addAll(imgList);
	}

	/**
	 * Lists the folder's image files sorted by name; if listing returns null, the folder item
	 * itself becomes the only page.
	 */
	private List listFolderFiles(SafFile2 parentFile)
	{
		List result = parentFile.listChildren(new FileFilter2()
		{
			@Override
			public boolean accept(String name, boolean isFolder, boolean isFile)
			{
				return isFile && AppUtils.isImagePath(name);
			}

		});

		if (result != null)
		{
			Collections.sort(result, ArchiveLoader.NAME_COMPARATOR);
		}
		else
		{
			result = new ArrayList();
			result.add(parentFile);
		}

		return result;
	}

	/**
	 * Same scan for a nested zip. An exception ends it early, and the images found so far are
	 * added unsorted, since the sort is then skipped.
	 */
	private void collectZipEntries(ArrayList newList, ZipFile zipFile2)
	{
		String entryName;
		ArrayList<ZipArchiveEntry> imgList = new ArrayList<ZipArchiveEntry>();

		try 
		{
			Enumeration<ZipArchiveEntry> e = zipFile2.getEntries();

			while (e.hasMoreElements()) 
			{
				if (closed)
				{
					return;
				}

				ZipArchiveEntry entry = e.nextElement();

				if (entry.isDirectory()) 
				{
					continue;
				}

				if (entry.getGeneralPurposeBit().usesEncryption())
				{
					errorCode = 19;
					listener.onError(19, entry.getName());
					return;
				}

				entryName = entry.getName();

				if (entryName.startsWith("__MACOSX/") || entryName.startsWith(".DS_Store/")) 
				{
					continue;
				}

				String ext = AppUtils.getExtension(entryName);

				if (AppUtils.isImageExtension(ext))
				{
					imgList.add(entry);
				}
				else
				{
					if (AppUtils.isPlainTextExtension(ext))
					{
						hasExtras = true;
					}
				}
			}

			Collections.sort(imgList, sortComparator);
		} 
		catch (Exception ex) 
		{

		}

		newList.addAll(imgList);
	}

	/**
	 * notifyProgress and notifyFailure are run later by setListener through a Handler.
	 */
	private void notifyProgress()
	{
		listener.onProgress(loadedPages.keySet(), pageCount);
	}

	private void notifyFailure()
	{
		listener.onError(2, null);
	}

	private void extractEntryAt(final ZipArchiveEntry entry, final int entryIndex)
	{
		extractEntry(entry, entryIndex);
	}

	/**
	 * Splits on both slash kinds: "a/../b.jpg" gives false, while "a..b/c.jpg" gives true because
	 * ".." must be a whole segment.
	 */
	private static boolean isContainedPath(String entryName)
	{
		for (String segment : entryName.split("[/\\\\]"))
		{
			if (segment.equals(".."))
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * Each call draws from a new generator, and each item gets one random key for the whole sort.
	 */
	static Comparator createRandomComparator(){
		final SecureRandom random = new SecureRandom();
		// The key map lives as long as the comparator, so one item keeps its key for every
		// comparison in a sort.
		final Map<StorageFile, Integer> keys = new HashMap<StorageFile, Integer>();
		return new Comparator<StorageFile>(){
			public int compareRandom(StorageFile lhs, StorageFile rhs){
				// Integer.compare is used because subtracting two random ints can overflow and
				// flip the sign.
				return Integer.compare(keyOf(lhs), keyOf(rhs));
			}
			private int keyOf(StorageFile item){
				Integer key = keys.get(item);
				if (key == null){
					key = random.nextInt();
					keys.put(item, key);
				}
				return key;
			}
			@Override
			public int compare(StorageFile lhs, StorageFile rhs){
				return compareRandom(lhs, rhs);
			}			
		};
	}

	/**
	 * Copies known counts into loadedPages from index 0 up to the first entry without one, so
	 * loadedPages is always a prefix. With includeResults it also decodes page info into
	 * resultCache under flat page number j. Example: an image, a 3-page archive and an image fill
	 * j = 0, then 1 to 3, then 4.
	 */
	private void collectLoadedPages(boolean includeResults)
	{
		Integer capturedIndex;
		int j = 0;

		for (int i = 0; i < pageCount; i++)
		{
			capturedIndex = entryCounts.get(i);

			if (capturedIndex == null)
			{
				break;
			}

			if (includeResults)
			{
				ZipArchiveEntry entry = entries.get(i);
				String entryExt = AppUtils.getExtension(entry.getName());

				if (AppUtils.isImageExtension(entryExt))
				{
					if (!resultCache.containsKey(j))
					{
						ImageItem entryResult = loadZipEntryPage(entry, 0, 0, 0, 8);
						resultCache.put(j, entryResult);
					}

					j++;
				}
				else
				if (AppUtils.isArchiveExtension(entryExt))
				{
					FileHandle nestedArchive = nestedArchives.get(i);
					ArrayList<ArchiveEntry> nestedEntryList = nestedEntries.get(i);

					for (ArchiveEntry nestedEntry : nestedEntryList)
					{
						if (!resultCache.containsKey(j))
						{
							ImageItem entryResult = loadNestedEntryPage(nestedArchive, nestedEntry, 0, 0, 0, 8);
							resultCache.put(j, entryResult);
						}

						j++;
					}																

				}
			}

			loadedPages.put(i, capturedIndex);
		}
	}

	/**
	 * Drops entries whose count is missing or 0 and renumbers the rest from 0, rebuilding
	 * loadedPages, entries and both nested maps. Example: counts {0:1, 1:0, 2:3} become {0:1, 1:3}
	 * and pageCount goes from 3 to 2. Nothing changes unless an entry was dropped.
	 */
	private void compactLoadedEntries()
	{
		ArrayList<ZipArchiveEntry> entryList = new ArrayList<ZipArchiveEntry>();
		Map<Integer, ArrayList<ArchiveEntry>> entryMap = new HashMap<Integer, ArrayList<ArchiveEntry>>();
		Map<Integer, FileHandle> handleMap = new HashMap<Integer, FileHandle>();
		Integer capturedIndex;
		Map<Integer, Integer> newCounts = new HashMap<Integer, Integer>();
		int newPlacement = 0;

		for (int i = 0; i < pageCount; i++)
		{
			capturedIndex = entryCounts.get(i);

			if (capturedIndex == null || capturedIndex.intValue() <= 0)
			{
				continue;
			}

			newCounts.put(newPlacement, capturedIndex);
			entryList.add(newPlacement, entries.get(i));
			entryMap.put(newPlacement, nestedEntries.get(i));
			handleMap.put(newPlacement, nestedArchives.get(i));
			newPlacement++;
		}
		
		if (pageCount != newCounts.size())
		{
			// The swap holds the loadedPages lock, the same one getPage, getPageIndex and size
			// hold while they walk, so they never see a half-rebuilt list.
			synchronized (loadedPages)
			{
				loadedPages.clear();
				loadedPages.putAll(newCounts);
				pageCount = newCounts.size();
				entries.clear();
				entries.addAll(entryList);
				nestedEntries.clear();
				nestedEntries.putAll(entryMap);
				nestedArchives.clear();
				nestedArchives.putAll(handleMap);
			}
		}
	}

	/**
	 * Opens the extracted file with a reader chosen first by BrowserUtils.isCbzFile, then by
	 * extension, and lists its images into newList. A cbz file that fails that check goes to the
	 * 7z reader. Unknown types return null, and extractEntry then records nothing.
	 */
	private FileHandle openArchive(ArrayList newList, File sourceFile) throws IOException
	{
		String sourceType = AppUtils.getExtension(sourceFile.getName());

		if (BrowserUtils.isCbzFile(sourceFile))
		{
			ZipArchiveFile handle = new ZipArchiveFile(sourceFile, encoding);
			collectZipEntries(newList, handle);
			return handle;
		}
		else
		if (sourceType.equals("rar") || sourceType.equals("cbr"))
		{
			RarFile handle = new RarFile(sourceFile.getAbsolutePath(), null);
			collectRarEntries(newList, handle.getEntries(null));
			return handle;
		}
		else
		if (sourceType.equals("7z") || sourceType.equals("cb7") || sourceType.equals("cbz"))
		{
			Zip7Archive handle = new Zip7Archive(sourceFile, null, false);
			collectSevenZipEntries(newList, handle);
			return handle;
		}
		else
		if (sourceType.equals("alz") || sourceType.equals("egg"))
		{
			ArchiveHandler handle = ArchiveHandler.open(sourceFile, sourceType, false);
			collectCompressedEntries(newList, handle);
			// For alz and egg archives every listed image is extracted up front, with the
			// second_level string passed to the handler.
			handle.extractAll(newList, activity, activity.getString(StringIds.second_level), null);
			return handle;
		}

		return null;
	}

	/**
	 * Same scan for ArchiveHandler entries, but without an encryption check; an exception keeps
	 * the images found so far, unsorted.
	 */
	private void collectCompressedEntries(ArrayList newList, ArchiveHandler handle)
	{
		List<AlzEntry> entries;
		ArrayList<AlzEntry> imgList = new ArrayList<AlzEntry>();

		try
		{
			entries = (List<AlzEntry>) handle.listEntries();

			for (AlzEntry entry : entries)
			{
				if (closed)
				{
					return;
				}

				String entryExt = AppUtils.getExtension(entry.entryName);

				if (entry.isDirectory())
				{
					continue;
				}

				if (AppUtils.isImageExtension(entryExt))
				{
					imgList.add(entry);
				}
				else
				{
					if (AppUtils.isPlainTextExtension(entryExt))
					{
						hasExtras = true;
					}
				}
			}

			Collections.sort(imgList, sortComparator);
		}
		catch (Exception e)
		{

		}

		newList.addAll(imgList);
	}

	/**
	 * Runs on a background thread from loadEntries. It copies the outer archive entry to cache
	 * unless a copy of the right size exists, opens it as an archive and records its images and
	 * count. It then rebuilds the loaded prefix and reports progress.
	 */
	private void extractEntry(ZipArchiveEntry entry, final int entryIndex)
	{
		String entryName = entry.getName();

		if (!isContainedPath(entryName))
		{
			errorCode = 15;
			listener.onError(15, entryName);
			return;
		}

		File outputFile = AppUtils.getCacheChildFile(file, entryName, activity);
		boolean failed = false;

		if (!outputFile.exists() || outputFile.length() != entry.getSize())
		{
			FileOutputStream fos = null;

			try 
			{
				fos = new FileOutputStream(outputFile);

				// The zipFile lock serialises this copy with page decodes that read through the
				// same reader.
				synchronized (zipFile)
				{

					if (password != null)
					{
						usePassword(password);						

						try 
						{
							copyEntry(entry, fos);
						} 
						catch (Exception x)
						{
							errorCode = 18;
							PasswordDialog.removeCachedPassword(getUri());
							IOUtils.closeQuietly(fos);
							outputFile.delete();
							listener.onError(errorCode, null);
							return;
						}
					}
					else
					{
						copyEntry(entry, fos);
					}

				}

				fos.flush();
				IOUtils.closeQuietly(fos);
			} 
			catch (Exception e)
			{				
				IOUtils.closeQuietly(fos);
				outputFile.delete();
				failed = true;
				errorCode = 15;
				listener.onError(15, AppUtils.stackTraceToString(e));
			} 
		}

		// A source closed during the copy does not open the nested archive or register anything.
		if (closed)
		{
			return;
		}

		if (!failed)
		{
			try 
			{
				ArrayList localEntries = new ArrayList();
				FileHandle nestedArchive = openArchive(localEntries, outputFile);

				if (nestedArchive != null)
				{
					nestedEntries.put(entryIndex, localEntries);
					nestedArchives.put(entryIndex, nestedArchive);
					// A nested archive with no images records count 0; compactLoadedEntries
					// removes it once everything is loaded.
					entryCounts.put(entryIndex, localEntries.size());
					collectLoadedPages(true);
					loaded = (loadedPages.size() == pageCount);
					if (loaded)
					{
						compactLoadedEntries();
					}

					if (!closed && listener != null && (SystemClock.uptimeMillis() - progressTimeMs > PROGRESS_INTERVAL || loaded))
					{
						listener.onProgress(loadedPages.keySet(), pageCount);
						progressTimeMs = SystemClock.uptimeMillis();
					}
				}
			} 
			catch (Exception e)
			{				
				errorCode = 15;
				listener.onError(15, AppUtils.stackTraceToString(e));
			}
		}
	}

	/**
	 * Drives type 4 loading and may be called many times. A non-null message is reported as error
	 * 15 and stops. Each unscanned entry whose bytes are available is handled: an image gets count
	 * 1 at once and an archive gets one background extraction. With scanAll false the call returns
	 * after the first available unscanned entry.
	 */
	public void loadEntries(String message, boolean scanAll) 
	{
		if (message != null)
		{
			errorCode = 15;
			listener.onError(15, message);
			return;
		}

		if (loaded) return;

		for (int i = 0; !closed && i < pageCount; i++)
		{
			if (!entryCounts.containsKey(i))
			{
				final ZipArchiveEntry entry = entries.get(i);

				if (canLoadEntry(entry))
				{
					if (closed)
					{
						return;
					}

					String entryName = entry.getName();
					String entryExt = AppUtils.getExtension(entryName);

					if (AppUtils.isImageExtension(entryExt))
					{
						entryCounts.put(i, 1);
						collectLoadedPages(true);
						loaded = (loadedPages.size() == pageCount);

						if (!closed && listener != null)
						{
							if (loaded)
							{
								compactLoadedEntries();
								listener.onProgress(loadedPages.keySet(), pageCount);
								return;
							}
							else
							if (SystemClock.uptimeMillis() - progressTimeMs > PROGRESS_INTERVAL)
							{
								listener.onProgress(loadedPages.keySet(), pageCount);
								progressTimeMs = SystemClock.uptimeMillis();
								// After a throttled progress call the loop skips the prefix check
								// at the end of this pass.
								continue;
							}
						}
					}
					else
					if (AppUtils.isArchiveExtension(entryExt) && !visitedIndexes.contains(i))
					{
						// An encrypted nested archive is not started and not marked visited until
						// a password is set, so a later call can still start it.
						if (!entry.getGeneralPurposeBit().usesEncryption() || password != null)
						{
							visitedIndexes.add(Integer.valueOf(i));
							final int entryIndex = i;

							AppUtils.runInBackground(new Runnable() 
							{
								@Override
								public void run() 
								{
									extractEntryAt(entry, entryIndex);
								}
							}, activity);
						}
					}

					if (!scanAll)
					{
						return;
					}
				}
			}

			// Checked on every pass, so a background extraction that completed the prefix ends the
			// walk with a compaction and a final report.
			loaded = (loadedPages.size() == pageCount);		

			if (!closed && listener != null)
			{
				if (loaded)
				{
					compactLoadedEntries();
					listener.onProgress(loadedPages.keySet(), pageCount);
					return;
				}
				else
				if (SystemClock.uptimeMillis() - progressTimeMs > PROGRESS_INTERVAL)
				{
					listener.onProgress(loadedPages.keySet(), pageCount);
					progressTimeMs = SystemClock.uptimeMillis();
				}
			}
		}

		// Catches the case where the walk ends or stops early while every page is already loaded.
		if (pageCount > 0 && loadedPages.size() == pageCount && listener != null)
		{
			loaded = true;
			compactLoadedEntries();
			listener.onProgress(loadedPages.keySet(), pageCount);
		}
	}

	/**
	 * onProgress gets the ready entry indexes and the page count; onError gets a status code and
	 * an optional detail string.
	 */
	public interface LoadListener 
	{
		void onProgress(Set readyPages, int pageCount);
		void onError(int fileErrorPasswordRequired2, String stackTraceToString);
	}

	/**
	 * Input stream over a ParcelFileDescriptor; closing it closes both the stream and the
	 * descriptor.
	 */
	private static class DescriptorStream extends InputStream
	{
		InputStream stream;
		ParcelFileDescriptor descriptor;

		@Override
		public int read() throws IOException
		{
			return stream.read();
		}

		@Override
		public int read(byte[] into, int inputOffset, int inputLength) throws IOException
		{
			return stream.read(into, inputOffset, inputLength);
		}

		public DescriptorStream(ParcelFileDescriptor descriptor2)
		{
			stream = new FileInputStream(descriptor2.getFileDescriptor());
			descriptor = descriptor2;
		}

		@Override
		public void close() throws IOException
		{
			stream.close();
			descriptor.close();
		}
	}

	public boolean hasSubArchives() 
	{
		return hasNestedEntries;
	}

	public int getPageCount() 
	{
		return pageCount;
	}
	
	/**
	 * Type 4 names come from entries and other names from items, both indexed by location.major.
	 */
	String getPageName2(PageLocation location)
	{
    	if (archiveType == 4)
    	{
    		return entries.get(location.major).getName();
    	}
    	else
    	{
    		return ((StorageFile) items.get(location.major)).name();
    	}
	}

	@Override
	public long getDataSize()
	{
		return totalSize;
	}

	@Override
	public int getBytesPerPixel()
	{
		return 100;
	}

	@Override
	public int getWidth2()
	{
		return errorCode;
	}

	public Map getLoadedCounts()
	{
		return loadedPages;
	}

	@Override
	public int getHeight2()
	{
		// loadTile and preload pass this value to BitmapUtils.wrapTile.
		return (archiveType == 4 ? 0 : 1);
	}

	/**
	 * Archive entries get a "major-minor" label in the StringIds.th template: major 2, minor 0
	 * gives "3-1". The first three plain pages get their own strings, later ones the th template
	 * with major + 1, and a negative major gets the last-page string.
	 */
	String getPageLabel(PageLocation location)
	{
		if (location.major < 0)
		{
			return activity.getString(StringIds.lastpage);
		}

		if (AppUtils.isArchiveExtension(AppUtils.getExtension(archiveType == 4 ? entries.get(location.major).getName() : ((StorageFile) items.get(location.major)).name())))
		{
			return activity.getString(StringIds.th).replace("{0}", (location.major + 1) + "-" + (location.minor + 1));
		}
		else
		if (location.major == 0)
		{
			return activity.getString(StringIds.first);
		}
		else
		if (location.major == 1)
		{
			return activity.getString(StringIds.second);
		}
		else
		if (location.major == 2)
		{
			return activity.getString(StringIds.third);
		}
		else
		{
			return activity.getString(StringIds.th).replace("{0}", String.valueOf(location.major + 1));
		}
	}

	/**
	 * Maps a flat page number to an entry (major) and a sub-page (minor) over the loaded prefix.
	 * Example with an image, a 3-page archive, then an image, for page 2: the image drops
	 * placement from 2 to 1 and major becomes 1. In the archive, 1 - 3 is negative, so minor is 1
	 * and the walk stops.
	 */
	@Override
	public PageLocation getPage(final int pageIndex)
	{
		PageLocation location = new PageLocation();

		int placement = pageIndex;

		if (archiveType == 4)
		{
			int entryCount;

			synchronized (loadedPages)
			{
				entryCount = 0;

				for (int i = 0; i < pageCount && loadedPages.containsKey(i); i++)
				{
					String entryExt = AppUtils.getExtension(entries.get(i).getName());

					if (AppUtils.isImageExtension(entryExt))
					{
						entryCount++;

						if (--placement < 0)
						{
							break;
						}

						location.major++;
					}
					else
					if (AppUtils.isArchiveExtension(entryExt))
					{
						int nestedCount = loadedPages.get(i);
						entryCount += nestedCount;
						int updatedPlacement = placement - nestedCount;

						if (updatedPlacement < 0)
						{
							location.minor = placement;
							break;
						}

						location.major++;
						placement = updatedPlacement;
					}
				}
			}

			// index holds the pages counted up to and including the entry where the walk stopped,
			// which is 4 in the example above.
			location.index = entryCount;
		}
		else
		{
			// Folder pages map one to one, and index carries the page count.
			location.major = pageIndex;
			location.index = pageCount;
		}

		return location;
	}

	/**
	 * Pages are refused while the code is 2, 19 or 18. Otherwise the page is rotated by its EXIF
	 * angle, and width and height are swapped for 90 and 270 degrees.
	 */
	public ImageItem loadRotatedPage(PageLocation location, int maxWidth, int maxHeight)
	{
		int status = errorCode;

		if (status != 2 && status != 19 && status != 18)
		{
			viewWidth = maxWidth;
			viewHeight = maxHeight;
			ImageItem result = loadPlaceholder(location, 0);
			int degrees = ExifUtils.exifToDegrees(result.rotation);

			if (degrees > 0)
			{
				ExifUtils.rotateBitmap(result, degrees);

				if (degrees == 90 || degrees == 270)
				{
					int width = result.width;
					result.width = result.height;
					result.height = width;
				}
			}

			return result;
		}

		return new ImageItem(status);
	}

	@Override
	public String getSourcePath()
	{
		return minViewed + "/" + maxViewed;
	}

	@Override
	public int getOrientation()
	{
		return sortOrder;
	}

	/**
	 * Inverse of getPage. It sums the pages of the entries before major and adds minor, then
	 * caches the result in location.position. Example: with an image and then a 3-page archive,
	 * major 2 minor 0 gives 4. A not-yet-loaded entry returns the partial sum without adding minor
	 * or caching.
	 */
	@Override
	public int getPageIndex(PageLocation location)
	{
		int i = 0;

		if (location == null)
		{
			return 0;
		}

		if (archiveType == 4)
		{
			Integer cached = location.position;

			if (cached != null)
			{
				return cached;
			}

			int pageIndex;

			synchronized (loadedPages)
			{
				pageIndex = 0;

				for (; i < location.major && i < pageCount; i++)
				{
					if (!loadedPages.containsKey(i))
					{
						return pageIndex;
					}

					String entryExt = AppUtils.getExtension(entries.get(i).getName());

					if (AppUtils.isImageExtension(entryExt))
					{
						pageIndex++;
					}
					else
					if (AppUtils.isArchiveExtension(entryExt))
					{
						pageIndex += loadedPages.get(i).intValue();
					}
				}
			}

			location.position = location.minor + pageIndex;
			return pageIndex + location.minor;
		}

		return location.major;
	}

	@Override
	public Uri getUri()
	{
		return Uri.fromFile(file);
	}

	/**
	 * Fills a spread for the given direction code. Code 2 shows an error tile at once, and an
	 * OutOfMemoryError marks the tile and the source with code 5 and reports it.
	 */
	@Override
	public void preload(ImagePair spread, int maxWidth, int maxHeight, int direction)
	{
		if (errorCode == 2)
		{
			spread.nextPage = spread.page;
			spread.currentTile = new ImageItem(2);
			return;
		}

		int layout = MainActivity.pageLayout;

		// Page layouts other than 0 and 3 decode at full width and double height; layouts 0 and 3
		// give each page half the width.
		if (layout != 0 && layout != 3)
		{
			viewWidth = maxWidth;
			maxHeight *= 2;
		}
		else
		{
			viewWidth = maxWidth / 2;
		}

		viewHeight = maxHeight;

		try
		{
			if (spread.index == ImageViewView.noChangeCode)
			{
				// noChangeCode reloads the pending page alone, or, once the spread is loaded,
				// combines the pending and previous pages.
				if (!spread.loaded)
				{
					spread.update(BitmapUtils.wrapTile(loadPlaceholder(spread.pending, 0), getHeight2(), direction), spread.nextPage, spread.pending, spread.reusable);
				}
				else
				{
					BitmapUtils.combinePages(this, spread, loadPlaceholder(spread.pending, 0), loadPlaceholder(spread.previous, 0), spread.nextPage, spread.pending, spread.previous);
				}
			}
			else
			if (direction == -1)
			{
				BitmapUtils.turnPage(this, spread, true);
			}
			else
			if (direction == -3)
			{
				BitmapUtils.turnSpread(this, spread, true);
			}
			else
			if (direction == -2)
			{
				BitmapUtils.turnPage(this, spread, false);
			}
			else
			if (direction == -4)
			{
				BitmapUtils.turnSpread(this, spread, false);
			}
			else
			if (direction == -5)
			{
				BitmapUtils.turnToEdge(this, spread, true);
			}
			else
			if (direction == -6)
			{
				BitmapUtils.turnToEdge(this, spread, false);
			}
		}
		catch (OutOfMemoryError e)
		{
			if (spread.currentTile == null)
			{
				spread.currentTile = new ImageItem();
			}

			spread.currentTile.errorCode = 5;
			errorCode = 5;
			listener.onError(5, null);
		}
	}

	@Override
	public void setRange(int min, int max)
	{
		minViewed = min;
		maxViewed = max;
	}

	/**
	 * The folder of a page inside the archive, used as its chapter; "" for a page at the top.
	 */
	public String getPagePath(PageLocation location)
	{
		String name = getPageName(location);

		if (name == null)
		{
			return null;
		}

		// Example: "vol1/p01.jpg" gives "vol1"; a nested page "a.zip/x/y.png" gives "a.zip/x".
		int slash = name.lastIndexOf('/');
		return slash < 0 ? "" : name.substring(0, slash);
	}

	/**
	 * A nested page's name is the outer entry name, a slash and the inner entry name; a bad minor
	 * index gives null.
	 */
	@Override
	public String getPageName(PageLocation location)
	{
		if (archiveType == 4)
		{
			if (location != null && location.major >= 0 && location.major < pageCount)
			{
				ArchiveEntry entry = entries.get(location.major);

				try
				{
					String name = entry.getName();
					ArrayList<ArchiveEntry> nestedEntryList = nestedEntries.get(location.major);

					if (nestedEntryList == null)
					{
						return name;
					}

					return name + "/" + nestedEntryList.get(location.minor).getName();
				}
				catch (Exception e)
				{
					return null;
				}
			}
		}
		else
		if (location != null && location.major >= 0 && location.major < pageCount)
		{
			return ((StorageFile) items.get(location.major)).name();
		}

		return null;
	}

	@Override
	public boolean isReady()
	{
		return hasExtras;
	}

	/**
	 * Blocks the same codes as loadRotatedPage and stores the requested size before decoding.
	 */
	@Override
	public ImageItem loadTile(PageLocation location, int maxWidth, int maxHeight, int flags)
	{
		int status = errorCode;

		if (status != 2 && status != 19 && status != 18)
		{
			viewWidth = maxWidth;
			viewHeight = maxHeight;
			return BitmapUtils.wrapTile(loadPlaceholder(location, flags), getHeight2(), flags);
		}

		return new ImageItem(status);
	}

	/**
	 * Decodes a page at the stored view size. A page that is not loaded yet returns ImageItem(7)
	 * while the code is 0 or 17, or the current code otherwise; a bad location gives 15 under the
	 * same rule.
	 */
	@Override
	public ImageItem loadPlaceholder(PageLocation location, int flags)
	{
		if (location == null)
		{
			return new ImageItem(15);
		}

		int status;

		if (archiveType == 4)
		{
			if (location.major >= 0 && location.major < pageCount)
			{
				if (loadedPages.containsKey(location.major))
				{
					ZipArchiveEntry entry = entries.get(location.major);
					String entryExt = AppUtils.getExtension(entry.getName());

					if (AppUtils.isImageExtension(entryExt))
					{
						errorCode = 0;
						return loadZipEntryPage(entry, viewWidth, viewHeight, MainActivity.pageLayout, flags);
					}

					if (AppUtils.isArchiveExtension(entryExt))
					{
						ArrayList<ArchiveEntry> nestedEntryList = nestedEntries.get(location.major);
						FileHandle nestedArchive = nestedArchives.get(location.major);

						if (nestedEntryList != null && nestedArchive != null && location.minor < nestedEntryList.size())
						{
							errorCode = 0;
							return loadNestedEntryPage(nestedArchive, nestedEntryList.get(location.minor), viewWidth, viewHeight, MainActivity.pageLayout, flags);
						}
					}
				}

				status = errorCode;

				if (status != 0 && status != 17)
				{
					return new ImageItem(status);
				}

				return new ImageItem(7);
			}

			// A type 4 location past the end while nested archives are still loading is treated as
			// not yet loaded rather than invalid.
			if (hasSubArchives() && getPageCount() != loadedPages.size())
			{
				status = errorCode;

				if (status != 0 && status != 17)
				{
					return new ImageItem(status);
				}

				return new ImageItem(7);
			}
		}
		else
		{
			if (location.major >= 0 && location.major < pageCount)
			{
				if (loadedPages.containsKey(location.major))
				{
					// Folder mode widens the viewed range, counted from startIndex, with each page
					// it decodes.
					minViewed = Math.min(minViewed, location.major - startIndex);
					maxViewed = Math.max(maxViewed, location.major - startIndex);
					errorCode = 0;
					StorageFile pick = (StorageFile) items.get(location.major);

					// FLAG_U32 items are document files read through a descriptor; any other item
					// is read from its cache file.
					if (pick.type() == StorageUris.FLAG_U32)
					{
						return loadFolderPage((SafFile2) pick, viewWidth, viewHeight, MainActivity.pageLayout, flags);
					}

					return loadFilePage(pick.getCacheFile(activity), viewWidth, viewHeight, MainActivity.pageLayout, flags);
				}

				status = errorCode;

				if (status != 0 && status != 17)
				{
					return new ImageItem(status);
				}

				return new ImageItem(7);
			}
		}

		status = errorCode;

		if (status != 0 && status != 17)
		{
			return new ImageItem(status);
		}

		return new ImageItem(15);
	}

	@Override
	public PageSource unwrap()
	{
		return null;
	}

	@Override
	public HashMap getPageMap()
	{
		return resultCache;
	}

	/**
	 * Returns the cached page info without decoding, except in on-demand folder mode. In type 4
	 * the flat cache key is the sum of loadedPages counts before major, plus minor.
	 */
	@Override
	public ImageItem getTileInfo(PageLocation location)
	{
		if (location == null)
		{
			return new ImageItem(15);
		}

		if (archiveType == 4)
		{
			int resultIndex = 0;

			for (int i = 0; i < pageCount; i++)
			{
				if (i < location.major)
				{
					resultIndex += loadedPages.get(i).intValue();
				}
				else
				if (i == location.major)
				{
					Integer count = loadedPages.get(i);

					if (count == null)
					{
						return new ImageItem(7);
					}

					for (int j = 0; j < count.intValue(); j++)
					{
						if (j == location.minor)
						{
							if (resultCache.containsKey(resultIndex))
							{
								return resultCache.get(resultIndex);
							}

							return new ImageItem(7);
						}

						resultIndex++;
					}
				}
			}
		}
		else
		{
			if (location.major >= 0 && location.major < pageCount)
			{
				if (resultCache.containsKey(location.major))
				{
					return resultCache.get(location.major);
				}

				// On-demand folder pages are decoded on first request and stored under the item
				// index.
				if (loadOnDemand)
				{
					ImageItem result = loadFolderPage((SafFile2) items.get(location.major), 0, 0, 0, 8);
					resultCache.put(location.major, result);
					return result;
				}

				return new ImageItem(7);
			}
		}

		return new ImageItem(15);
	}

	/**
	 * Restarts folder copying at another page while loading is unfinished: queued tasks are
	 * dropped, the old pool is shut down and a new run begins. Example: 4 pages from 1 load 1, 2,
	 * 3, 0.
	 */
	public void restartFrom(int startAt)
	{
		if (archiveType != 4)
		{
			if (loaded)
			{
				return;
			}

			restarting = true;

			if (executor != null)
			{
				executor.getQueue().clear();
				executor.shutdown();
			}

			final int[] order = new int[pageCount];
			int currentIndex = 0;

			for (int i = startAt; i < pageCount && currentIndex < pageCount; i++, currentIndex++)
			{
				order[currentIndex] = i;
			}

			if (startAt > 0)
			{
				for (int i = startAt - 1; i >= 0 && currentIndex < pageCount; i--, currentIndex++)
				{
					order[currentIndex] = i;
				}
			}

			executor = ArchiveLoader.createExecutor(5, pageCount);

			new Thread(new Runnable() 
			{
				public void run() 
				{
					loadPages(order, executor);
				}
			}).start();
		}
	}

	@Override
	public PageLocation getPageAt(final int x)
	{
		return null;
	}
	
	/**
	 * Copies a folder page into dir. cancelRequest[0] works both ways: 0 on entry refuses to
	 * overwrite and returns -2, while -1 means dir could not be made and -3 any other error. Type
	 * 4 pages are not exported.
	 */
	public File exportPage(PageLocation location, File dir, int[] cancelRequest)
	{
		try
		{
			if (archiveType == 4)
			{
				return null;
			}
			else
			{
				if (!dir.exists() && !dir.mkdirs())
				{
					cancelRequest[0] = -1;
					return null;
				}

				InputStream in;
				File target;
				StorageFile pick = (StorageFile) items.get(location.major);

				if (pick.type() == StorageUris.FLAG_U32)
				{
					target = new File(dir, pick.name());

					if (target.exists() && cancelRequest[0] == 0)
					{
						cancelRequest[0] = -2;
						return null;
					}

					in = pick.openRange(0, -1);
				}
				else
				{
					File outFile = ((StorageFile) items.get(location.major)).getCacheFile(activity);
					File check = new File(dir, outFile.getName());

					if (check.exists() && cancelRequest[0] == 0)
					{
						cancelRequest[0] = -2;
						return null;
					}

					in = new FileInputStream(outFile);
					target = check;
				}

				FileOutputStream out = null;

				try
				{
					out = new FileOutputStream(target);
					IOUtils.copy(in, out, 32768);
				}
				finally
				{
					IOUtils.closeQuietly(in);
					IOUtils.closeQuietly(out);
				}

				IOUtils.closeQuietly(out);		

				if (pick.type() == StorageUris.FLAG_U32)
				{
					pick.close();
				}


				return target;
			}
		}
		catch (Throwable e)
		{
			cancelRequest[0] = -3;
		}

		return null;
	}

	@Override
	public int getSplitCount()
	{
		return startIndex;
	}

	/**
	 * After a 500 ms delay, replays either full progress or failure code 2 to the new listener.
	 * The Handler uses the calling thread's looper, so this must be called on a thread that has
	 * one.
	 */
	public void setListener(LoadListener listener2)
	{		
		listener = listener2;

		if (loaded)
		{
			new Handler().postDelayed(() -> notifyProgress(), 500);
		}
		else
		if (errorCode == 2)
		{
			new Handler().postDelayed(() -> notifyFailure(), 500);
		}
	}

	@Override
	public Context getContext()
	{
		return activity;
	}

	@Override
	public String getName()
	{
		return file.getName();
	}

	/**
	 * Type 4 counts pages over the loaded prefix only, with archive entries adding their sub-page
	 * counts; folder mode returns pageCount.
	 */
	@Override
	public int size()
	{
		if (archiveType == 4)
		{
			int count;

			synchronized (loadedPages)
			{
				count = 0;

				for (int i = 0; i < pageCount && loadedPages.containsKey(i); i++)
				{
					String entryExt = AppUtils.getExtension(entries.get(i).getName());

					if (AppUtils.isImageExtension(entryExt))
					{
						count++;
					}
					else
					if (AppUtils.isArchiveExtension(entryExt))
					{
						count += loadedPages.get(i).intValue();
					}
				}
			}

			return count;
		}

		return pageCount;
	}

	/**
	 * Code 17 marks that a password is in use, so loaders keep working instead of refusing
	 * encrypted pages.
	 */
	public void setPassword(String password2)
	{
		password = password2;
		errorCode = 17;
	}

	/**
	 * Marks the source cancelled and closed, so loops and tasks stop at their next check.
	 * archiveType 1 shuts the pool and closes every item, while any other type closes the channel
	 * and the zip reader.
	 */
	@Override
	public void close() 
	{
		loadStatus = ArchiveLoader.STATUS_CANCELLED;
		closed = true;

		if (archiveType == 1)
		{
			if (executor != null)
			{
				executor.shutdown();
			}

			if (items != null)
			{
				for (Object item : items)
				{
					((StorageFile) item).close();
				}

				items.clear();
			}
		}
		else
		{
			if (seekableSource != null)
			{
				seekableSource.close();
			}

			if (zipFile != null)
			{
				IOUtils.closeQuietly(zipFile);
			}
		}
	}

	/**
	 * Created on the first usePassword call and reused after that; openEntry uses it only for
	 * encrypted entries.
	 */
	private net.lingala.zip4j.ZipFile passwordZip;

	/**
	 * Stock commons-compress reads no encrypted entry, so with a password zip4j reads the entries
	 * from the archive file.
	 */
	private void usePassword(String password)
	{
		if (passwordZip == null)
		{
			passwordZip = new net.lingala.zip4j.ZipFile(file, password.toCharArray());
		}
		else
		{
			passwordZip.setPassword(password.toCharArray());
		}
	}

	/**
	 * Copies through openEntry with a 512 KiB buffer, so encrypted entries go through the password
	 * reader.
	 */
	private void copyEntry(ZipArchiveEntry entry, FileOutputStream fos) throws IOException
	{
		InputStream in = openEntry(entry);

		try
		{
			IOUtils.copy(in, fos, 512 * 1024);
		}
		finally
		{
			IOUtils.closeQuietly(in);
		}
	}

	private InputStream openEntry(ZipArchiveEntry entry) throws IOException
	{
		// Encrypted entries are looked up by name in the password reader; all other entries are
		// read by zipFile.
		if (passwordZip != null && entry.getGeneralPurposeBit().usesEncryption())
		{
			return passwordZip.getInputStream(passwordZip.getFileHeader(entry.getName()));
		}

		return zipFile.getInputStream(entry);
	}

	/**
	 * The seekable channel commons-compress reads a zip through, over the app's random access
	 * source.
	 */
	private static class SourceChannel implements java.nio.channels.SeekableByteChannel
	{
		private final my.download.RandomAccessSource source;

		SourceChannel(my.download.RandomAccessSource source)
		{
			this.source = source;
		}

		@Override
		public int read(java.nio.ByteBuffer dst)
		{
			return source.read(dst);
		}

		/**
		 * The channel is read-only: write and truncate throw NonWritableChannelException.
		 */
		@Override
		public int write(java.nio.ByteBuffer src) throws IOException
		{
			throw new java.nio.channels.NonWritableChannelException();
		}

		@Override
		public long position()
		{
			return source.getPosition();
		}

		@Override
		public java.nio.channels.SeekableByteChannel position(long newPosition) throws IOException
		{
			source.seek2(newPosition);
			return this;
		}

		@Override
		public long size()
		{
			return source.size();
		}

		@Override
		public java.nio.channels.SeekableByteChannel truncate(long size)
		{
			throw new java.nio.channels.NonWritableChannelException();
		}

		@Override
		public boolean isOpen()
		{
			return true;
		}

		@Override
		public void close() throws IOException
		{
			source.close();
		}
	}
}
