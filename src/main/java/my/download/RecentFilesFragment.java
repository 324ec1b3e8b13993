/*
 * Builds and shows the recent-file list. onLoaded parses the newline-separated records in
 * MainActivity.lastFiles, drops records of missing or deleted files, rewrites records being
 * rewound and saves the result when anything changed. It then sorts the list and inserts bookmark
 * rows read from preferences, including headers for bookmarked files that are no longer listed.
 * onLoaded can run off the UI thread, so it fills a local list and swaps it into entries on the UI
 * thread, where FileAdapter reads it. Row taps either open a file, with cloud-account checks, or
 * in multi-select mode toggle positions in selected; showModeButtons and leaveSelectionMode switch
 * the toolbar rows, while onToggle, excludeSelected, onReset and onRefresh act on the checked
 * rows.
 */
package my.download;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import a9.StringUtil;
import app.storage.DropboxHelper;
import app.storage.StorageFile;
import app.storage.StorageUris;
import app.storage.UsbStorage;
import my.onedrive.OneDriveAuth;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import my.dorvitra.RecentFiles;
import my.dorvitra.BrowserUtils;
import my.dorvitra.FilesystemFragmentV21;

/**
 * Shows the recent-file list from MainActivity.lastFiles, with each file's bookmarks as extra
 * rows. It also keeps the checkbox selection state for those rows.
 */
public class RecentFilesFragment extends Fragment implements FileOperationListener {

    /**
     * Set in onAttach and again in onCreateView. onLoaded returns at once while it is still null,
     * and its error handlers check it again before posting.
     */
    MainActivity activity;
    LayoutInflater inflater;
    /**
     * The normal rows (path, bookmark, sort, rate) and the selection-mode rows (check all, delete,
     * rewind, cancel) are shown in turn by showModeButtons and leaveSelectionMode.
     */
    View pathRow, bookmarkRow, sortRow, rateRow, checkAllRow, deleteRow, rewindRow, cancelRow;
    Button checkBetweenButton, excludeButton;
    TextView pathNameText, statusText;
    View emptyView;
    /**
     * Recomputed by each onLoaded. selectedCount counts file header rows (type 0). bookmarkCount
     * counts bookmark rows, or the tab count of each stored bookmark string when bookmarks are
     * hidden. updateStatus shows both.
     */
    int selectedCount, bookmarkCount;
    private RecyclerView recyclerView;
    /**
     * Boxed Integer positions into entries for the checked rows, in the order they were checked
     * until onToggle sorts them. They stay valid only while entries is unchanged, which is why
     * onLoaded leaves selection mode.
     */
    ArrayList selected = new ArrayList();
    /**
     * The selection as it was before onToggle(true) filled a range. While it is non-null, the next
     * select-section press restores it instead of filling again.
     */
    ArrayList savedSelection;
    /**
     * Rows backing FileAdapter: file headers, each followed by its bookmark rows. The list is
     * replaced only on the UI thread, inside a lock on the list itself.
     */
    final ArrayList entries = new ArrayList();
    /**
     * Ascending order by the path ArchiveLoader.getDisplayPath gives for each file, falling back
     * to the absolute path when it returns null, compared with AppUtils.compareNamesAlt. It is
     * used when the high byte of MainActivity.showProgress is 0x100.
     */
    final Comparator ascComparator = new Comparator() {

        public int compareItems(final FileItem a, final FileItem b) {
            String tA = a.get().getAbsolutePath();
            String tB = b.get().getAbsolutePath();

            String nA = ArchiveLoader.getDisplayPath(RecentFilesFragment.this.getContext(), tA);
            if (nA == null) {
                nA = tA;
            }
            String nB = ArchiveLoader.getDisplayPath(RecentFilesFragment.this.getContext(), tB);
            if (nB == null) {
                nB = tB;
            }
            return AppUtils.compareNamesAlt(nA, nB);
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareItems((FileItem) o1, (FileItem) o2);
        }
    };
    /**
     * Same key as ascComparator with the result negated. It is used when the high byte of
     * MainActivity.showProgress is 0x200.
     */
    final Comparator descComparator = new Comparator() {

        public int compareItems(final FileItem a, final FileItem b) {
            String tA = a.get().getAbsolutePath();
            String tB = b.get().getAbsolutePath();

            String nA = ArchiveLoader.getDisplayPath(RecentFilesFragment.this.getContext(), tA);
            if (nA == null) {
                nA = tA;
            }
            String nB = ArchiveLoader.getDisplayPath(RecentFilesFragment.this.getContext(), tB);
            if (nB == null) {
                nB = tB;
            }
            return AppUtils.compareNamesAlt(nA, nB) * -1;
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareItems((FileItem) o1, (FileItem) o2);
        }
    };

    /**
     * Called after any manual change to the selection. It drops a saved range snapshot, so the
     * next select-section press computes a new range from the current checks.
     */
    private void resetSelectionState() {
        savedSelection = null;
        checkBetweenButton.setText(StringIds.selectsection);
    }

    /**
     * Reloads with no deleted or rewound files, so it only prunes records of missing files and
     * re-reads bookmarks.
     */
    private void reload() {
        onListsChanged(null, null);
    }

