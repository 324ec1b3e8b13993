package my.download;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.zip.ZipException;

// Opening a file in the matching viewer, the password prompts for archives, finding the next file,
// resuming the last file and saving the recent-file history. Members used here that are declared
// in other parts of MainActivity:
//   private Comparator fileComparator
//   static boolean isQueued(File file)
//   private void keepScreenOn()
//   private void runWithPermission(BitmapUtils pageSrc, File file, app.storage.StorageFile sfile, String history, boolean forceLast, boolean fromArchive, int extraFlag, boolean isBookmark, TextView label)
//   private void setStreamingLabel(TextView view)
//   private void runCopyTask(BitmapUtils pageSrc, File file, app.storage.StorageFile sfile, String history, boolean forceLast, boolean fromArchive, int extraFlag, boolean isBookmark, TextView label)
//   private void setFirstLevelLabel(TextView view)
//   private void allowScreenOff()
//   private void reloadDisplay()
//   private File findNextFile(File file, String extension, String first)
//   static void writeSettings(SharedPreferences.Editor editor)
//   private static String joinWithTabs(String line)
//   private static String buildV3Entry(String[] parts)
//   static int getFileType(String name)
//   private static String buildV3Unhashed(String[] parts)
//   void restartApp(Intent intent)
//   void showQuestion(File file, File nextFile, String label, boolean flag, String viewerName)
//   private class MainPagerAdapter
public class MainActivity extends FragmentActivity {
	static ViewPager viewPager;
	static int startFlags;
	static File baseDir;
	private static View rootView;
	static File currentDir;
	static storage.StorageLocation currentItem;
	public static int menuFlags;
	public static int orientation;
	static int listFlags;
	public static int pageFlags;
	static Uri pendingUri;
	public static int scrollFlags;
	static int nextAlgorithm;
	static String    lastFiles            = null;
	public static int screenFlags;
	static String pendingPath;
	static int sortFlags;
	static File pendingFile;
	public static int touchFlags;
	static int divisionMode;
	public static int viewFlags;
	static SharedState sharedState;
	static LayoutInflater inflater;
	static String launchAction;
	static boolean initialized;
	static boolean started;
	static boolean filesDirty;
	static boolean restarting;
	static PageSource copyTask;
	static boolean openedExternally;
	static int fileFilter;
	public static boolean readOnly;
	static FileBrowser browser;
	static String savedQuery;
	static String savedSelection;
	public static int aniMode2;
	public static int fontIndex;
	public static int actionFlags;
	public static String defaultPath;
	public static String extraPath;
	public static String customPath;
	static HashMap dirPositions = new HashMap<>();
	private ConnectivityManager connectivityManager;
	TaskRunner taskRunner;
	boolean bookmarkDirty;
	boolean resumed;
	String pendingName;
	String pendingEntry;
	private MainPagerAdapter pagerAdapter;
	boolean refreshing;
	private SlidingTabLayout tabLayout;
	private boolean active;
	int selectedIndex;
	private int tabCount;
	private int tabPosition;
	View headerView;
	ViewGroup container;
	boolean loading;
	boolean waiting;
	View anchorView;
	private BroadcastReceiver receiver;
	
	private final FileFilter imageFilter = new FileFilter() {
		@Override
		public boolean accept(File pathname) {
			return pathname.isFile() && AppUtils.isImagePath(pathname.getName());
		}
	};

	private final FileFilter extensionFilter = new FileFilter() {

		@Override
		public boolean accept(File pathname) {
			return pathname.isFile() && AppUtils.isPlainTextExtension(AppUtils.getExtension(pathname.getName()));
		}

	};

	Handler handler = new Handler();
	
