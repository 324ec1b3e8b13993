package my.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.z_2;
import androidx.viewpager.widget.ViewPager;

import app.storage.Location;
import app.storage.SafFile;
import app.storage.SafFile2;
import app.storage.StorageUris;
import app.storage.UsbStorage;

import java.io.File;
import java.util.List;
import my.dorvitra.ext.FloatingActionsMenu;

public class MainActivity extends FragmentActivity {
    static int cacheMode;

    static boolean filesDirty;
    static FileSystemFragment browser;
    static FileOperationTarget recentFragment;
    static FileSearchFragment searchFragment;
    ViewGroup adBox;
    static int showProgress;
    static boolean showPath;
    static ClipboardEntry fileTreeCache;
    static boolean cutMode, showBookmark;
    AdBannerController fileSource;

    public static int keepRatio;
    public static int adMode;
    static ViewPager viewPager;
    private MainPagerAdapter pagerAdapter;
    private Object lock;
    private SlidingTabLayout tabLayout;
    View anchorView;
    public static int adBoxHeight;
    private boolean flagL;
    FloatingActionsMenu actionsMenu;
    private int counter;
    private int bannerHeight;
    boolean busy, busy3;
    boolean visible;
    private BroadcastReceiver networkReceiver;

    /**
     * There are three pages: 1 is recent files, 2 is search, and every other position falls back
     * to the filesystem browser. The page handlers below test getCurrentItem() == 1, so they act
     * only on the recent page.
     */
    private class MainPagerAdapter extends z_2 {
        @Override
        public int c() {
            return 3;
        }

        @Override
        public CharSequence e(int position) {
            Context context;
            int resId;
            if (position == 1) {
                context = MainActivity.this;
                resId = StringIds.recentopen;
            } else if (position == 2) {
                context = MainActivity.this;
                resId = StringIds.search;
            } else {
                context = MainActivity.this;
                resId = StringIds.filesystem;
            }
            return context.getString(resId);
        }

        @Override
        public Fragment n(int position) {
            if (position == 1) {
                return new RecentFilesFragment();
            } else if (position == 2) {
                return new FileSearchFragment();
            } else {
                return new FilesystemFragmentV21();
            }
        }

        public MainPagerAdapter(FragmentManager fm) {
			super(fm);
		}
    }



    public void showSort(View view) {
        if (viewPager.getCurrentItem() == 1) {
            MessageDialog dialog = new MessageDialog(this, getString(StringIds.selectsort), getString(StringIds.align_desc),
                    getString(StringIds.filesort), getString(StringIds.bmsort)) {

                @Override
                public void onNegative() {
                    // The bookmark sort dialog opens only when the first dialog has been
                    // dismissed.
                    if (dismissed) MainActivity.showBmSortDialog(MainActivity.this, () -> refreshList());
                }

                private static void refreshList() {
                    recentFragment.onListsChanged(null,null);
                }

                @Override
                public void onPositive() {
                    String[] items = {
                            MainActivity.this.getString(StringIds.sort_add),
                            MainActivity.this.getString(StringIds.file_path_up2),
                            MainActivity.this.getString(StringIds.file_path_dw2)
                    };
                    // The low byte of showProgress holds the list's display mode and bits 8 to 15
                    // hold the chosen file sort, so the sort index is read from the second byte.
                    int current = (showProgress >> 8) & 0xff;
                    new ListDialog(MainActivity.this, MainActivity.this.getString(StringIds.filesort), items, current) {
                        @Override
                        public void onChosen() {
                            // Picking the current sort again skips the list refresh and the
                            // settings save.
                            if (selectedPosition != current) {
                                // Only bits 8 to 15 are replaced, which keeps the display mode in
                                // the low byte. For example, 0x0102 with selectedPosition 2
                                // becomes 0x0202.
                                showProgress = (~0xff00 & showProgress) | (selectedPosition << 8);
                                recentFragment.onListsChanged(null, null);
                                MainActivity.saveSettings(MainActivity.this);
                            }
                        }
                    }.show();
                }
            };
            dialog.prepare();
            dialog.showDialog();
        }
    }

    public void showPath(View view) {
        if (viewPager.getCurrentItem() == 1) {
            showPath = !showPath;
            recentFragment.onListsChanged(null, null);
            saveSettings(this);
        }
    }

    public void showBookmark(View view) {
        if (viewPager.getCurrentItem() == 1) {
            showBookmark = !showBookmark;
            recentFragment.onListsChanged(null, null);
            saveSettings(this);
        }
    }

    public void startAd() {
        // The previous controller's refresh is stopped before it is replaced, so only one banner
        // keeps refreshing.
        if (fileSource != null) fileSource.stopRefresh();
        if (adMode == 1)
        {
            AdBannerController manager2 = AdBannerController.createFluidBanner(this.adBox, this, adBoxHeight);
            fileSource = manager2;
            if (!adShown) {
                adShown = true;
            }
            manager2.flushPending();
        }
    }

    int selectedIndex;
    boolean adShown;

