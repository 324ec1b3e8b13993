package my.download;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import storage.ArchiveItem;
import storage.EntryTypes;
import app.storage.Location;
import my.dorvitra.ext.FloatingActionsMenu;
import my.onedrive.DriveFile;
import my.onedrive.ResultCache;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Most settings live in static fields so other classes can read them directly; writeSettings
 * persists all of them together.
 */
public class MainActivity extends FragmentActivity {

    static int paging3Mode;
    public static String sharedPath;
    static int statusBarFlags;
    static int imageMinMode;
    static int bookmarkMode;
    static int listStyle;
    static int runCount;
    static int leftRightMode;
    static ViewPager viewPager;
    static int leftRightMode3;
    static String latestVersion;
    static int sortMode;
    static String latestAd;
    static File lastFolder;
    static int oneWayMode;
    static int oneWayMode3;
    static int showProgress;
    static int fsType;
    static ListPosition fileTreeCache;
    public static int orientation;
    static int colorIndex;
    public static int resolution;
    static int displayFlags;
    public static int backspaceMode;
    static int moveInImage;
    public static int menuButton;
    static int nextAlgorithm;
    public static int pageFlags;
    static String lastFiles;
    public static int fullscreenMode2;
    static String favorites;
    public static int recentFileFlags;
    static File homeDir;
    public static int textGuide;
    static int cacheMode;
    static int divisionMode;
    public static int viewMode;
    static int slideMode;
    static int showStartEnd;
    public static int expandMode;
    static int stateFlags;
    public static int menuVersion = 1;
    static int arrowType;
    static boolean hasPendingSave;
    static boolean estimated;
    static int lastLang;
    static long lastCheckTime;
    static boolean aniSound;
    static int arrangeImage;
    static boolean hasSearchTab;
    static boolean showBookmark;
    static int brightMode2;
    static boolean settingsChanged;
    static boolean showPath;
    static int keyboardMode;
    static boolean showDriveWarn;
    static int heightPx;
    static PageSource copyTask;
    static boolean warnCircle;
    static int borderColor;
    static int expandInfo;
    static int fileFilter;
    static int searchType;
    private static ConsentInformation consentForm;
    static boolean adPending;
    static int lastTab;
    static FileActionListener browser;
    public static int adMode2;
    static String ftpTarget;
    public static int prefFlags;
    public static int fabFlags;
    static String speechInfo;
    public static int invertMode;
    static String brightSet;
    public static int keepRatio;
    static String searchFolder;
    public static int aniMode2;
    static String currentVersion;
    public static int fontIndex;
    static String lastDest;
    public static int actionFlags;
    public static String remoteInfo;
    public static int sortMode2;
    public static String extraInfo;
    public static int batteryStyle;
    static int paging1Mode;
    public static String backupAccount;
    static int askFlags;
    static HashMap dirPositions = new HashMap<>();
    private ConnectivityManager connectivityManager;
    MainController controller;
    boolean active;
    String currentPath;
    String pendingName;
    private MainPagerAdapter pagerAdapter;
    private Object lock;
    boolean busy;
    private boolean paused;
    private SlidingTabLayout tabLayout;
    FloatingActionsMenu fabMenu;
    int selectedIndex;
    private int bannerHeight;
    private int counter;
    private int lastIndex;
    View headerView;
    ViewGroup container;
    BaseDialog actionBarS;
    boolean busy2;
    boolean busy3;
    boolean bookmarkDirty;
    boolean adShown;
    boolean filesDirty;
    View anchorView;
    private BroadcastReceiver networkReceiver;
    private HashMap appTargets = new HashMap();
    /**
     * Both filters accept only regular files, never folders.
     */
    private final FileFilter imageFilter = new FileFilter() {
        @Override
        public boolean accept(File f) {
            return f.isFile() && AppUtils.isImageFile(f.getName());
        }
    }, extensionFilter = new FileFilter() {
        @Override
        public boolean accept(File f) {
            return f.isFile() && AppUtils.isTextExtension(AppUtils.getExtension(f.getName()));
        }
    };
    /**
     * The handler is bound to the thread that creates the activity, which is the main thread.
     */
    Handler handler = new Handler();