	final void openFileWithViewer(final File file, final app.storage.StorageFile sfile, final String history, final boolean forceLast, final boolean fromArchive, final int extraFlag, final boolean isBookmark, final TextView label, BitmapUtils pageSrc)
	{
		// The low byte of extraFlag is the open method and the top byte the broadcast mode; bits
		// 0x100 to 0x800 are separate flags. For example, 0x02000104 gives method 4, mode 2 and
		// sets 0x100.
		int openMethod = extraFlag&0xff;
		int broadcastMode = (extraFlag>>24)&0xff;
		
		if (openMethod == 4) {
			try {
				runOnUiThread(() -> keepScreenOn());
				
				if ((aniMode2 & 0xff) == 255) {
					if (pageSrc == null)
						pageSrc = new BitmapUtils(file, this, label, false, broadcastMode);
					
					// locked archives of types 1 to 3 need a password before they can be read
					if (pageSrc.getProtection() == 2) {
						switch (pageSrc.getArchiveType()) {
						case 1:
						case 2:
						case 3: {
							String pass = PasswordDialog.getCachedPassword(pageSrc.getUri());
							
							// With no cached password the viewer is not started here;
							// runWithPermission gets the same arguments, and this method returns
							// before the finally block releases the screen.
							if (pass == null) {
								ProgressDialogs.dismissProgress();
								final BitmapUtils src = pageSrc;
								
								runOnUiThread(() -> runWithPermission(src, file, sfile, history, forceLast, fromArchive, extraFlag, isBookmark, label));
								
								return;
							}
							
							pageSrc.unlock(pass, label);
						}
						}
					}
					
					copyTask = new SplitPageSource(pageSrc);
				}					
				else if ((extraFlag&0x200) != 0)
				{
					if (label != null)
						runOnUiThread(() -> setStreamingLabel(label));
						
					ArchivePageSource src = new ArchivePageSource(file, sfile, this, openMethod, false, broadcastMode);
					
					// This path never prompts; it only applies a cached password if one exists.
					if (src.getProtection() == 2) {
						String pass = PasswordDialog.getCachedPassword(Uri.fromFile(file));
						
						if (pass != null)
							src.setPassword(pass);
					}
						
					copyTask = src;
				} else {
				if (pageSrc == null)
					pageSrc = new BitmapUtils(file, this, label, false, broadcastMode);
				
				if (pageSrc.getProtection() == 2) {
					switch (pageSrc.getArchiveType()) {
					case 1:
					case 2:
					case 3: {
						String pass = PasswordDialog.getCachedPassword(pageSrc.getUri());
						
						if (pass == null) {
							ProgressDialogs.dismissProgress();
							final BitmapUtils src = pageSrc;
							
							runOnUiThread(() -> runCopyTask(src, file, sfile, history, forceLast, fromArchive, extraFlag, isBookmark, label));
							
							return;
						}
						
						pageSrc.unlock(pass, label);
					}
					}
				}
				
				copyTask = pageSrc;
				
				// The cast keeps only the low 8 bits of divisionMode as a signed byte, so 130
				// becomes -126 and anything read as negative never passes the greater-than-2 test
				// below.
				int pageSplitMode = (byte) divisionMode;
				
				// With flag 0x100, the first index parsed from history replaces the global split
				// mode.
				if ((extraFlag&0x100) != 0) {
					int fi[] = AppUtils2.parseEntryIndices(history);
					
					if (fi.length > 0)
						pageSplitMode = fi[0];
				}
				
				// The page map is built now only for split modes above 2, and only when bit
				// 0x100000 of fontIndex is set.
				if (pageSplitMode > 2 && (fontIndex&0x100000) != 0) {
					if (label != null)
						runOnUiThread(() -> setFirstLevelLabel(label));
					
					copyTask.getPageMap();
				}
				}
			} catch (ZipException e) {
				// A ZipException gets its own handling in ZipCheck instead of the generic no-file
				// message.
				runOnUiThread(new ZipCheck(this, sfile, file, fromArchive, history, forceLast, extraFlag, isBookmark));
				
				return;
			} catch (Exception e) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						ProgressDialogs.dismissProgress();
						
						Toast.makeText(MainActivity.this, getString(R.string.nofile), Toast.LENGTH_LONG).show();
					}
					
				});
				
				return;
			} finally {
				// This runs on every exit from the try, including the password and error returns,
				// so each keepScreenOn above is always matched by allowScreenOff.
				runOnUiThread(() -> allowScreenOff());
			}
		} else if ((extraFlag&0x400) != 0 || (extraFlag&0x800) != 0)
		{	
			try {
				copyTask = new BitmapUtils(file, this, label, isQueued(file.getParentFile()), broadcastMode);
			} catch (Exception e) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						ProgressDialogs.dismissProgress();
						
						Toast.makeText(MainActivity.this, getString(R.string.nofile), Toast.LENGTH_LONG).show();
					}
					
				});
				
				return;
			}
		}
		
		ProgressDialogs.dismissProgress();
		
		Intent intent;
		
		switch (aniMode2&0xff) {
		case 1:
		case 255:
			intent = new Intent(this, ImageRecycleViewActivity.class);
			break;
		case 2:
			intent = new Intent(this, ImageRecycleViewHorizontal.class);
			break;
		default:
			intent = new Intent(this, ImageViewActivity.class);
		}
		
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		
		intent.putExtra("file", file);
		// The history string goes under "history" when flag 0x100 is set, and under "start"
		// otherwise.
		intent.putExtra((extraFlag&0x100) != 0 ? "history" : "start", history);
		intent.putExtra("fromMain", true);
		intent.putExtra("width", anchorView.getWidth());
		
		// force-last is passed only for open method 1.
		if (forceLast && openMethod == 1)
			intent.putExtra("force-last", true);
		
		intent.putExtra("dcim", isQueued(file.getParentFile()));
		
		// landscape (0), reverse landscape (8) or a reversed-landscape device
		if (orientation == 0 || orientation == 8 ||
				(AppUtils.isReversedLandscape(this)))
			intent.putExtra("landscape", true);
		
		intent.putExtra("next", fromArchive);
		intent.putExtra("autonext", selectedIndex);
		intent.putExtra("sort", broadcastMode);
		
		if (isBookmark)
			intent.putExtra("match-exact", true);
		
		// selectedIndex is consumed by one launch, then reset.
		selectedIndex = 0;
		
		// If starting the viewer throws NullPointerException, the app restarts with the same
		// intent, and the scroll position below is not saved.
		try {
			startActivityForResult(intent, 0);
		} catch (NullPointerException e) {
			restartApp(intent);
			
			return;
		}
		
		// The list scroll position is kept per storage item so it can be restored on return.
		dirPositions.put(currentItem, browser.getScrollPosition());
		filesDirty = true;
	}

	static void showPasswordDialog(final Activity context, final BitmapUtils listener, final Runnable run, final Runnable exit, String positive, final TextView label) {
		new PasswordDialog(context, context.getString(R.string.invalidimage5),
				AppUtils.styleDescriptionPart(
						AppUtils2.isHeaderEncrypted2(listener.getArchiveInfo()) ? context.getString(R.string.password2)
								: (context.getString(R.string.password) + "\n\n- " + listener.getName()),
						0, 0),
				positive)
					{
			@Override
			public void onPasswordEntered(final CharSequence password, final boolean remember) {
				// An existing label shows the unlock progress. Otherwise a progress dialog is
				// shown, and its message view is passed on only when unlock reports progress or
				// the archive is type 3.
				final TextView fv;

				if (label != null)
					fv = label;
				else if (listener.needsProgress() || listener.getArchiveType() == 3)
					fv = BitmapUtils.getMessageView(ProgressDialogs.showPleaseFresh(context));
				else {
					ProgressDialogs.showPleaseFresh(context);
					
					fv = null;
				}

				// Unlocking runs in the background, so run is called from that background thread,
				// not the UI thread.
				AppUtils.runInBackground(new Runnable() {

					@Override
					public void run() {
						
						if (listener.unlock(password.toString(), fv)) {
							Uri uri = listener.getUri();
							
							if (remember) {
								// The cached value is the password, a tab, then the current time
								// in milliseconds.
								PasswordDialog.cachePassword(uri,
										password + "\t" + System.currentTimeMillis());
							} else
								PasswordDialog.removeCachedPassword(uri);
							
							run.run();
						} else {
							// A wrong password drops any cached entry and shows the dialog again
							// with the invalid-password text. This repeats until the password
							// unlocks or the user cancels.
							PasswordDialog.removeCachedPassword(listener.getUri());

							ProgressDialogs.dismissProgress();

							context.runOnUiThread(() -> showInvalidPassword(context, listener, run, exit, label));
						}
					}
					
				}, context);
			}
			
			@Override
			public void onCancel() {
				if (listener.needsProgress())
					ProgressDialogs.dismissProgress();
				
				if (exit != null)
					exit.run();
			}
			
			private void showInvalidPassword(Activity context, final BitmapUtils listener, final Runnable run,
					final Runnable exit, final TextView label) {
				showPasswordDialog(context, listener, run, exit, context.getString(R.string.invalidpass), label);
			}
			
		}.applyDialogSize();
	}
	
	final File findAdjacentFile(File file, String extension, String first, boolean progress, boolean archive)
	{
		if (archive) {
			app.storage.StorageFile sfile = ArchiveLoader.findStorageFile(this, file.getAbsolutePath(), false);
			
			if (sfile == null)
				return null;
			
			// For images, the first child of the parent folder is returned and first is ignored.
			if (AppUtils.isImageExtension(extension))
				sfile = ArchiveLoader.findFirstChild(sfile.getParent2(), null);
			else {
				ArrayList<app.storage.StorageFile> nodes = new ArrayList<>();
				
				// A nonzero low byte from listSiblings means the listing failed; the user gets a
				// toast and the result is null.
				if ((ArchiveLoader.listSiblings(sfile, nodes)&0xff) > 0) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(MainActivity.this, R.string.cannotconnect2,
									Toast.LENGTH_SHORT).show();
						}
						
					});
					
					return null;
				}
				
				sfile = ArchiveLoader.findNextSibling(nodes, sfile, extension);
			}
			
			if (sfile != null) {
				// The browser follows the found file's folder only while the first page is
				// showing.
				if (viewPager.getCurrentItem() == 0 && browser != null)
					browser.openFolder(sfile.getParent2(), true, false, progress);
				
				return sfile.getCacheFile(this);
			}
		} else
			return findNextFile(file, extension, first);
			
		return null;
	}
	
	private void resumeLastFile()
	{
		// Only the first history line is considered, and at most once per activity instance,
		// because of resumed.
		if ((actionFlags&0x2000000) != 0 && lastFiles != null && !resumed) {
			resumed = true;
			
			String line = util.StringUtil.firstBefore(lastFiles, '\n');
			
			final File file0;
			final String viewer;
			int rn;
			
			if (line.startsWith("v2:") || line.startsWith("v3:")) {
				// Prefixed lines hold the path, a tab, then a position before any "/" and ":".
				// Unprefixed lines hold the path, a tab, then a position before ":".
				String[] hsPair = line.substring(3).split("\t");
				
				if (hsPair.length <= 1)
					return;
				
				file0 = new File(hsPair[0]);
				
				String[] ti = hsPair[1].split("/");
				String[] rnn = ti[0].split(":");
				
				try {
					rn = Integer.parseInt(rnn[0]);
				} catch (Exception ee) {
					return;
				}
				
				viewer = "image";
			} else {
				String[] f = line.split("\t");
				
				if (f.length <= 1)
					return;
				
				file0 = new File(f[0]);
				
				String[] ti = f[1].split(":");
				
				try {
					rn = Integer.parseInt(ti[0]);
				} catch (Exception ee) {
					return;
				}
				
				viewer = null;
			}
			
			// a negative position means the file was finished, so offer the next one
			if (rn < 0) {
				// Masking with ~0xffff00 clears bits 8 to 23, so the result is negative only when
				// bit 31 of nextAlgorithm is set. For example, 0x80000002 stays negative.
				if ((nextAlgorithm&~0xffff00) < 0)
					return;
				
				if (ArchiveLoader.isRemotePath(this, file0.getAbsolutePath())) {
					ProgressDialogs.showReadingNext(this);
					
					AppUtils.runInBackground(new Runnable() {
						final File file = file0;

						@Override
						public void run() {
							final File next = findAdjacentFile(file, AppUtils.getExtension(file.getName()), null, true, true);
				
							ProgressDialogs.dismissAll();
							
							// active is checked again because the activity may have stopped while
							// the search ran.
							if (next != null && active) {
								showQuestion(file, next, getString(R.string.nextopen2), false, viewer);
							}
						}
						
					}, null);
					
					return;
				}
				
				final File nextFile = findAdjacentFile(file0, AppUtils.getExtension(file0.getName()), null, true, false);

				if (nextFile == null || !active)
					return;
				
				showQuestion(file0, nextFile, getString(R.string.nextopen2), false, viewer);
			} else {
				showQuestion(file0, null, getString(R.string.lastopen), false, viewer);
			}
		}
	}

	static void promptPasswordForArchive(final Activity activity, final ArchivePageSource listener,
			String positive, Runnable callback)
	{
		new PasswordDialog(activity, activity.getString(R.string.invalidimage5),
				AppUtils.styleDescriptionPart(
						activity.getString(R.string.password) + "\n\n- " + listener.getName(),
						0, 0),
				positive)
					{
			@Override
			public void onPasswordEntered(final CharSequence password, boolean remember) {
				// The password is not checked here. It is cached even when not remembered, with -1
				// in place of the timestamp.
				if (remember)
					PasswordDialog.cachePassword(listener.getUri(), password + "\t" + System.currentTimeMillis());
				else
					PasswordDialog.cachePassword(listener.getUri(), password + "\t-1");
				
				callback.run();
			}
			
		}.applyDialogSize();
	}
	
	private File findSiblingFile(File file, FileFilter filter) {
		if (file == null)
			return null;
		
		File dir = file.getParentFile();
		
		if (dir == null)
			return null;
		
		final String fileName = file.getName();
		
		// In mode 2 the name must have at least two characters. The prefix is its first half, so
		// "chapter10" gives "chap".
		if ((nextAlgorithm&~0xffff00) == 2 && fileName.length() < 2)
			return null;
		
		final String prefix = fileName.substring(0, fileName.length() / 2);

		Integer n = null;
		
		try {
			n = Integer.parseInt(fileName);
		} catch (Exception ee) {
		}
		
		final Integer nn = n;
		
		File[] files = dir.listFiles(new FileFilter() {

			@Override
			public boolean accept(File pathname) {
				// Outside mode 2 only folders match, and names starting with "." match only when
				// bit 0x200000 of fileFilter is set.
				if ((nextAlgorithm&~0xffff00) != 2) {
					if (pathname.isDirectory())
						return (fileFilter&0x200000) != 0 || !pathname.getName().startsWith(".");
				} else {
					// folders with a similar name, or numbered folders after this one
					String filename = pathname.getName();
					
					// In mode 2 a folder matches if its name is under 4 characters, or shares the
					// prefix and differs in length by at most 2. Any entry whose numeric name is
					// above this one's number also matches.
					if (pathname.isDirectory() && (filename.length() < 4 || (filename.startsWith(prefix) && Math.abs(filename.length() - fileName.length()) < 3)))
						return true;
					
					if (nn != null) {
						try {
							if (Integer.parseInt(filename)-nn > 0)
								return true;
						} catch (Exception e) {
						}
						
					}
				}
				
				return false;
			}
			
		});
		
		if (files != null && files.length != 0) {
			ArrayList<File> _files = new ArrayList<>();
			
			for (File f : files)
				_files.add(f);

			// The current file is added when the filter left it out, so indexOf below finds its
			// position in the sorted order.
			if (!_files.contains(file))
				_files.add(file);

			// If the sort throws, the list keeps the directory's listing order.
			try {
				Collections.sort(_files, fileComparator);
			} catch (Exception e) {
			}

			// Only the folder right after the current one is searched. If it holds no matching
			// file the result is null, even when later folders would match.
			int index = _files.indexOf(file) + 1;

			if (index < _files.size() && index != 0) {
				File nextFolder = _files.get(index);

				files = nextFolder.listFiles(filter);
				
				if (files == null || files.length <= 0)
					return null;
				
				List<File> fs = Arrays.asList(files);
				
				try {
					Collections.sort(fs, fileComparator);
				} catch (Exception e) {
				}
				
				if (viewPager.getCurrentItem() == 0) {
					browser.selectFolder(nextFolder);
				}
					
				return fs.get(0);
			}
		}
		
		return null;
	}
	
	private void openFromIntent(Intent intent, File runCmd, int mode) {
		ArchiveLoader.markOpened(runCmd, this);
		
		// With bit 31 of nextAlgorithm set, no next file is looked up; the display reloads only
		// when bit 0x40000 of fontIndex is set and 0x8000000 is clear.
		if ((nextAlgorithm&~0xffff00) < 0) {
			filesDirty = true;
			
			if ((0x8000000&fontIndex) == 0
					&& (0x40000&fontIndex) != 0)
				runOnUiThread(() -> reloadDisplay());
				
			return;
		}
		
		final String nextFileName = intent.getStringExtra("lastfile");
		// The "lastfile" extra names a file in the same folder as runCmd.
		final File file0 = nextFileName != null ? new File(runCmd.getParentFile(), nextFileName) : runCmd;
		
		final String viewer = intent.getStringExtra("viewer");
		
		final int autoNext = intent.getIntExtra("autonext", 0);
		
		final boolean remote = ArchiveLoader.isRemotePath(this, file0.getAbsolutePath());
		
		if (remote)
			ProgressDialogs.showReadingNext(this);

		filesDirty = false;
		
		AppUtils.runInBackground(new OpenFileRunnable(this, runCmd, file0, viewer, remote, mode,
				autoNext), this);
	}
	
	static void saveHistory(SharedPreferences settings, final Context context) {
		if (lastFiles != null) {
			StringBuilder saved = new StringBuilder();
			SharedPreferences.Editor editor = settings.edit();
			
			int limit = ImageViewActivity.getRecentFileLimit();
			int totalFiles = 0;
			
			final HashMap<String, ArrayList<String>> gallery = new HashMap<>();
			StringTokenizer st = new StringTokenizer(lastFiles, "\n");
			final String cacheDir = context.getCacheDir().getAbsolutePath();
			
			final ArrayList<File> removeCached = new ArrayList<>();
			
			while (st.hasMoreTokens()) {
				String line = st.nextToken();
				boolean v2 = line.startsWith("v2:");
				boolean v3 = line.startsWith("v3:");
				
				String hfields[] =  v2 || v3
						? line.substring(3).split("\t") : line.split("\t");
				
				File file = new File(hfields[0]);
				String name = file.getName();
				
				int type = getFileType(name);
				
				long fileSize = file.length();	
				
				// a missing file loses its bookmarks, read state and cached password
				if (fileSize <= 0 && !hfields[0].startsWith(cacheDir) && !ArchiveDocument.isKnownPath(context, hfields[0])) {
					editor.remove("bm-img-" + hfields[0]);
					editor.remove("bm-txt-" + hfields[0]);
					
					ReadStateCache.removeReadState(hfields[0], true);
					
					PasswordDialog.removeCachedPassword(Uri.fromFile(new File(hfields[0])));
					
					removeCached.add(new File(hfields[0]));
					
					String unmountedName = AppUtils2.getUnmountedVolumeName(hfields[0]);

					// Missing entries on an unmounted volume are grouped by volume name for the
					// bookmarks file instead of being dropped. v3 lines lose their first 21
					// characters and others their first 18, with "(i)" or "(t)" put in front.
					if (unmountedName != null) {
						ArrayList<String> v = gallery.get(unmountedName);

						if (v == null) {
							v = new ArrayList<>();

							gallery.put(unmountedName, v);
						}

							if (v2) {
								if (type == 1)
									line = buildV3Entry(hfields);
								else
									line = buildV3Unhashed(hfields);
							}
						
						v.add((line.startsWith("v3:") ? "(i)" : "(t)")+line.substring(line.startsWith("v3:") ? 21 : 18));
					}
				} else {
					if (v2) {
						if (type == 1)
							line = buildV3Entry(hfields);
						else
							line = buildV3Unhashed(hfields);
					}
					
					// Entries past the limit are dropped from history but still counted, and their
					// bookmarks are still moved.
					if (totalFiles < limit)
					{
						saved.append('\n');
						saved.append(line);
					}
						
					// move bookmarks keyed by file name to keys by full path
					String bmdv3r = settings.getString("bookmark4-" + name, null);
					
					if (bmdv3r != null) {
						editor.putString("bm-img-" + hfields[0], joinWithTabs(bmdv3r));
					} else {
						String bmline = settings.getString("bookmark-" + name, null);

						if (bmline != null) {
							editor.putString("bm-txt-" + hfields[0], joinWithTabs(bmline));
						}
					}
					
					totalFiles++;
				}

				editor.remove("bookmark4-"+name);

				editor.remove("bookmark-"+name);
			}

			// Each kept line was appended after a newline, so the first character is dropped. An
			// empty result stores null.
			lastFiles = saved.length() > 0 ? saved.substring(1) : null;
				
			// Settings go into the same editor so they are applied together with the history.
			writeSettings(editor);
			
			editor.apply();
			
			// Cached files are deleted in the background only after the editor has been applied.
			if (gallery.size() > 0 || removeCached.size() > 0)
				AppUtils.runInBackground(new Runnable() {
					
					@Override
					public void run() {
						AppUtils2.writeBookmarksFile(gallery);
						
						for (File cache0 : removeCached) {
							AppUtils.deleteCachedFile(cache0, context);
							ArchiveDocument.deleteFileCache(cache0, context);
						}
						
					}
					
				}, null);
		}
	}
	
	static String findHistoryEntry(String history, int[] version) {
		if (lastFiles != null) {
			StringTokenizer st = new StringTokenizer(lastFiles, "\n");
			
			while (st.hasMoreTokens()) {
				String line = st.nextToken();
				String hs[] = line.split("\t");
				
				// Prefixed entries are compared without their three-character prefix and report
				// version 1; plain entries report version 2. The first match wins.
				if ((hs[0].startsWith("v2:") || hs[0].startsWith("v3:")) && history.equals(hs[0].substring(3))) {
					if (version != null)
						version[0] = 1;
					
					return line;
				}
				
				if (history.equals(hs[0])) {
					if (version != null)
						version[0] = 2;
					
					return line;
				}
			}
			
		}
		
		return null;
	}
}