    public void pasteAll(View view) {
        if (fileTreeCache != null) {
            // Only the FLAG_U32 type is treated as USB storage and cast to SafFile2. Higher types
            // are refused with a dialog, and lower ones are handled as SafFile.
            if (currentItem.type() == StorageUris.FLAG_U32) {
                if (UsbStorage.isNotFat()) {
                    UsbStorage.showOtgDialog(MainActivity.this, true);
                } else {
                    try {
                        StorageHelper2.startCopyOrMove(MainActivity.this, fileTreeCache, (SafFile2) currentItem, true, false, null);
                    } catch (Exception e) {
                        // copy errors are ignored; the clipboard is cleared anyway
                    } finally {
                        // The clipboard is cleared in finally, so a paste is used once whether the
                        // copy succeeds or throws.
                        fileTreeCache = null;
                        MainActivity.browser.refresh();
                    }

                }
            } else if (currentItem.type() > StorageUris.FLAG_U32) {
                new MessageDialog(MainActivity.this, getString(StringIds.warning), getString(StringIds.copyerror3), false, false).showDialog();
            } else {
                final SafFile targetFile = (SafFile) currentItem;
                if (StorageHelper2.isInsideMountedPath(targetFile)) {
                    StorageHelper2.checkWritePermission(targetFile, this, 5,
                            new StorageHelper2.PathCallback() {
                                @Override
                                public void onUriGranted(Uri uri, String path) {
                                    try {
                                        // fileTreeCache is read when the grant arrives, not when
                                        // the callback is built, so it must still hold the
                                        // clipboard at that point.
                                        StorageHelper2.startCopyOrMove(MainActivity.this, fileTreeCache, SafFile.fromFile(targetFile, MainActivity.this), true, false, null);
                                    } finally {
                                        fileTreeCache = null;
                                        MainActivity.browser.refresh();
                                    }
                                }

                                @Override
                                public void onNeedAccess(final String path) {
                                    actionDialog = new PermissionGuide(MainActivity.this, StringIds.info) {
                                        @Override
                                        public void onCancelled() {
                                            // The dialog reference is dropped on both outcomes, so
                                            // a later request starts from null.
                                            actionDialog = null;
                                            if (guideRequested) StorageHelper2.openGuide(MainActivity.this);
                                        }
                                        @Override
                                        public void onConfirmed() {
                                            actionDialog = null;
                                            // The target, action 5 and the clipboard are parked in
                                            // pendingDocument so the paste can be picked up after
                                            // the tree-access request with code 42 returns. The
                                            // clipboard is not cleared on this path.
                                            pendingDocument = new FileOpenState(targetFile, 0, 5);
                                            pendingDocument.extra = fileTreeCache;
                                            StorageHelper2.requestTreeAccess(MainActivity.this, StorageHelper2.pathToTreeUri(path), 42);
                                        }
                                    };
                                    actionDialog.updateLayout();
                                }
                            });
                } else
                    try {
                        StorageHelper2.startCopyOrMove(MainActivity.this, fileTreeCache, targetFile, true, false, null);
                    } finally {
                        fileTreeCache = null;
                        MainActivity.browser.refresh();
                    }
            }
        }
    }

    public void rewindAll(View view) {
        // This acts only in cut mode on the recent page. It marks the file list dirty so the
        // browser reloads it later.
        if (cutMode) {
            if (viewPager.getCurrentItem() == 1) {
                recentFragment.onRefresh();
                filesDirty = true;
            }
        }
    }

    static FileOpenState pendingDocument;
    static PermissionGuide actionDialog;

    /**
     * This holds a pending file action while access is being requested. action carries the same
     * code passed to checkWritePermission, and extra may carry the clipboard.
     */
    static class FileOpenState {
        File file;
        int mode;
        Uri uri;
        int action;
        Object extra;
        FileOpenState(File file, int mode, int action) {
            this.file = file;
            this.mode = mode;
            this.action = action;
        }
    }

    public void refresh2(View view)
    {
        // The shortcut list is reloaded first on the calling thread. The read states are then
        // reloaded off the UI thread before the active page is refreshed.
        loadShortcutList(true);
        AppUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                RecentFiles.reloadReadStates(MainActivity.this);
                refreshActivePage();
            }
        },this);
    }

    public void showOpt(View view) {
        Intent action = new Intent(this,V14MenuActivity.class);
        action.putExtra("layout", LayoutIds.mainmenu);
        action.putExtra("class","MainActivity");
        action.putExtra("width",anchorView.getWidth());
        action.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // Request code 11 identifies the menu result. NO_HISTORY keeps the menu out of the back
        // stack once it is left.
        startActivityForResult(action, 11);
	}

    public void searchFile(View view) {
        searchFragment.onSearchButton(true);
    }

    public void showRate(View view) {
        if (viewPager.getCurrentItem() == 1) {
            TextView button = (Button) view;
            // The low byte cycles 0 to 1 to 2 and back to 0, and the upper bits are kept. For
            // example, 0x0201 becomes 0x0202, and 0x0202 becomes 0x0200.
            int index = showProgress&0xff;
            int resId;
            if (index == 0) {
                resId = (showProgress & ~0xff) | 1;
                showProgress = resId;
                resId = StringIds.showsize;
            } else {
                resId = showProgress & ~0xff;
                if ((showProgress & 0xff) == 1) {
                    resId |= 2;
                    showProgress = resId;
                    resId = StringIds.moddate;
                } else {
                    showProgress = resId;
                    resId = StringIds.showrate;
                }
            }
            button.setText(resId);
            recentFragment.onListsChanged(null, null);
            saveSettings(this);
        }
    }

    View headerView;

    interface UriCallback {
        void onUriReady(Uri uri);
    }

    boolean resumed, active;
    String currentPath;
    static Location currentItem;

    /**
     * This is the copy or cut clipboard: a list of items plus an index.
     */
    static class ClipboardEntry {
        ClipboardEntry(List items, int index) {
            this.items = items;
            this.index = index;
        }
        public List items;
        public int index;
    }

}
