package my.download;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.os.ext.SdkExtensions;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import app.storage.Location;
import app.storage.SafFile2;
import app.storage.StorageFile;
import app.storage.StorageUris;
import app.storage.UsbStorage;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;
import my.dorvitra.ext.FloatingActionsMenu;
import my.onedrive.AddDropActivity;
import my.onedrive.AddFtpActivity;
import my.onedrive.AddGDriveActivity;
import my.onedrive.AddMSOnedriveActivity;
import my.onedrive.AddMSOnedriveGroup;
import my.onedrive.AddSftpActivity;
import my.onedrive.AddSmbActivity;
import my.onedrive.OneDriveAuth;

public class MainActivity extends FragmentActivity {
    static ViewPager viewPager;
    static int sortMode;
    static Location currentItem;
    public static int dirCount;
    public static int viewMode;
    static FileOpenState pendingArchive;
    public static int menuButton;
    static Activity activeActivity;
    public static int textGuide;
    static int recentFileFlags;
    public static int menuFlags;
    public static int expandMode;
    public static int orientation;
    public static int backspaceMode;
    public static int savedOrientation;
    public static int resolution;
    public static int fullscreenMode2;
    static LayoutInflater inflater;
    public static int moveInImage;
    static int stateFlags;
    static int currentSelectionMask;
    static boolean initDone;
    static DocumentCache currentDocument;
    static boolean reloadPending;
    static float densityScale = 1.0F;
    static long lastActionTime;
    static FileActionListener browser;
    static FileOperationListener recentFragment;
    static FileSearchFragment searchFragment;
    static String ftpTarget;
    public static int brightMode2;
    static String searchFolder;
    static String cpuAbiSuffix;
    public static int fontIndex;
    public static int actionFlags;
    public static String lastError;
    static int askFlags;
    static HashMap dirPositions = new HashMap();
    private ConnectivityManager connectivityManager;
    PageSource pageSource;
    HeightAnimation slideAnimation;
    String currentPath;
    String pendingName;
    private MainPagerAdapter pagerAdapter;
    private Object lock;
    boolean busy;
    private SlidingTabLayout tabLayout;
    FloatingActionsMenu fabMenu;
    int selectedIndex;
    private int counter;
    private int tabIndex;
    private int bannerHeight;
    boolean dirty;
    boolean bookmarkDirty;
    boolean refreshPending;
    View anchorView;
    private HashMap appTargets = new HashMap();
    /**
     * Only regular files with an image name pass.
     */
    private final FileFilter imageFilter = new FileFilter() {
        @Override
        public boolean accept(File f) {
            return f.isFile() && AppUtils.isImagePath(f.getName());
        }
    };
    private final FileFilter extensionFilter = new FileFilter() {
        @Override
        public boolean accept(File f) {
            return f.isFile() && AppUtils.isPlainTextExtension(AppUtils.getExtension(f.getName()));
        }
    };
    Handler handler = new Handler();

