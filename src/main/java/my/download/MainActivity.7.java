package my.download;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import app.storage.Location;
import app.storage.SafFile2;
import app.storage.StorageFile;
import app.storage.StorageUris;
import app.storage.UsbStorage;
import app.storage.VirtualEntry;

import my.dorvitra.ext.AppInfo;
import my.dorvitra.ext.FloatingActionsMenu;
import my.onedrive.AddWebDavActivity;
import my.onedrive.DavResource;
import my.onedrive.DriveFile;
import my.onedrive.DropboxFile;
import my.onedrive.FtpRemoteFile;
import my.onedrive.OneDriveFile;
import my.onedrive.RemoteFile;
import my.onedrive.SmbFile;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Main screen of the file browser. Most state is static so fragments and helper classes can read
 * it without holding this activity.
 */
public class MainActivity extends FragmentActivity {
    static boolean launched;
    static ViewPager viewPager;
    static String startPath;
    private static View dialogView;
    static Location currentItem;
    public static int selectedCount;
    static int showStartEnd;
    static int sortMode;
    public static int dirCount;
    static String lastFiles;
    static File homeDir;
    static PanelController panelController;
    public static int expandMode;
    static int viewFlags;
    static LayoutInflater inflater;
    public static int themeFlags;
    static int stateFlags;
    public static int menuVersion = 1;
    static int layoutFlags;
    static int sortFlags;
    static boolean firstRun;
    static boolean tabletMode;
    static boolean darkMode;
    static int filterFlags;
    static Intent pendingIntent;
    static boolean hasFilesTab;
    static boolean hasSearchTab;
    static int iconSize;
    static boolean cutMode;
    static BrowserFragment browser;
    static RecentFragment recentFragment;
    static SearchFragment searchFragment;
    public static int prefFlags;
    static String lastQuery;
    public static int actionFlags;
    public static String remoteInfo;
    public static String cacheDirPath;
    public static String downloadDirPath;
    static int backupVersion = 3;
    boolean resumed;
    String currentTitle;
    boolean busy;
    private SlidingTabLayout tabLayout;
    FloatingActionsMenu fabMenu;
    int selectedIndex;
    private int tabCount;
    private int tabIndex;
    View rootView;
    ViewGroup shortcutContainer;
    DrawerHelper drawerHelper;
    boolean busy2;
    boolean busy3;
    boolean dirty;
    boolean refreshing;
    View anchorView;
    private HashMap appTargets = new HashMap<>();
    Handler handler = new Handler();