    /**
     * True if path begins with any string in prefixes; an empty list gives false. The prefixes
     * carry a trailing slash, so "/x/dir/" does not match "/x/dir2/f".
     */
    private static boolean startsWithAny(List prefixes, String path) {
        for (String p : (List<String>) prefixes) {
            if (path.startsWith(p)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Enters selection mode with row idx checked. mode picks the action row: 3 shows delete, 1 or
     * 2 show the exclude button (labelled trimlist for 2, excludeall for 1), and any other value
     * shows rewind. excludeSelected later compares the button label, so the label decides which
     * action runs.
     */
    void showModeButtons(int idx, int mode) {
        pathRow.setVisibility(View.GONE);
        bookmarkRow.setVisibility(View.GONE);
        rateRow.setVisibility(View.GONE);
        sortRow.setVisibility(View.GONE);
        checkAllRow.setVisibility(View.VISIBLE);
        checkBetweenButton.setVisibility(View.VISIBLE);
        checkBetweenButton.setText(StringIds.selectsection);
        if (mode == 3) {
            deleteRow.setVisibility(View.VISIBLE);
            excludeButton.setVisibility(View.GONE);
            rewindRow.setVisibility(View.GONE);
        } else if (mode == 1 || mode == 2) {
            deleteRow.setVisibility(View.GONE);
            excludeButton.setVisibility(View.VISIBLE);
            excludeButton.setText(mode == 2 ? StringIds.trimlist : StringIds.excludeall);
            rewindRow.setVisibility(View.GONE);
        } else {
            deleteRow.setVisibility(View.GONE);
            excludeButton.setVisibility(View.GONE);
            rewindRow.setVisibility(View.VISIBLE);
        }
        activity.bottomBar.setVisibility(View.GONE);
        cancelRow.setVisibility(View.VISIBLE);
        selectOnly(idx);
    }

    /**
     * Does nothing before the view exists. A negative idx clears the selection without checking
     * anything.
     */
    void selectOnly(int idx) {
        if (recyclerView != null) {
            selected.clear();
            if (idx >= 0) {
                selected.add(idx);
            }
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * forward true is the select-section button; false is the check-all button.
     */
    @Override
    public void onToggle(boolean forward) {
        if (forward) {
            // With two or more checks, the first press saves the checks, sorts them and adds every
            // unchecked file row between the lowest and the highest. Example: checks {7, 3}, with
            // file rows at 4 and 6 and a bookmark row at 5, become {3, 4, 6, 7}; the label
            // switches to selectsection2, and the next press restores {7, 3}. If no row was added,
            // the state is reset at once.
            if (selected.size() >= 2) {
                ArrayList savedBefore = savedSelection;
                if (savedBefore != null) {
                    selected.clear();
                    selected.addAll(savedBefore);
                    recyclerView.getAdapter().notifyDataSetChanged();
                    resetSelectionState();
                } else {
                    savedSelection = (ArrayList) selected.clone();
                    Collections.sort(selected);
                    int last = ((Integer) selected.get(selected.size() - 1)).intValue();
                    int first = ((Integer) selected.get(0)).intValue();
                    // select every file between the first and the last checked row
                    for (int i = first + 1; i < last; i++) {
                        if (((FileItem) entries.get(i)).getType() == 0 && selected.contains(i) == false) {
                            selected.add(i);
                        }
                    }
                    if (selected.size() == savedSelection.size()) {
                        resetSelectionState();
                    } else {
                        recyclerView.getAdapter().notifyDataSetChanged();
                        checkBetweenButton.setText(StringIds.selectsection2);
                    }
                }
            } else {
                // With fewer than two checks, an explanation dialog is shown instead; its second
                // button opens the online guide.
                new MessageDialog(activity, getString(StringIds.selectsection),
                        getString(StringIds.selectsection_desc),
                        getString(StringIds.ook), getString(StringIds.info)) {
                    @Override
                    public void onNegative() {
                        // Starts the browser only when the dialog's dismissed flag is set.
                        if (this.dismissed) {
                            Intent webIntent = new Intent("android.intent.action.VIEW",
                                    Uri.parse("https://help.example/guide/selectsection"));
                            webIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            RecentFilesFragment.this.activity.startActivity(webIntent);
                        }
                    }
                }.showDialog();
            }
            return;
        }
        // Check-all counts only file header rows, since bookmark rows cannot be checked.
        int fileCount = 0;
        for (int i = entries.size() - 1; i >= 0; i--) {
            if (((FileItem) entries.get(i)).getType() == 0) {
                fileCount++;
            }
        }
        // When the checks already number at least the file rows, the press unchecks everything.
        // Otherwise it adds each unchecked file row and keeps the existing checks.
        if (selected.size() >= fileCount) {
            selected.clear();
        } else {
            int i2 = 0;
            while (i2 < entries.size()) {
                if (((FileItem) entries.get(i2)).getType() == 0 && !selected.contains(i2)) {
                    selected.add(i2);
                }
                i2++;
            }
        }
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void updateStatus() {
        if (entries.size() <= 0 || (MainActivity.viewFlags & 0x10000000) == 0) {
            statusText.setVisibility(View.GONE);
        } else {
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(activity.getString(StringIds.statusf2)
                    .replace("{0}", String.valueOf(selectedCount))
                    .replace("{1}", String.valueOf(bookmarkCount)));
        }
    }

    @Override
    public void leaveSelectionMode() {
        pathRow.setVisibility(View.VISIBLE);
        bookmarkRow.setVisibility(View.VISIBLE);
        rateRow.setVisibility(View.VISIBLE);
        sortRow.setVisibility(View.VISIBLE);
        checkAllRow.setVisibility(View.GONE);
        checkBetweenButton.setVisibility(View.GONE);
        resetSelectionState();
        deleteRow.setVisibility(View.GONE);
        rewindRow.setVisibility(View.GONE);
        excludeButton.setVisibility(View.GONE);
        cancelRow.setVisibility(View.GONE);
        selectOnly(-1);
        // The bottom bar returns only when bit 8 of settingFlags is clear and navMode is 1.
        if ((MainActivity.settingFlags & 8) == 0 && MainActivity.navMode == 1) {
            activity.bottomBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onReset() {
        List selectedItems = getSelectedEntries();
        if (selectedItems.size() == 0) {
            Toast.makeText(activity, StringIds.selectfile3, Toast.LENGTH_SHORT).show();
        } else {
            FileOps.shareItems(this, activity, selectedItems);
        }
    }

    @Override
    public void onResult(Object tag) {
        if (tag != null && (tag instanceof View)) {
            ((View) tag).requestFocus();
            return;
        }
        if (recyclerView == null) {
            return;
        }
        int childCount = recyclerView.getChildCount();
        if (childCount > 0) {
            if (tag != null) {
                int i = 0;
                while (i < childCount) {
                    View child = recyclerView.getChildAt(i);
                    if (!tag.equals(child.getTag())) {
                        i++;
                    } else {
                        child.requestFocus();
                        return;
                    }
                }
            }
            recyclerView.getChildAt(0).requestFocus();
        }
    }

    @Override
    public void onRefresh() {
        List selectedItems = getSelectedEntries();
        if (selectedItems.size() == 0) {
            Toast.makeText(activity, StringIds.selectfile3, Toast.LENGTH_SHORT).show();
            return;
        }
        List rewindPaths = new ArrayList();
        Iterator it = selectedItems.iterator();
        while (it.hasNext()) {
            FileItem item = (FileItem) it.next();
            if (item.getTitle().length() != 0) {
                rewindPaths.add(item.get());
            }
        }
        if (rewindPaths.size() == 0) {
            Toast.makeText(activity, StringIds.notreadfile, Toast.LENGTH_SHORT).show();
            return;
        }
        // A single file is named under returnfirst_desc; for several, the count goes into the {0}
        // of rewindall2.
        String message = rewindPaths.size() == 1
                ? activity.getString(StringIds.returnfirst_desc) + "\n\n" + ((File) rewindPaths.get(0)).getName()
                : activity.getString(StringIds.rewindall2).replace("{0}", String.valueOf(rewindPaths.size()));
        // On confirm, RewindDialog shows a waiting dialog whose listener calls
        // onListsChanged(null, rewindPaths) and then ConfirmRunnable.
        new RewindDialog(this, activity,
                activity.getString(StringIds.rewindall), AppUtils.toStyledText(message),
                rewindPaths).showDialog();
    }

    @Override
    public void onLoaded(final List deleted, final List rewind, SharedPreferences prefsOverride) {
        Activity act = this.activity;
        if (act == null) {
            return;
        }
        // Positions in selected would point at the wrong rows after the reload, so multi-select is
        // ended first.
        if (MainActivity.multiSelect) {
            MainActivity.multiSelect = false;
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    RecentFilesFragment.this.leaveSelectionMode();
                }
            });
        }
        // Built separately and swapped into entries at the end, so the adapter never sees a
        // half-built list.
        final ArrayList loadedItems = new ArrayList();
        try {
            String data = MainActivity.lastFiles;
            StringBuilder keepList = new StringBuilder();
            SharedPreferences preferences = prefsOverride;
            if (preferences == null) {
                preferences = this.activity.getSharedPreferences("guelga-pref", Context.MODE_PRIVATE);
            }
            // Bookmark keys matched to listed files. The scan after the loop treats every other
            // bookmark key as belonging to a file that is not in the list.
            ArrayList usedKeys = new ArrayList();
            if (data != null && data.length() > 0) {
                // Extraction directories, each ending in '/', whose records are dropped. A record
                // is checked only against directories added by records before it.
                ArrayList extractDirs = new ArrayList();
                String cachePath = this.activity.getCacheDir().getAbsolutePath();
                int pruned = 0;
                // Each line is one record with tab-separated fields; parts[0] is the file path.
                String[] entries = data.split("\n");
                int entryCount = entries.length;
                for (int entryIndex = 0; entryIndex < entryCount; entryIndex++) {
                    String entry = entries[entryIndex];
                    // 0: plain tab-separated record, 1: "v3:" record (v2 is upgraded), 2: rewound image record
                    int format;
                    String[] parts;
                    if (entry.startsWith("v3:")) {
                        parts = entry.substring(3).split("\t");
                        format = 1;
                    } else if (!entry.startsWith("v2:")) {
                        parts = entry.split("\t");
                        format = 0;
                    } else {
                        parts = entry.substring(3).split("\t");
                        MainActivity.appendSizeInfo(parts);
                        format = 1;
                    }
                    File target = new File(parts[0]);
                    // A record is pruned when its file is gone, unless its path lies under the
                    // cache directory or ArchiveDocument knows it.
                    if (!target.exists() && !parts[0].startsWith(cachePath) && !ArchiveDocument.isKnownPath(this.activity, parts[0])) {
                        File extractDir = ArchiveDocument.getExtractedDir(target, this.activity);
                        if (extractDir != null) {
                            extractDirs.add(extractDir.getAbsolutePath() + "/");
                        }
                        // Clears the read state and any cached password, and counts the prune so
                        // the list is saved below.
                        RecentFiles.removeReadState(parts[0], true);
                        PasswordDialog.removeCachedPassword(Uri.fromFile(new File(parts[0])));
                        pruned++;
                    } else if (deleted != null && deleted.contains(target)) {
                        AppUtils.deleteCachedFile(target, this.activity);
                        File extractDir = ArchiveDocument.getExtractedDir(target, this.activity);
                        if (extractDir != null) {
                            extractDirs.add(extractDir.getAbsolutePath() + "/");
                        }
                        RecentFiles.removeReadState(parts[0], true);
                        PasswordDialog.removeCachedPassword(Uri.fromFile(new File(parts[0])));
                        // An office file's converted copy is found by its URI, extension, length
                        // and modified time, so it is looked up only when both length and time are
                        // non-zero.
                        if (target.length() > 0L && target.lastModified() > 0L
                                && AppUtils.isOfficeExtension(AppUtils.getExtension(parts[0]))) {
                            ArchiveLoader.getConvertedFile(this.activity, Uri.fromFile(target),
                                    AppUtils.getExtension(target.getName()), target.length(),
                                    target.lastModified()).delete();
                        }
                        ActivityTracker.clearPendingFor(parts[0]);
                    } else if (!startsWithAny(extractDirs, parts[0])) {
                        // Each kept record gets a leading newline, and substring(1) below removes
                        // the first one.
                        keepList.append('\n');
                        String extension = AppUtils.getExtension(parts[0]);
                        String progress = "-%";
                        // A rewound record is rewritten with its position reset. v3 records keep
                        // fields 0, 2 and 4 and need at least five fields; legacy records need
                        // three, and a shorter record throws into the outer catch. Example:
                        // "v3:/d/a.pdf\t12/3/1/x\tA\t40%\tB" becomes "v3:/d/a.pdf\t" +
                        // PageLocation.zeroPrefixed("12") + "/0/0/-\tA\t0%\tB".
                        if (rewind != null && rewind.contains(target)) {
                            if (format > 0) {
                                keepList.append("v3:").append(parts[0]).append('\t');
                                // Images take their first field and progress from
                                // BitmapUtils.readArchiveInfo. format 2 makes the HeaderItem carry
                                // the record string as it was read.
                                if (AppUtils.isImageExtension(extension)) {
                                    String[] info = BitmapUtils.readArchiveInfo(target, this.activity);
                                    keepList.append(info[0]).append("/0/0/-").append('\t')
                                            .append(parts[2]).append('\t')
                                            .append(info[1]).append('\t').append(parts[4]);
                                    progress = info[1];
                                    format = 2;
                                } else {
                                    String page = parts[1].split("/")[0];
                                    keepList.append(PageLocation.zeroPrefixed(page)).append("/0/0/-")
                                            .append('\t').append(parts[2]).append('\t')
                                            .append("0%").append('\t').append(parts[4]);
                                    progress = "0%";
                                }
                            } else {
                                // A legacy rewind writes the path, 0, field 2, 0, -, - and 0,
                                // separated by tabs.
                                keepList.append(parts[0]).append('\t').append('0')
                                        .append('\t').append(parts[2]).append('\t')
                                        .append('0').append('\t').append('-').append('\t')
                                        .append('-').append('\t').append('0');
                                progress = "0%";
                                // For an archive, its preview extraction directory is added, so
                                // records of files inside it that come later in the list are
                                // dropped.
                                if (AppUtils.isArchiveExtension(extension)) {
                                    File previewDir = ArchiveDocument.getExtractDir(this.activity, parts[0]);
                                    if (previewDir.exists()) {
                                        extractDirs.add(previewDir.getAbsolutePath() + "/");
                                    }
                                }
                            }
                        } else {
                            // Unchanged records are kept verbatim. Progress comes from the fourth
                            // field, with '%' added when missing: "37" shows as "37%", while "12%"
                            // and "12%)" stay as they are.
                            keepList.append(entry);
                            if (parts.length > 3) {
                                progress = parts[3];
                                if (!progress.endsWith("%") && !progress.endsWith("%)")) {
                                    progress = progress + "%";
                                }
                            }
                        }
                        // The HeaderItem gets the progress text, whether the record had a version
                        // prefix, and, for rewound images, the record as read.
                        loadedItems.add(new FileItem.HeaderItem(target, progress, format > 0,
                                format == 2 ? entry : null));
                    }
                }
                // The list is written back only when a deletion, rewind or prune could have
                // changed it. An emptied list is stored as null.
                if (deleted != null || rewind != null || pruned > 0) {
                    if (keepList.length() > 0) {
                        MainActivity.lastFiles = keepList.substring(1);
                    } else {
                        MainActivity.lastFiles = null;
                    }
                    // MainActivity.writeSettings fills the editor; apply writes it asynchronously.
                    SharedPreferences.Editor editor = preferences.edit();
                    MainActivity.writeSettings(editor);
                    editor.apply();
                }
            }
            try {
                // The high byte of showProgress selects the order and the low byte what the rate
                // column shows, so 0x0201 sorts descending and shows sizes. Any other high byte
                // keeps the stored record order.
                switch (MainActivity.showProgress & 0xff00) {
                    case 256:
                        synchronized (ascComparator) {
                            Collections.sort(loadedItems, ascComparator);
                            break;
                        }
                    case 512:
                        synchronized (descComparator) {
                            Collections.sort(loadedItems, descComparator);
                            break;
                        }
                }
            } catch (IllegalArgumentException sortFailure) {
                StringBuilder logBuilder = new StringBuilder();
                Iterator it = loadedItems.iterator();
                while (it.hasNext()) {
                    FileItem item = (FileItem) it.next();
                    logBuilder.append('\n').append(item.get());
                }
                final IllegalArgumentException sortError = sortFailure;
                final StringBuilder capturedLog = logBuilder;
                Activity hostActivity = this.activity;
                if (hostActivity != null) {
                    hostActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AppUtils.showSendErrorDialog(activity, AppUtils.stackTraceToString(sortError)
                                    + "\n\nsort(ro):0x" + Integer.toHexString(MainActivity.showProgress)
                                    + "," + "0x" + Integer.toHexString(MainActivity.showProgress)
                                    + "\nfiles:" + '\n' + capturedLog.substring(1), StringIds.errormail_title);
                        }
                    });
                }
            }
            // Both counts restart from zero on each load.
            selectedCount = 0;
            bookmarkCount = 0;
            // Walks the file headers and inserts each header's bookmarks right after it, advancing
            // index past them. Example: a header at 0 with three bookmarks puts them at 1 to 3,
            // index becomes 3, and the loop continues at 4.
            for (int index = 0; index < loadedItems.size(); index++) {
                FileItem entry = (FileItem) loadedItems.get(index);
                if (entry.getType() == 0) {
                    selectedCount++;
                    FileItem.HeaderItem header = (FileItem.HeaderItem) entry;
                    File bookmarkTarget = header.get();
                    // Inline headers use the "bm-img-" key and load image bookmarks; other headers
                    // use "bm-txt-".
                    if (header.inline) {
                        String imgBookmark = preferences.getString("bm-img-" + bookmarkTarget.getAbsolutePath(), null);
                        if (imgBookmark != null) {
                            // With bookmarks hidden, no rows are added, and the tab count of the
                            // stored string stands in for the bookmark count.
                            if (MainActivity.showBookmark) {
                                List bmResult = FileOps.loadBookmarks(this.activity, bookmarkTarget, imgBookmark, true);
                                FileOps.sortBookmarks(bmResult);
                                loadedItems.addAll(index + 1, bmResult);
                                index += bmResult.size();
                                bookmarkCount += bmResult.size();
                            } else {
                                bookmarkCount += StringUtil.count(imgBookmark, '\t');
                            }
                            usedKeys.add("bm-img-" + bookmarkTarget.getAbsolutePath());
                        }
                    } else {
                        String txtBookmark = preferences.getString("bm-txt-" + bookmarkTarget.getAbsolutePath(), null);
                        if (txtBookmark != null) {
                            if (MainActivity.showBookmark) {
                                List bmResult = FileOps.loadBookmarks(this.activity, bookmarkTarget, txtBookmark, false);
                                FileOps.sortBookmarks(bmResult);
                                loadedItems.addAll(index + 1, bmResult);
                                index += bmResult.size();
                                bookmarkCount += bmResult.size();
                            } else {
                                bookmarkCount += StringUtil.count(txtBookmark, '\t');
                            }
                            usedKeys.add("bm-txt-" + bookmarkTarget.getAbsolutePath());
                        }
                    }
                }
            }
            // bookmarks of files that are no longer in the recent list
            Map<String, ?> allEntries = preferences.getAll();
            // A TreeMap orders the orphan keys, so their headers follow in key order: every
            // "bm-img-" key comes before every "bm-txt-" key, and each group is ordered by path.
            TreeMap orphanBookmarks = new TreeMap();
            for (String rawKey : allEntries.keySet()) {
                if (!rawKey.startsWith("bm-img-") && !rawKey.startsWith("bm-txt-")) {
                    continue;
                }
                if (!usedKeys.contains(rawKey)) {
                    orphanBookmarks.put(rawKey, preferences.getString(rawKey, null));
                }
            }
            Iterator keyIterator = orphanBookmarks.keySet().iterator();
            while (keyIterator.hasNext()) {
                String rawKey = (String) keyIterator.next();
                // Both prefixes are seven characters long, so substring(7) leaves the path.
                // Missing files are skipped. Each remaining file gets a header built with an empty
                // string, appended after the sorted list together with its bookmarks.
                File bookmarkFile = new File(rawKey.substring(7));
                if (bookmarkFile.exists()) {
                    selectedCount++;
                    loadedItems.add(new FileItem.HeaderItem(bookmarkFile, ""));
                    if (MainActivity.showBookmark) {
                        List bmResult = FileOps.loadBookmarks(this.activity, bookmarkFile, (String) orphanBookmarks.get(rawKey), rawKey.startsWith("bm-img-"));
                        FileOps.sortBookmarks(bmResult);
                        loadedItems.addAll(bmResult);
                        bookmarkCount += bmResult.size();
                    } else {
                        bookmarkCount += StringUtil.count((String) orphanBookmarks.get(rawKey), '\t');
                    }
                }
            }
        } catch (final Exception fault) {
            // Any failure while loading is offered as an error report, and the rows gathered so
            // far are still shown below.
            Activity hostActivity2 = this.activity;
            if (hostActivity2 != null) {
                hostActivity2.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.showSendErrorDialog(activity, AppUtils.stackTraceToString(fault), StringIds.errormail_title);
                    }
                });
            }
        }
        // The swap runs on the UI thread and is skipped once the fragment is no longer added.
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!RecentFilesFragment.this.isAdded()) {
                    return;
                }
                synchronized (entries) {
                    entries.clear();
                    entries.addAll(loadedItems);
                    // The adapter is created on the first load; later loads only notify it.
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(new FileAdapter());
                    } else {
                        recyclerView.getAdapter().notifyDataSetChanged();
                    }
                }
                // An empty list shows the empty view and hides the status line.
                if (entries.size() > 0) {
                    emptyView.setVisibility(View.GONE);
                    updateStatus();
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                    statusText.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Maps each checked position to its row, in selection order. Every position must still index
     * entries.
     */
    ArrayList getSelectedEntries() {
        ArrayList selectedEntries = new ArrayList();
        Iterator it = selected.iterator();
        while (it.hasNext()) {
            int idx = ((Integer) it.next()).intValue();
            selectedEntries.add((FileItem) entries.get(idx));
        }
        return selectedEntries;
    }

    @Override
    public void excludeSelected() {
        if (excludeButton.getText().toString().equals(activity.getString(StringIds.trimlist))) {
            AppUtils.showWaitingDialog(activity, new DialogInterface.OnShowListener() {
                @Override
                public void onShow(final DialogInterface dialog) {
                    AppUtils.runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            FileOps.removeSelected(RecentFilesFragment.this, getSelectedEntries(), activity);
                            AppUtils.dismissQuietly(dialog);
                        }
                    }, activity);
                }
            });
        } else {
            FileOps.confirmDelete(this, activity, getSelectedEntries());
        }
    }

    @Override
    public void onFileSelected(final File file, final int pos, final FileItem fileItem, int result) {
        if ((MainActivity.viewFlags & 4) != 0) {
            if (MainActivity.multiSelect) {
                selected.add(pos);
                recyclerView.getAdapter().notifyDataSetChanged();
            } else {
                MainActivity.multiSelect = true;
                showModeButtons(pos, result);
            }
            return;
        }

        if (((FileItem.HeaderItem) fileItem).getTitle().length() == 0) {
            new MessageDialog(activity, activity.getString(StringIds.bookmark),
                    AppUtils.toStyledText(activity.getString(StringIds.delbookmark3) + "\n\n" + file.getName())) {
                @Override
                public void onPositive() {
                    // Both bookmark keys are removed, since only the file path is known here.
                    String path = file.getAbsolutePath();
                    SharedPreferences prefs = RecentFilesFragment.this.activity.getSharedPreferences("guelga-pref", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.remove("bm-img-" + path);
                    editor.remove("bm-txt-" + path);
                    editor.apply();
                    // Reloads with the same preferences object. apply updates its in-memory values
                    // at once, so the reload no longer sees the removed keys.
                    RecentFilesFragment.this.onLoaded(null, null, prefs);
                }
            }.showDialog();
            return;
        }

        FileOps.openDocumentOptions(this, activity, file, fileItem, result);
    }

    @Override
    public void onListsChanged(List deleted, List rewind) {
        onLoaded(deleted, rewind, null);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.activity = (MainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.inflater = inflater;
        activity = (MainActivity) getActivity();
        View planeView = inflater.inflate(LayoutIds.recentopen_fragment, container, false);
        pathNameText = (TextView) planeView.findViewById(ViewIds.currpath_name2);
        pathNameText.setFocusable(false);
        statusText = (TextView) planeView.findViewById(ViewIds.bottomstatus);
        // A limit of Integer.MAX_VALUE shows recent_desc2; any other limit is put into the {0} of
        // recent_desc.
        if (ImageViewActivity.getRecentFileLimit() == Integer.MAX_VALUE) {
            pathNameText.setText(StringIds.recent_desc2);
        } else {
            pathNameText.setText(activity.getText(StringIds.recent_desc).toString()
                    .replace("{0}", String.valueOf(ImageViewActivity.getRecentFileLimit())));
        }
        recyclerView = (RecyclerView) planeView.findViewById(ViewIds.list);
        recyclerView.setHasFixedSize(true);
        BrowserUtils.styleScrollbar(recyclerView);

        recyclerView.setLayoutManager(new FilesystemFragmentV21.MyLinearLayoutManager(activity));
        recyclerView.setLongClickable(true);

        pathRow = planeView.findViewById(ViewIds.showpath);
        bookmarkRow = planeView.findViewById(ViewIds.showbookmark);
        rateRow = planeView.findViewById(ViewIds.showrate);
        sortRow = planeView.findViewById(ViewIds.sort);
        checkAllRow = planeView.findViewById(ViewIds.checkall);
        checkBetweenButton = (Button) planeView.findViewById(ViewIds.checkbtwn);
        deleteRow = planeView.findViewById(ViewIds.deletefile);
        rewindRow = planeView.findViewById(ViewIds.rewindall);
        excludeButton = (Button) planeView.findViewById(ViewIds.excludeall);
        cancelRow = planeView.findViewById(ViewIds.cnl);
        // The low byte of showProgress labels the rate button: 1 shows size and 2 modified date,
        // while other values keep the layout's label.
        switch (MainActivity.showProgress & 0xff) {
            case 1:
                ((Button) rateRow).setText(StringIds.showsize);
                break;
            case 2:
                ((Button) rateRow).setText(StringIds.moddate);
                break;
        }
        emptyView = planeView.findViewById(ViewIds.nocontent);

        return planeView;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (ImageViewActivity.getRecentFileLimit() == Integer.MAX_VALUE) {
            pathNameText.setText(StringIds.recent_desc2);
        } else {
            pathNameText.setText(activity.getText(StringIds.recent_desc).toString()
                    .replace("{0}", String.valueOf(ImageViewActivity.getRecentFileLimit())));
        }

        AppUtils.runInBackground(() -> this.reload(), null);
    }

    /**
     * Binds entries to rows. File headers and bookmark rows share one layout, and bindRow shows or
     * hides its parts by row type.
     */
    public class FileAdapter extends RecyclerView.Adapter {

        /**
         * A two-line date format, used only from bindRow on the UI thread; SimpleDateFormat is not
         * thread-safe.
         */
        SimpleDateFormat dateFormat = new SimpleDateFormat("yy.MM.dd\nHH:mm");
        /**
         * 10sp converted to pixels for the current display.
         */
        final int textSizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10f, activity.getResources().getDisplayMetrics());

        private void openFile(FileItem item, File file, String pageEntry) {
            FileOps.openItem(activity, item, file, pageEntry, 0);
        }

        /**
         * Opens a row whose storage type lies beyond the local ones. Direct-type entries open at
         * once, as do readable files when bit 0x10 of settingFlags is set. Everything else opens
         * through FilesystemFragmentV21.runWithPermission.
         */
        private void openEntry(final StorageFile entryFile, final FileItem entryItem, final File archiveFile) {
            final String[] holder = new String[1];
            final int[] siFlags = new int[1];

            String pageEntry = null;
            if (entryItem instanceof FileItem.HeaderItem) {
                CharSequence summary = ((FileItem.HeaderItem) entryItem).summary;
                if (summary != null) {
                    pageEntry = summary.toString();
                }
            }

            if (entryFile.type() == StorageUris.TYPE_DIRECT
                    || ((MainActivity.settingFlags & 0x10) != 0
                    && archiveFile.canRead())) {
                FileOps.openItem(activity, entryItem, archiveFile, pageEntry, 0);
                return;
            }

            MainActivity hostActivity;
            int permResult;
            int modeFlag;
            Runnable openTask;
            String extension = AppUtils.getExtension(entryFile.name());
            // Images choose a permission mode: 0 when bit 0x400 of settingFlags is clear, MODE_ASK
            // when the low byte of aniMode2 is 255, and otherwise MODE_PREVIEW with status flag
            // 1024. openTask reads holder and siFlags only when it runs, so values stored into
            // them later still reach FileOps.openItem.
            if (AppUtils.isImageExtension(extension)) {
                final String capturedEntry = pageEntry;
                openTask = () -> openWithStatus(entryItem, archiveFile, holder, siFlags);
                if ((MainActivity.settingFlags & 0x400) == 0) {
                    hostActivity = activity;
                    permResult = 0;
                } else if ((MainActivity.aniMode2 & 0xff) == 255) {
                    hostActivity = activity;
                    permResult = ArchiveLoader.MODE_ASK;
                } else {
                    // The saved entry or position supplies the status byte. Without one,
                    // MainActivity.divisionMode is narrowed to a signed byte, so 200 becomes -56.
                    int[] positions;
                    if (capturedEntry != null) {
                        holder[0] = capturedEntry;
                        positions = BrowserUtils.parseEntryIndices(capturedEntry);
                    } else {
                        positions = BrowserUtils.findSavedPosition(archiveFile.getAbsolutePath(), holder);
                    }
                    int statusByte = positions != null ? positions[0] : (int) (byte) MainActivity.divisionMode;
                    // An unsupported status converts the file asynchronously first and passes
                    // openTask to run afterwards, bypassing runWithPermission.
                    if (!ArchiveLoader.isSupportedMode(statusByte)) {
                        ArchiveLoader.convertAsync(activity, entryFile,
                                positions != null ? Integer.valueOf(positions[1]) : null,
                                archiveFile.getParentFile(), siFlags, statusByte, openTask);
                        return;
                    }
                    siFlags[0] = 1024;
                    hostActivity = activity;
                    permResult = ArchiveLoader.MODE_PREVIEW;
                }
                // modeFlag is 3 for images and 0 for other files.
                modeFlag = 3;
            } else {
                hostActivity = activity;
                final String capturedEntry = pageEntry;
                openTask = () -> openFile(entryItem, archiveFile, capturedEntry);
                permResult = 0;
                modeFlag = 0;
            }
            FilesystemFragmentV21.runWithPermission(hostActivity, entryFile, archiveFile,
                    permResult, modeFlag, false, openTask);
        }

        /**
         * Splits the text at its first '/' into two lines and styles the part after the split
         * point. Example: "5/20" becomes "5\n20", split at index 2. A string with no slash, or one
         * that starts with a slash, is returned unchanged.
         */
        private CharSequence formatPath(String path, int color) {
            CharSequence styled = path;
            int slash = path.indexOf('/');
            if (slash > 0) {
                styled = AppUtils.styleSplitText(
                        path.substring(0, slash) + "\n" + path.substring(slash + 1),
                        slash + 1, 0.9f, 0.7f, color);
            }
            return styled;
        }

        /**
         * Reads both arrays only when run, picking up what openEntry or the conversion stored in
         * them.
         */
        private void openWithStatus(FileItem item, File file, String[] entryHolder, int[] statusHolder) {
            FileOps.openItem(activity, item, file, entryHolder[0], statusHolder[0]);
        }

        public class RowHolder extends RecyclerView.ViewHolder {
            TextView nameText, label1, labelText, sizeText, fullPathText;
            ImageView icon, bookmarkIcon;
            CheckBox checkBox;
            View group;

            public RowHolder(View itemView, View groupView, TextView label1, TextView nameText, TextView labelText, TextView sizeText, TextView fullPathText, ImageView icon, ImageView bookmarkIcon, CheckBox checkBox) {
                super(itemView);
                this.group = groupView;
                this.label1 = label1;
                this.nameText = nameText;
                this.labelText = labelText;
                this.sizeText = sizeText;
                this.fullPathText = fullPathText;
                this.icon = icon;
                this.bookmarkIcon = bookmarkIcon;
                this.checkBox = checkBox;
            }
        }

        @Override
        public RowHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = inflater.inflate(LayoutIds.file_row_ro, viewGroup, false);
            TextView label1 = (TextView) view.findViewById(ViewIds.label);
            TextView nameText = (TextView) view.findViewById(ViewIds.label3);
            TextView labelText = (TextView) view.findViewById(ViewIds.label2);
            TextView sizeText = (TextView) view.findViewById(ViewIds.size);
            CheckBox checkBox = (CheckBox) view.findViewById(ViewIds.chk);
            ImageView icon = (ImageView) view.findViewById(ViewIds.icon);
            View group = view.findViewById(ViewIds.grp);
            TextView fullPathText = (TextView) view.findViewById(ViewIds.fullpath);
            fullPathText.setSelected(true);
            view.setFocusable(true);
            ImageView bookmarkIcon = (ImageView) view.findViewById(ViewIds.bm);
            return new RowHolder(view, group, label1, nameText, labelText, sizeText, fullPathText, icon, bookmarkIcon, checkBox);
        }

        @Override
        public int getItemCount() {
            return entries.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindRow((RowHolder) holder, position);
        }

        /**
         * Skips positions past the end, since entries can shrink before a stale bind. Each row's
         * tag is its Integer position, which onResult uses. Type 0 rows are file headers; all
         * others are cast to DocumentItem as bookmark rows.
         */
        public void bindRow(final RowHolder holder, final int position) {
            if (position >= entries.size()) {
                return;
            }

            BrowserUtils.setViewHeight(holder.itemView, getResources().getDimension(DimenResources.maru_row_height3));

            final FileItem item = (FileItem) entries.get(position);
            final File itemFile = item.get();
            final String filePath = itemFile.getAbsolutePath();
            final String extension = AppUtils.getExtension(itemFile.getName());
            // The read status drives the row background, text colors and icons.
            int readStatus = RecentFiles.getReadStatus(filePath, true);
            RecentFiles.setRowBackground(holder.itemView, readStatus);

            holder.itemView.setTag(Integer.valueOf(position));
            if (item.getType() == 0) {
                BrowserUtils.setEllipsizeMode(holder.nameText, MainActivity.showPath);
                BrowserUtils.setEllipsizeMode(holder.labelText, MainActivity.showPath);
                BrowserUtils.setEllipsizeMode(holder.fullPathText, MainActivity.showPath);

                // In selection mode, the checkbox replaces the icon and reflects whether the
                // position is in selected.
                if (MainActivity.multiSelect) {
                    holder.icon.setVisibility(View.GONE);
                    holder.checkBox.setVisibility(View.VISIBLE);
                    if (selected.contains(position)) {
                        holder.checkBox.setChecked(true);
                    } else {
                        holder.checkBox.setChecked(false);
                    }
                    holder.checkBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (((CheckBox) v).isChecked()) {
                                selected.add(position);
                            } else {
                                // Integer.valueOf makes List.remove drop the matching value rather
                                // than the element at that index.
                                selected.remove(Integer.valueOf(position));
                            }
                            resetSelectionState();
                        }
                    });
                } else {
                    holder.icon.setVisibility(View.VISIBLE);
                    holder.checkBox.setVisibility(View.GONE);
                }

                holder.sizeText.setVisibility(View.VISIBLE);
                RecentFiles.applyTextColor(holder.sizeText, readStatus);
                // Low byte of showProgress: 1 shows the size over two lines, 2 the modified date
                // split after its eight-character date part. Any other value shows the progress
                // title through formatPath, with "-%" for an empty title.
                switch (MainActivity.showProgress & 0xff) {
                    case 1:
                        CharSequence sizeStyled = AppUtils.styleTwoPart(
                                AppUtils.formatSize(itemFile.length(), "\n"), 0.9f, 0.7f,
                                holder.sizeText.getCurrentTextColor());
                        holder.sizeText.setText(sizeStyled);
                        break;
                    case 2:
                        String dateString = dateFormat.format(new Date(itemFile.lastModified()));
                        CharSequence dateStyled = AppUtils.styleSplitText(dateString, 8,
                                0.9f, 0.7f, holder.sizeText.getCurrentTextColor());
                        holder.sizeText.setText(dateStyled);
                        break;
                    default:
                        String progressText = item.getTitle().toString();
                        if (progressText.length() == 0) {
                            progressText = "-%";
                        }
                        holder.sizeText.setText(formatPath(progressText, holder.sizeText.getCurrentTextColor()));
                        break;
                }

                holder.label1.setVisibility(View.GONE);
                // With showPath, the name and the parent folder go on two lines inside group;
                // otherwise only the name shows.
                if (MainActivity.showPath) {
                    holder.nameText.setVisibility(View.GONE);
                    holder.group.setVisibility(View.VISIBLE);
                    holder.labelText.setText(itemFile.getName());
                    String parentDisplay = FileSearchFragment.toDisplayPath(activity, itemFile.getParent());
                    holder.fullPathText.setText(parentDisplay);
                    RecentFiles.applyTextColor(holder.labelText, readStatus);
                    RecentFiles.applyTextColor(holder.fullPathText, readStatus);
                } else {
                    holder.nameText.setVisibility(View.VISIBLE);
                    holder.group.setVisibility(View.GONE);
                    holder.nameText.setText(itemFile.getName());
                    RecentFiles.applyTextColor(holder.nameText, readStatus);
                }
                holder.bookmarkIcon.setVisibility(View.GONE);
                RecentFiles.setFileIcon(activity, holder.icon, itemFile.getName(), readStatus);

                // A recycled holder may come from a slanted bookmark row, so the skew is reset.
                holder.nameText.getPaint().setTextSkewX(0f);
            } else {
                holder.icon.setVisibility(View.GONE);
                holder.bookmarkIcon.setVisibility(View.VISIBLE);
                int bmIcon = AppUtils.getBookmarkIcon(readStatus, ((FileItem.DocumentItem) item).getMode());
                holder.bookmarkIcon.setImageResource(bmIcon);

                holder.label1.setVisibility(View.VISIBLE);
                holder.nameText.setVisibility(View.VISIBLE);
                BrowserUtils.setEllipsizeMode(holder.nameText, false);

                // Splits the title at its first space: "12 Intro" shows "12 " in label1 and
                // "Intro" in nameText. With no space, or one at index 0, the whole title plus a
                // space goes to label1 and nameText is cleared.
                String label = item.getTitle().toString();
                int space = label.indexOf(' ');
                if (space > 0) {
                    holder.label1.setText(label.substring(0, space) + " ");
                    holder.nameText.setText(label.substring(space + 1));
                } else {
                    holder.label1.setText(label + " ");
                    holder.nameText.setText("");
                }
                RecentFiles.applyTextColor(holder.label1, readStatus);
                // Types 1 and 3 draw slanted at -0.25 and not bold; other bookmark types draw
                // upright.
                switch (item.getType()) {
                    case 1:
                    case 3:
                        Paint paint = holder.nameText.getPaint();
                        paint.setTextSkewX(-0.25f);
                        paint.setFakeBoldText(false);
                        RecentFiles.applyPlainTextColor(holder.nameText, readStatus, -1);
                        break;
                    default:
                        holder.nameText.getPaint().setTextSkewX(0f);
                        RecentFiles.applyTextColor(holder.nameText, readStatus);
                        break;
                }

                holder.sizeText.setVisibility(View.GONE);
                holder.group.setVisibility(View.GONE);
                holder.checkBox.setVisibility(View.GONE);
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In selection mode, only file headers toggle; clicks on bookmark rows do
                    // nothing.
                    if (MainActivity.multiSelect) {
                        if (((FileItem) entries.get(position)).getType() == 0) {
                            holder.checkBox.setChecked(!holder.checkBox.isChecked());
                            if (holder.checkBox.isChecked()) {
                                selected.add(position);
                            } else {
                                selected.remove(Integer.valueOf(position));
                            }
                            resetSelectionState();
                        }
                    } else {
                        // A USB path without an accessible root asks for access, and the open
                        // still goes ahead.
                        if (UsbStorage.isUsbPath(filePath) && UsbStorage.getRoot() == null) {
                            UsbStorage.requestAccess(activity);
                        }

                        StorageFile entryFile = ArchiveLoader.getStorageFile(activity, filePath, false);
                        if (entryFile == null) {
                            Toast.makeText(activity, StringIds.nofile2, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Types above TYPE_LOCAL_MAX are remote. Readable types pass account
                        // checks before openEntry, office files open through openFileInternal, and
                        // anything else shows cannotexpress.
                        if (entryFile.type() > StorageUris.TYPE_LOCAL_MAX) {
                            if (AppUtils.isReadableType(extension)) {
                                if (entryFile.type() == StorageUris.TYPE_ONEDRIVE) {
                                    OneDriveAuth.showReauthPrompt(activity, entryFile.getAbsolutePath(), null, StorageUris.TYPE_ONEDRIVE);
                                } else if ((entryFile.type() & StorageUris.FLAG_DROPBOX) != 0) {
                                    // The absolute path is split on RECORD_SEPARATOR to find a
                                    // saved Dropbox record. A record whose second field fails
                                    // isValidPath leads to promptReauth; with no record at all,
                                    // the file opens normally.
                                    String[] parsed = DropboxHelper.findSavedRecord(entryFile.getAbsolutePath().split(StorageUris.RECORD_SEPARATOR));
                                    if (parsed != null && !DropboxHelper.isValidPath(parsed[1])) {
                                        DropboxHelper.promptReauth(activity, entryFile.getAbsolutePath(), null);
                                    } else {
                                        openEntry(entryFile, item, itemFile);
                                    }
                                } else if ((entryFile.type() & StorageUris.FLAG_ACCOUNT) != 0 &&
                                        (((entryFile.type() & StorageUris.FLAG_ACCOUNT_PRIMARY) | (entryFile.type() & StorageUris.FLAG_ACCOUNT_SECONDARY))) != 0 &&
                                        OneDriveAuth.isAccountCached(entryFile.getAbsolutePath())) {
                                    OneDriveAuth.showReauthPrompt(activity, entryFile.getAbsolutePath(), null, entryFile.type());
                                } else {
                                    openEntry(entryFile, item, itemFile);
                                }
                            } else if (AppUtils.isOfficeExtension(extension)) {
                                activity.openFileInternal(itemFile, null, true, false, MainActivity.getFileType(itemFile.getName()), 0, true);
                            } else {
                                Toast.makeText(activity, StringIds.cannotexpress, Toast.LENGTH_SHORT).show();
                            }
                            return;
                        }

                        // An unreadable local file continues only if it is an epub for which
                        // ArchiveDocument returns an archive path.
                        if (!itemFile.canRead()) {
                            if (!"epub".equals(extension)) {
                                Toast.makeText(activity, StringIds.nofile2, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            if (ArchiveDocument.getArchivePath(activity, filePath) == null) {
                                Toast.makeText(activity, StringIds.nofile2, Toast.LENGTH_SHORT).show();
                                return;
                            }
                        } else if (!AppUtils.isReadableType(extension)) {
                            if (AppUtils.isOfficeExtension(extension)) {
                                activity.openFileInternal(itemFile, null, true, false, MainActivity.getFileType(itemFile.getName()), 0, true);
                            } else {
                                Toast.makeText(activity, StringIds.cannotexpress, Toast.LENGTH_SHORT).show();
                            }
                            return;
                        }
                        // The header's summary, when set, is passed on as the page entry.
                        String pageEntry = null;
                        if (item instanceof FileItem.HeaderItem) {
                            CharSequence summary = ((FileItem.HeaderItem) item).summary;
                            if (summary != null) {
                                pageEntry = summary.toString();
                            }
                        }
                        FileOps.openItem(activity, item, itemFile, pageEntry, 0);
                    }
                }
            });

            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // With no storage file, deleting this single row is offered. Every branch
                    // consumes the long press except the last, which returns the result of
                    // showItemMenu.
                    StorageFile entryFile = ArchiveLoader.getStorageFile(activity, filePath, false);
                    if (entryFile == null) {
                        FileOps.confirmDelete(RecentFilesFragment.this, activity, Collections.singletonList(item));
                        return true;
                    }

                    if (entryFile.type() == StorageUris.TYPE_ONEDRIVE) {
                        OneDriveAuth.showReauthPrompt(activity, entryFile.getAbsolutePath(), null, StorageUris.TYPE_ONEDRIVE);
                    } else if ((entryFile.type() & StorageUris.FLAG_DROPBOX) != 0) {
                        String[] parsed = DropboxHelper.findSavedRecord(entryFile.getAbsolutePath().split(StorageUris.RECORD_SEPARATOR));
                        if (parsed != null && !DropboxHelper.isValidPath(parsed[1])) {
                            DropboxHelper.promptReauth(activity, entryFile.getAbsolutePath(), null);
                        } else {
                            FileOps.showItemMenu(RecentFilesFragment.this, activity, item, itemFile, position);
                        }
                    } else if ((entryFile.type() & StorageUris.FLAG_ACCOUNT) != 0 &&
                            (((entryFile.type() & StorageUris.FLAG_ACCOUNT_PRIMARY) | (entryFile.type() & StorageUris.FLAG_ACCOUNT_SECONDARY))) != 0) {
                        if (OneDriveAuth.isAccountCached(entryFile.getAbsolutePath())) {
                            OneDriveAuth.showReauthPrompt(activity, entryFile.getAbsolutePath(), null, entryFile.type());
                        } else {
                            FileOps.showItemMenu(RecentFilesFragment.this, activity, item, itemFile, position);
                        }
                    } else {
                        return FileOps.showItemMenu(RecentFilesFragment.this, activity, item, itemFile, position);
                    }
                    return true;
                }
            });
        }
    }
}
