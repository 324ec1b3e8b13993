package my.download;
import android.Manifest;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import app.storage.Location;
import app.storage.SafFile;
import app.storage.StorageFile;
import app.storage.StorageUris;
import my.dorvitra.ext.FloatingActionsMenu;
import my.onedrive.ResultCache;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class MainActivity extends FragmentActivity
{
    static final HashMap globalCache = new HashMap<>();
    private int counter;
    static int stateFlags;
    private int bannerHeight;
    public static int orientation;
    public static int fontIndex;
    static String brightSet;
    public static int batteryStyle;
    public static String backupAccount;
    static Typeface customTypeface;
    public static int recentFileFlags;
    public static int actionFlags;
    static int sortMode;
    public static int backspaceMode;
    static int arrangeImage;
    public static String cacheDirPath;
    static int runCount;
    static boolean hasFilesTab;
    static boolean cutMode;
    boolean dirty;
    static int fsType;
    static boolean showPath;
    static boolean filesDirty;
    static int borderColor;
    static PermissionGuide actionDialog;
    static boolean hasSearchTab;
    public static int savedOrientation;
    private boolean flagL;
    public static int adMode;
    static boolean firstLaunch;
    static String lastTitle;
    static boolean adPending;
    AdBannerController fileSource;
    boolean busy;
    boolean bookmarkDirty;
    boolean busy2;
    boolean busy3;
    static File currentDir;
    static ListPosition fileTreeCache;
    static long lastActionTime;
    public static int textGuide;
    private boolean adShown;
    private ConnectivityManager connectivityManager;
    private HashMap appTargets = new HashMap<>();
    boolean paused;
    public static MainActivity instance;
    static ViewPager viewPager;
    private SlidingTabLayout tabLayout;
    private MainPagerAdapter pagerAdapter;
    static FileActionListener browser;
    static FileOperationListener recentFragment;
    static FileSearchFragment searchFragment;
    boolean active;
    static Location currentItem;
    static FileOpenState pendingDocument;
    String currentPath;
    boolean resumed;
    private Object lock;
    String pendingName;
    static String latestVersion;
    View anchorView;
    BaseDialog actionBarS;
    FloatingActionsMenu fabMenu;
    View headerView;
    private BroadcastReceiver networkReceiver;

    @Override
    public void onAttachFragment(Fragment fragment)
    {
        super.onAttachFragment(fragment);
        // Fragments are kept in static fields. The first matching type wins if a fragment
        // implements more than one interface.
        if ((fragment instanceof FileActionListener))
        {
            browser = (FileActionListener) fragment;
        }
        else if ((fragment instanceof FileOperationListener))
        {
            recentFragment = (FileOperationListener) fragment;
        }
        else if ((fragment instanceof FileSearchFragment))
        {
            searchFragment = (FileSearchFragment) fragment;
        }
    }

    @Override
    public void onBackPressed()
    {
        try
        {
            // Any Throwable from the default back handling is swallowed, so pressing back does not
            // end the activity with an exception.
            super.onBackPressed();
        }
        catch (Throwable ignored)
        {
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        AppUtils.applyLocale(this);
        if (flagL)
        {
            if (browser != null)
            {
                browser.refreshLayout(false);
            }
            // Deferred until headerView is laid out in the new configuration, so the button
            // position and ad use the new dimensions.
            AppUtils.runOnLayout(headerView, new Runnable()
            {
                @Override
                public void run()
                {
                    positionFab();
                    // Below mode 10 existing banners are destroyed, so startAd begins with none.
                    if (MainActivity.adMode < 10)
                    {
                        AdBannerController.destroyInstances();
                    }
                    startAd();
                }
            });
        }
        else if (
                bannerHeight > 0 && bannerHeight != getResources().getConfiguration().orientation)
        {
            // Reset so the deferred relayout runs only once per pause.
            bannerHeight = 0;
            if (browser != null)
                browser.refreshLayout(false);
        }
        // An open slide menu is dismissed and shown again so it lays out for the new
        // configuration.
        if (actionBarS != null && actionBarS.isShowing())
        {
            AppUtils.dismissQuietly(actionBarS);
            showSlideMenu();
        }
        // A visible permission guide is shown again after the change.
        if (actionDialog != null && actionDialog.dialog.isShowing())
        {
            actionDialog.showDialog();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Below API 30 storage access uses the WRITE_EXTERNAL_STORAGE runtime permission. dirty
        // marks it as missing, and onResume requests it. From API 30 on, the USB receiver is
        // registered here only when all-files access is already granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
        {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                dirty = true;
            }
        }
        else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q && Environment.isExternalStorageManager())
        {
            StorageHelper2.registerUsbReceiver(this);
        }
        instance = this;
        setCurrentActivity(this);
        if (savedInstanceState != null)
        {
            // A recreated activity restores firstLaunch, so onResume goes straight to normal setup
            // and does not repeat the lock screen and orientation step.
            firstLaunch = savedInstanceState.getBoolean("unlockok", false);
            currentPath = savedInstanceState.getString("last-office", null);
        }
        setupLayout(loadPreferences(savedInstanceState != null));
        // The notification permission needs a runtime request from API 33 on. The dialog appears
        // only when that option bit is set and notifications are off.
        if (Build.VERSION.SDK_INT > 32 && (fontIndex & 262144) != 0 && !((NotificationManager) this.getSystemService(this.NOTIFICATION_SERVICE)).areNotificationsEnabled())
        {
            new MessageDialog(this, this.getString(StringIds.autosync), this.getString(StringIds.noti_desc2), this.getString(StringIds.ook), this.getString(StringIds.cnl))
            {
                @Override
                public void onPositive()
                {
                    // The task is stored before the permission request. The result handler for
                    // request 50 runs it only if notifications ended up enabled.
                    BackupHelper.pendingTask = new Runnable() {
                        private void hideSyncGuide()
                        {
                            MainActivity.this.showSyncGuide(false);
                        }

                        @Override
                        public void run()
                        {
                            BackupHelper.syncOnStart(true, MainActivity.this, () -> hideSyncGuide());
                        }
                    };
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{"android.permission.POST_NOTIFICATIONS"}, 50);
                }
            }.showDialog();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return true;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // busy2 and busy each skip one save step when set.
        if (!busy2)
        {
            savePreferences();
        }
        if (!busy)
        {
            RecentFiles.saveReadStatesAsync(this);
        }
        try
        {
            // Restores the orientation saved before this activity changed it; failures are
            // ignored.
            setRequestedOrientation(savedOrientation);
        }
        catch (Exception ignored)
        {
        }
        try
        {
            unregisterReceiver(mediaReceiver);
        }
        catch (Exception ignored)
        {
        }
        StorageHelper2.unregisterUsbReceiver(this);
        lastActionTime = 0L;
        AdBannerController.shutdown();
        // A null exception closes every cached PDF document.
        PdfDocumentCache.closeAllExcept(null);
        ReaderView.stopTtsEngine();
        ArchiveLoader.releaseAll();
        System.gc();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // KEYCODE_BACK is always consumed here, whatever branch runs.
        if (keyCode == 4)
        {
            // Back first closes an open pick, cut or search tab, then follows the back-key mode
            if (hasFilesTab || fileTreeCache != null || hasSearchTab || cutMode)
            {
                fileTreeCache = null;
                // The slide menu opens only when the current page is not the one the mode belongs
                // to: files on page 0, cut on page 1, search on page 2. The mode state is cleared
                // either way.
                if (hasFilesTab && viewPager.getCurrentItem() != 0
                        || cutMode && viewPager.getCurrentItem() != 1
                        || hasSearchTab && viewPager.getCurrentItem() != 2)
                {
                    showSlideMenu();
                }
                clearClipboardState();
            }
            else if ((backspaceMode & 15) == 1)
            {
                AppUtils2.showRecentDialog(this, null, null);
                ResultCache.clearCache();
                finish();
            }
            else
            {
                if ((backspaceMode & 15) == 2 && viewPager.getCurrentItem() == 0)
                {
                    // Pops history entries until one opens. Entries that fail to open are
                    // discarded. If the stack empties, control falls through to the slide menu.
                    for (ArrayList navStack = browser.getHistory(); navStack
                            .size() > 0; )
                    {
                        Location entry = (Location) navStack.remove(navStack.size() - 1);
                        if (openEntry(entry))
                        {
                            // ~0xFFFFFF keeps only the top 8 bits of sortMode, so any nonzero high
                            // byte qualifies.
                            if (entry.type() > StorageUris.DOCUMENT_LIMIT && (sortMode & ~0xFFFFFF) != 0 && (batteryStyle & 512) == 0)
                            {
                                showPreviewDialog();
                            }
                            return true;
                        }
                    }
                }
                else if ((backspaceMode & 15) == 3 && viewPager.getCurrentItem() == 0)
                {
                    if (currentItem == null)
                    {
                        return true;
                    }
                    // Local items never walk up here: a local file opens its storage folder, and
                    // other local types just consume the key.
                    if (currentItem.type() <= StorageUris.LOCAL_LIMIT)
                    {
                        if (currentItem.type() == StorageUris.LOCAL_FILE)
                        {
                            openStorageFolder((File) currentItem);
                        }
                        return true;
                    }
                    StorageFile parent = ((StorageFile) currentItem).getParent2();
                    // At the root getParent2 yields the item itself, and control falls through to
                    // the slide menu.
                    if (!parent.equals(currentItem))
                    {
                        // Opening the parent runs off the UI thread.
                        AppUtils.runInBackground(new Runnable() {
                            @Override
                            public void run()
                            {
                                browser.openDirectory(parent, false, false, true);
                            }
                        }, this);
                        return true;
                    }
                }
                showSlideMenu();
            }
            return true;
        }
        if (AppUtils.handleKeyEvent(this, event, StringIds.keyboarddesc_main))
        {
            return true;
        }
        // KEYCODE_DEL: the browser also receives the key on page 0, but goParent runs on every
        // page.
        if (keyCode == 67)
        {
            if (viewPager.getCurrentItem() == 0)
            {
                browser.handleKey(keyCode);
            }
            goParent(null);
            return true;
        }
        // KEYCODE_TAB: Ctrl+Tab opens the options. Otherwise focus moves through the whole decor
        // view, backwards with Shift. With no next view, default handling applies.
        if (keyCode == 61)
        {
            if (event.isCtrlPressed())
            {
                showOpt(null);
                return true;
            }
            View current = getCurrentFocus();
            View next = FocusFinder.getInstance().findNextFocus((ViewGroup) getWindow().getDecorView(), current,
                    event.isShiftPressed() ? View.FOCUS_BACKWARD : View.FOCUS_FORWARD);
            if (next != null)
            {
                next.requestFocus();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if (hasFilesTab || cutMode || hasSearchTab)
        {
            clearClipboardState();
        }
        savePreferences();
        // Stores the orientation at pause time. A later configuration change compares it with the
        // current orientation, so a rotation that happened while paused still relayouts the
        // browser once. Zero means there is nothing to compare.
        bannerHeight = getResources().getConfiguration().orientation;
        if (networkReceiver != null)
        {
            try
            {
                unregisterReceiver(networkReceiver);
            }
            catch (Exception ignored)
            {
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        Intent menuIntent = new Intent(this, V14MenuActivity.class);
        menuIntent.putExtra("layout", LayoutIds.mainmenu_bottom);
        menuIntent.putExtra("class", "MainActivity");
        menuIntent.setFlags(0x44010000);
        menuIntent.putExtra("width", anchorView.getWidth());
        startActivityForResult(menuIntent, 11);
        // Returning false keeps the system menu hidden. The menu is shown by a separate activity
        // (request 11), sized by the decor view stored in onResume.
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode)
        {
            case 1:
                // An empty result array means the request was interrupted; it is handled like a
                // denial. Denial closes the activity.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    dirty = false;
                    if (Build.VERSION.SDK_INT > 29)
                    {
                        StorageHelper2.registerUsbReceiver(this);
                    }
                    setupAfterStart();
                    refresh2(null);
                }
                else
                {
                    Toast.makeText(this, StringIds.nopermission, Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            case 50:
                if (BackupHelper.pendingTask != null)
                {
                    if (((NotificationManager) this.getSystemService(this.NOTIFICATION_SERVICE)).areNotificationsEnabled())
                    {
                        BackupHelper.pendingTask.run();
                    }
                    // Cleared whether or not notifications were enabled, so a later result for
                    // request 50 never runs an old task.
                    BackupHelper.pendingTask = null;
                }
                break;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        BackupHelper.registerActivity(this);
        // The first resume after a cold start only applies orientation and starts the lock screen.
        // Layout and permission handling wait for the next resume.
        if (!firstLaunch)
        {
            firstLaunch = true;
            if (!isFinishing())
            {
                if (orientation == 4)
                {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                }
                else
                {
                    applyAutoRotate(this);
                }
                AppUtils.startLockScreen(this);
            }
        }
        else
        {
            hasFilesTab = false;
            busy2 = false;
            anchorView = getWindow().getDecorView();
            // This check comes first on every later resume, so the guide keeps reappearing until
            // all-files access is granted.
            if (Build.VERSION.SDK_INT > 29 && !Environment.isExternalStorageManager())
            {
                new MessageDialog(this, this.getString(StringIds.guide), AppUtils.styleHashText(this.getString(StringIds.permissionguide2)), this.getString(StringIds.ook), this.getString(StringIds.info))
                {
                    @Override
                    public void onNegative()
                    {
                        if (dismissed)
                        {
                            AppUtils2.openUrl(MainActivity.this, "https://blog.example/guide/222800950004");
                        }
                    }

                    @Override
                    public void onPositive()
                    {
                        // dirty is set before leaving for settings. If access is granted on
                        // return, the next resume takes the dirty branch and runs setup.
                        MainActivity.this.dirty = true;
                        try
                        {
                            MainActivity.this.startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:" + MainActivity.this.getPackageName())));
                        }
                        catch (Exception e)
                        {
                            Toast.makeText(MainActivity.this, StringIds.nopermission, Toast.LENGTH_SHORT).show();
                            MainActivity.this.finish();
                        }
                    }
                }.showDialog();
            }
            else if (dirty)
            {
                if (Build.VERSION.SDK_INT > 29)
                {
                    dirty = false;
                    StorageHelper2.registerUsbReceiver(this);
                    viewPager.setCurrentItem(0);
                    setupAfterStart();
                    refresh2(null);
                }
                else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE))
                {
                    new MessageDialog(this, this.getString(StringIds.guide),
                            this.getString(StringIds.permissionguide),
                            this.getString(StringIds.ook), null)
                    {
                        @Override
                        public void onNegative()
                        {
                            MainActivity.this.finish();
                        }

                        @Override
                        public void onPositive()
                        {
                            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                        }
                    }.showDialog();
                }
                else
                {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
            }
            else
            {
                try
                {
                    // A NullPointerException during setup is handled by rebuilding the layout from
                    // stored preferences and running setup once more. A second failure is not
                    // caught.
                    if (isCurrentPageMissing())
                    {
                        setupLayout(getSharedPreferences("guelga-pref", 0));
                    }
                    setupAfterStart();
                }
                catch (NullPointerException e)
                {
                    setupLayout(getSharedPreferences("guelga-pref", 0));
                    setupAfterStart();
                }
                runCount++;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (currentPath != null)
        {
            outState.putString("last-office", currentPath);
        }
        if (firstLaunch)
        {
            outState.putBoolean("unlockok", true);
        }
        RecentFiles.saveReadStatesAsync(this);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // A yyMMdd key changes once per calendar day. Because lastTitle is static, the daily work
        // runs on the first start of each day within the process, not on every recreation.
        String today = new SimpleDateFormat("yyMMdd").format(new Date());
        if (lastTitle == null || !today.equals(lastTitle))
        {
            lastTitle = today;
            adPending = true;
            AppUtils2.showRecentFiles(this, null, null, false, ImageViewActivity.getRecentOption());
            RecyclerBinActivity.purgeExpired(this);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        BackupHelper.unregisterActivity(this);
        // Browser state is saved on stop only for items whose type is above DOCUMENT_LIMIT.
        if (browser != null && currentItem != null
                && currentItem.type() > StorageUris.DOCUMENT_LIMIT)
        {
            browser.saveState();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        // The focus state is kept so onConfigurationChanged knows whether to relayout at once
        // (focused) or to wait until focus comes back through the bannerHeight check.
        flagL = hasFocus;
        if (hasFocus)
        {
            // Focus gained before that first resume step has finished does nothing.
            if (!firstLaunch)
            {
                return;
            }
            startAd();
            checkRestoreFile();
            if (viewPager.getCurrentItem() == 0 && browser != null)
            {
                // Finish the action that waited for access to a storage folder
                if (pendingDocument != null && pendingDocument.uri != null)
                {
                    // The pending action is taken and cleared before it runs. A later focus change
                    // then cannot replay it, even if the action throws.
                    FileOpenState pending = pendingDocument;
                    pendingDocument = null;
                    String path = StorageHelper2.treeUriToPath(pending.uri);
                    // When the tree URI has no path, the pending action is dropped.
                    if (path == null)
                    {
                    }
                    else if (pending.action == 1)
                    {
                        CharSets.showRenameDialog(this, SafFile.fromFile(pending.file, this), pending.file);
                    }
                    else if (pending.action == 6)
                    {
                        openFileInternal(pending.file, null, false, false, 2, 4, false);
                    }
                    else if (pending.action == 5)
                    {
                        try
                        {
                            // From API 30 the destination comes from the granted tree path; below
                            // that it comes from the pending file.
                            SafFile destFolder = Build.VERSION.SDK_INT > 29
                                    ? SafFile.fromFile(new File(path), this)
                                    : (pending.file instanceof SafFile
                                    ? (SafFile) pending.file : SafFile.fromFile(pending.file, this));
                            StorageHelper2.startCopyOrMove(this, (ListPosition) pending.extra,
                                    destFolder, true, false, null);
                        }
                        finally
                        {
                            fileTreeCache = null;
                            browser.clearSelection();
                        }
                    }
                    else if (pending.action == 4)
                    {
                        if (Build.VERSION.SDK_INT > 29)
                        {
                            // A "txt" extra creates a file; no extra or a non-callback extra opens
                            // the folder dialog. A callback receives the tree URI from API 30 on
                            // and null below.
                            if ("txt".equals(pending.extra))
                            {
                                FilesystemFragmentV21.createFile(this, browser, SafFile.fromFile(new File(path), this));
                            }
                            else if (pending.extra == null || !(pending.extra instanceof UriCallback))
                            {
                                showCreateFolderDialog(SafFile.fromFile(new File(path), this));
                            }
                            else
                            {
                                ((UriCallback) pending.extra).onUriReady(pending.uri);
                            }
                        }
                        else if ("txt".equals(pending.extra))
                        {
                            FilesystemFragmentV21.createFile(this, browser, SafFile.fromFile(pending.file, this));
                        }
                        else if (pending.extra == null || !(pending.extra instanceof UriCallback))
                        {
                            showCreateFolderDialog(SafFile.fromFile(pending.file, this));
                        }
                        else
                        {
                            ((UriCallback) pending.extra).onUriReady(null);
                        }
                    }
                    else if ((actionFlags & 4) != 0)
                    {
                        hasFilesTab = true;
                        browser.pickTarget(pending.mode, null, pending.action);
                    }
                    else if (pending.action == 0)
                    {
                        StorageHelper2.confirmDelete(this, pending.file, false, pending.uri, path, new Runnable() {
                            @Override
                            public void run()
                            {
                                browser.refresh(null);
                            }
                        });
                    }
                    else if (pending.action == 2 || pending.action == 3)
                    {
                        if (pending.extra != null && pending.extra instanceof Runnable)
                        {
                            ((Runnable) pending.extra).run();
                        }
                        else
                        {
                            // Files on external storage go through the storage-access wrapper;
                            // others are wrapped directly.
                            SafFile destFile = StorageHelper2.isOnExternalStorage(pending.file.getAbsolutePath())
                                    ? SafFile.fromFile(pending.file, this)
                                    : new SafFile(pending.file);
                            CharSets.moveFiles(Collections.singletonList(pending.mode), Collections.singletonList(destFile), pending.action, this);
                        }
                    }
                }
                browser.focusItem(lock);
                if (filesDirty)
                {
                    filesDirty = false;
                    if ((batteryStyle & 512) != 0 && currentItem != null
                            && currentItem.type() > StorageUris.DOCUMENT_LIMIT)
                    {
                        browser.refresh(null);
                    }
                }
            }
            else if (viewPager.getCurrentItem() == 1 && recentFragment != null)
            {
                if (pendingDocument != null && pendingDocument.uri != null)
                {
                    FileOpenState pending = pendingDocument;
                    pendingDocument = null;
                    String path = StorageHelper2.treeUriToPath(pending.uri);
                    if (path != null && pending.action == 0)
                    {
                        StorageHelper2.confirmDelete(this, pending.file, false, pending.uri, path, new Runnable() {
                            @Override
                            public void run()
                            {
                                // The list is updated only if the file is actually gone after the
                                // delete flow.
                                if (!pending.file.exists())
                                {
                                    recentFragment.onListsChanged(Collections.singletonList(pending.file), null);
                                }
                            }
                        });
                    }
                }
                recentFragment.focusItem(lock);
            }
            else if (viewPager.getCurrentItem() == 2 && searchFragment != null)
            {
                if (pendingDocument != null && pendingDocument.uri != null)
                {
                    FileOpenState pending = pendingDocument;
                    pendingDocument = null;
                    String path = StorageHelper2.treeUriToPath(pending.uri);
                    if (path != null && pending.action == 0)
                    {
                        StorageHelper2.confirmDelete(this, pending.file, true, pending.uri, path, new Runnable() {
                            @Override
                            public void run()
                            {
                                // Search results are pruned, rebuilt and redrawn only when the
                                // file no longer exists.
                                if (!pending.file.exists())
                                {
                                    searchFragment.removeFromResults(Collections.singletonList(pending.file));
                                    searchFragment.buildDisplayList(true);
                                    searchFragment.updateList();
                                }
                            }
                        });
                    }
                }
                searchFragment.focusItem(lock);
            }
            if (adShown)
            {
                adShown = false;
                MessageDialog dialog = new MessageDialog(this, this.getString(StringIds.guide),
                        AppUtils.styleHashText(this.getString(StringIds.updated).replace("{9}", this.getString(StringIds.app_name))),
                        null, false, true, true,
                        this.getString(StringIds.restore), false)
                {
                    @Override
                    public void onNegative()
                    {
                        if (!isDoNotShowAgain())
                        {
                            MainActivity.stateFlags |= 131072;
                            MainActivity.saveSettings(MainActivity.this);
                        }
                        if (dismissed)
                        {
                            AppUtils2.openUrl(MainActivity.this, "https://blog.example/guide/221090607597");
                        }
                    }

                    @Override
                    public void onPositive()
                    {
                        if (!isDoNotShowAgain())
                        {
                            MainActivity.stateFlags |= 131072;
                            MainActivity.saveSettings(MainActivity.this);
                        }
                        AppUtils2.openUrl(MainActivity.this, "https://blog.example/guide/221805855658");
                    }
                };
                dialog.onNeutral();
                dialog.showDialog();
            }
            fabMenu.collapse();
        }
        else
        {
            // Remembers the focused view's tag, or the view itself, so focusItem can restore focus
            // when the window regains it.
            View focused = getCurrentFocus();
            if (focused != null)
            {
                Object tag = focused.getTag();
                lock = tag != null ? tag : focused;
            }
            else
            {
                lock = null;
            }
            if (fileSource != null)
            {
                fileSource.stopRefresh();
            }
        }
    }

    /**
     * An action waiting for the user to grant access to a storage folder. uri is the granted tree
     * URI, and the action is finished on the next focus gain. Action codes as handled: 0 delete, 1
     * rename, 2 and 3 move, 4 create, 5 copy or move, 6 open.
     */
    static class FileOpenState
    {
        File file;
        int action;
        int mode;
        Object extra;
        Uri uri;

        FileOpenState(File file, int mode, int action)
        {
            this.file = file;
            this.mode = mode;
            this.action = action;
        }
    }

    /**
     * A list of items with an index into it.
     */
    static class ListPosition
    {
        public List items;
        public int index;

        ListPosition(List items, int index)
        {
            this.items = items;
            this.index = index;
        }
    }

    /**
     * Receives the granted tree URI when a create action completes.
     */
    interface UriCallback
    {
        void onUriReady(Uri uri);
    }
}