    /**
     * Returns false only when the location does not exist. True means the open was queued on a
     * background thread, not that it succeeded.
     */
    static boolean openEntry(final Location name) {
        boolean isFile = false;
        if (name.type() == StorageUris.FILE) {
            isFile = true;
        }
        // Local files are checked with File.exists and every other location with
        // StorageFile.exists.
        if (!(isFile && ((File) name).exists()) && (isFile || !((StorageFile) name).exists())) {
            return false;
        }
        final boolean isLocalFile = isFile;
        AppUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                if (isLocalFile) {
                    browser.openDirectory((File) name, false, 400);
                } else {
                    StorageFile storageFile = (StorageFile) name;
                    // Non-file storage is opened only for types above FILE_MAX. Other types are
                    // accepted but do nothing here.
                    if (storageFile.type() > StorageUris.FILE_MAX) browser.openStorageFile(storageFile, false, false, true);
                }
            }
        }, null);
        return true;
    }

    /**
     * Goes up one level, or shows the slide menu when dir is already a storage root. The root is
     * the first entry of NdriveLauncher.files that prefixes the path, else external storage.
     * Example: root "/storage/emulated/0" and dir "/storage/emulated/0/Download" opens the root.
     */
    private void openStorageFolder(File dir) {
        String name = Environment.getExternalStorageDirectory().getAbsolutePath();
        final String path = dir.getAbsolutePath();
        String newTitle = name;
        if (NdriveLauncher.files != null && NdriveLauncher.files.size() > 0) {
            for (File f : (List<File>) NdriveLauncher.files) {
                if (!path.startsWith(f.getAbsolutePath())) continue;
                newTitle = f.getAbsolutePath();
                break;
            }
        }
        if (path.length() > newTitle.length()) {
            AppUtils.runInBackground(new Runnable() {
                @Override
                public void run() {
                    browser.openDirectory(new File(path).getParentFile(), false, 400);
                }
            }, this);
        } else {
            showSlideMenu();
        }
    }

    void runMoveTask(File names, File archiveFile) {
        AppUtils.runInBackground(() -> openProtectedFile(names, archiveFile), this);
    }

    public void showProgress(String title, boolean result, int max) {
        AppUtils.showWaitingDialog(this, new AutosyncShowListener(this, title, max, result));
    }

    void addAppShortcut(AppInfo info) {
        Bitmap bm = ArchiveLoader.loadAppIcon(this, info.pkg, getThumbnailHeight());
        // A false return means the shortcut already exists, and the icon is not stored.
        if (ArchiveLoader.addShortcut(info.name, "app://" + info.pkg)) {
            appTargets.put(info.pkg, bm);
            refreshShortcuts();
            // Duration 0 is Toast.LENGTH_SHORT.
            Toast.makeText(this, getString(StringIds.addotherapp2).replace("{0}", info.name), 0).show();
            showProtectionGuide();
        } else {
            new MessageDialog(this, getString(StringIds.warning), getString(StringIds.alreadyadded).replace("{0}", info.name), false, false).showDialog();
        }
    }

    /**
     * Shows at most one dialog per call. Until bit 0x800000 is set, the guide is shown. After
     * that, FTP locations and WebDAV locations that are not secure get a warning.
     */
    void showProtectionGuide() {
        MessageDialog msg = null;
        if ((stateFlags & 0x800000) == 0) {
            msg = new MessageDialog(this, getString(StringIds.guide), getString(StringIds.moveguide), null, false, false, true, null, false) {
                @Override
                public void onPositive() {
                    // The bit is set, and saved, only when the dialog reports isDoNotShowAgain()
                    // as false.
                    if (!isDoNotShowAgain()) {
                        stateFlags |= 0x800000;
                        saveSettings(MainActivity.this);
                    }
                }
            };
        } else if (currentItem.type() == StorageUris.FTP) {
            msg = new MessageDialog(this, getString(StringIds.unprotected), AppUtils.styleHashText(getString(StringIds.unprotected2).replace("{0}", "FTP").replace("{1}", "SFTP")), false, false);
        } else if (currentItem.type() == StorageUris.WEBDAV) {  
            if (((DavResource) currentItem).isSecure());
            else msg = new MessageDialog(this, getString(StringIds.unprotected), AppUtils.styleHashText(getString(StringIds.unprotected2).replace("{0}", "WebDAV with http").replace("{1}", "WebDAV with https")), false, false);
        }
        if (msg != null) {
            msg.showDialog();
        }

    }

    void checkConnectivity() {
        // busy3 holds the last load result. The load is retried while it is false, or while
        // lastFiles is set and the cache is still empty.
        if (busy3 == false || lastFiles != null && ReadStateCache.getReadStateCount() == 0) {
            busy3 = ReadStateCache.loadReadStates(this);
        }
    }

    /**
     * Rebuilds the shortcut row from remoteInfo, which holds one "name\tlocation" entry per line.
     */
    void refreshShortcuts() {
        // Walks backwards so removing a child does not shift children not yet visited. dialogView
        // is always kept.
        for (int i = shortcutContainer.getChildCount() - 1; i >= 0; i--) {
            View child = shortcutContainer.getChildAt(i);
            if (child != dialogView) {
                shortcutContainer.removeView(child);
            }
        }
        String imported = remoteInfo;
        if (imported != null) {
            Resources res = getResources();
            int w = res.getDimensionPixelSize(DimenResources.maru_storage_icon_w);
            int h = res.getDimensionPixelSize(DimenResources.maru_storage_icon_h);
            float size = res.getDimensionPixelSize(DimenResources.maru_icon_text_size);
            String[] strItem = imported.split("\n");
            ArrayList<String> removeItem = new ArrayList<>();
            ArrayList<String> removeName = new ArrayList<>();
            for (int i = 0; i < strItem.length; i++) {
                String[] info = strItem[i].split("\t");
                // Lines with fewer than two fields are skipped and count as neither added nor
                // failed.
                if (info.length >= 2) {
                    Location location = ArchiveLoader.parseLocation(info[1], this);
                    boolean ok = addFileButton(location, info[0], res, w, h, size, i, strItem.length);
                    if (ok) {
                        removeItem.add(strItem[i]);
                    } else {
                        removeName.add(info[0]);
                    }
                }
            }
            // remoteInfo is rewritten and saved only when some entry failed. It then keeps only
            // the entries that were added, so skipped lines are dropped as well. Example:
            // "A\t/x\nB\t/y" with B failing becomes "A\t/x". It becomes null when none were added.
            if (removeName.size() > 0) {
                final StringBuilder sb = new StringBuilder();
                if (removeItem.size() > 0) {
                    for (String item : removeItem) {
                        sb.append('\n');
                        sb.append(item);
                    }
                    // substring(1) drops the leading '\n' added before the first item.
                    remoteInfo = sb.substring(1);
                } else {
                    remoteInfo = null;
                }
                saveSettings(this);
                sb.setLength(0);
                for (String name : removeName) {
                    sb.append('\n');
                    sb.append(name);
                }
                new MessageDialog(this, getString(StringIds.warning), AppUtils.toStyledText(getString(StringIds.shortcutnotadd) + "\n\n" + sb.substring(1)), getString(StringIds.ook), getString(StringIds.info)) {
                    @Override
                    public void onNegative() {
                        // The help page opens only when the dialog reports dismissed.
                        if (dismissed) {
                            AppUtils2.openUrl(MainActivity.this, "https://blog.example/shortcut-help");
                        }
                    }
                }.showDialog();
            }
        }
    }

    private ConnectivityManager connectivityManager;
    private BroadcastReceiver networkReceiver;
    private boolean paused;

    /**
     * Safe to call again: the earlier receiver is unregistered first, so only one receiver is
     * live.
     */
    void registerNetworkReceiver() {
        BroadcastReceiver oldReceiver = networkReceiver;
        if (oldReceiver != null) {
            try {
                // unregisterReceiver throws if the receiver is no longer registered, which is
                // expected here.
                unregisterReceiver(oldReceiver);
            } catch (Exception e) {
                // not registered any more
            }
        }
        connectivityManager = (ConnectivityManager) getSystemService("connectivity");
        // Reads the current state once, because the receiver only reports later changes.
        updateNetworkState(false);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                    updateNetworkState(true);
                }
            }
        };
        networkReceiver = receiver;
        // From API 34 a runtime receiver takes an export flag. NOT_EXPORTED keeps other apps from
        // sending to it.
        if (Build.VERSION.SDK_INT > 33) {
            registerReceiver(receiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        }
    }

    /**
     * The activity finishes at once and the launcher intent starts 300 ms later. main is kept in
     * the static pendingIntent so it outlives this instance, and it also decides whether
     * "force-launch" is added.
     */
    void restartApp(final Intent main) {
        pendingIntent = main;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent it = getBaseContext().getPackageManager()
                        .getLaunchIntentForPackage("my.dorvitra");

                it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                if (main != null) it.putExtra("force-launch", true);
                startActivity(it);
            }
        }, 300);

        finish();
    }

    void runBackupTask(File dest, String appPos, int pos) {
        AppUtils.showWaitingDialog(this, new BackgroundTaskListener(this, dest, pos, appPos));
    }

    /**
     * A null warn means the backup could not be read and offers a retry. iStore[1] is the backup
     * format version and iStore[0] is shown as "AOS". k picks the restore kind: 0 to 4, and any
     * other value means everything.
     */
    void showRestoreDialog(String name, final File f, String warn, final int[] iStore, final int k) {
        final boolean backupOnNDrive = f.getName().equals(BackupHelper.backupFileName);
        if (warn == null) {
            warn = getString(StringIds.restore_fail);
            if (!backupOnNDrive) {
                warn += " " + getString(StringIds.tokeninvalid2);
            }
            MessageDialog msg = new MessageDialog(this, getString(backupOnNDrive ? StringIds.restore : StringIds.remoterestore), warn, getString(StringIds.retry)) {
                @Override
                public void onPositive() {
                    showBackupMenu();
                }
            };
            msg.showDialog();

        } else if (backupVersion < iStore[1]) {
            MessageDialog msg = new MessageDialog(this, getString(backupOnNDrive ? StringIds.restore : StringIds.remoterestore), getString(StringIds.restore_fail4)
                    .replace("{0}", String.valueOf(iStore[1])).replace("{1}", String.valueOf(backupVersion)), getString(StringIds.ook), false, false);
            msg.showDialog();
        } else {
            String type = getString(k == 0 ? StringIds.restore_settings : k == 1 ? StringIds.restore_history
                    : k == 2 ? StringIds.restore_history2 : k == 3 ? StringIds.restore_history3 : k == 4 ? StringIds.restore_history4 : StringIds.restore_all);
            MessageDialog msg = new ActionDialog(this, this, name, AppUtils.toStyledText(getString(StringIds.restorestart) + "\n\n" +

                    getString(StringIds.backtype) + ": " + type + "\n" + getString(StringIds.backuver) + ": " + iStore[1] + ".0\n" + "AOS: " + iStore[0] +
                    "\n" + warn), getString(StringIds.execute), false, false, true, null, false, (prefFlags & 0xff00)
                    , f, k, backupOnNDrive, iStore, name);
            msg.setMessage(getString(StringIds.restoresdcard), false);
            msg.showDialog();
        }
    }

    /**
     * Returns a directory to show. That is the input when readable, otherwise a fallback, or null
     * for a USB path with no matching document. Toasts go through runOnUiThread so this can run
     * off the main thread.
     */
    File resolveReadableDir(File files) {
        if (files != null && files.canRead());
        else if (files != null) {
            final String itemPath = files.getAbsolutePath();
            // An unreadable directory is kept when it prefixes the external storage path, such as
            // the storage root itself.
            if (files.isDirectory() && Environment.getExternalStorageDirectory().getAbsolutePath().indexOf(itemPath) == 0);
            else if (UsbStorage.isUsbPath(itemPath)) {
                if (UsbStorage.findDocument(files, false) == null) {
                    files = null;
                }
            } else {
                final String itemName = files.getName();
                files = files.getParentFile();
                // The parent is used only when it is readable and dirty is false. Otherwise the
                // home directory is used.
                if (files != null && files.canRead() && !dirty) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MainActivity.this, getString(StringIds.notexist).replace("{0}", itemName), 1).show();
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MainActivity.this, getString(StringIds.moveinitial).replace("{0}", itemName), 1).show();
                        }
                    });
                    files = homeDir;
                }
            }
        } else {
            final String itemName = "?";
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MainActivity.this, getString(StringIds.moveinitial).replace("{0}", itemName), 1).show();
                }
            });
            files = homeDir;
        }
        return files;
    }

    /**
     * pos is passed through to the copy or move steps. Tab 0 uses the browser selection, a map of
     * Integer to File, and tab 2 uses the search results.
     */
    void runPasteAction(final int pos) {
        if (hasFilesTab && viewPager.getCurrentItem() == 0) {
            final HashMap map = browser.getSelection();
            if (map.size() > 0) {
                // A remote destination goes through the move confirmation with every selected
                // entry resolved.
                if (currentItem.type() > StorageUris.FILE_MAX) {
                    List ls = new ArrayList();
                    List lss = new ArrayList();
                    for (Map.Entry en : (Set<Map.Entry>) map.entrySet()) {
                        File k = (File) en.getValue();
                        ls.add((Integer) en.getKey());
                        lss.add(ArchiveLoader.resolveEntry(this, k.getAbsolutePath(), k.isDirectory()));
                    }
                    CharSets.showMoveConfirm(ls, lss, this, pos, null);
                } else {
                    // Below API 30, writing to external storage first needs a write permission
                    // check. That check uses the first selected file.
                    if (Build.VERSION.SDK_INT < 30 && StorageHelper2.isOnExternalStorage(((File) currentItem).getAbsolutePath())) {
                        File firstFile = (File) ((Map.Entry) map.entrySet().iterator().next()).getValue();
                        Map.Entry firstItem = (Map.Entry) map.entrySet().iterator().next();
                        StorageHelper2.checkWritePermission(firstFile, this, pos, new ImportCallback(this, map, pos, firstItem));
                    } else {
                        startCopyFromMap(false, map, pos);
                    }
                }
            }
        } else if (hasSearchTab && viewPager.getCurrentItem() == 2) {
            List tasks = searchFragment.getSelectableFiles();
            if (tasks.size() > 0) {
                moveFiles(tasks, pos);
            }
        }
    }

    /**
     * Tab index 0 is the browser, 1 is recent and 2 is search. Only the current tab's selection is
     * reset.
     */
    void clearClipboardState() {
        hasFilesTab = false;
        cutMode = false;
        hasSearchTab = false;
        if (viewPager.getCurrentItem() == 0) {
            if (browser != null) {
                browser.clearSelection();
            }
        } else if (viewPager.getCurrentItem() == 1) {
            if (recentFragment != null) {
                recentFragment.clearSelection();
            }
        } else if (viewPager.getCurrentItem() == 2) {
            if (searchFragment != null) {
                searchFragment.resetToolbar();
            }
        }
    }

    void savePreferences() {
        // Skipped entirely while busy.
        if (busy) return;

        try {
            SharedPreferences ui = getSharedPreferences("guelga-pref", 0);
            SharedPreferences.Editor editor = ui.edit();
            writeSettings(editor);
            if (currentItem != null) {
                // The equality checks on FTP, REMOTE and SMB come before the bit tests. Any type
                // that matches none of them is treated as a local File.
                editor.putString("mydir", currentItem.type() == StorageUris.FTP ? ((FtpRemoteFile) currentItem).getAbsolutePath() :
                        currentItem.type() == StorageUris.REMOTE ? ((RemoteFile) currentItem).getAbsolutePath() :
                                currentItem.type() == StorageUris.SMB ? ((SmbFile) currentItem).getAbsolutePath() :
                                        (currentItem.type() & StorageUris.DROPBOX) != 0 ? ((DropboxFile) currentItem).getAbsolutePath() :
                                                (currentItem.type() & StorageUris.GDRIVE) != 0 ? ((DriveFile) currentItem).getAbsolutePath() :
                                                        (currentItem.type() & StorageUris.VIRTUAL) != 0 ? ((VirtualEntry) currentItem).getAbsolutePath() :
                                                                (currentItem.type() & StorageUris.ONEDRIVE) != 0 ? ((OneDriveFile) currentItem).getAbsolutePath() :
                                                                        (currentItem.type() & StorageUris.WEBDAV) != 0 ? ((DavResource) currentItem).getAbsolutePath() :
                                                                                (currentItem.type() & StorageUris.SAF) != 0 ? ((SafFile2) currentItem).getAbsolutePath() : ((File) currentItem).getAbsolutePath());
            }
            if (browser != null) {
                editor.putString("mydir-pos", browser.getPosition());
            }
            editor.apply();
            // busy2 is set only after a successful apply.
            busy2 = true;
        } catch (Exception e) {
            AppUtils.showSendErrorDialog(this, AppUtils.stackTraceToString(e), StringIds.errormail_title);
        }
    }
    /**
     * Returns the list held before this call, so a refresh or first load returns the old value,
     * which may be null. The new list is in NdriveLauncher.files.
     */
    List loadShortcutList(boolean clear) {
        List files = NdriveLauncher.files;
        if (files == null || clear == true) {
            NdriveLauncher.files = StorageHelper2.getStorageRoots(this);
        }
        if (dialogView != null) {
            dialogView.setVisibility(NdriveLauncher.files.size() > 0 ? View.VISIBLE : View.GONE);
        }
        return files;
    }

    boolean showHelpScreen() {
        // The flag is set and saved even when no help screen opens. The return value tells whether
        // it opened, which happens only in portrait.
        stateFlags |= 0x2000000;
        saveSettings(this);
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            Intent intent = new Intent(this, HelpActivity.class);
            intent.putExtra("w", anchorView.getWidth());
            intent.putExtra("h", anchorView.getHeight());
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.putExtra("width", anchorView.getWidth());
            startActivity(intent);
            return true;
        }
        return false;
    }

    /**
     * Any file name that appears more than once stops the whole move or copy, and a dialog lists
     * those names.
     */
    void moveFiles(List files, int pos) {
        HashMap map = new HashMap();
        ArrayList localItems = new ArrayList();
        ArrayList archiveItems = new ArrayList();
        int same = 0;
        // A file with a storage root from findStorageRoot is an archive item. All other files are
        // local.
        for (File s : (List<File>) files) {
            File parent = findStorageRoot(files, s);
            if (parent == null) localItems.add(s);
            else archiveItems.add(s);
        }
        ArrayList internalFiles = new ArrayList();
        ArrayList externalFiles = new ArrayList();
        for (File item : (ArrayList<File>) localItems) {
            String nextName = item.getName();
            ArrayList<File> group = (ArrayList<File>) map.get(nextName);
            if (group == null) {
                group = new ArrayList();
                map.put(nextName, group);
            }
            group.add(item);
            // Files inside a mounted path need the write permission check before the task starts.
            if (StorageHelper2.isInsideMountedPath(item)) {
                externalFiles.add(item);
            } else {
                internalFiles.add(item);
            }
        }
        StringBuilder ls = new StringBuilder();
        int nSame = 0;
        for (Map.Entry en : (Set<Map.Entry>) map.entrySet()) {
            ArrayList<File> group = (ArrayList<File>) en.getValue();
            if (group.size() > 1) {
                ls.append("\n- ");
                ls.append((String) en.getKey());
                ls.append(" (");
                ls.append(getString(StringIds.dup).replace("{0}", String.valueOf(group.size())));
                ls.append(')');
                same++;
                // Every duplicate name is listed. nSame only decides whether "..." is appended,
                // which happens when more than five names repeat.
                if (same < 6) nSame++;
            }
        }
        if (same > 0) {
            String alert = getString(StringIds.sameexist7) + "\n\n" + ls.substring(1);
            if (nSame != same) alert += "\n...";
            MessageDialog msg = new MessageDialog(this, getString(pos == 3 ? StringIds.movefile6 : StringIds.movefile4), AppUtils.toStyledText(alert), false, false);
            msg.showDialog();
            return;
        }
        if (externalFiles.size() > 0) {
            File firstItem = (File) externalFiles.get(0);
            StorageHelper2.checkWritePermission(firstItem, this, pos, new ListCallback(this, internalFiles, externalFiles, archiveItems, pos, firstItem));
        } else {
            startMoveOrCopy(internalFiles, externalFiles, archiveItems, pos);
        }
    }

    void showBackupMenu() {
        String labels[] = {getString(StringIds.backup), getString(StringIds.restore), getString(StringIds.remotebackup), getString(StringIds.remoterestore),
                getString(StringIds.autosync)};
        new BackupChoice(this, this, getString(StringIds.managebackup), labels, -1, labels).show();
    }

    void showTempOptions(final boolean restart) {
        // Bits 0x4000000 and 0x8000000 are exclusive. Option 0 or 1 sets one of them and option 2
        // sets neither.
        int currentSelect = (actionFlags & 0x4000000) != 0 ? 0 : (actionFlags & 0x8000000) != 0 ? 1 : 2;
        new ChoiceDialog2(this, getString(StringIds.tempopt), getResources().getStringArray(ResourceIds.filecache), currentSelect) {
            @Override
            public void onChosen() {
                // Both bits are cleared first so that choosing option 2 leaves neither set.
                actionFlags &= ~0x4000000;
                actionFlags &= ~0x8000000;
                if (selectedPosition == 0) actionFlags |= 0x4000000;
                else if (selectedPosition == 1) actionFlags |= 0x8000000;
                saveSettings(MainActivity.this);
                if (restart) showSlideMenu();
            }
        }.show();
    }

    void openAddWebDav(String url) {
        Intent intent = new Intent(this, AddWebDavActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("name", url);
        // The result comes back under request code 28.
        startActivityForResult(intent, 28);
    }


    void showAddMenu() {
        final String addOther = getString(StringIds.addotherapp);
        Resources resources = getResources();
        Bitmap[] icons = {ArchiveLoader.ftpIcon(resources), ArchiveLoader.sftpIcon(resources), ArchiveLoader.smbIcon(resources), ArchiveLoader.davIcon(resources), ArchiveLoader.dropboxIcon(resources),
                ArchiveLoader.gdriveIcon(resources), ArchiveLoader.oneDriveIcon(resources), ArchiveLoader.appIcon(resources)};
        String[] names = {getString(StringIds.addftp), getString(StringIds.addsftp), getString(StringIds.addsmb), getString(StringIds.adddav),
                getString(StringIds.adddrop), getString(StringIds.addgdr), getString(StringIds.addoned), getString(StringIds.addapp)};
        new ChoiceDialog2(this, addOther, names, icons) {
            @Override
            public void onChosen() {
                // The order must match the icons and names arrays. Any index past 6 adds another
                // app.
                if (selectedPosition == 0) addFtp(null);
                else if (selectedPosition == 1) addSftp(null);
                else if (selectedPosition == 2) addSmb(null);
                else if (selectedPosition == 3) addDav(null);
                else if (selectedPosition == 4) addDrop(null);
                else if (selectedPosition == 5) addGDrive(null);
                else if (selectedPosition == 6) addOneDrive(null);
                else addOther(null);
            }
        }.show();
    }

}