    private void loadFont(SharedPreferences prefs) {
        if ("pen".equals(prefs.getString("font", null))) {
            // By Java precedence this is ((backspaceMode >> 8) & 0xffff) | ((backspaceMode >> 24)
            // & 0xff); 0x12345600 gives 0x3456 | 0x12 = 0x3456.
            String fontfile = FontSetupActivity.getFontFilePath(backspaceMode >> 8
                & 0xffff | backspaceMode >> 24 & 0xff);
            if (fontfile != null) {
                File file = FontSetupActivity.getFontFile(this, fontfile);
                // pendingName keeps the font name whenever the file cannot be read or parsed.
                if (!file.canRead()) pendingName = fontfile;
                else
                    try {
                        ReaderView.boldTypeface  = Typeface.createFromFile(file);
                    } catch (Exception e) {
                        // A file that fails to parse is deleted, so the next start does not try it
                        // again.
                        ReaderView.boldTypeface = null; pendingName = fontfile;
                        file.delete();
                    }
            }
        }
    }

    private void reloadDisplay() {
        showSyncGuide(true);
    }

    private File findNextFile(File f, String ext, String type) {
        File dir; FileFilter filter;
        if (!AppUtils.isImageExtension(ext)) {
            ArrayList files = ArchiveLoader.listSiblings(f);
            Collections.sort(files, fileComparator);
            File file = findNextInFolder(f, files, ext);
            // the low byte of nextAlgorithm selects how the next file is matched
            if (file != null || (nextAlgorithm & ~0xffff00) != 0) return file;
            if ("text".equals(type)) {
                dir = f.getParentFile();
                filter = extensionFilter;
            } else if ("image".equals(type)) {
                dir = f.getParentFile();
                filter = imageFilter;
            } else {
                int typeid = getFileType(f.getName());
                dir = f.getParentFile();
                // A file type of 2 means text siblings; any other type means image siblings.
                filter = typeid != 2 ? imageFilter : extensionFilter;
            }
        } else {
            // For images the folder scan runs only in mode 0. Any other mode goes straight to the
            // image-only sibling scan.
            if ((nextAlgorithm & ~0xffff00) == 0) {
                ArrayList files = ArchiveLoader.listSiblings(f);
                Collections.sort(files, fileComparator);
                File file = findNextInFolder(f, files, ext);
                if (file != null) return file;
            }
            dir = f.getParentFile();
            filter = imageFilter;
        }
        return findSiblingFile(dir, filter);
    }