    void startAddDropActivity(String str) {
        // Adding an account is refused in multi-window mode.
        if (isInMultiWindowMode()) {
            Toast.makeText(this, StringIds.notsupportinmulti, 0).show();
            return;
        }
        Intent intent = new Intent(this, AddDropActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP with FLAG_ACTIVITY_NO_ANIMATION.
        intent.setFlags(67174400);
        intent.putExtra("name", str);
        // Request code 22 tells this result apart from the other screens in onActivityResult.
        startActivityForResult(intent, 22);
    }

    void startAddFtpActivity(String str) {
        if (isInMultiWindowMode()) {
            Toast.makeText(this, StringIds.notsupportinmulti, 0).show();
            return;
        }
        Intent intent = new Intent(this, AddFtpActivity.class);
        intent.setFlags(67174400);
        intent.putExtra("name", str);
        startActivityForResult(intent, 20);
    }

    void checkInitialSetup() {
        int i = stateFlags;
        // Bit 0x1000000 is saved before setup opens, so the setup screen is shown only once. After
        // that, help is shown while bit 0x2000000 is clear.
        if ((i & 0x1000000) == 0) {
            stateFlags = i | 0x1000000;
            saveSettings(this);
            openInitSettings();
        } else if ((i & 0x2000000) == 0) {
            showHelpScreen();
        }
    }

    void startAddGDriveActivity(String str) {
        if (isInMultiWindowMode()) {
            Toast.makeText(this, StringIds.notsupportinmulti, 0).show();
            return;
        }
        Intent intent = new Intent(this, AddGDriveActivity.class);
        intent.setFlags(67174400);
        intent.putExtra("name", str);
        startActivityForResult(intent, 24);
    }

    void openHelp() {
        int i = viewPager.getCurrentItem();
        String str;
        if (i != 1) {
            if (i != 2) {
                str = "https://help.example/guide/221807464748";
            } else {
                str = "https://help.example/guide/221059259664";
            }
        } else {
            str = "https://help.example/guide/221059251943";
        }
        // Portrait opens help inside the app. Other orientations hand the link to an outside
        // viewer.
        if (getResources().getConfiguration().orientation == 1) {
            Intent intent = new Intent(this, HelpActivity.class);
            intent.putExtra("help", 0);
            intent.putExtra("url", str);
            // Adds FLAG_ACTIVITY_NO_HISTORY to clear-top and no-animation, so the help screen is
            // not kept in the back stack.
            intent.setFlags(1140916224);
            startActivity(intent);
            return;
        }
        AppUtils2.openUrl(this, str);
    }

    void startAddMSOnedrive(String str, StorageFile storageFile) {
        if (isInMultiWindowMode()) {
            Toast.makeText(this, StringIds.notsupportinmulti, 0).show();
            return;
        }
        Intent intent;
        int type = storageFile.type();
        boolean z = true;
        // Group and site accounts share AddMSOnedriveGroup. A cached account gets a re-sign-in
        // prompt instead of a new add.
        if ((type & StorageUris.TYPE_ONEDRIVE_GROUP) == 0 && (storageFile.type() & StorageUris.TYPE_ONEDRIVE_SITE) == 0) {
            z = false;
        }
        if (z && OneDriveAuth.isAccountCached(storageFile.getAbsolutePath())) {
            OneDriveAuth.showReauthPrompt(this, storageFile.getAbsolutePath(), null, storageFile.type());
            return;
        }
        if (z) {
            intent = new Intent(this, AddMSOnedriveGroup.class);
        } else {
            intent = new Intent(this, AddMSOnedriveActivity.class);
        }
        intent.setFlags(67174400);
        intent.putExtra("name", str);
        startActivityForResult(intent, 27);
    }

    void openRemoteFolder(String path) {
        OneDriveAuth.showReauthPrompt(this, ArchiveLoader.getRemotePath(path), null, StorageUris.TYPE_ONEDRIVE);
    }

    void startAddSftpActivity(String str) {
        if (isInMultiWindowMode()) {
            Toast.makeText(this, StringIds.notsupportinmulti, 0).show();
            return;
        }
        Intent intent = new Intent(this, AddSftpActivity.class);
        intent.setFlags(67174400);
        intent.putExtra("name", str);
        startActivityForResult(intent, 25);
    }

    void openInitSettings() {
        Intent intent = new Intent(this, InitSettings.class);
        intent.setFlags(1140916224);
        startActivityForResult(intent, 30);
    }

    void startAddSmbActivity(String str) {
        if (isInMultiWindowMode()) {
            Toast.makeText(this, StringIds.notsupportinmulti, 0).show();
            return;
        }
        Intent intent = new Intent(this, AddSmbActivity.class);
        intent.setFlags(67174400);
        intent.putExtra("name", str);
        startActivityForResult(intent, 21);
    }

    void showQuestion(File file, File file2, String str, boolean z, String str2) {
        File parentFile = file.getParentFile();
        if (parentFile != null) {
            Location location = ArchiveLoader.getItem(this, parentFile.getAbsolutePath(), true);
            // Outside local storage, OneDrive parents and remote locations without a root return
            // without asking.
            if (location.type() > StorageUris.TYPE_LOCAL) {
                if (location.type() == StorageUris.TYPE_ONEDRIVE) {
                    return;
                }
                if (ArchiveLoader.getRoot(this, parentFile.getAbsolutePath()) == null) {
                    return;
                }
            }
        }
        Intent intent = new Intent(this, QuestionActivity.class);
        intent.setFlags(1140916224);
        intent.putExtra("file", file.getAbsolutePath());
        if (file2 != null) {
            intent.putExtra("file2", file2.getAbsolutePath());
        }
        intent.putExtra("msg", str);
        intent.putExtra("next", z);
        intent.putExtra("viewer", str2);
        // anchorView must already be laid out, since its width sizes the question screen.
        intent.putExtra("width", anchorView.getWidth());
        startActivityForResult(intent, 0);
    }

    void openFile(final File file, final String str, final boolean z, boolean z2) {
        final int fileType = getFileType(file.getName());
        int mode;
        if (fileType == 2) {
            mode = 2;
        } else {
            if (fileType == 16 || fileType == 64) {
                // Asks only once: not when either bit is already set or the file has a history
                // entry. Bit 0x20000000 is saved before the dialog opens, so it never shows again.
                if ((askFlags & 0x200000) == 0 && (actionFlags & 0x20000000) == 0 && findHistoryEntry(file.getAbsolutePath(), null) == null) {
                    ProgressDialogs.dismissAll();
                    actionFlags |= 0x20000000;
                    saveSettings(this);
                    new MessageDialog(this, getString(StringIds.askviewer),
                            AppUtils.fromHtml(getString(StringIds.askviewer_desc2) + " " + getString(StringIds.styleviewer_desc2)),
                            getString(StringIds.textviewer), getString(StringIds.styleviewer)) {
                        @Override
                        public void onClosed() {
                            // A confirmed choice sets askFlags bit 0x200000 and opens with mode 8.
                            // Closing unconfirmed does nothing here, and cancelling opens with
                            // mode 2.
                            if (confirmed) {
                                MainActivity.askFlags |= 0x200000;
                                MainActivity.this.openFileInternal(file, str, z, false, fileType, 8, false);
                            }
                        }

                        @Override
                        public void onCancelled() {
                            MainActivity.this.openFileInternal(file, str, z, false, fileType, 2, false);
                        }
                    }.showDialog();
                } else {
                    // Without asking, the remembered choice applies: mode 8 if askFlags bit
                    // 0x200000 is set, otherwise mode 2.
                    openFileInternal(file, str, z, false, fileType, (askFlags & 0x200000) != 0 ? 8 : 2, false);
                }
                return;
            }
            // Type 8, and type 1 with z set, use mode 1. Type 1 without z goes through the
            // sort-order path.
            if (fileType != 8 && (fileType != 1 || !z)) {
                if (fileType == 1) {
                    openWithSortOrder(file, str, fileType, 0);
                    return;
                }
                // Types 0 and 32 use mode 0.
                if (fileType != 0 && fileType != 32) {
                    if (!z2) {
                        int[] iArr = new int[1];
                        // findHistoryEntry stores the history kind in iArr[0]. A kind of 2 means
                        // viewer 2, 1 means viewer 1, and anything else falls back to actionFlags.
                        String historyPath = findHistoryEntry(file.getAbsolutePath(), iArr);
                        int history = iArr[0];
                        int type;
                        int viewer;
                        if (history != 2) {
                            if (history == 1) {
                                if (str == null && historyPath != null) {
                                    openWithSortOrder(file, historyPath, fileType, 256);
                                    return;
                                }
                                if (!z) {
                                    openWithSortOrder(file, str, fileType, 0);
                                    return;
                                }
                                viewer = 1;
                            } else {
                                int flags = actionFlags;
                                // Bit 0x100 means ask each time. Otherwise bit 0x80 picks viewer 2
                                // and its absence viewer 1.
                                if ((flags & 0x100) != 0) {
                                    ProgressDialogs.dismissAll();
                                    new ConfirmDialog(this, getString(StringIds.askviewer), getString(StringIds.askviewer_desc), getString(StringIds.imageviewer), getString(StringIds.textviewer), getString(StringIds.extract), true, true) {
                                        @Override
                                        public void handleYes() {
                                            // Turning off "show again" here clears both 0x100 and
                                            // 0x80, so later files go straight to viewer 1.
                                            if (!shouldShowAgain()) {
                                                int i = MainActivity.actionFlags;
                                                MainActivity.actionFlags = i & ~0x100;
                                                MainActivity.actionFlags = i & ~0x180;
                                                MainActivity.saveSettings(MainActivity.this);
                                                Toast.makeText(MainActivity.this, StringIds.selectviewer, 0).show();
                                            }
                                            if (!z) {
                                                MainActivity.this.openWithSortOrder(file, str, fileType, 0);
                                            } else {
                                                MainActivity.this.openFileInternal(file, str, z, false, fileType, 1, false);
                                            }
                                        }

                                        @Override
                                        public void handleNo() {
                                            if (!shouldShowAgain()) {
                                                // Turning off "show again" here clears 0x100 and
                                                // sets 0x80, so later files go straight to viewer 2.
                                                MainActivity.actionFlags = (MainActivity.actionFlags & ~0x100) | 0x80;
                                                MainActivity.saveSettings(MainActivity.this);
                                                Toast.makeText(MainActivity.this, StringIds.selectviewer, 0).show();
                                            }
                                            MainActivity.this.openFileInternal(file, str, z, false, fileType, 2, false);
                                        }

                                        @Override
                                        public void handleDismiss() {
                                            // Dismissing with the detail option opens the
                                            // structure view under request code 45.
                                            if (this.detailSelected) {
                                                Intent intent = new Intent(MainActivity.this, StructureActivity.class);
                                                intent.putExtra("file", file);
                                                intent.setFlags(67174400);
                                                intent.putExtra("width", MainActivity.this.anchorView.getWidth());
                                                MainActivity.this.startActivityForResult(intent, 45);
                                            }
                                        }
                                    }.updateLayout();
                                    return;
                                }
                                if ((flags & 0x80) != 0) {
                                    viewer = 2;
                                } else {
                                    viewer = 1;
                                }
                            }
                            historyPath = str;
                            type = fileType;
                        } else if (str == null && historyPath != null) {
                            type = 0x100 | fileType;
                            viewer = 2;
                        } else {
                            viewer = 2;
                            historyPath = str;
                            type = fileType;
                        }
                        openFileInternal(file, historyPath, z, false, type, viewer, false);
                        return;
                    }
                    // A repeat open (z2 true) skips the history lookup and reuses the last mode
                    // from counter.
                    mode = counter;
                    z2 = true;
                } else {
                    mode = 0;
                }
            } else {
                mode = 1;
            }
        }
        openFileInternal(file, str, z, z2, fileType, mode, false);
    }

    // Flags: low byte is the file type, the middle bytes hold options, the high byte the sort order.
    void openFileInternal(final File file, final String str, final boolean z, final boolean z2, int i, final int i2, final boolean z3) {
        // Example: i = 0x0B000302 gives sort byte i3 = 0x0B000000, type i4 = 0x02 and options
        // middle = 0x000300.
        final int i3 = i & ~0xffffff;
        final int i4 = i & 255;
        int middle = 0xffff00 & i;
        StorageFile storageFile = null;
        // An archive member opened in mode 1 is looked up as a storage item and gets option bit
        // 0x200 added to the options bytes.
        if (ArchiveLoader.isInArchive(file, null, 0L) && i2 == 1) {
            storageFile = ArchiveLoader.getItem(this, file.getAbsolutePath(), false);
            middle |= 0x200;
        } else if (!file.exists()) {
            storageFile = ArchiveLoader.getItem(this, file.getAbsolutePath(), false);
            // A missing file on storage above TYPE_SAF goes to the remote opener unless its type
            // is 32. The history path str is passed only when option bit 0x100 was set by
            // openFile.
            if (storageFile != null && storageFile.type() > StorageUris.TYPE_SAF && i4 != 32) {
                openRemoteFile(file, storageFile, false, (i & 0x100) != 0 ? str : null, i2, true);
                return;
            }
        }
        final int i5 = middle;
        final StorageFile storageFile2 = storageFile;
        if (i2 == 1) {
            // counter records the last mode used, 1 here and 2 below. openFile reuses it when
            // called with z2 true.
            this.counter = 1;
            if (i4 == 4) {
                final TextView messageView = BitmapUtils.findMessageView(ProgressDialogs.showPleaseFresh(this));
                AppUtils.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.this.openFileWithViewer(file, storageFile2, str, z, z2, i4 | i3 | i5, z3, messageView, null);
                    }
                }, this);
            } else if (i4 == 8) {
                AppUtils.runInBackground(new Runnable() {
                    private void showPdfError() {
                        Toast.makeText(MainActivity.this, StringIds.pdferror, 0).show();
                    }

                    private void openPdfFile(PdfDocumentCache pdfDocumentCache, File file, StorageFile storageFile, String str, boolean z, boolean z2, int i, int i2, int i3, boolean z3) {
                        MainActivity.currentDocument = pdfDocumentCache;
                        MainActivity.this.openFileWithViewer(file, storageFile, str, z, z2, i | i2 | i3, z3, null, null);
                    }

                    private void requestPdfPassword(PdfDocumentCache pdfDocumentCache, File file, StorageFile storageFile, String str, boolean z, boolean z2, int i, int i2, int i3, boolean z3) {
                        MainActivity.checkPassword(MainActivity.this, pdfDocumentCache,
                                () -> openPdfFile(pdfDocumentCache, file, storageFile, str, z, z2, i, i2, i3, z3), null, null);
                    }

                    @Override
                    public void run() {
                        SafFile2 safFile2 = UsbStorage.isUsbPath(file.getAbsolutePath()) ? UsbStorage.findDocument(file, true) : null;
                        PdfDocumentCache pdfDocumentCache = new PdfDocumentCache(file, MainActivity.this);
                        // On a failed load the cache is closed and currentDocument keeps its
                        // previous value.
                        if (!pdfDocumentCache.load(false, safFile2)) {
                            pdfDocumentCache.close();
                            MainActivity.this.runOnUiThread(() -> showPdfError());
                        } else if (pdfDocumentCache.getWidth2() == 2) {
                            int sdk = Build.VERSION.SDK_INT;
                            // True above API 34, or above API 29 when the extension version for
                            // API 31 is above 12.
                            if (sdk > 34 || sdk > 29 && SdkExtensions.getExtensionVersion(31) > 12) {
                                String cachedPassword = PasswordDialog.getCachedPassword(pdfDocumentCache.getUri());
                                if (cachedPassword == null) {
                                    MainActivity.this.runOnUiThread(() -> requestPdfPassword(pdfDocumentCache, file, storageFile2, str, z, z2, i4, i3, i5, z3));
                                    return;
                                }
                                pdfDocumentCache.setPassword2(cachedPassword);
                            }
                        }
                        // currentDocument is static and must be set before the viewer opens,
                        // because openFileWithViewer gets no document argument here.
                        MainActivity.currentDocument = pdfDocumentCache;
                        MainActivity.this.openFileWithViewer(file, storageFile2, str, z, z2, i4 | i3 | i5, z3, null, null);
                    }
                }, this);
            } else {
                ProgressDialogs.dismissAll();
                // Clears the options bytes of i and puts i5 in their place, so the added 0x200 bit
                // survives. Example: 0x0B000302 with i5 = 0x000500 becomes 0x0B000502.
                openFileWithViewer(file, storageFile2, str, z, z2, i & ~0xffff00 | i5, z3, null, null);
            }
        } else if (i2 != 2 && i2 != 4 && i2 != 8) {
            try {
                if (i4 == 32) {
                    long size;
                    long modified;
                    if (storageFile2 != null && storageFile2.type() >= StorageUris.TYPE_SAF) {
                        // Sizes not yet fetched are read off the UI thread, and the entry opens
                        // when both values are in jArr.
                        if ((storageFile2.getSize2() & StorageUris.FLAG_LAZY_INFO) != 0) {
                            ProgressDialogs.showPleaseOrReuse(this, false);
                            final long[] jArr = new long[2];
                            final StorageFile storageFile3 = storageFile2;
                            final File file2 = file;
                            AppUtils.runAsyncTask(new Runnable() {
                                @Override
                                public void run() {
                                    MainActivity.fillSizeAndTime(jArr, storageFile3);
                                }
                            }, new Runnable() {
                                @Override
                                public void run() {
                                    MainActivity.this.openEntry(storageFile3, file2, jArr);
                                }
                            }, this);
                            return;
                        }
                        if ((storageFile2.type() & StorageUris.TYPE_DOCUMENT) != 0) {
                            FilesystemFragmentV21.openDocument(this, file, storageFile2, AppUtils.getExtension(storageFile2.name()), storageFile2.size(), storageFile2.getModified());
                            return;
                        }
                        size = storageFile2.size();
                        modified = storageFile2.getModified();
                    } else {
                        size = file.length();
                        modified = file.lastModified();
                    }
                    openItem(file, storageFile2, size, modified);
                } else {
                    openPlainFile(file, storageFile2);
                }
            } catch (Throwable unused) {
                ProgressDialogs.dismissAll();
                Toast.makeText(this, StringIds.cannotexpress, 0).show();
            }
        } else {
            this.counter = 2;
            // Types 4, 16 and 64, or a pending font name, take the background path behind a
            // progress dialog. Every other type opens directly.
            if (i4 != 4 && i4 != 16 && i4 != 64 && this.pendingName == null) {
                ProgressDialogs.dismissAll();
                openFileEntry(file, str, z2, i4 | i5, i2, null);
            } else {
                ProgressDialogs.showPleaseFresh(this);
                AppUtils.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity mainActivity = MainActivity.this;
                        String str2 = mainActivity.pendingName;
                        if (str2 != null) {
                            // The pending name is cleared before the download, so each name is
                            // tried only once.
                            mainActivity.pendingName = null;
                            // Download the pending font, retrying once with the next source.
                            int uptimeMillis = (int) (SystemClock.uptimeMillis() % 12L);
                            String baseUrl;
                            if (uptimeMillis == 1) {
                                baseUrl = NativeStrings.resolveN(MainActivity.this);
                            } else if (uptimeMillis == 2) {
                                baseUrl = NativeStrings.resolveO(MainActivity.this);
                            } else if (uptimeMillis == 3) {
                                baseUrl = NativeStrings.resolveP(MainActivity.this);
                            } else if (uptimeMillis == 4) {
                                baseUrl = NativeStrings.resolveQ(MainActivity.this);
                            } else if (uptimeMillis == 5) {
                                baseUrl = NativeStrings.resolveR(MainActivity.this);
                            } else if (uptimeMillis == 6) {
                                baseUrl = NativeStrings.resolveS(MainActivity.this);
                            } else if (uptimeMillis == 7) {
                                baseUrl = NativeStrings.resolveT(MainActivity.this);
                            } else if (uptimeMillis == 8) {
                                baseUrl = NativeStrings.resolveU(MainActivity.this);
                            } else if (uptimeMillis == 9) {
                                baseUrl = NativeStrings.resolveV(MainActivity.this);
                            } else if (uptimeMillis == 10) {
                                baseUrl = NativeStrings.resolveW(MainActivity.this);
                            } else if (uptimeMillis == 11) {
                                baseUrl = NativeStrings.resolveX(MainActivity.this);
                            } else {
                                baseUrl = NativeStrings.resolveM(MainActivity.this);
                            }
                            try {
                                AppUtils2.downloadFile(baseUrl + str2, FontSetupActivity.getFontFile(MainActivity.this, str2));
                            } catch (Exception e) {
                                try {
                                    // A single retry uses the next source, (n + 1) % 12. For n =
                                    // 11 that wraps to 0 and resolveM. A second failure is ignored
                                    // and the file is still opened.
                                    AppUtils2.downloadFile(((uptimeMillis + 1) % 12 == 1 ? NativeStrings.resolveN(MainActivity.this) : (uptimeMillis + 1) % 12 == 2 ? NativeStrings.resolveO(MainActivity.this) : (uptimeMillis + 1) % 12 == 3 ? NativeStrings.resolveP(MainActivity.this) : (uptimeMillis + 1) % 12 == 4 ? NativeStrings.resolveQ(MainActivity.this) : (uptimeMillis + 1) % 12 == 5 ? NativeStrings.resolveR(MainActivity.this) : (uptimeMillis + 1) % 12 == 6 ? NativeStrings.resolveS(MainActivity.this) : (uptimeMillis + 1) % 12 == 7 ? NativeStrings.resolveT(MainActivity.this) : (uptimeMillis + 1) % 12 == 8 ? NativeStrings.resolveU(MainActivity.this) : (uptimeMillis + 1) % 12 == 9 ? NativeStrings.resolveV(MainActivity.this) : (uptimeMillis + 1) % 12 == 10 ? NativeStrings.resolveW(MainActivity.this) : (uptimeMillis + 1) % 12 == 11 ? NativeStrings.resolveX(MainActivity.this) : NativeStrings.resolveM(MainActivity.this)) + str2, FontSetupActivity.getFontFile(MainActivity.this, str2));
                                } catch (Exception unused) {
                                }
                            }
                        }
                        // Once askFlags bit 0x200000 is set, types 16 and 64 are opened in mode 8
                        // whatever mode was requested.
                        if ((MainActivity.askFlags & 0x200000) != 0) {
                            if (i4 == 16 || i4 == 64) {
                                MainActivity.this.openFileEntry(file, str, z2, i4 | i5, 8, null);
                                return;
                            }
                        }
                        MainActivity.this.openFileEntry(file, str, z2, i4 | i5, i2, null);
                    }
                }, this);
            }
        }
    }

    void openPlainFile(File file, StorageFile storageFile) {
        ProgressDialogs.dismissAll();
        if (storageFile != null) {
            // A readable local copy is used only if its length matches the stored size. Otherwise
            // SAF items go through a chooser and other remote items show a message.
            if (file.canRead() && file.length() == storageFile.size()) {
                AppUtils2.openFile(this, file);
                logSelectContent(file.getName(), file.length());
                // Saves the browser position for the current location before leaving it.
                dirPositions.put(currentItem, browser.getPosition());
                return;
            }
            if (storageFile.type() == StorageUris.TYPE_SAF) {
                SafFile2 safFile2 = (SafFile2) storageFile;
                AppUtils2.openWithChooser(this, safFile2.getUri());
                logSelectContent(safFile2.name(), safFile2.size());
                dirPositions.put(currentItem, browser.getPosition());
                return;
            }
            if (storageFile.type() > StorageUris.TYPE_SAF) {
                new MessageDialog(this, getString(StringIds.info), getString(StringIds.nofile4), false, false).showDialog();
                return;
            }
        } else if (file.canRead()) {
            AppUtils2.openFile(this, file);
            logSelectContent(file.getName(), file.length());
            dirPositions.put(currentItem, browser.getPosition());
            return;
        }
        Toast.makeText(this, StringIds.nofile3, 0).show();
    }

    void openWithSortOrder(final File file, final String str, final int i, final int i2) {
        int i3;
        // Bit 131072 forces sort byte 0xFF. Bit 32768 asks for the order, and bit 65536 derives it
        // from sortMode. Otherwise i2 is merged into the options unchanged.
        if ((fontIndex & 131072) != 0) {
            i3 = (-16777216) | i;
        } else if ((fontIndex & 32768) != 0) {
            String[] strArr = {getString(StringIds.random), getString(StringIds.basicsort), getString(StringIds.sort_name_dw), getString(StringIds.sort_date_up), getString(StringIds.sort_date_dw), getString(StringIds.sort_size_up), getString(StringIds.sort_size_dw), getString(StringIds.sort_ext_up), getString(StringIds.sort_ext_dw)};
            new ListDialog(this, getString(StringIds.selectsort2), strArr, -1) {
                @Override
                public void onChosen() {
                    // A negative position means nothing was chosen, so nothing is opened.
                    int position = this.selectedPosition;
                    if (position == 1) {
                        MainActivity.this.openFileInternal(file, str, false, false, i | i2, 1, false);
                    } else if (position >= 0) {
                        int sort;
                        if (position == 0) {
                            sort = -16777216;
                        } else if (position == 2) {
                            sort = 117440512;
                        } else {
                            // Positions 3 to 8 map to sort bytes 10 to 15, so position 3 gives
                            // 0x0A000000. Position 0 gives 0xFF and position 2 gives 7.
                            position += 7;
                            sort = position << 24;
                        }
                        MainActivity.this.openFileInternal(file, str, false, false, i | sort, 1, false);
                    }
                }
            }.show();
            return;
        } else if ((fontIndex & 65536) == 0) {
            i3 = i | i2;
        } else {
            int i4 = sortMode & 255;
            // sortMode 0, 1, 8 and 9 become 6, 7, 14 and 15, while 2 to 7 become 10 to 15.
            // Example: sortMode 3 gives sort byte 11, so i3 = i | 0x0B000000.
            if (!(i4 < 2 || i4 == 8 || i4 == 9)) {
                if (i4 < 10) {
                    i4 += 8;
                }
            } else {
                i4 += 6;
            }
            i3 = i | (i4 << 24);
        }
        // The sort-order path always opens with z false in mode 1.
        openFileInternal(file, str, false, false, i3, 1, false);
    }
}
