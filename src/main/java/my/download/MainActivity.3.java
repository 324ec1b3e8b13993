package my.download;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import storage.CloudMounts;
import app.storage.GoogleDriveHelper;
import app.storage.Location;
import app.storage.SafFile;
import app.storage.StorageFile;
import app.storage.StorageUris;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MainActivity extends FragmentActivity {
	static boolean openOnStartup;
	static int launchCount;
	static ViewPager viewPager;
	static int viewFlags;
	static Location currentLocation;
	static int bookmarkFlags;
	public static int fabFlags;
	public static int orientationMode;
	static int expandMode;
	static int slideMode;
	static boolean firstLaunch;
	static int divisionMode;
	static String lastDest;
	static int cacheMode;
	static String lastTitle;
	static int nextAlgorithm;
	static File homeDir;
	static int drawerHeight;
	static int dirCount;
	public static int sortMode2;
	static int keepRatio;
	static PopupPanel popup;
	public static int layoutMode;
	static int displayFlags;
	static LayoutInflater inflater;
	public static int brightMode2;
	static int guideFlags;
	static String searchQuery;
	// 0: offline, 1: wifi, 2: other network
	public static int networkType = 1;
	static boolean filesDirty;
	static boolean deleteDone;
	static long lastRefreshTime;
	static boolean browserDirty;
	static int windowColor;
	static boolean historyDirty;
	static PageSource copyTask;
	static Intent pendingIntent;
	public static boolean storageChanged;
	static FileBrowser fileBrowser;
	static BookmarkFragment bookmarkFragment;
	static HistoryFragment historyFragment;
	static String searchFilter;
	public static int viewMode;
	static String speechInfo;
	static String favorites;
	public static int themeIndex;
	public static int fontIndex;
	static String brightSet;
	public static int historySortFlags;
	public static int batteryStyle;
	public static String backupAccount;
	static final Map pendingBackups = Collections.synchronizedMap(new HashMap<>());
	static List cameraFolders = new ArrayList<>();
	private ConnectivityManager connectivityManager;
	MainHandler mainHandler;
	boolean initialized;
	boolean busy;
	String pendingName;
	String lastFile;
	private LoaderTask loaderTask;
	boolean intentHandled;
	private boolean paused;
	private SlidingTabLayout tabLayout;
	int selectedIndex;
	private int bannerHeight;
	private int tabIndex;
	private int scrollOffset;
	View headerView;
	ViewGroup container;
	ActionPanel actionPanel;
	boolean active;
	boolean dirty;
	boolean hasPendingIntent;
	View anchorView;
	private BroadcastReceiver networkReceiver;
	/**
	 * Accepts only regular files whose names are image paths.
	 */
	private final FileFilter imageFilter = new FileFilter() {
		@Override
		public boolean accept(final File pathname) {
			return pathname.isFile() && AppUtils.isImagePath(pathname.getName());
		}
	};

	final void showSortDialog(final int selected) {
		// Captured before any button changes batteryStyle, so applyViewMode can tell whether the
		// choice actually changed.
		final int oldStyle = batteryStyle;
		String message1 = getString(StringIds.filesize_desc) + "\n\n" + getString(StringIds.currentvalue);
		// Two bits of batteryStyle hold a three-way choice: 0x10000 is checked first and wins over
		// 0x8000, and with neither set the value is the automatic one.
		if ((batteryStyle & 0x10000) != 0) {
			message1 += getString(StringIds.moddate);
		} else if ((batteryStyle & 0x8000) != 0) {
			message1 += getString(StringIds.filesize);
		} else {
			message1 += getString(StringIds.auto2);
		}

		new ConfirmDialog(this, getString(StringIds.filesize2), AppUtils.styleDescription(message1, AppUtils.getAccentColor()), getString(StringIds.filesize), getString(StringIds.moddate), getString(StringIds.auto2), false, true) {
			@Override
			public void handleNo() {
				// Sets 0x10000 and clears 0x8000, so at most one of the two bits is ever set by
				// this dialog.
				batteryStyle = (batteryStyle | 0x10000) & ~0x8000;
				applyViewMode(selected, oldStyle);
			}

			@Override
			public void handleDismiss() {
				batteryStyle = batteryStyle & ~0x10000;
				// 0x18000 covers both bits, so dismissing returns to the automatic state.
				batteryStyle = batteryStyle & ~0x18000;
				applyViewMode(selected, oldStyle);
			}

			@Override
			public void handleYes() {
				batteryStyle = (batteryStyle & ~0x10000) | 0x8000;
				applyViewMode(selected, oldStyle);
			}
		}.updateLayout();
	}

	private void setupCopyTask(final BitmapUtils bu, final File src, final StorageFile dest, final String enc, final boolean encryptMode, final boolean enableSync, final int progressVisibility, final boolean detachable, final TextView descriptionPanel) {
		copyTask = new SplitPageSource(bu);
		openFileWithViewer(src, dest, enc, encryptMode, enableSync, progressVisibility, detachable, descriptionPanel, bu);
	}

	final void showBackupConfirm(String message0, final boolean remote, final boolean autoSync) {
		String message = message0;
		final boolean hasAutoSync = (fontIndex & 0x40000) != 0;
		String neutralText = remote? getString(StringIds.changeacc): null;

		// Offset passed to styleDescriptionPart; it is set to where the account lines are
		// appended, and stays 0 when nothing is appended.
		int formatStart = 0;
		if (remote) {
			if (autoSync) {
				formatStart = message.length();
				// The account is the third RECORD_SEPARATOR field of the first tab-separated part,
				// so backupAccount must hold at least three such fields here.
				message += "\n  - " + getString(StringIds.backupacc) + ": " + backupAccount.split("\t")[0].split(StorageUris.RECORD_SEPARATOR)[2];
				if ((fontIndex & 0x200000) != 0) {
					message += "\n  - " + getString(StringIds.autosync_opt2);
				} else {
					message += "\n  - " + getString(StringIds.autosync_opt1);
				}
				if (hasAutoSync) message += "\n  " + getString(StringIds.currentvalue) + getString(StringIds.using2);
			} else {
				message += "\n\n" + getString(StringIds.remoteback_warn);
				formatStart = message.length();
				message += "\n  - " + getString(StringIds.backupacc) + ": " + backupAccount.split("\t")[0].split(StorageUris.RECORD_SEPARATOR)[2];
			}
		}

		if (autoSync) {
			// Holds the auto-sync state as it was when the dialog opened, so the positive button
			// toggles from that state.
			final boolean encrypted = hasAutoSync;
			final boolean cloud = remote;
			MessageDialog dlg = new MessageDialog(this, getString(StringIds.autosync), AppUtils.styleDescriptionPart(message, formatStart, AppUtils.getAccentColor()), getString(hasAutoSync ? StringIds.notuseit : StringIds.ook2), getString(StringIds.changeacc)) {
				private void hidePanel() {
					showSyncGuide(false);
				}
				
				@Override
				public void onPositive() {
					if (encrypted) {
						//이미 설정했을 경우 끄는것
						fontIndex = fontIndex & ~0x40000;
						saveSettings(MainActivity.this);
						BackupHelper.shutdownRemote();
						TtsService.stopTts();
					} else {
						fontIndex = fontIndex | 0x40000;
						saveSettings(MainActivity.this);
						// On API 33 and above posting notifications needs a runtime permission, so
						// the sync is stored in pendingTask under request code 50 instead of being
						// run now.
						if (Build.VERSION.SDK_INT > 32 && !((NotificationManager) MainActivity.this.getSystemService(Context.NOTIFICATION_SERVICE)).areNotificationsEnabled()) {
							new MessageDialog(MainActivity.this, MainActivity.this.getString(StringIds.autosync), MainActivity.this.getString(StringIds.noti_desc2), MainActivity.this.getString(StringIds.ook), MainActivity.this.getString(StringIds.cnl)) {
								@Override
								public void onPositive() {
									BackupHelper.pendingTask = new Runnable() {
										private void hideGuide() {
											showSyncGuide(false);
										}

										@Override
										public void run() {
											BackupHelper.syncOnStart(true, MainActivity.this, () -> hideGuide());
										}
									};
									ActivityCompat.requestPermissions(MainActivity.this, new String[]{"android.permission.POST_NOTIFICATIONS"}, 50);
								}
							}.showDialog();
						} else {
							BackupHelper.syncOnStart(true, MainActivity.this, () -> hidePanel());
						}
					}
				}

				@Override
				public void onNegative() {
					// Each sign-in path uses its own request code (31, 32, 34) so the result can
					// be told apart.
					if (dismissed && cloud) {
						GoogleDriveHelper.signInWithGoogleId(MainActivity.this, 34, false);
					} else if (!dismissed && encrypted) {
						showSyncGuide(false);
					}
				}
			};
			dlg.onNeutral();
			dlg.showDialog();
		} else {
			final ArrayList files = getRecentFolders();
			final String[] descriptions = StorageHelper2.getVolumeDescriptions(this, files);
			final boolean cloud = remote;
			MessageDialog dialog = new MessageDialog(this, getString(remote? StringIds.remotebackup: StringIds.backup), AppUtils.styleDescriptionPart(message, formatStart, AppUtils.getAccentColor()), getString(StringIds.ook), false, true, files.size() > 0, neutralText, false) {
				@Override
				public void onPositive() {
					// With "do not show again" the list is emptied, so promptFolderMapping gets
					// size 0 and goes straight to runBackup with an empty map.
					if (isDoNotShowAgain()) {
						files.clear();
					}
					promptFolderMapping(remote, files, descriptions, new HashMap(), 0, files.size());
				}

				@Override
				public void onNegative() {
					if (dismissed && cloud) {
						GoogleDriveHelper.signInWithGoogleId(MainActivity.this, 31, false);
					}
				}
			};
			if (files.size() > 0) {
				dialog.setMessage(getString(StringIds.sdcard_exists1), false);
			}
			dialog.showDialog();
		}
	}

	private static void closeCopyTask() {
		copyTask.close();
		copyTask = null;
	}

	/**
	 * Shows one dialog per folder, recursing with index + 1 until every folder is handled, then
	 * runs the backup. size is only used for the "(n/size)" label.
	 */
	private void promptFolderMapping(final boolean cloud, final ArrayList folders, final String[] descriptions, final HashMap results, final int index, final int size) {
		if (index < folders.size()) {
			final String folder = ((File)folders.get(index)).getAbsolutePath();
			new NameInputDialog(this, getString(StringIds.sdcard_exists1) + " (" + (index + 1) + "/" + size + ")", AppUtils.toStyledText(getString(StringIds.sdcard_exists_desc) + "\n\n" + "- " + folder + " (" + descriptions[index] + ")"), folder, true, getString(StringIds.info)) {
				@Override
				public void onCancelled() {
					if (detailRequested) AppUtils2.openUrl(MainActivity.this, "https://blog.example/app/221806088696");
				}

				@Override
				public void onNameConfirmed(String s, TextView view) {
					dismissDialog();
					// Input equal to the folder, with or without a trailing "/", counts as
					// unchanged and adds no entry.
					if (!s.equals(folder) && !s.equals(folder + "/")) {
						if (!s.endsWith("/")) s = s + "/";//뒤에 붙어 있어야 한다
						// Keys and values both end in "/": mapping "/storage/A" to "/mnt/B" stores
						// "/storage/A/" -> "/mnt/B/".
						results.put(folder + "/", s);
					}
					promptFolderMapping(cloud, folders, descriptions, results, index + 1, size);
				}
			}.resizeDialog();
		} else {
			runBackup(cloud, results);
		}
	}

	private void runWithPermission(final BitmapUtils bu, final File src, final StorageFile dest, final String enc, final boolean encryptMode, final boolean enableSync, final int progressVisibility, final boolean detachable, final TextView descriptionPanel) {
		// Cancelling closes copyTask and resets it to null, so the static field never keeps a
		// closed source.
		showPasswordDialog(this, bu, () -> setupCopyTask(bu, src, dest, enc, encryptMode, enableSync, progressVisibility, detachable, descriptionPanel), () -> closeCopyTask(), null, null);
	}

	final void showRestoreTypes() {
		String[] items = {getString(StringIds.restore_settings), getString(StringIds.restore_history),
				getString(StringIds.restore_history2), getString(StringIds.restore_history3), getString(StringIds.restore_history4),
				getString(StringIds.restore_all), getString(StringIds.restore2)};
		ChoiceDialog dialog = new ChoiceDialog(this, getString(StringIds.backtype), items, -1) {
			@Override
			public void onItemSelected() {
				// Index 6 is the last item, which picks a file; the other items read the local
				// backup folder.
				if (selected == 6) {
					MainActivity.this.pickRestoreFile();
				} else {
					File folder = new File(Environment.getExternalStorageDirectory(), BackupHelper.backupFolder);
					if (!folder.canRead()) {
						// When the folder can't be read, storage access is requested and no
						// restore is started.
						MainActivity.this.requestStorageAccess(folder);
						return;
					}
					MainActivity activity = MainActivity.this;
					activity.restoreBackup(folder, activity.getString(StringIds.restore), selected);
				}
			}
		};
		dialog.setHelpUrl("https://blog.example/app/222209343222");
		dialog.show();
	}

	private void runBackup(boolean cloud, HashMap folderMap) {
		try {
			saveSettings(this);
			final File backupDir = new File(Environment.getExternalStorageDirectory(), BackupHelper.backupFolder);
			// Checked before backup() runs, so the media scan is done only when a local backup
			// folder did not exist beforehand.
			boolean created = !cloud && !backupDir.exists();
			if (BackupHelper.backup(this, true, cloud, folderMap)) {
				if (created) {
					AppUtils.runInBackground(new Runnable() {
						@Override
						public void run() {
							StorageHelper2.scanPath(MainActivity.this, backupDir.getAbsolutePath());
						}
					}, this);
				}
			} else if (!cloud) {
				Toast.makeText(this, StringIds.backup_fail, Toast.LENGTH_SHORT).show();
			}
		} catch (Throwable e) {
			// backup errors are ignored
		}
	}

	private void showZipStreaming(TextView view) {
		view.setText(getString(StringIds.zipstreaming));
	}

	static void showBookmarkSortDialog(final Activity activity, final Runnable onChanged) {
		String[] items = {activity.getString(StringIds.sort_add), activity.getString(StringIds.bm_pos_up2), activity.getString(StringIds.bm_pos_down2),
				activity.getString(StringIds.bm_name_up2), activity.getString(StringIds.bm_name_down2)};
		// Bits 16 to 23 of bookmarkFlags hold the bookmark sort value.
		int index = bookmarkFlags >> 16 & 0xff;
		// stored values 2 and 3 are listed in swapped order
		if (index == 2) {
			index = 3;
		} else if (index == 3) {
			index = 2;
		}
		final int current = index;
		new ChoiceDialog(activity, activity.getString(StringIds.bmsort), items, index) {
			@Override
			public void onItemSelected() {
				int choice = selected;
				// Choosing the current entry saves nothing and skips onChanged.
				if (choice != current) {
					// Maps the list position back to the stored value with the same 2/3 swap used
					// on the way in.
					if (choice == 2) {
						selected = 3;
					} else if (choice == 3) {
						selected = 2;
					}
					// Example: list position 2 is stored as 3, giving 0x030000 in those bits.
					bookmarkFlags = bookmarkFlags & ~0xff0000 | selected << 16;
					saveSettings(activity);
					onChanged.run();
				}
			}
		}.show();
	}

	private void openFileDirect(File src, StorageFile dest, String enc, boolean encryptMode, boolean enableSync, int progressVisibility, boolean detachable, TextView descriptionPanel, BitmapUtils bu) {
		openFileWithViewer(src, dest, enc, encryptMode, enableSync, progressVisibility, detachable, descriptionPanel, bu);
	}

	final void showRemoteRestoreTypes() {
		String[] items = {getString(StringIds.restore_settings), getString(StringIds.restore_history),
				getString(StringIds.restore_history2), getString(StringIds.restore_history3), getString(StringIds.restore_history4),
				getString(StringIds.restore_all)};
		ChoiceDialog dialog = new ChoiceDialog(this, getString(StringIds.backtype), items, -1) {
			@Override
			public void onItemSelected() {
				MainActivity activity = MainActivity.this;
				// There is no file-pick item here, so selected ranges over 0 to 5 and a null
				// folder is passed for the remote restore.
				activity.restoreBackup(null, activity.getString(StringIds.remoterestore), selected);
			}
		};
		dialog.setHelpUrl("https://blog.example/app/222209343222");
		dialog.show();
	}

	private void applyViewMode(int mode, int oldStyle) {
		int flags = viewFlags;
		// Nothing is saved or reloaded when both the low byte of viewFlags and batteryStyle are
		// unchanged.
		if ((flags & 0xff) == mode && batteryStyle == oldStyle) {
			return;
		}
		// Only the low byte is replaced: with viewFlags 0x01000003 and mode 5 the result is
		// 0x01000005.
		viewFlags = mode | flags & ~0xff;
		saveSettings(this);
		FilesystemFragmentV21.comparator = FileComparators.create();
		fileBrowser.reload(null);
	}

	final void setHistorySort(int sort) {
		// The history sort lives in the low 4 bits, so sort must be 0 to 15 or it spills into
		// other flags.
		historySortFlags = sort | historySortFlags & ~0xf;
		saveSettings(this);
		HistoryFragment.comparator = HistoryFragment.createComparator();
		// The comparator is replaced either way; an empty list needs no reload or progress dialog.
		if (historyFragment.getItems().size() > 0) {
			AppUtils.showProgress(this, new DialogInterface.OnShowListener() {
				@Override
				public void onShow(final DialogInterface dialog) {
					historyFragment.prepareReload();
					AppUtils.runInBackground(new Runnable() {
						@Override
						public void run() {
							try {
								historyFragment.loadItems();
							} finally {
								MainActivity.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										AppUtils.dismissSafely(dialog);
										historyFragment.setLoading(false);
										historyFragment.refreshView();
									}
								});
							}
						}
					}, MainActivity.this);
				}
			});
		}
	}

	private void runWithPassword(final BitmapUtils bu, final File src, final StorageFile dest, final String enc, final boolean encryptMode, final boolean enableSync, final int progressVisibility, final boolean detachable, final TextView descriptionPanel) {
		showPasswordDialog(this, bu, () -> openFileDirect(src, dest, enc, encryptMode, enableSync, progressVisibility, detachable, descriptionPanel, bu), bu::close, null, null);
	}

	final void confirmRemoteRestore() {
		new MessageDialog(this, getString(StringIds.remoterestore),
				AppUtils.toStyledText(getString(StringIds.will_restore) + "\n\n" + getString(StringIds.backupacc) + ": "
				+ backupAccount.split("\t")[0].split(StorageUris.RECORD_SEPARATOR)[2] + "\n \n" + getString(StringIds.remoteback_warn)),
				getString(StringIds.ook), getString(StringIds.changeacc)) {
			@Override
			public void onNegative() {
				if (dismissed) {
					GoogleDriveHelper.signInWithGoogleId(MainActivity.this, 32, false);
				}
			}

			@Override
			public void onPositive() {
				MainActivity.this.showRemoteRestoreTypes();
			}
		}.showDialog();
	}

	final void transferFiles(List files, List safFiles, List ignored, int mode) {
		List entries = new ArrayList<>();
		// SAF-backed files come first in entries, followed by plain files.
		for (File file : (List<File>) safFiles) {
			entries.add(SafFile.create(file, this));
		}
		for (File file : (List<File>) files) {
			entries.add(new SafFile(file));
		}
		String ignoredMessage;
		if (ignored.size() > 0) {
			int fileCount = 0;
			int folderCount = 0;
			for (File file : (List<File>) ignored) {
				// Anything that is not a regular file is counted as a folder.
				if (file.isFile()) {
					fileCount++;
					continue;
				}
				folderCount++;
			}
			String counts;
			// Picks the text by what was ignored: files only, files and folders, or folders only.
			if (fileCount > 0) {
				if (folderCount <= 0) {
					counts = getString(StringIds.move9).replace("{0}", String.valueOf(fileCount));
				} else {
					counts = getString(StringIds.move11).replace("{0}", String.valueOf(fileCount)).replace("{1}", String.valueOf(folderCount));
				}
			} else {
				counts = getString(StringIds.move10).replace("{1}", String.valueOf(folderCount));
			}
			ignoredMessage = getString(StringIds.ignoredfile).replace("{0}", counts);
		} else {
			// null when nothing was ignored.
			ignoredMessage = null;
		}
		TransferTask.start(null, entries, mode, this, ignoredMessage);
	}

	private void updateNetworkState(boolean notify) {
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		int oldType = networkType;
		// networkType becomes 0 offline, 1 on Wi-Fi, 2 on another network.
		if (activeNetwork != null && activeNetwork.isConnected()) {
			NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (wifi != null && wifi.isConnected()) {
				networkType = 1;
			} else {
				networkType = 2;
			}
			// Only the change from offline to connected starts the ad, and it does so on the UI
			// thread.
			if (oldType == 0) {
				runOnUiThread(this::startAd);
			}
		} else {
			networkType = 0;
		}
		if (notify) {
			Location location = currentLocation;
			// Only for a non-local location with the top byte of viewFlags set; the cast below
			// expects currentLocation to be a StorageFile.
			if (location != null && (viewFlags & ~0xffffff) != 0 && location.type() > StorageUris.LAST_LOCAL_TYPE) {
				int flags = batteryStyle;
				if ((flags & 0x200) != 0 && (flags & 0x800) != 0 && fileBrowser != null) {
					// Gaining Wi-Fi asks for a restart; leaving Wi-Fi warns that previews need
					// Wi-Fi.
					if (oldType != 1 && networkType == 1) {
						if ((((StorageFile) currentLocation).getFlags() & 0xffff) == 0) {
							Toast.makeText(this, getString(StringIds.preview) + ":" + getString(StringIds.restartme), Toast.LENGTH_SHORT).show();
							fileBrowser.setRestartNeeded(true);
						}
					} else if (networkType != 1) {
						Toast.makeText(this, getString(StringIds.preview) + ":" + getString(StringIds.onlywifi), Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}

	private void showSplitLevel(TextView view) {
		view.setText(getString(StringIds.first_level) + "(" + getString(StringIds.splitsmart) + ")");
	}

	final void transferIndexed(boolean useSaf, HashMap map, int mode) {
		List positions = new ArrayList<>();
		List entries = new ArrayList<>();
		// positions and entries are filled in step, so index i in both refers to the same map
		// entry.
		for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
			positions.add((Integer) entry.getKey());
			if (useSaf) {
				entries.add(SafFile.create((File) entry.getValue(), this));
				continue;
			}
			entries.add(new SafFile((File) entry.getValue()));
		}
		TransferTask.startIndexed(positions, entries, mode, this);
	}

	private void clearKeepScreenOn() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	private void handleResume() {
		String launcherFile = null;
		BackupHelper.syncOnStart(false, this, null);
		intentHandled = false;
		// Mode 4 follows the sensor in every orientation; other modes go through applyOrientation.
		if (orientationMode == 4) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		} else {
			applyOrientation(this);
		}
		AppUtils.applyWindowColor(getWindow(), windowColor);
		List volumes = scanVolumes(true);
		if (volumes != null) {
			// Known removable volumes are dropped, so only a newly found volume is handled, and
			// volumes are scanned again afterwards.
			volumes.removeAll(StorageVolumes.removable);
			if (volumes.size() > 0) {
				StorageHelper2.handleNewVolume(this, (File) volumes.get(0));
				scanVolumes(false);
			}
		}
		// The list is static and cleared before refilling, so it is rebuilt under its own lock:
		// DCIM/Camera on primary storage, then on each removable volume.
		synchronized (cameraFolders) {
			cameraFolders.clear();
			cameraFolders.add(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera"));
			if (StorageVolumes.removable.size() > 0) {
				for (File volume : (List<File>) StorageVolumes.removable) {
					cameraFolders.add(new File(volume, Environment.DIRECTORY_DCIM + File.separator + "Camera"));
				}
			}
		}
		updateViews();
		int mode = layoutMode;
		if (mode == 1 || mode == 0) {
			applyMainLayout(false);
		} else {
			applyCompactLayout(false);
		}
		if (!initialized) {
			initialized = true;
			// A pending intent takes precedence over opening a file on startup.
			if (hasPendingIntent) {
				hasPendingIntent = false;
				Intent intent = pendingIntent;
				if (intent != null) {
					pendingIntent = null;
					startActivityForResult(intent, 0);
				}
			} else if (openOnStartup) {
				int flags = guideFlags;
				// The guide bit is set and saved before the guide is shown, so it appears only
				// once.
				if ((flags & 0x1000000) == 0) {
					guideFlags = flags | 0x1000000;
					saveSettings(this);
					showFirstRunGuide();
				} else {
					// A negative lastRefreshTime returns from the whole method, skipping the
					// session restore.
					if (lastRefreshTime < 0L) {
						return;
					}
					if (!intentHandled) {
						launcherFile = getIntent().getStringExtra("launcher-file");
					}
					if (launcherFile != null) {
						openLaunchFile(getIntent(), new File(launcherFile), 2);
					} else {
						restoreLastSession();
					}
				}
			}
			hasPendingIntent = false;
		} else {
			if (launchCount < 3) {
				promptIfNeeded();
			}
			if (storageChanged) {
				storageChanged = false;
				CloudMounts.refresh(this);
			}
			FileBrowser browser;
			// Only the visible page is refreshed: 0 file browser, 1 bookmarks in the background, 2
			// history on this thread.
			if (viewPager.getCurrentItem() == 0 && (browser = fileBrowser) != null) {
				if (browserDirty) {
					browser.reload(null);
				}
			} else if (viewPager.getCurrentItem() == 1 && bookmarkFragment != null) {
				AppUtils.runInBackground(() -> reloadBookmarks(), null);
			} else if (viewPager.getCurrentItem() == 2) {
				HistoryFragment history = historyFragment;
				if (history != null && historyDirty) {
					// Cleared before loading, so this resume reloads the history only once.
					historyDirty = false;
					history.loadItems();
					historyFragment.setLoading(false);
					historyFragment.refreshView();
				}
			}
			int flags = guideFlags;
			if ((flags & 0x1000000) == 0) {
				guideFlags = flags | 0x1000000;
				saveSettings(this);
				showFirstRunGuide();
			}
			// The same flag test as in updateNetworkState decides whether preview loading starts.
			if ((viewFlags & ~0xffffff) != 0) {
				int style = batteryStyle;
				if ((style & 0x200) != 0 && (style & 0x800) != 0) {
					startPreviewLoading();
				}
			}
		}
	}
}