    private boolean addFileButton(final Location archiveEntry, String name,
        Resources res, int type, int type2, float textSize, int lbound, int ubound) {
        Bitmap bitmap;
        if (archiveEntry.type() == EntryTypes.APP) {
            // App icons come from appTargets first, keyed by package name, and are loaded only on
            // a cache miss.
            bitmap = (Bitmap)appTargets.get(archiveEntry.name()); 
            if (bitmap == null) {
                bitmap = ArchiveLoader.loadAppIcon(this, archiveEntry.name(),
                    getThumbnailHeight());
                // Returning false means no button was added to container.
                if (bitmap == null) return false;
            }
        } else {
            Bitmap bitmap1;
            // Exact type matches are tried before the bit tests, so a type that also carries one
            // of the tested bits still gets its own icon.
            if (archiveEntry.type() == EntryTypes.INTERNAL_STORAGE)
                bitmap1 = ArchiveLoader.internalStorageIcon(res); 
            else if (archiveEntry.type() == EntryTypes.USB_STORAGE)
                bitmap1 = ArchiveLoader.usbStorageIcon(res); 
            else if (archiveEntry.type() == EntryTypes.SD_CARD)
                bitmap1 = ArchiveLoader.sdCardIcon(res); 
            else if ((archiveEntry.type() & EntryTypes.CLOUD_DRIVE) != 0)
                bitmap1 = ArchiveLoader.cloudDriveIcon(res);
            else if ((archiveEntry.type() & EntryTypes.ONLINE_STORAGE) != 0)
                bitmap1 = ArchiveLoader.onlineStorageIcon(res);
            else if ((archiveEntry.type() & EntryTypes.NETWORK_SHARE) != 0 ||
                (archiveEntry.type() & EntryTypes.NETWORK_FOLDER) != 0)
                bitmap1 = ArchiveLoader.networkShareIcon(res);
            else if ((archiveEntry.type() & EntryTypes.FILE_SERVER) != 0) 
                bitmap1 = ArchiveLoader.fileServerIcon(res);
            else return false;
            bitmap = ArchiveLoader.scaleIcon(bitmap1, getThumbnailHeight()); 
        }
        Button button = new Button(this);
        button.setPadding(0, 0, 0, 0);
        button.setCompoundDrawablesWithIntrinsicBounds(null, new BitmapDrawable(
            res, bitmap), null, null);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        button.setSingleLine();
        button.setText(name);
        int resource;
        // The test is true only when the second byte of prefFlags is exactly 1; those cases get
        // grey text on the white selector.
        if ((prefFlags & 0xff00) == 256) {
            button.setTextColor(getResources().getColor(ColorResources.mytextgrey));
            resource = DrawableIds.list_selector_white;
        } else {
            button.setTextColor(getResources().getColor(ColorResources.mylightgrey2));
            resource = DrawableIds.list_selector_black;
        }
        button.setBackgroundResource(resource);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            type, type2);
        params.leftMargin = res.getDimensionPixelSize(
            DimenResources.maru_storage_icon_space);
        params.gravity = 19; // left | center_vertical
        container.addView(button, params);
        button.setOnClickListener(new View.OnClickListener() {   
            @Override
            public void onClick(View view) {
                if (archiveEntry.type() == EntryTypes.APP)
                    ArchiveLoader.launchApp(MainActivity.this, archiveEntry.name());
                else if (archiveEntry.type() > EntryTypes.LAST_LOCAL) {
                    // Remote entries always switch to the first page before the item is opened off
                    // the UI thread.
                    viewPager.setCurrentItem(0);
                    // The warning is shown only for types above LAST_OFFLINE and only when the top
                    // byte of sortMode is non-zero. With 0x200 set and 0x800 clear, nothing is
                    // shown.
                    if (archiveEntry.type() > EntryTypes.LAST_OFFLINE && (sortMode &
                        ~0xffffff) != 0) {
                        if ((batteryStyle & 0x200) != 0 && (batteryStyle &
                            0x800) != 0 && menuVersion != 1)
                            Toast.makeText(MainActivity.this, getString(StringIds.preview) +
                                ":" + getString(StringIds.onlywifi), Toast.LENGTH_SHORT).show();
                        else if ((batteryStyle & 0x200) == 0)
                            showPreviewDialog();
                    }
                    AppUtils.runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            browser.openItem((ArchiveItem)archiveEntry, true, false, true);
                        }
                    }, MainActivity.this);
                }
            }
        });
        button.setOnLongClickListener(new LongClickMenu(this, archiveEntry, ubound, lbound, name));
        return true;
    }

    private void openWithExternalViewer(ArchiveItem item, String path, int port, File file) {
        try {
            // currentPath is set before the viewer starts, so it is in place when request code 55
            // returns.
            AppUtils2.registerFile(item, new File(path));
            currentPath = path;
            try {
                startActivityForResult(new Intent("android.intent.action.VIEW",
                    Uri.parse(StreamServer.get4(path, port))), 55);
            } catch (ActivityNotFoundException e) {
                // With no app to handle the stream URL, the file is opened locally instead.
                openPlainFile(file, item);
            }
        } finally {
            // The progress dialog is hidden on every path, including when an exception propagates.
            ProgressDialogs.hide();
        }
    }

    /**
     * Stores "path\t-\t-\taccount" in backupAccount, or null when the file has no account
     * attribute or any step throws.
     */
    static void updateBackupAccount(Context context, String name, String folder) {
        try {
            String separator = EntryTypes.SEPARATOR;
            String path = "gdrv:///" + separator + folder + separator + name;
            DriveFile driveFile = new DriveFile(path, true, context);
            driveFile.open();
            String account = driveFile.getAttribute(DriveKeys.ACCOUNT, null);
            if (account != null) {
                backupAccount = path + "\t-\t-\t" + account;
                return;
            }
            backupAccount = null;
        } catch (Exception e) {
            backupAccount = null;
            return;
        } finally {
            // Runs after both returns, so the outcome, including null, is always persisted.
            saveSettings(context);
        }
    }

    /**
     * Finds the file after f among the same-kind entries of list, or null. Needs a dot after the
     * first character of f's name, so "notes" and ".nomedia" return null. The low mode decides
     * what counts as same kind: 0 groups images, pdf and archives against text, archives and epub;
     * 1 uses AppUtils.isSameKind; 2 needs the same extension; any other value never adds a
     * candidate.
     */
    private File findNextInFolder(File f, List list, String ext) {
        String s = f.getName();
        int idx = s.lastIndexOf('.');
        if (idx > 0) {
            s = s.substring(0, idx);
            if ((nextAlgorithm & ~0xffff00) == 2 && s.length() < 2) return null;
            // Prefix is the first half of the stem; for "ch10" it is "ch", for "12345" it is "12".
            String prefix = s.substring(0, s.length() / 2);
            Integer iNumber = null;
            try {
                // Only stems made entirely of digits give a number; "ch10" leaves iNumber null.
                iNumber = Integer.parseInt(s);
            } catch (Exception e) { }
            ArrayList candidates = new ArrayList();
            for (File file : (List<File>)list) {
                if (file.isFile()) {
                    String name = file.getName();
                    String extension = AppUtils.getExtension(name);
                    if ((nextAlgorithm & ~0xffff00) != 0) {
                        int nidx = name.lastIndexOf('.');
                        if (nidx <= 0) continue;
                        if ((nextAlgorithm & ~0xffff00) == 2 && ext.equals(extension)) {
                            // names that don't share the prefix only count as a larger number
                            if (!name.startsWith(prefix) || Math.abs(nidx - idx) >= 3) {
                                try {
                                    if (iNumber != null && Integer.parseInt(name.substring(0, nidx)) -
                                        iNumber.intValue() > 0)
                                        candidates.add(file);
                                } catch (Exception e) { }
                                continue;
                            }
                        } else if ((nextAlgorithm & ~0xffff00) != 1 || !AppUtils.isSameKind(ext, extension))
                            continue;
                    } else if ((!AppUtils.isImageExtension(ext) && !"pdf".equals(ext) &&
                        !AppUtils.isArchiveExtension(ext) || !AppUtils.isImageExtension(extension) &&
                        !"pdf".equals(extension) && !AppUtils.isArchiveExtension(extension)) &&
                        (!AppUtils.isTextExtension(ext) && !AppUtils.isArchiveExtension(ext) &&
                        !"epub".equals(ext) || !AppUtils.isTextExtension(extension) &&
                        !AppUtils.isArchiveExtension(extension) && !"epub".equals(extension)))
                        // skip unless both are image-like or both are text-like
                        continue;
                    candidates.add(file); 
                }
            }
            // f is added before sorting so its own position can be found. When the sort throws,
            // the list keeps the order of list, so the caller should pass it sorted already.
            if (candidates.size() > 0) {
                if (!candidates.contains(f)) candidates.add(f);
                try {
                    Collections.sort(candidates, fileComparator);
                } catch (Exception e) { }
                int p = candidates.indexOf(f) + 1;
                // Returns null when f sorts last.
                if (p < candidates.size())
                    return (File)candidates.get(p);
            }
        }
        return null;
    }

    private void showSlideMenu() {
        actionBarS = new BaseDialog(this, anchorView.getWidth()) {
            @Override
            public void onConfirm() {
                AppUtils2.showRecentDialog(MainActivity.this, getLogView(), actionBarS);
                ResultCache.clearCache();
            }
            @Override
            public void onClose() {
                AppUtils.showPromoDialog(MainActivity.this, true);
            }
            @Override
            public void onReject() {
                showTempOptions(true);
            }
        };
        actionBarS.showPopup();
    }

    private void showPdfError() {
        Toast.makeText(this, StringIds.pdferror, Toast.LENGTH_SHORT).show();
    }

    public static void saveSettings(Context context) {
        // Writes to the private "guelga-pref" file; apply() commits in the background, so a read
        // right after may still see the old values.
        SharedPreferences prefs = context.getSharedPreferences("guelga-pref",
            Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        writeSettings(editor);
        editor.apply();
    }

    private void showFavorites() {
        // With no favorites saved, the home folder opens at once instead of an empty list.
        if (favorites == null) {
            browser.openFolder(homeDir);
        } else {
            final String[] lines = favorites.split("\n"), entries =
                new String[lines.length + 1];
            entries[0] = getString(StringIds.gohome) + "\t" + homeDir.getAbsolutePath();
            int i = 1;
            for (String line : lines) {
                String[] fields = line.split("\t");
                String name = ArchiveLoader.displayPath(this, fields[1]);
                if (name != null) entries[i] = fields[0] + "\t" + name;
                else entries[i] = line;
                i++;
            }
            ListDialog dialog = new ListDialog(this, getString(StringIds.shortcut),
                entries, 0, null, false, true) {
                @Override
                public void onChosen() {
                    int position = selectedPosition;
                    if (position > 0) {
                        String[] fields = lines[position - 1].split("\t");
                        final ArchiveItem item = ArchiveLoader.toItem(MainActivity.this, fields[1], true);
                        // Only types above LAST_LOCAL open in the background; local favorites and
                        // the home entry fall through to openFolder.
                        if (item.type() > EntryTypes.LAST_LOCAL) {
                            AppUtils.runInBackground(new Runnable() {
                                @Override
                                public void run() {
                                    browser.openItem(item, true, false, true);
                                }
                            }, MainActivity.this);
                            return;
                        }
                    }
                    browser.openFolder(MainActivity.this.resolveReadableDir(
                        new File(entries[selectedPosition].split("\t")[1])));
                }
                @Override
                public void onInit() {
                    listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                        @Override
                        public boolean onItemLongClick(AdapterView a, View v, int pos, long id) {
                            AppUtils.vibrate(MainActivity.this);
                            // The home entry cannot be deleted.
                            if (pos == 0) {
                                Toast.makeText(MainActivity.this, StringIds.shortcut_warn, Toast.LENGTH_SHORT).show();
                                return true;
                            } else dismiss();
                            // The first tab field of the entry is what deleteShortcut receives.
                            final String path = entries[pos].split("\t")[0];
                            new MessageDialog(MainActivity.this, MainActivity.this.getString(StringIds.shortcut_del2),
                                MainActivity.this.getString(StringIds.shortcut_del).replace("{0}", path)) {
                                @Override
                                public void onPositive() {
                                    CharSets.deleteShortcut(path, MainActivity.this);
                                }
                            }.showDialog();
                            return true;
                        }
                    });
                }
            };
            dialog.show();
        }
    }

    private void requestConsent() {
        // consentForm is static, so the request runs once per process. Later calls do nothing even
        // after a failed update.
        if (consentForm == null) {
            MainActivity activivty = this;
            consentForm = UserMessagingPlatform.getConsentInformation(getApplicationContext());
            consentForm.requestConsentInfoUpdate(this,
                new ConsentRequestParameters.Builder().build(),
                new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                    @Override
                    public void onConsentInfoUpdateSuccess() {
                        activivty.requestAdConsent();
                    }
                }, new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    @Override
                    public void onConsentInfoUpdateFailure(FormError error) {
                        activivty.onAdConsentChanged(error);
                    }
                });
        }
    }

    private void openProtectedFile(File srcFile, final File tempFile) {
        final PdfDocumentCache document = new PdfDocumentCache(srcFile, this);
        // On a failed load the source file is deleted and the error is posted to the UI thread, so
        // this method can run off it.
        if (!document.load(false, null)) {
            document.close();
            srcFile.delete();
            MainActivity activity = this;
            runOnUiThread(new Runnable() {
                public void run() {
                    activity.showPdfError();
                }
            });
        } else {
            // Touching the source updates its modified time so it counts as recently used.
            srcFile.setLastModified(System.currentTimeMillis());
            document.setUriAndName(Uri.fromFile(tempFile), tempFile.getName());
            // The loaded document is kept in static copyTask so the viewer opened next can reach
            // it.
            copyTask = document;
            ProgressDialogs.dismissAll();
            openFileWithViewer(tempFile, null, null, false, false, 8, true, null, null);
        }
    }

    static void writeSettings(SharedPreferences.Editor editor) {
        editor.putInt("orientation", orientation);
        editor.putInt("paging3", paging3Mode);
        editor.putInt("paging2", askFlags);
        editor.putInt("paging1", paging1Mode);
        editor.putInt("leftright", leftRightMode);
        editor.putInt("leftright3", leftRightMode3);
        // Old keys are removed where a suffixed replacement is written, so older formats are not
        // read back.
        editor.remove("bright");
        editor.putInt("bright2", brightMode2);
        editor.remove("bookmark");
        editor.remove("magnifier");
        editor.putBoolean("anisound", aniSound);
        editor.remove("lockbright");
        editor.putInt("lockbright2", lastTab);
        editor.remove("tscroll");
        editor.putInt("tscroll2", heightPx);
        editor.putInt("statusbar", statusBarFlags);
        editor.remove("statusbar2");
        editor.putInt("imagemin", imageMinMode);
        editor.putInt("longclickT", bookmarkMode);
        editor.putInt("longclickM", listStyle);
        editor.putInt("runcount", runCount);
        editor.putBoolean("estimated", estimated);
        editor.putInt("showlast", prefFlags);
        editor.putInt("ad", adMode2);
        editor.putString("latestad", latestAd);
        editor.putInt("division", divisionMode);
        editor.putInt("resolution", resolution);
        editor.remove("fullscreen");
        editor.putInt("fullscreen2", fullscreenMode2);
        editor.putInt("sort", sortMode);
        editor.putInt("sort2", sortMode2);
        editor.putInt("oneway2", oneWayMode);
        editor.putInt("oneway3", oneWayMode3);
        editor.remove("expand");
        editor.putInt("expand2", expandMode);
        editor.putString("lastfiles", lastFiles);
        editor.remove("recentfile");
        ViewPager pager = viewPager;
        if (pager != null) {
            // current tab in the low two bits, remaining flags kept
            int flags = recentFileFlags & ~3;
            // With recentFileFlags 0x14 and tab 2 this stores 0x14 | 2 = 0x16. When no pager
            // exists the key is left as it was.
            editor.putInt("recentfile2", pager.getCurrentItem() | flags);
        }
        // Every save marks the first start as done.
        editor.putBoolean("firststart2", false);
        editor.putBoolean("showpath", showPath);
        editor.putBoolean("showbookmark", showBookmark);
        editor.putInt("showprogress", showProgress);
        editor.putBoolean("showdrivewarn", showDriveWarn);
        editor.putInt("backspace", backspaceMode);
        // A null homeDir leaves the stored home folder unchanged.
        if (homeDir != null)
            editor.putString("homedir", homeDir.getAbsolutePath());
        editor.putInt("menubutton", menuButton);
        editor.putInt("fstype", fsType);
        editor.remove("showdelete");
        editor.putInt("showdelete2", displayFlags);
        editor.remove("showpageorder");
        editor.putInt("coloridx", colorIndex);
        editor.putInt("fontidx", fontIndex);
        editor.remove("invert");
        editor.putInt("invert2", invertMode);
        editor.putString("lockpass", ftpTarget);
        editor.putString("latestver", latestVersion);
        editor.remove("autosearch");
        editor.remove("autosearchd");
        editor.putBoolean("warncircle", warnCircle);
        editor.putInt("cropwrate", CropImageActivity.leftPercent);
        editor.putInt("crophrate", CropImageActivity.topPercent);
        editor.putInt("cropright", CropImageActivity.rightPercent);
        editor.putInt("cropbottom", CropImageActivity.bottomPercent);
        editor.putInt("keepratio", keepRatio);
        editor.putInt("moveinimage", moveInImage);
        editor.remove("iconcolor");
        // Bits 2 and 8 are never persisted; actionFlags 0x0f is stored as 0x05.
        editor.putInt("fileopt", actionFlags & ~(2 | 8));
        editor.putInt("nextalg", nextAlgorithm);
        editor.putInt("batterstype", batteryStyle);
        editor.putInt("cache", cacheMode);
        editor.putInt("slide", slideMode);
        editor.putInt("showstartend", showStartEnd);
        editor.putInt("guide", stateFlags);
        editor.putInt("arrowtype", arrowType);
        editor.putString("speechinfo", speechInfo);
        editor.putInt("lastlang", lastLang);
        editor.putInt("arrangeimage", arrangeImage);
        editor.putInt("textguide", textGuide);
        editor.putInt("openpopup", viewMode);
        editor.putString("brightset", brightSet);
        editor.putInt("keyboard", keyboardMode);
        editor.putInt("bordercolor", borderColor);
        editor.putInt("expandinfo", expandInfo);
        editor.putInt("ani2", aniMode2);
        editor.putInt("filefilter", fileFilter);
        editor.putInt("searchtype", searchType);
        editor.putString("searchfolder", searchFolder);
        editor.putString("favorites", favorites);
        editor.putString("currver", currentVersion);
        editor.putString("remoteinfo", remoteInfo);
        editor.putString("backupacc", backupAccount);
        editor.putInt("fileopt2", fabFlags);
        editor.putInt("showlast", prefFlags);
        editor.putString("lastdest", lastDest);
        int size = ImageViewView.mainMaxBitmapWidth;
        // The bitmap widths are written only once measured, so a zero does not overwrite a saved
        // value.
        if (size > 0) editor.putInt("transient-bitmap-max", size);
        int softSize = ImageViewView.subMaxBitmapWidth;
        if (softSize > 0) editor.putInt("transient-bitmap-soft", softSize);
        editor.putString("userttskey", sharedPath);
    }
}
