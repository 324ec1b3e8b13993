/*
 * Lets the user pick a folder, or a file whose extension is in a given list, by browsing local
 * folders through java.io.File and USB volumes through a document tree. onCreate reads the
 * launching intent's extras and picks a start folder; every navigation action then lists a folder
 * through listDirectory or openDocumentDirectory and refreshes the labels with updatePathUi.
 * Listings fill the static entries list, and each new FileRowAdapter copies it into
 * displayedItems, so an adapter must be built only after entries is filled. A chosen folder is
 * returned as extra "home" and a tapped file as extra "file", and any pause closes the screen
 * unless a tree-access request is pending.
 */
package my.download;

import my.dorvitra.FilesystemFragmentV21;
import my.dorvitra.RecentFiles;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import app.storage.FileFilter2;
import app.storage.SafFile2;
import app.storage.StorageFile;
import app.storage.UsbStorage;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import my.dorvitra.BrowserUtils;

/**
 * One instance is published in the static instance field while it is alive; visited folders are
 * kept in backStack for the back key.
 */
public class SelectDirActivity extends Activity {
    /**
     * Static, so it is shared by every instance; each listing clears and refills it, and the
     * adapter shows only its own snapshot of it.
     */
    private static final ArrayList<FileItem> entries = new ArrayList<>();
    private File currentDir;
    /**
     * Counts every regular file a listing filter sees, including rejected ones, for the status
     * line.
     */
    private int fileCount;
    /**
     * Split from the comma-separated "findfile" extra; while null the screen is a folder picker,
     * all files are filtered out and the confirm and cancel buttons stay visible.
     */
    private String[] filterNames;
    private String helpUrl;
    private String action;
    private boolean onlyWrite;
    /**
     * Set just before the tree-access picker is launched and cleared by its result, so that
     * onPause does not finish the screen while the system picker covers it.
     */
    private boolean awaitingPermission;
    private TextView pathView;
    private TextView statusView;
    ViewGroup adContainer;
    private View emptyView;
    private FilesystemFragmentV21.MyLinearLayoutManager layoutManager;
    private RecyclerView listView;
    /**
     * Static, so it survives between launches; a launch with the "last" extra starts here.
     */
    private static File lastDir;
    public static SelectDirActivity instance;
    /**
     * Folders left by navigation, newest last; the back key pops them.
     */
    private ArrayList<File> backStack = new ArrayList<>();
    private AdBannerController adView;
    /**
     * The adapter's copy of entries, also read by row clicks, so a later refill of entries does
     * not change rows already shown.
     */
    private ArrayList<FileItem> displayedItems = new ArrayList<>();

    // Lists a document-tree folder; files are counted and kept only when their extension is in filterNames.
    private void showEntries(StorageFile file, boolean requestDir) {
        // The count and visibility are reset first because the filter below increments fileCount
        // while listing.
        this.fileCount = 0;
        this.listView.setVisibility(View.VISIBLE);
        this.emptyView.setVisibility(View.GONE);
        // Unlike listDirectory, folders here are always accepted, with no hidden-folder check.
        List<StorageFile> files = file.listChildren(new FileFilter2() {
            @Override
            public boolean accept(String name, boolean isDir, boolean isFile) {
                if (isFile) {
                    SelectDirActivity.this.fileCount++;
                    if (SelectDirActivity.this.filterNames == null) {
                        return false;
                    }
                    String ext = AppUtils.getExtension(name);
                    for (String allow : SelectDirActivity.this.filterNames) {
                        if (allow.equals(ext)) {
                            return true;
                        }
                    }
                    return false;
                }
                return true;
            }
        });
        // With neither folders nor files, an adapter over the already cleared entries empties the
        // list; the empty view is not shown on this path.
        if (files.size() == 0 && this.fileCount == 0) {
            this.listView.setAdapter(new FileRowAdapter(this));
            return;
        }
        // A failing comparison leaves the children in listing order rather than aborting the
        // listing.
        try {
            Collections.sort(files, new Comparator<StorageFile>() {
                // Folders first, then by name.
                public int compareItems(StorageFile first, StorageFile second) {
                    if (first.isDirectory2() && !second.isDirectory2()) {
                        return -1;
                    }
                    if (!first.isDirectory2() && second.isDirectory2()) {
                        return 1;
                    }
                    return AppUtils.compareNames(first.name(), second.name());
                }

                @Override
                public int compare(StorageFile o1, StorageFile o2) {
                    return compareItems(o1, o2);
                }
            });
        } catch (Exception e) {
        }
        // Each document is turned into a File from its absolute path so the adapter and click
        // handling treat USB and local rows the same way.
        for (StorageFile item : files) {
            entries.add(new FileItem.HeaderItem(new File(item.getAbsolutePath()), null));
        }
        this.listView.setAdapter(new FileRowAdapter(this));
    }

