package my.download;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;
import consent.ConsentError;
import consent.ConsentForms;
import consent.ConsentInfo;
import com.google.firebase.analytics.FirebaseAnalytics;
import my.onedrive.DavUtils;
import storage.ArchiveItem;
import storage.EntryTypes;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MainActivity extends FragmentActivity
{
	public static int orientation;
	public static int dirCount;
	static int nextAlgorithm;
	public static int textGuide;
	public static int adMode;
	public static int adBoxHeight;
	public static int adMode2;
	public static int invertMode;
	static String currentVersion;
	public static int fontIndex;

	public static int fullscreenMode;
	public static int sortMode2;
	public static String backupAccount;
	public static int prefFlags;
	public static int keepRatio;
	static int paging3Mode;
	public static int fullscreenMode2;
	static int heightPx;
	public static int menuButton;
	public static int backspaceMode;
	public static int resolution;
	static int fsType;
	static int divisionMode;
	public static int aniMode2;
	static int keyboardMode;
	public static int actionFlags;
	public static int expandMode;
	public static int viewMode;
	static int fileFilter;
	public static int batteryStyle;
	public static String sharedPath;
	static int colorIndex;
	public static int fabFlags;
	static int showStartEnd;
	static int slideMode;
	static int stateFlags;
	public static int recentFileFlags;
	static int statusBarFlags;
	static int sortMode;
	static int oneWayMode;
	static int lastLang;
	static int lastTab;
	private static ConsentInfo consentForm;
	static ListPosition fileTreeCache;
	static int oneWayMode3;
	static int imageMinMode;
	static int listStyle;
	static int bookmarkMode;
	static int borderColor;
	static int expandInfo;
	static int paging1Mode;
	static int askFlags;
	static int leftRightMode;
	static int leftRightMode3;
	static int moveInImage;
	static int arrowType;
	static int arrangeImage;
	static int searchType;
	static String speechInfo;
	static String cpuAbi;
	static String latestVersion;
	static String latestAd;
	static String lastFiles;
	static String searchFolder;
	static String ftpTarget;
	public static String remoteInfo;
	static String brightSet;
	static String favorites;
	static String lastDest;
	static FileActionListener browser;
	static FileOperationListener recentFragment;
	static File homeDir;
	static ViewPager viewPager;
	static List cameraFolders = new ArrayList<>();

	static FileOpenState pendingDocument;

	static Uri pendingUri;
	private static View dialogView;
	static boolean aniSound;
	static boolean estimated;
	static boolean showBookmark;
	static boolean showDriveWarn;
	static boolean showPath;
	static boolean warnCircle;

	static boolean deleteDone;
	static HashMap dirPositions = new HashMap<>();
	static int cacheMode;

	static int brightMode2;
	static int runCount;
	static int showProgress;
	static int displayFlags;
	private ConnectivityManager connectivityManager;
	ViewGroup adBox;
	View anchorView;
	boolean resumed;
	static Activity activeActivity;
	private int counter;
	private int bannerHeight;

	public static void loadSettings(SharedPreferences prefs) {
		// The defaults here and for "paging2" depend on dirCount, so dirCount must be set before
		// this method runs.
		orientation = prefs.getInt("orientation", dirCount > 9? 10 : 1);
		cpuAbi = Build.CPU_ABI.replace('-', '_');
		// CPU_ABI is normalised first, so "armeabi-v7a" becomes "armeabi_v7a" and then collapses
		// to "armeabi_v7".
		if(cpuAbi.startsWith("armeabi_v7")) cpuAbi = "armeabi_v7";
		paging3Mode = prefs.getInt("paging3", 3);
		askFlags = (dirCount > 7? prefs.getInt("paging2", 3) : prefs.getInt("paging2", 17));
		paging1Mode = prefs.getInt("paging1", 3);
		leftRightMode = prefs.getInt("leftright", 1);
		leftRightMode3 = prefs.getInt("leftright3", 1);
		brightMode2 = prefs.getInt("bright2", 256);
		heightPx = prefs.getInt("tscroll2", 0);
		// The legacy "tscroll" flag replaces only the low byte with 1 and keeps the upper bits, so
		// 0x305 becomes 0x301.
		if(prefs.getBoolean("tscroll", false)) heightPx = heightPx & ~0xff | 1;
		prefFlags = prefs.getInt("showlast", 1);
		adMode2 = adMode = prefs.getInt("ad", 1);
		divisionMode = prefs.getInt("division", 1);
		backspaceMode = prefs.getInt("backspace", 2);
		// Mode -1 becomes 0 and overrides the backspace value read just above. Mode 2 collapses to
		// 1.
		if(adMode == -1) {
			adMode2 = adMode = 0;
			backspaceMode = 1;
		} else if(adMode == 2) adMode2 = adMode = 1;
		// The legacy boolean "bookmark" takes precedence over "longclickT". A stored 8 maps to 0.
		if(prefs.contains("bookmark")) {
			if(prefs.getBoolean("bookmark", true)) bookmarkMode = 1; else bookmarkMode = 0;
		} else {
			bookmarkMode = prefs.getInt("longclickT", 32);
			if(bookmarkMode == 8) bookmarkMode = 0;
		}
		aniSound = prefs.getBoolean("anisound", false);
		lastTab = prefs.getInt("lockbright2", -1);
		// The legacy boolean "lockbright" overrides "lockbright2": true gives -1 and false gives
		// 0.
		if(prefs.contains("lockbright")) {
			if(prefs.getBoolean("lockbright", true)) lastTab = -1;
			else lastTab = 0;
		}
		// When "statusbar2" exists and "statusbar" is exactly 8 while the two differ, "statusbar2"
		// wins. Otherwise "statusbar" is used, as it is when "statusbar2" is absent.
		int statusBar = prefs.getInt("statusbar", 264);
		if(prefs.contains("statusbar2")) {
			int statusBar2 = prefs.getInt("statusbar2", 8);
			statusBarFlags = 8;
			if(statusBar != statusBar2 && statusBar == 8) {
				if(statusBar2 != 8) statusBarFlags = statusBar2;
			} else {
				statusBarFlags = statusBar;
			}
		} else statusBarFlags = statusBar;
		if(prefs.contains("magnifier")) {
			listStyle = prefs.getInt("magnifier", 1);
		} else {
			listStyle = prefs.getInt("longclickM", 32);
			if(listStyle == 8) listStyle = 0;
		}
		imageMinMode = prefs.getInt("imagemin", 0);
		runCount = prefs.getInt("runcount", 0);
		estimated = prefs.getBoolean("estimated", false);
		resolution = prefs.getInt("resolution", 2);
		fullscreenMode = prefs.getInt("fullscreen2", 1);
		// The legacy "fullscreen" false forces 0. fullscreenMode2 copies the result only after
		// this override.
		if(!prefs.getBoolean("fullscreen", true)) fullscreenMode = 0;
		fullscreenMode2 = fullscreenMode;
		sortMode = prefs.getInt("sort", 0x1000006);
		sortMode2 = prefs.getInt("sort2", 0);
		oneWayMode = prefs.getInt("oneway2", 0);
		oneWayMode3 = prefs.getInt("oneway3", 0);
		expandMode = prefs.getInt("expand2", 0);
		if(prefs.getBoolean("expand", false)) expandMode = 1;
		// Precedence here is the stored "recentfile2", then the legacy boolean, then an
		// SDK-dependent default. Above SDK 28 the default adds 0x80, and above SDK 29 it also adds
		// 0x100.
		if(prefs.contains("recentfile2")) {
			recentFileFlags = prefs.getInt("recentfile2", Build.VERSION.SDK_INT > 27 ? 0x420190 : 0x420090);
		} else if(prefs.getBoolean("recentfile", false)) {
			recentFileFlags = 0x420011;
		} else {
			recentFileFlags = 0x4430010;
			if(Build.VERSION.SDK_INT > 28) {
				recentFileFlags |= 0x80;
				if(Build.VERSION.SDK_INT > 29) {
					recentFileFlags |= 0x100;
					textGuide |= 2;
				}
			}
		}
		lastFiles = prefs.getString("lastfiles", null);
		showPath = prefs.getBoolean("showpath", false);
		showBookmark = prefs.getBoolean("showbookmark", false);
		showProgress = prefs.getInt("showprogress", 0);
		showDriveWarn = prefs.getBoolean("showdrivewarn", true);
		if(prefs.contains("showdelete")) {
			if(prefs.getBoolean("showdelete", true)) displayFlags = 0x1;
			else displayFlags = 0;
		} else displayFlags = prefs.getInt("showdelete2", 0);
		String homeDirPath = prefs.getString("homedir", null);
		if(homeDirPath == null) {
			homeDir = Environment.getExternalStorageDirectory();
		} else homeDir = new File(homeDirPath);
		menuButton = prefs.getInt("menubutton", 1);
		// Zero is turned into 1. Nonzero values keep their stored bits.
		if(menuButton == 0) menuButton = menuButton & ~0xff | 1;
		fsType = prefs.getInt("fstype", Build.VERSION.SDK_INT > 34? 0x20004083 : 0x4083);
		colorIndex = prefs.getInt("coloridx", 0);
		fontIndex = prefs.getInt("fontidx", 0);
		invertMode = prefs.getInt("invert2", 0);
		int invertSetting = prefs.getInt("invert", 0);
		// A nonzero low byte in the legacy "invert" value replaces invert2. Only the exact values
		// 5 and 2 are swapped, so 5 becomes 2 and 2 becomes 5, while 0x105 is kept unchanged.
		if((invertSetting & 0xff) > 0) {
			if(invertSetting == 5) {
				invertSetting = invertSetting & ~0xff | 2;
			} else if(invertSetting == 2) {
				invertSetting = invertSetting & ~0xff | 5;
			}
			invertMode = invertSetting;
		}
		ftpTarget = prefs.getString("lockpass", null);
		latestVersion = prefs.getString("latestver", null);
		latestAd = prefs.getString("latestad", null);
		warnCircle = prefs.getBoolean("warncircle", true);
		CropImageActivity.cropWidthRate = prefs.getInt("cropwrate", 0);
		CropImageActivity.cropHeightRate = prefs.getInt("crophrate", 0);
		CropImageActivity.cropRight = prefs.getInt("cropright", 0);
		CropImageActivity.cropBottom = prefs.getInt("cropbottom", 0);
		keepRatio = prefs.getInt("keepratio", 200);
		moveInImage = prefs.getInt("moveinimage", 3);
		actionFlags = prefs.getInt("fileopt", 0x1bc10705);
		// Legacy bit 0x40 is moved to 0x400. Otherwise 0x400 is added when neither 0x800 nor
		// 0x1000 is set, so at least one of those three bits always ends up set.
		if((actionFlags & 0x40) != 0) {
			actionFlags = actionFlags & ~0x40;
			actionFlags |= 0x400;
		} else if((actionFlags & 0x800) == 0 && (actionFlags & 0x1000) == 0)
			actionFlags |= 0x400;
		nextAlgorithm = prefs.getInt("nextalg", 2);
		batteryStyle = prefs.getInt("batterstype", 0x80001);
		cacheMode = prefs.getInt("cache", 1);
		slideMode = prefs.getInt("slide", 5);
		// An empty second byte gets 0x1e, so the default 5 becomes 0x1e05.
		if(((slideMode >> 8) & 0xff) == 0)
			slideMode |= 0x1e00;
		showStartEnd = prefs.getInt("showstartend", 0x101);
		stateFlags = prefs.getInt("guide", 0x100);
		arrowType = prefs.getInt("arrowtype", 0);
		speechInfo = prefs.getString("speechinfo", "4:0:0:1");
		fileFilter = prefs.getInt("filefilter", 0x6f);
		// These fileFilter bits are forced from actionFlags, so actionFlags must be loaded and
		// migrated before this point.
		if((actionFlags & 0x8) != 0)
			fileFilter |= 0x100010;
		if((actionFlags & 0x2) != 0)
			fileFilter |= 0x200000;
		lastLang = prefs.getInt("lastlang", -1);
		arrangeImage = prefs.getInt("arrangeimage", 0);
		textGuide = prefs.getInt("textguide", 0x0);
		viewMode = prefs.getInt("openpopup", 0x124);
		// This guarantees that at least one of 0x20, 0x40 or 0x80 is set, falling back to 0x20.
		if((viewMode & 0x20) == 0 && (viewMode & 0x40) == 0 && (viewMode & 0x80) == 0)
			viewMode |= 0x20;
		brightSet = prefs.getString("brightset", null);
		keyboardMode = prefs.getInt("keyboard", 0);
		borderColor = prefs.getInt("bordercolor", 0xff000000);
		// One specific stored colour is replaced with another. All other colours pass through.
		if(borderColor == 0xffffffcc) borderColor = 0xfffff2d1;
		expandInfo = prefs.getInt("expandinfo", 0);
		aniMode2 = prefs.getInt("ani2", 0);
		// This depends on imageMinMode having been read above. If the low byte is 1, mode 0 or 2
		// becomes 3. If it is 2, mode 1 becomes 0.
		if((aniMode2 & 0xff) == 1) {
			if(imageMinMode == 0 || imageMinMode == 2) imageMinMode = 3;
		} else if((aniMode2 & 0xff) == 2 && imageMinMode == 1) imageMinMode = 0;
		searchType = prefs.getInt("searchtype", 0);
		searchFolder = prefs.getString("searchfolder", null);
		favorites = prefs.getString("favorites", null);
		currentVersion = prefs.getString("currver", null);
		remoteInfo = prefs.getString("remoteinfo", null);
		backupAccount = prefs.getString("backupacc", null);
		lastDest = prefs.getString("lastdest", null);
		fabFlags = prefs.getInt("fileopt2", 0x128690);
		sharedPath = prefs.getString("userttskey", null);
		/* upgrade settings stored by older versions */
		if(currentVersion != null && Utils.compareVersionStrings(currentVersion, "4.8.9") < 0) {
			// The first speech field is doubled and missing trailing fields are padded. For
			// example "4:0:0:1" becomes "8:0:0:1" and "3:1" becomes "6:1:0:1". An unparsable first
			// field falls back to 10, giving 20.
			String[] f = speechInfo.split(":");
			if(f.length > 3)
				speechInfo = (2 * Utils.parseIntOr(f[0], 10)) + ":" + f[1] + ":" + f[2] + ":" + f[3];
			else if(f.length > 2)
				speechInfo = (2 * Utils.parseIntOr(f[0], 10)) + ":" + f[1] + ":" + f[2] + ":1";
			else speechInfo = (2 * Utils.parseIntOr(f[0], 10)) + ":" + f[1] + ":0:1";
			if(Utils.compareVersionStrings(currentVersion, "4.6.9") < 0) {
				stateFlags |= 3;
				if(Utils.compareVersionStrings(currentVersion, "4.6.0") < 0) {
					fileFilter |= 0x40;
					if(Utils.compareVersionStrings(currentVersion, "4.0.0") < 0) {
						if(prefs.getInt("softacc", 0) > 0)
							recentFileFlags |= 0x10000000;
						if(Utils.compareVersionStrings(currentVersion, "3.10.5") < 0) {
							// If the second byte is above 0x100, only the low byte is kept and
							// 0x21100 is added. If it equals 0x100, bit 0x10000 is added.
							if((statusBarFlags & 0xff00) > 0x100) {
								statusBarFlags = statusBarFlags & 0xff | 0x21100;
							} else if((statusBarFlags & 0xff00) == 0x100)
								statusBarFlags |= 0x10000;
							if(Utils.compareVersionStrings(currentVersion, "3.7.0") < 0) {
								recentFileFlags |= 0x10;
								if(Utils.compareVersionStrings(currentVersion, "3.5.5") < 0) {
									fabFlags |= 0x80;
									if(Utils.compareVersionStrings(currentVersion, "3.4.0") < 0) {
										if((prefFlags & 0xff) > 0)
											actionFlags |= 0x2000000;
										if(Utils.compareVersionStrings(currentVersion, "3.2.0") < 0) {
											if(aniMode2 > 0) paging3Mode |= 0xa;
											if((askFlags & 0x100000) != 0) askFlags |= 9;
											if((viewMode & 0x20) == 0 && (viewMode & 0x80) == 0
												&& (viewMode & 0x40) == 0)
												viewMode |= 0x20;
											actionFlags |= 0x400000;
											if(Utils.compareVersionStrings(currentVersion, "1.2.0") < 0) {
												fileFilter |= 0x20;
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Matching uses absolute paths and returns false for null. Writers to cameraFolders must lock
	 * the same list.
	 */
	static boolean isQueued(File f) {
		if(f != null) {
			String path = f.getAbsolutePath();
			synchronized(cameraFolders) {
				for(File folder : (List<File>) cameraFolders) {
					if(path.equals(folder.getAbsolutePath())) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private void migrateSettings(SharedPreferences prefs) {

		// The bit is cleared here so the DAV flag fix runs only once while the flag stays set.
		if((recentFileFlags & 0x8000000) != 0)
		{
			recentFileFlags &= ~0x8000000;
			DavUtils.fixDavFlags();
			SharedPreferences.Editor editor = prefs.edit();
			writeSettings(editor);
		}

		if(Build.VERSION.SDK_INT > 29)
			StorageHelper2.restorePermissions(this, prefs);

		saveHistory(prefs, this);
	}

	/**
	 * Ads are initialised only when the consent state allows ad requests. The error argument is
	 * not consulted.
	 */
	private void onAdsReady(ConsentError error) {
		if(consentForm.canRequestAds())
			AdBannerController.ensureInit(this);
	}

	/**
	 * Any open viewer whose source path starts with the removed storage path is saved or released,
	 * then closed. Its static instance is cleared so later checks skip it. Only the first matching
	 * viewer in the else-if chain is closed. An exception stops the remaining checks silently.
	 */
	private void handleStorageRemoved(File storage) {
		String storagePath = storage.getAbsolutePath();
		try {
			if(SelectDirActivity.instance != null && !SelectDirActivity.instance.isDestroyed()
				&& SelectDirActivity.instance.getCurrentDir().getAbsolutePath().startsWith(storagePath)) {
				Toast.makeText(SelectDirActivity.instance, StringIds.usbremove, Toast.LENGTH_SHORT).show();
				SelectDirActivity.instance.saveState();
				SelectDirActivity.instance.setDir(MainActivity.homeDir);
				SelectDirActivity.instance.close();
				SelectDirActivity.instance = null;
			}
			if(StructureActivity.instance != null && !StructureActivity.instance.isDestroyed()
				&& StructureActivity.instance.getRootFile().getAbsolutePath().startsWith(storagePath)) {
				Toast.makeText(StructureActivity.instance, StringIds.usbremove, Toast.LENGTH_SHORT).show();
				StructureActivity.instance.release();
				StructureActivity.instance.finish();
				StructureActivity.instance = null;
			}
			if(ImageViewActivity.instance != null && ImageViewActivity.instance.viewer != null
				&& ImageViewActivity.instance.viewer.pageList != null
				&& ImageViewActivity.instance.viewer.pageList.getUri().getPath().startsWith(storagePath)) {
				Toast.makeText(ImageViewActivity.instance, StringIds.usbremove, Toast.LENGTH_SHORT).show();
				ImageViewActivity.instance.closeSource();
				ImageViewActivity.instance.finish();
				ImageViewActivity.instance = null;
			} else if(TextViewActivity.instance != null
				&& TextViewActivity.instance.textView != null
				&& TextViewActivity.instance.textView.textSource != null
				&& TextViewActivity.instance.textView.textSource.getUri().getPath().startsWith(storagePath)) {
				Toast.makeText(TextViewActivity.instance, StringIds.usbremove, Toast.LENGTH_SHORT).show();
				TextViewActivity.instance.releaseDocument();
				TextViewActivity.instance.finish();
				TextViewActivity.instance = null;
			} else if(ImageRecycleViewActivity.instance != null && ImageRecycleViewActivity.instance.document != null
				&& ImageRecycleViewActivity.instance.document.getUri().getPath().startsWith(storagePath)) {
				Toast.makeText(ImageRecycleViewActivity.instance, StringIds.usbremove, Toast.LENGTH_SHORT).show();
				ImageRecycleViewActivity.instance.closeDocument();
				ImageRecycleViewActivity.instance.finish();
				ImageRecycleViewActivity.instance = null;
			} else if(ImageRecycleViewHorizontal.instance != null && ImageRecycleViewHorizontal.instance.fileSource != null
				&& ImageRecycleViewHorizontal.instance.fileSource.getUri().getPath().startsWith(storagePath)) {
				Toast.makeText(ImageRecycleViewHorizontal.instance, StringIds.usbremove, Toast.LENGTH_SHORT).show();
				ImageRecycleViewHorizontal.instance.closeSource();
				ImageRecycleViewHorizontal.instance.finish();
				ImageRecycleViewHorizontal.instance = null;
			} else if(TextRecycleViewActivity.instance != null && TextRecycleViewActivity.instance.document != null
				&& TextRecycleViewActivity.instance.document.getUri().getPath().startsWith(storagePath)) {
				Toast.makeText(TextRecycleViewActivity.instance, StringIds.usbremove, Toast.LENGTH_SHORT).show();
				TextRecycleViewActivity.instance.closeDocument();
				TextRecycleViewActivity.instance.finish();
				TextRecycleViewActivity.instance = null;
			}
		} catch(Exception ignore) {
		}
	}

	private void requestAdConsent() {
		ConsentForms.showIfRequired(this, this::onAdsReady);
	}

	private void setupAdBox() {
		adBox = findViewById(ViewIds.adbox);
		adBox.setVisibility(View.VISIBLE);
		AdBannerController.ensureInit(this);
		// In any mode other than 1 the box stays visible but is collapsed to zero height.
		// adBoxHeight is updated only when a banner is shown.
		if(adMode != 1) {
			ViewGroup.LayoutParams params = adBox.getLayoutParams();
			params.height = 0;
			adBox.setLayoutParams(params);
		} else adBoxHeight = AdBannerController.showBanner(adBox, this);
	}

	/**
	 * Same rule as onAdsReady: ads start only when consent allows them.
	 */
	private void onAdConsentChanged(ConsentError error) {
		if(consentForm.canRequestAds())
			AdBannerController.ensureInit(this);
	}

	final void showPreviewDialog() {
		// Bit 0x400 of batteryStyle suppresses this dialog. Once it is set, only the short toast
		// appears.
		if((MainActivity.batteryStyle & 0x400) == 0)
			new MessageDialog(this, getString(StringIds.preview)
				, getString(StringIds.nopreviewinremote3),
				getString(StringIds.settings),
				false, true, true, null, false) {
				@Override
				public void onNegative() {
					if(!isDoNotShowAgain()) {
						MainActivity.batteryStyle |= 0x400;
						MainActivity.saveSettings(MainActivity.this);
					}
				}

				@Override
				public void onPositive() {
					if(!isDoNotShowAgain()) {
						MainActivity.batteryStyle |= 0x400;
						MainActivity.saveSettings(MainActivity.this);
					}

					Intent intent = new Intent(MainActivity.this, PrefActivity.class);
					intent.putExtra("popup", "dorvitra_fileopt2_preview");
					intent.putExtra("width", MainActivity.this.getWindow().getDecorView().getWidth());
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
					MainActivity.this.startActivity(intent);
				}
			}.showDialog();
		else Toast.makeText(this, StringIds.nopreviewinremote2, Toast.LENGTH_SHORT).show();
	}

	/**
	 * fillData must hold the size at index 0 and the modified time at index 1, as filled by
	 * fillSizeAndTime. Non-container entries open directly, and containers open as documents
	 * chosen by extension.
	 */
	private void openEntry(ArchiveItem entry, File dest, long[] fillData) {
		if((entry.type() & EntryTypes.FLAG_CONTAINER) == 0) {
			openItem(dest, entry, fillData[0], fillData[1]);
		} else {
			FilesystemFragmentV21.openDocument(this, dest, entry
				, Utils.getExtension(entry.name())
				, fillData[0], fillData[1]);
		}
	}

	/**
	 * Page 1 is the recent list and page 0 is the browser. Any other page is left untouched.
	 * viewPager must already be set.
	 */
	static void refreshActivePage() {
		if(viewPager.getCurrentItem() == 1)
			recentFragment.onListsChanged(null, null);
		else if(viewPager.getCurrentItem() == 0) {
			browser.refresh(null);
		}
	}

	private static void fillSizeAndTime(long[] info, ArchiveItem entry) {
		info[0] = entry.size();
		info[1] = entry.getModified();
	}

	/**
	 * Only the extension and a size range are logged, never the full name or the exact size.
	 */
	private void logSelectContent(String name, long bytes) {
		Bundle bundle = new Bundle();
		String ext = Utils.getExtension(name);
		bundle.putString("item_category", ext);
		String sb = Utils.formatSizeRange(bytes);
		bundle.putString("item_variant", sb);
		bundle.putString("content_type", "View-MA");
		FirebaseAnalytics.getInstance(this).logEvent("select_content", bundle);
	}

	private void keepScreenOn() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	public static void runFileOperation(MainActivity act, ArchiveDocument open, String uri, File dir, String select, boolean shiftChanged, int selectMode, int versionType, ArchiveDocument uri2) {
		act.showPasswordDialog(open, uri, dir, select, shiftChanged, selectMode, versionType, uri2);
	}
}