    // Falls back to the usable parent folder, or else to external storage.
    private File validDirectory(File file) {
        // Example: an unreadable folder whose parent exists and is executable yields a toast
        // naming the folder and the parent is returned; a null folder yields a toast with "?" and
        // external storage.
        if (file == null || !file.canRead()) {
            String name = "?";
            if (file != null) {
                name = file.getName();
                File parent = file.getParentFile();
                if (parent != null && parent.exists() && parent.canExecute()) {
                    Toast.makeText(this, getString(StringIds.notexist).replace("{0}", name), Toast.LENGTH_LONG).show();
                    return parent;
                }
            }
            Toast.makeText(this, getString(StringIds.moveinitial).replace("{0}", name), Toast.LENGTH_LONG).show();
            return Environment.getExternalStorageDirectory();
        }
        return file;
    }

    // Returns the document root of the file's volume, or asks for tree access and returns null.
    private SafFile2 openStorageAccess(File file) {
        // A null tree URI returns null without showing any guide dialog.
        final Uri treeUri = StorageHelper2.fileToTreeUri(file);
        if (treeUri == null) {
            return null;
        }
        // When a persisted grant can be taken for the URI, the volume's document root is set up
        // and returned at once.
        if (StorageHelper2.takePersistedPermission(this, treeUri)) {
            return UsbStorage.initialize(this, treeUri);
        }
        // A guide dialog that is still showing is refreshed before the shared field is replaced by
        // a new one.
        if (MainActivity.actionDialog != null && MainActivity.actionDialog.guideDialog.isShowing()) {
            MainActivity.actionDialog.updateLayout();
        }
        // The guide image depends on whether the SDK level is below 30; whichever button is
        // pressed, the shared dialog field is cleared.
        MainActivity.actionDialog = new PermissionGuide(this, StringIds.writeperm, getString(StringIds.guide_needperm2).replace("{0}", file.getName()), Build.VERSION.SDK_INT < 30 ? DrawableIds.perm_guide1 : DrawableIds.perm_guide2, StringIds.needperm, StringIds.cnl, false) {
            @Override
            public void onCancelled() {
                MainActivity.actionDialog = null;
            }

            @Override
            public void onConfirmed() {
                MainActivity.actionDialog = null;
                // Set before launching the picker, so onPause keeps the activity; request code 44
                // is matched in onActivityResult.
                SelectDirActivity.this.awaitingPermission = true;
                StorageHelper2.requestTreeAccess(SelectDirActivity.this, treeUri, 44);
            }
        };
        MainActivity.actionDialog.updateLayout();
        return null;
    }

    /**
     * Navigation entry point that records the current folder on the back stack.
     */
    void openDirectory(File requiredDir) {
        listDirectory(requiredDir, true);
    }

    /**
     * A null folder re-lists currentDir unchanged, as onCreate does at startup; saveBack is false
     * for back-key and refresh listings so they do not push again.
     */
    void listDirectory(File requiredDir, boolean saveBack) {
        if (requiredDir != null) {
            // Re-listing the same folder pushes nothing, so refresh taps do not grow the stack.
            if (!requiredDir.equals(this.currentDir) && saveBack) {
                this.backStack.add(this.currentDir);
            }
            this.currentDir = requiredDir;
        }
        entries.clear();
        this.fileCount = 0;
        // listFiles returns null for an unreadable folder, which the check below treats as empty.
        File[] children = this.currentDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                if (file.isDirectory()) {
                    // Hidden dot-folders are listed only when bit 0x200000 of
                    // MainActivity.fileFilter is set.
                    return (MainActivity.fileFilter & 0x200000) != 0 || !file.getName().startsWith(".");
                }
                // Counted before the extension test, so with filterNames null every file is
                // counted yet none is listed.
                SelectDirActivity.this.fileCount++;
                if (SelectDirActivity.this.filterNames == null) {
                    return false;
                }
                String ext = AppUtils.getExtension(file.getName());
                for (String allow : SelectDirActivity.this.filterNames) {
                    if (allow.equals(ext)) {
                        return true;
                    }
                }
                return false;
            }
        });
        // Only when at least one child passed the filter is the list rebuilt and shown.
        if (children != null && children.length != 0) {
            this.listView.setVisibility(View.VISIBLE);
            this.emptyView.setVisibility(View.GONE);
            ArrayList<File> items = new ArrayList<>();
            for (int i = 0; i < children.length; i++) {
                items.add(children[i]);
            }
            try {
                Collections.sort(items, new Comparator<File>() {
                    // Folders first, then by name.
                    public int compareFiles(File first, File second) {
                        boolean firstDir = first.isDirectory();
                        boolean secondDir = second.isDirectory();
                        if (firstDir && !secondDir) {
                            return -1;
                        }
                        if (!firstDir && secondDir) {
                            return 1;
                        }
                        return AppUtils.compareNames(first.getName(), second.getName());
                    }

                    @Override
                    public int compare(File obj1, File obj2) {
                        return compareFiles(obj1, obj2);
                    }
                });
            } catch (Exception exe) {
            }
            // Every sorted child becomes a row with a null second argument.
            Iterator it = items.iterator();
            while (it.hasNext()) {
                entries.add(new FileItem.HeaderItem((File) it.next(), null));
            }
            this.listView.setAdapter(new FileRowAdapter(this));
            return;
        }
        // Nothing accepted: the list is hidden and the empty view shown.
        this.emptyView.setVisibility(View.VISIBLE);
        this.listView.setVisibility(View.GONE);
    }

    /**
     * Lists a USB-path folder through the document tree; requestDir decides whether the previous
     * folder is pushed.
     */
    void openDocumentDirectory(File dir, boolean requestDir) {
        // Computed before currentDir is overwritten, as both the push and showEntries need the old
        // comparison.
        boolean changed = !dir.equals(this.currentDir);
        if (changed && requestDir) {
            this.backStack.add(this.currentDir);
        }
        this.currentDir = dir;
        entries.clear();
        // A null root means access is not granted yet and a guide dialog may be on screen; the
        // cleared entries give an empty list until the grant arrives in onActivityResult.
        SafFile2 root = openStorageAccess(this.currentDir);
        if (root == null) {
            this.listView.setAdapter(new FileRowAdapter(this));
        } else {
            // When no document matches the current folder, the volume root is listed instead.
            SafFile2 target = UsbStorage.findDocument(this.currentDir, false);
            showEntries(target != null ? target : root, changed);
        }
    }

    /**
     * Removes every back-stack folder on a USB path, so the back key cannot reopen a volume
     * through the stack.
     */
    void pruneBackStack() {
        Iterator<File> iter = this.backStack.iterator();
        while (iter.hasNext()) {
            if (UsbStorage.isUsbPath(iter.next().getAbsolutePath())) {
                iter.remove();
            }
        }
    }

    public File getCurrentDirectory() {
        return this.currentDir;
    }

    void updatePathUi() {
        // initUsbRoot runs first when the primary storage path is unknown, since isUsbPath below
        // relies on it.
        String currentPath = this.currentDir.getAbsolutePath();
        if (MainActivity.primaryStoragePath == null) {
            MainActivity.initUsbRoot(this);
        }
        // USB folders are shown in their URI form rather than as a file path.
        if (UsbStorage.isUsbPath(currentPath)) {
            this.pathView.setText(UsbStorage.toUsbUri(this.currentDir));
        } else {
            this.pathView.setText(currentPath);
        }
        this.pathView.setSelected(true);
        if ((MainActivity.statusBarFlags & 0x10000000) != 0) {
            // Example: 12 files seen and 5 rows listed put "12" in place of {0} and "5" in place
            // of {1}; entries counts folders as well as accepted files.
            this.statusView.setText(getString(StringIds.statusf3).replace("{0}", String.valueOf(this.fileCount)).replace("{1}", String.valueOf(entries.size())));
        }
    }

    public void goHelp(View v) {
        // Without a "help" extra the built-in guide address is opened.
        String url = this.helpUrl;
        if (url == null) {
            url = "https://help.example/guide";
        }
        BrowserUtils.openUrl(this, url);
    }

    public void goParent(View v) {
        File file;
        // A USB folder goes up inside the document tree; if the volume has no document root, the
        // home folder is opened instead.
        if (UsbStorage.isUsbPath(this.currentDir.getAbsolutePath())) {
            if (UsbStorage.getRoot() != null) {
                SafFile2 d = UsbStorage.findDocument(this.currentDir, false);
                // At the volume root, or when no document matches, nothing is relisted and only
                // the labels are refreshed.
                if (d != null && d != UsbStorage.getRoot()) {
                    entries.clear();
                    // currentDir moves to the File parent while the parent document is listed, and
                    // no back-stack entry is added on this path.
                    this.currentDir = this.currentDir.getParentFile();
                    showEntries(d.getParent2(), true);
                    updatePathUi();
                    return;
                }
            } else {
                file = MainActivity.homeDir;
                openDirectory(file);
            }
        } else {
            file = this.currentDir.getParentFile();
            // An unreadable parent, or in write mode an unwritable one, shows a toast and stays
            // put.
            if (file == null || !file.canRead()) {
                Toast.makeText(this, getString(StringIds.notexist).replace("{0}", file == null ? "?" : file.getName()), Toast.LENGTH_LONG).show();
                return;
            } else if (this.onlyWrite && !file.canWrite()) {
                Toast.makeText(this, getString(StringIds.notexist).replace("{0}", file.getName()), Toast.LENGTH_LONG).show();
                return;
            }
            openDirectory(file);
        }
        updatePathUi();
    }

    public void goRoot(View v) {
        // Always goes to external storage, pushing the current folder on the back stack.
        openDirectory(Environment.getExternalStorageDirectory());
        updatePathUi();
    }

    public void goSDcard(View v) {
        // The volume list is re-read on every tap, so newly attached volumes appear.
        NdriveLauncher.files = StorageHelper2.getStorageRoots(this);
        if (NdriveLauncher.files == null || NdriveLauncher.files.size() == 0) {
            Toast.makeText(this, getText(StringIds.nosdcard), Toast.LENGTH_LONG).show();
            return;
        }
        // A single volume is opened directly without a dialog, through the tree for USB and
        // validDirectory otherwise.
        if (NdriveLauncher.files.size() == 1) {
            File targetRoot = (File) NdriveLauncher.files.get(0);
            if (UsbStorage.isUsbPath(targetRoot.getAbsolutePath())) {
                openDocumentDirectory(targetRoot, true);
            } else {
                openDirectory(validDirectory((File) NdriveLauncher.files.get(0)));
            }
            updatePathUi();
            return;
        }
        final String[] names = StorageHelper2.getVolumeDescriptions(this, NdriveLauncher.files);
        // Parallel to names: marks which rows are USB volumes so the dialog callback picks the
        // right opening path.
        final boolean[] usbItems = new boolean[names.length];
        for (int i = 0; i < names.length; i++) {
            File volumeRoot = (File) NdriveLauncher.files.get(i);
            if (UsbStorage.isUsbPath(volumeRoot.getAbsolutePath())) {
                usbItems[i] = true;
                // Example: a USB row described "X" whose label is "data" reads "X\tUSB OTG: DATA";
                // other rows become folder name, tab, description.
                names[i] = names[i] + "\tUSB OTG";
                String label = StorageHelper2.getUsbLabel(volumeRoot.getName());
                if (label != null) {
                    names[i] = names[i] + ": " + label.toUpperCase();
                }
            } else {
                names[i] = volumeRoot.getName() + "\t" + names[i];
                usbItems[i] = false;
            }
        }
        UsbStorage.session = new ListDialog(this, getString(StringIds.selectpath), names, -1, null, false, true) {
            @Override
            public void onChosen() {
                // The volume list may have changed while the dialog was open.
                if (names.length != NdriveLauncher.files.size()) {
                    return;
                }
                // A position past the end of the current volume list is ignored.
                if (this.selectedPosition >= NdriveLauncher.files.size()) {
                    return;
                }
                if (usbItems[this.selectedPosition]) {
                    SelectDirActivity.this.openDocumentDirectory((File) NdriveLauncher.files.get(this.selectedPosition), true);
                } else {
                    SelectDirActivity.this.openDirectory(SelectDirActivity.this.validDirectory((File) NdriveLauncher.files.get(this.selectedPosition)));
                }
                SelectDirActivity.this.updatePathUi();
            }
        };
        UsbStorage.session.show();
    }

    @Override
    public void onActivityResult(int requestCode, int result, Intent intent) {
        super.onActivityResult(requestCode, result, intent);
        // Request code 44 is the tree-access request launched from the permission guide.
        if (requestCode == 44) {
            this.awaitingPermission = false;
            if (MainActivity.actionDialog != null && MainActivity.actionDialog.guideDialog.isShowing()) {
                MainActivity.actionDialog.updateLayout();
            }
            // -1 is Activity.RESULT_OK; a cancelled picker or one with no URI changes nothing
            // beyond clearing the flag.
            if (intent != null && result == -1) {
                Uri treeUri = intent.getData();
                if (treeUri == null) {
                    return;
                }
                if (StorageHelper2.takePersistedPermission(this, treeUri)) {
                    // Lists the newly granted volume root; currentDir and the path label are left
                    // as they were.
                    showEntries(UsbStorage.initialize(this, treeUri), true);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        try {
            // A saved state means the process may have been recreated, so shared app state and
            // settings are loaded again before they are read below.
            if (savedInstanceState != null) {
                MainActivity.initActivity(this);
                MainActivity.loadSettings(getSharedPreferences("guelga-pref", MODE_PRIVATE));
            }
            AppUtils.applyTheme(this, false);
            if (MainActivity.fullscreenMode > 0) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            setContentView(LayoutIds.dirlayout);
            this.listView = (RecyclerView) findViewById(ViewIds.list);
            this.layoutManager = new FilesystemFragmentV21.MyLinearLayoutManager(this);
            this.listView.setLayoutManager(this.layoutManager);
            BrowserUtils.styleScrollbar(this.listView);
            this.pathView = (TextView) findViewById(ViewIds.currpath_name2);
            this.statusView = (TextView) findViewById(ViewIds.bottomstatus);
            // The status line stays only when this flag bit is set, matching the check in
            // updatePathUi.
            if ((MainActivity.statusBarFlags & 0x10000000) == 0) {
                this.statusView.setVisibility(View.GONE);
            }
            if ((MainActivity.themeFlags & 65280) == 256) {
                this.pathView.setBackgroundResource(DrawableIds.yellowb_w);
            }
            this.pathView.setSelected(true);
            this.emptyView = findViewById(ViewIds.nocontent);
            Intent intent = getIntent();
            String filter = intent.getStringExtra("findfile");
            if (filter != null) {
                this.filterNames = filter.split(",");
            }
            String title = intent.getStringExtra("title");
            if (title != null) {
                ((TextView) findViewById(ViewIds.currpath_title)).setText(title);
            }
            this.helpUrl = intent.getStringExtra("help");
            this.action = intent.getStringExtra("action");
            this.onlyWrite = intent.getBooleanExtra("onlywrite", false);
            // Start folder: "search" uses home; otherwise a "file" extra wins, then "last" with
            // lastDir (or home when none), then home, each stored in lastDir.
            if ("search".equals(this.action)) {
                this.currentDir = MainActivity.homeDir;
            } else {
                String path = intent.getStringExtra("file");
                if (path != null) {
                    this.currentDir = new File(path);
                    lastDir = this.currentDir;
                } else if (intent.getBooleanExtra("last", false)) {
                    if (lastDir != null) {
                        this.currentDir = lastDir;
                    } else {
                        lastDir = MainActivity.homeDir;
                        this.currentDir = MainActivity.homeDir;
                    }
                } else {
                    lastDir = MainActivity.homeDir;
                    this.currentDir = MainActivity.homeDir;
                }
                // In write mode an unwritable start folder is replaced by external storage.
                if (this.onlyWrite && !this.currentDir.canWrite()) {
                    lastDir = Environment.getExternalStorageDirectory();
                    this.currentDir = lastDir;
                }
            }
            if (intent.getBooleanExtra("no-sd", false)) {
                findViewById(ViewIds.gosdcard).setVisibility(View.GONE);
            }
            View btnAction = findViewById(ViewIds.bg30);
            View btnCancel = findViewById(ViewIds.bg50);
            // In file mode a file is chosen by tapping its row, so the confirm and cancel buttons
            // are hidden.
            if (this.filterNames != null) {
                btnAction.setVisibility(View.GONE);
                btnCancel.setVisibility(View.GONE);
            } else {
                btnAction.setBackgroundResource(AppUtils.getMainButtonRes());
                AppUtils.setTextColorAlt((TextView) btnAction);
                btnAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String path = SelectDirActivity.this.currentDir.getAbsolutePath();
                        // Outside the "search" action a USB folder cannot be returned, since the
                        // result is a plain path.
                        if (!"search".equals(SelectDirActivity.this.action) && UsbStorage.isUsbPath(path)) {
                            Context context = SelectDirActivity.this;
                            Toast.makeText(context, context.getString(StringIds.notexist).replace("{0}", "USB"), Toast.LENGTH_LONG).show();
                            return;
                        }
                        if (SelectDirActivity.this.onlyWrite && !SelectDirActivity.this.currentDir.canWrite()) {
                            Context context = SelectDirActivity.this;
                            Toast.makeText(context, context.getString(StringIds.notexist).replace("{0}", SelectDirActivity.this.currentDir.getName()), Toast.LENGTH_LONG).show();
                            return;
                        }
                        SelectDirActivity.lastDir = SelectDirActivity.this.currentDir;
                        Intent i = new Intent();
                        // The result carries all of the launching intent's extras plus the chosen
                        // path under "home".
                        i.putExtras(SelectDirActivity.this.getIntent());
                        i.putExtra("home", path);
                        SelectDirActivity.this.setResult(RESULT_OK, i);
                        SelectDirActivity.this.finish();
                    }
                });
                btnCancel.setBackgroundResource(AppUtils.getMainButtonRes());
                AppUtils.setTextColorAlt((TextView) btnCancel);
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SelectDirActivity.this.finish();
                    }
                });
            }
            // A failure reading the volume list is ignored so the picker still opens.
            try {
                NdriveLauncher.files = StorageHelper2.getStorageRoots(this);
            } catch (Exception exe) {
            }
            // Null lists the start folder chosen above without pushing it on the back stack.
            openDirectory(null);
            if (MainActivity.adMode == 1) {
                this.adContainer = (ViewGroup) findViewById(ViewIds.adbox);
                this.adContainer.setVisibility(View.VISIBLE);
            }
        } catch (OutOfMemoryError exe2) {
            // Out-of-memory errors get their own message; any other failure during setup shows the
            // general error dialog.
            AppUtils.showSendErrorDialog(this, AppUtils.stackTraceToString(exe2), StringIds.oom);
        } catch (Throwable exe3) {
            AppUtils.showSendErrorDialog(this, AppUtils.stackTraceToString(exe3), StringIds.errormail_title);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The banner's refresh is stopped before the static instance reference is dropped.
        if (this.adView != null) {
            this.adView.stopRefresh();
            this.adView = null;
        }
        instance = null;
        System.gc();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // In back-key mode 2 the back key walks through the visited folders before closing.
            if ((MainActivity.backspaceMode & 15) != 1 && (MainActivity.backspaceMode & 15) == 2 && this.backStack.size() != 0) {
                // Popping a folder equal to the current one with nothing left behind falls through
                // and closes the screen, e.g. stack [A] while in A.
                File backDir = this.backStack.remove(this.backStack.size() - 1);
                if (this.backStack.size() != 0 || !backDir.equals(this.currentDir)) {
                    // USB folders are reopened through the tree without pushing, matching how they
                    // were opened.
                    if (UsbStorage.isUsbPath(backDir.getAbsolutePath())) {
                        openDocumentDirectory(backDir, false);
                    } else {
                        listDirectory(backDir, false);
                    }
                    updatePathUi();
                    return true;
                }
            }
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Any pause closes the picker except while the tree-access picker is pending.
        if (!this.awaitingPermission) {
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ActivityTracker.onActivityOpened(this);
        // Value 4 locks the orientation the screen has now; any other value is applied as
        // requested.
        if (MainActivity.orientation != 4) {
            setRequestedOrientation(MainActivity.orientation);
        } else {
            AppUtils.lockCurrentOrientation(this);
        }
        AppUtils.applyWindowBrightness(getWindow(), MainActivity.lastTab);
        updatePathUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        ActivityTracker.onActivityFinished(this);
    }

    @Override
    public void onWindowFocusChanged(boolean has_focus) {
        // A banner starts on gaining focus and is stopped and dropped on losing it.
        if (has_focus) {
            startAd();
            return;
        }
        if (this.adView != null) {
            this.adView.stopRefresh();
            this.adView = null;
        }
    }

    public void refresh2(View view) {
        NdriveLauncher.files = StorageHelper2.getStorageRoots(this);
        // A USB folder without a document root returns home; one with a root is reopened through
        // the tree without a push.
        if (UsbStorage.isUsbPath(this.currentDir.getAbsolutePath())) {
            if (UsbStorage.getRoot() == null) {
                openDirectory(MainActivity.homeDir);
            } else {
                openDocumentDirectory(this.currentDir, false);
            }
        } else {
            // Local folders go through validDirectory, so a folder that became unreadable falls
            // back to its parent or external storage.
            listDirectory(validDirectory(this.currentDir), false);
        }
        updatePathUi();
    }

    public void startAd() {
        // Any running banner is stopped first so that two never refresh at once.
        if (this.adView != null) {
            this.adView.stopRefresh();
        }
        // adContainer is only looked up in onCreate under this same condition.
        if (MainActivity.adMode == 1) {
            this.adView = AdBannerController.createFixedBanner(this.adContainer, this);
            this.adView.flushPending();
        }
    }

    private class FileViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView nameView;

        public FileViewHolder(View v, ImageView iv, TextView nv) {
            super(v);
            this.iconView = iv;
            this.nameView = nv;
        }
    }

    private class FileRowAdapter extends RecyclerView.Adapter<FileViewHolder> {
        @Override
        public void onBindViewHolder(FileViewHolder holder, int position) {
            bindItem(holder, position);
        }

        @Override
        public int getItemCount() {
            return SelectDirActivity.this.displayedItems.size();
        }

        FileRowAdapter(Context context) {
            // Takes a snapshot of the static entries at construction, so rows reflect the listing
            // just built.
            SelectDirActivity.this.displayedItems.clear();
            SelectDirActivity.this.displayedItems.addAll(SelectDirActivity.entries);
        }

        @Override
        public FileViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            View convertView = SelectDirActivity.this.getLayoutInflater().inflate(LayoutIds.file_row5, parent, false);
            TextView nameView = (TextView) convertView.findViewById(ViewIds.fileno);
            ImageView iconView = (ImageView) convertView.findViewById(ViewIds.icon);
            return new FileViewHolder(convertView, iconView, nameView);
        }

        public void bindItem(FileViewHolder viewHolder, final int position) {
            // Guards against a position beyond the snapshot.
            if (position >= getItemCount()) {
                return;
            }
            BrowserUtils.setViewHeight(viewHolder.itemView, SelectDirActivity.this.getResources().getDimension(DimenResources.maru_row_height3));
            BrowserUtils.setEllipsizeMode(viewHolder.nameView, false);
            File file = SelectDirActivity.this.displayedItems.get(position).get();
            if ((MainActivity.themeFlags & 65280) == 256) {
                viewHolder.itemView.setBackgroundResource(DrawableIds.dialog_list_selector_w);
                // Only in file mode do regular files get a type icon; folders, and every row in
                // folder mode, get the folder icon.
                if (SelectDirActivity.this.filterNames == null || !file.isFile()) {
                    viewHolder.iconView.setImageBitmap(IconBitmapCache.getGreyFolderIcon(SelectDirActivity.this));
                } else {
                    RecentFiles.setFileIcon(SelectDirActivity.this, viewHolder.iconView, file.getName(), 0);
                }
                viewHolder.nameView.setTextColor(-12632257);
            } else {
                viewHolder.itemView.setBackgroundResource(DrawableIds.dialog_list_selector);
                if (SelectDirActivity.this.filterNames == null || !file.isFile()) {
                    viewHolder.iconView.setImageBitmap(ResourceBitmaps.getFolderIcon(SelectDirActivity.this));
                } else {
                    RecentFiles.setFileIcon(SelectDirActivity.this, viewHolder.iconView, file.getName(), 0);
                }
                viewHolder.nameView.setTextColor(-4144960);
            }
            viewHolder.nameView.setText(file.getName());
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the row again at click time from displayedItems using the position
                    // captured when it was bound.
                    File tapped = SelectDirActivity.this.displayedItems.get(position).get();
                    // In file mode a tapped file ends the picker, returning the File and
                    // remembering its parent folder for "last".
                    if (SelectDirActivity.this.filterNames != null && tapped.isFile()) {
                        SelectDirActivity.lastDir = tapped.getParentFile();
                        Intent intent = new Intent();
                        intent.putExtra("file", tapped);
                        SelectDirActivity.this.setResult(RESULT_OK, intent);
                        SelectDirActivity.this.finish();
                        return;
                    }
                    // USB paths open through the document tree, or home when the volume has no
                    // document root.
                    if (UsbStorage.isUsbPath(tapped.getAbsolutePath())) {
                        if (UsbStorage.getRoot() == null) {
                            SelectDirActivity.this.openDirectory(MainActivity.homeDir);
                        } else {
                            SelectDirActivity.this.openDocumentDirectory(tapped, true);
                        }
                    } else if (tapped.canRead()) {
                        // Write mode refuses to enter a readable but unwritable folder.
                        if (SelectDirActivity.this.onlyWrite && !tapped.canWrite()) {
                            Context context = SelectDirActivity.this;
                            Toast.makeText(context, context.getString(StringIds.notexist).replace("{0}", tapped.getName()), Toast.LENGTH_LONG).show();
                            return;
                        }
                        SelectDirActivity.this.openDirectory(tapped);
                    } else {
                        Context context = SelectDirActivity.this;
                        Toast.makeText(context, context.getString(StringIds.notexist).replace("{0}", tapped.getName()), Toast.LENGTH_LONG).show();
                    }
                    // Runs after every branch that stays on screen, including those that only
                    // showed a toast.
                    SelectDirActivity.this.updatePathUi();
                }
            });
        }
    }
}
