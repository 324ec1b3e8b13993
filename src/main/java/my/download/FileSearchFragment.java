/*
 * Finds files by name or by content under the chosen search folders, or under the default storage
 * roots, sorts the hits into kinds (folders, archives, text, images, EPUB, PDF, office files) and
 * shows them as a RecyclerView list or a thumbnail grid. onSearchButton and onSearchDialog start
 * the work: runSearch and startSearch clear the results, then call scanAll (names) or searchAll
 * (contents) on a background thread, which fill the per-kind lists and match maps. Back on the UI
 * thread, sortResults, buildDisplayList and updateList turn those lists into displayItems and
 * refresh the adapter. The scan and the UI code share stopFlag, scannedDirs, lastUpdate,
 * resultCount and the group expansion flags. selectedFiles holds selected files plus group
 * placeholder files that mark a whole kind as selected.
 */
package my.download;

import my.dorvitra.TextFlowLayout;
import my.dorvitra.RecentFiles;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import my.onedrive.OneDriveAuth;
import net.nightwhistler.htmlspanner.spans.DrawableSpan;
import app.storage.DropboxHelper;
import app.storage.SafFile;
import app.storage.SafFile2;
import app.storage.StorageFile;
import app.storage.StorageUris;
import app.storage.UsbStorage;
import app.textflow.TextFlow;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.utils.IOUtils;
import my.dorvitra.BrowserUtils;
import my.dorvitra.FilesystemFragmentV21;

// Group row types: 11 compressed, 12 text, 13 image, 14 epub, 15 pdf, 16 folder, 17 office.
// Item types: 0 file row, 100 text match, 101 archive entry.
public class FileSearchFragment extends Fragment {

    /**
     * Set in onCreateView and set again in onResume when still null. Nearly every method uses it
     * for strings, dialogs and posting work to the UI thread, so none of them can run before the
     * view is created.
     */
    MainActivity activity;
    /**
     * The app cache directory. Content and name searches scan it as an extra root after external
     * storage, and navigateTo refuses to open it, or a file directly inside it, in the browser.
     */
    private File cacheDir;
    /**
     * Text of the last started search, or null after an empty-input search. buildDisplayList uses
     * it to highlight names. searchDirectory only searches inside archives and EPUB/Kindle books
     * while it is non-null. A row's size is hidden when a content search ran with a query.
     */
    String query;

    private LayoutInflater inflater;
    private ThreadPoolExecutor executor;
    private RecyclerView recyclerView;
    RowAdapter listAdapter;
    ThumbnailAdapter gridAdapter;
    /**
     * Chosen by isGridLayout in onCreateView. When true, RowAdapter shows each file's modification
     * date in the size column instead of its byte size.
     */
    static boolean gridLayout;

    private Button sortButton;
    private Button researchButton;
    private Button searchOptButton;
    private Button folderButton;
    private Button checkAllButton;
    private Button cancelButton;
    private Button checkBetweenButton;
    private Button deleteAllButton;
    private Button copyAllButton;
    private Button cutAllButton;
    private EditText searchText;
    private Spinner conditionSpinner;
    private TextView descText;

    /**
     * Per-kind result lists, each holding java.io.File objects. scanDirectory adds a file only
     * when it is not already present. sortResults reorders them, removeFromResults and
     * buildDisplayList(true) prune them, and the group rows show their counts.
     */
    private final ArrayList compressedFiles = new ArrayList();
    private final ArrayList imageFiles = new ArrayList();
    private final ArrayList textFiles = new ArrayList();
    private final ArrayList epubFiles = new ArrayList();
    private final ArrayList pdfFiles = new ArrayList();
    private final ArrayList folderFiles = new ArrayList();
    private final ArrayList officeFiles = new ArrayList();
    /**
     * Holds every checked File. It also holds group placeholders from
     * FileItem.GroupItem.createGroupFile(type), which mark a whole kind as selected;
     * getSelectableFiles drops those by their path prefix before files are acted on.
     */
    private final ArrayList selectedFiles = new ArrayList();
    /**
     * Content-search hits in plain text files: key is the file's header row, value is the list of
     * hit rows. Insertion order is kept, and buildDisplayList looks up each file's entries by
     * walking the keys.
     */
    private LinkedHashMap textMatches = new LinkedHashMap();
    /**
     * Same shape as textMatches, for text found inside archives by searchDirectory through
     * searchTextFile.
     */
    private LinkedHashMap compressedMatches = new LinkedHashMap();
    /**
     * Filled by the name scan when archive entry search is on: key is the archive's header row,
     * value is the list of entry rows whose names match. When it has entries, buildDisplayList
     * uses it in place of compressedMatches.
     */
    private LinkedHashMap archiveMatches = new LinkedHashMap();
    /**
     * Same shape as textMatches, for hits in EPUB and Kindle books, from searchEpub or
     * searchEpubs.
     */
    private LinkedHashMap epubMatches = new LinkedHashMap();
    /**
     * The flat list both adapters read: group rows, file header rows and hit rows, in display
     * order. Only buildDisplayList and clearResults rebuild it, so a change to the lists is seen
     * only after one of them runs.
     */
    private List displayItems = new ArrayList();
    /**
     * Number of hit rows stored during one content search. searchAll resets it to 0, and storing
     * stops at 5000 while the returned totals keep counting.
     */
    int resultCount;
    /**
     * Built once by createComparator. It reads the sort mode on every compare, so a changed mode
     * applies at the next sortResults.
     */
    private Comparator comparator;

    /**
     * Expansion flags for the group rows. When false, the group shows only its header. startSearch
     * sets them all true, scanAll with collapseGroups sets them false, and tapping a group row
     * flips its own flag.
     */
    private boolean compressedExpanded;
    private boolean imagesExpanded;
    private boolean epubsExpanded;
    private boolean pdfsExpanded;

    private boolean textsExpanded;
    /**
     * True from onSearchButton until the search thread's finally block. onSearchButton's pause
     * branch also clears it. isSearching exposes it.
     */
    boolean searching;
    /**
     * Maps absolute paths to SafFile2 documents for USB entries listed by scanDirectory and
     * searchDirectory. Later code checks it first for isDirectory, size, modification time and
     * opening, because plain File calls do not see those entries.
     */
    private HashMap cachedFiles = new HashMap();
    // Searches EPUB/Kindle files through their laid-out pages instead of their raw text.
    private boolean epubSearchMode;

    // stopFlag[0] cancels a running scan
    private boolean[] stopFlag = new boolean[1];
    // folders already scanned, so none is scanned twice
    final ArrayList scannedDirs = new ArrayList();
    private boolean foldersExpanded;
    private boolean officesExpanded;
    /**
     * Time of the last progress message, in milliseconds. Progress is posted only while it is
     * above 0, so the scans set it at start and set it back to 0 when they finish or stop.
     */
    long lastUpdate;
    /**
     * Upper length of a hit snippet. startSearch sets it to 40 in portrait on displays at most 720
     * pixels wide, and to 50 otherwise.
     */
    static int snippetLength = 50;
    /**
     * Static, so the USB notice in scanAll is shown at most once per process, not once per search.
     */
    private static boolean usbNoticeShown;

    /**
     * Called after a single file is checked. When the file's whole kind is now selected, the
     * kind's placeholder is added once. Only the first list containing the file is checked.
     * Example: folderFiles holds A and B, and A is already selected; checking B makes containsAll
     * true, so the group 16 placeholder is added.
     */
    private void updateCategorySelection(File file) {
        File g = null;
        if (folderFiles.contains(file) && selectedFiles.containsAll(folderFiles)) {
            g = FileItem.GroupItem.createGroupFile(16);
            if (!selectedFiles.contains(g)) selectedFiles.add(g);
        } else if (compressedFiles.contains(file) && selectedFiles.containsAll(compressedFiles)) {
            g = FileItem.GroupItem.createGroupFile(11);
            if (!selectedFiles.contains(g)) selectedFiles.add(g);
        } else if (textFiles.contains(file) && selectedFiles.containsAll(textFiles)) {
            g = FileItem.GroupItem.createGroupFile(12);
            if (!selectedFiles.contains(g)) selectedFiles.add(g);
        } else if (epubFiles.contains(file) && selectedFiles.containsAll(epubFiles)) {
            g = FileItem.GroupItem.createGroupFile(14);
            if (!selectedFiles.contains(g)) selectedFiles.add(g);
        } else if (pdfFiles.contains(file) && selectedFiles.containsAll(pdfFiles)) {
            g = FileItem.GroupItem.createGroupFile(15);
            if (!selectedFiles.contains(g)) selectedFiles.add(g);
        } else if (imageFiles.contains(file) && selectedFiles.containsAll(imageFiles)) {
            g = FileItem.GroupItem.createGroupFile(13);
            if (!selectedFiles.contains(g)) selectedFiles.add(g);
        } else if (officeFiles.contains(file) && selectedFiles.containsAll(officeFiles)) {
            g = FileItem.GroupItem.createGroupFile(17);
            if (!selectedFiles.contains(g)) selectedFiles.add(g);
        }
    }

    /**
     * Keeps placeholders and file selections consistent after a checkbox change. A group type (11
     * to 17) selects or deselects every file of that kind. Any other type goes to
     * updateCategorySelection or deselectCategoryFor for the single file.
     */
    private void updateCategoryState(boolean checked, int type, File file) {
        if (checked) {
            if (type == 16) {
                addAllToSelection(folderFiles);
            } else if (type == 11) {
                addAllToSelection(compressedFiles);
            } else if (type == 12) {
                addAllToSelection(textFiles);
            } else if (type == 14) {
                addAllToSelection(epubFiles);
            } else if (type == 15) {
                addAllToSelection(pdfFiles);
            } else if (type == 13) {
                addAllToSelection(imageFiles);
            } else if (type == 17) {
                addAllToSelection(officeFiles);
            } else {
                updateCategorySelection(file);
            }
        } else {
            if (type == 16) {
                deselectAll(folderFiles);
            } else if (type == 11) {
                deselectAll(compressedFiles);
            } else if (type == 12) {
                deselectAll(textFiles);
            } else if (type == 14) {
                deselectAll(epubFiles);
            } else if (type == 15) {
                deselectAll(pdfFiles);
            } else if (type == 13) {
                deselectAll(imageFiles);
            } else if (type == 17) {
                deselectAll(officeFiles);
            } else {
                deselectCategoryFor(file);
            }
        }
        // Rebuilds the list 50 ms later through a Handler, not inside the click callback. A
        // Handler created this way needs the calling thread's Looper, so this must run on the UI
        // thread.
        new Handler().postDelayed(() -> refreshView(), 50);
    }

    /**
     * When any file of a kind is unchecked, the kind's placeholder is removed so the group row no
     * longer shows as fully selected. Only the first list containing the file is used.
     */
    private void deselectCategoryFor(File f) {
        if (folderFiles.contains(f))
            selectedFiles.remove(FileItem.GroupItem.createGroupFile(16));
        else if (compressedFiles.contains(f))
            selectedFiles.remove(FileItem.GroupItem.createGroupFile(11));
        else if (textFiles.contains(f))
            selectedFiles.remove(FileItem.GroupItem.createGroupFile(12));
        else if (epubFiles.contains(f))
            selectedFiles.remove(FileItem.GroupItem.createGroupFile(14));
        else if (pdfFiles.contains(f))
            selectedFiles.remove(FileItem.GroupItem.createGroupFile(15));
        else if (imageFiles.contains(f))
            selectedFiles.remove(FileItem.GroupItem.createGroupFile(13));
        else if (officeFiles.contains(f))
            selectedFiles.remove(FileItem.GroupItem.createGroupFile(17));
    }

    /**
     * Counts how many of files are selected and returns "n/", or "" when none are. Group titles
     * then read like "Texts(2/5)" or just "Texts(5)".
     */
    private String selectedCountLabel(List files) {
        int i=0;
        for(Iterator it = files.iterator(); it.hasNext();) {
            Object o = it.next();
            if(selectedFiles.contains(o))
                i++;
        }
        return i>0 ? i+"/" : "";
    }

    /**
     * Flips the file's membership and the checkbox together, then passes the new checked state on
     * so group placeholders follow.
     */
    private void toggleSelection(CheckBox chk, int type, File file) {
        if(!selectedFiles.contains(file)) {
            chk.setChecked(true);
            selectedFiles.add(file);
        } else {
            chk.setChecked(false);
            selectedFiles.remove(file);
        }
        updateCategoryState(chk.isChecked(), type, file);
    }

    /**
     * Grid version of toggleSelection: shows or hides the checkmark overlay, with the icon picked
     * by the theme bits. Group placeholders are not updated here.
     */
    private void toggleThumbSelection(ImageView chk, File file) {
        if(!selectedFiles.contains(file)) {
            chk.setVisibility(View.VISIBLE);
            chk.setImageBitmap((MainActivity.themeFlags&0xFF00)==0x100 ? IconBitmapCache.getCheckmarkIcon(activity)
                    : ResourceBitmaps.getCheckmarkIcon(activity));
            selectedFiles.add(file);
        } else {
            chk.setVisibility(View.GONE);
            selectedFiles.remove(file);
        }
    }

    // Adds every match of query in buffer from offset on; returns the position after the last match.
    private static int collectMatches(File file, String buffer, String query, boolean ignoreCase,
                                      int lineNumber, int offset, String firstText,
                                      ArrayList results, int[] totalCount) {
        // Matches are taken left to right without overlap, since pos moves past each match end:
        // "aaaa" searched for "aa" gives hits at 0 and 2 only. Ignoring case, the case-folded
        // search alone is used, so an earlier differently cased occurrence is not skipped.
        int pos = offset;
        String lower = query.toLowerCase();
        while(true) {
            boolean found = !ignoreCase && buffer.indexOf(query, pos)>=0;
            if(!found && (!ignoreCase || buffer.toLowerCase().indexOf(lower, pos)<0)) {
                return pos;
            }
            int matchPos = found ? buffer.indexOf(query, pos) : buffer.toLowerCase().indexOf(lower, pos);
            String snippet = buffer;
            int localPos = matchPos;
            // A buffer longer than snippetLength is cut down around the match, and the match is
            // looked for again in the cut text to place the highlight. If it cannot be found
            // there, the highlight starts at 0.
            if(buffer.length()>snippetLength) {
                snippet = ellipsizeAround(buffer, query.length(), matchPos, snippetLength, pos);
                localPos = found ? snippet.indexOf(query) : snippet.toLowerCase().indexOf(lower);
                if(localPos<0) localPos = 0;
            }
            if(totalCount[0]<5000) {
                FileItem.FolderItem fi = new FileItem.FolderItem(file,
                        highlightMatch(snippet, query, localPos),
                        firstText+ReaderView.RECORD_SEPARATOR+","+lineNumber+","+matchPos+" "+query);
                results.add(fi);
            }
            totalCount[0]++;
            // The returned position is the end of the last match. searchPdfPages passes it back as
            // offset when the same line's buffer grows, so text already searched is not reported
            // twice.
            pos = matchPos+query.length();
        }
    }

    /**
     * Turns an absolute path into text for the user. USB paths become UsbStorage URIs, remote
     * paths get ArchiveLoader's display form, and cache paths get the cache-folder label. A
     * leading ".comp-" folder in the cache is replaced by its archive name. Two static paths are
     * filled in on first use.
     */
    static String toDisplayPath(Activity activity, String path) {
        if (MainActivity.primaryStoragePath == null) MainActivity.initUsbRoot(activity);
        if (MainActivity.cacheDirPath == null)
            MainActivity.cacheDirPath = activity.getCacheDir().getAbsolutePath();
        if (UsbStorage.isUsbPath(path))
            return UsbStorage.toUsbUri(new File(path));
        if (ArchiveLoader.isRemotePath(activity, path))
            return ArchiveLoader.getDisplayPath(activity, path);
        // Example: cacheDirPath "/data/c" and path "/data/c/.comp-x/a.txt" give rest
        // "/.comp-x/a.txt". The next slash is at 8, so the result is label + archive name +
        // "/a.txt". Without a further slash, only label + archive name is returned.
        if (path.startsWith(MainActivity.cacheDirPath)) {
            String rest = path.substring(MainActivity.cacheDirPath.length());
            if (rest.startsWith("/.comp-")) {
                int slash = rest.indexOf('/', 1);
                return slash > 0
                        ? activity.getString(StringIds.cachefolder) + ArchiveDocument.getArchiveName(rest) + rest.substring(slash)
                        : activity.getString(StringIds.cachefolder) + ArchiveDocument.getArchiveName(rest);
            }
            return activity.getString(StringIds.cachefolder) + rest;
        }
        return path;
    }

    /**
     * Rebuilds displayItems without checking that files exist, then refreshes the current adapter.
     */
    private void refreshView() {
        buildDisplayList(false);
        updateList();
    }

    /**
     * Builds the event string that tells openFile where to jump. A text hit (100) passes its
     * subtitle unchanged. An archive entry (101) has subtitle "index\tname...": an entry of file
     * type 2 gives "name" + separator + ",0,0", any other gives "\tindex:0". Other rows pass null.
     */
    private void openItem(FileItem item, File file) {
        String event;
        if(item.getType()==100)
            event = item.getSubtitle();
        else if(item.getType()==101) {
            String[] strs = item.getSubtitle().split("\t");
            if(2== MainActivity.getFileType(strs[1])) event = strs[1]+ReaderView.RECORD_SEPARATOR+",0,0";
            else event = "\t"+strs[0]+":0";
        } else
            event = null;
        activity.openFile(file, event, false, false);
    }

    /**
     * Storage types above MAX_LOCAL_TYPE, except TYPE_DIRECT, are opened through
     * FilesystemFragmentV21.runWithPermission with a runnable that does the real open. TYPE_DIRECT
     * and local files open at once. A local folder sets pendingFolder and moves the pager to page
     * 0 after 200 ms.
     */
    private void openFile(StorageFile currentFile, FileItem selectedItem, File selectedFile) {
        if(currentFile.type()>StorageUris.MAX_LOCAL_TYPE) {
            if(currentFile.type()==StorageUris.TYPE_DIRECT) {
                openFileAction(selectedItem, selectedFile);
                return;
            }
            int mode;
            int level;
            Runnable runnable;
            String ext = AppUtils.getExtension(currentFile.name());
            if(AppUtils.isImageExtension(ext)) {
                // One-element arrays so the runnable sees values filled in later by
                // findSavedPosition or by the convertAsync path. With path[0] still null the image
                // opens plainly; otherwise the path is passed and bit 0x100 is added to the flags.
                String[] path = new String[1];
                int[] newFlags = new int[1];
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        if (path[0] == null) {
                            activity.openWithSortOrder(selectedFile, null,
                                    MainActivity.getFileType(currentFile.name()), newFlags[0]);
                        } else {
                            activity.openWithSortOrder(selectedFile, path[0],
                                    MainActivity.getFileType(currentFile.name()), newFlags[0] | 0x100);
                        }
                    }
                };

                // With viewer bit 0x400 set, a low byte of 255 in aniMode2 means ask.
                // Otherwise the detected encoding, or the default one, must be supported; if not,
                // askEncryption takes over and runWithPermission is not called.
                if ((MainActivity.viewerFlags & 0x400) != 0) {
                    if ((MainActivity.aniMode2 & 0xff) == 255) {
                        mode = ArchiveLoader.MODE_ASK;
                    } else {
                        // findSavedPosition can fill path[0] and return {mode, extra}. With no
                        // saved record, the mode is divisionMode's low byte read as a signed byte;
                        // for example 0x1FF becomes -1. An unsupported mode hands everything to
                        // convertAsync, which is given r and the flags array.
                        int[] encinfo = BrowserUtils.findSavedPosition(selectedFile.getAbsolutePath(), path);
                        int enc = encinfo != null
                                ? encinfo[0] : (int)(byte)MainActivity.divisionMode;
                        if(!ArchiveLoader.isSupportedMode(enc)) {
                            ArchiveLoader.convertAsync(activity, currentFile,
                                    encinfo != null ? Integer.valueOf(encinfo[1]) : null,
                                    selectedFile.getParentFile(), newFlags, enc, r);
                            return;
                        }
                        // Supported mode: flags become 1024 and the preview mode is used. Both
                        // image branches pass level 3, and non-image files pass mode 0 and level 0
                        // with openItem as the action.
                        newFlags[0] = 1024;
                        mode = ArchiveLoader.MODE_PREVIEW;
                    }
                    level = 3;
                } else {
                    level = 3;
                    mode = 0;
                }
                runnable = r;
            } else {
                runnable = () -> openItem(selectedItem, selectedFile);
                mode = 0;
                level = 0;
            }

            FilesystemFragmentV21.runWithPermission(activity, currentFile, selectedFile,
                    mode, level, false, runnable);
        }
        else {
            // Local storage: a regular file opens at once. A directory opens only when the pager
            // exists; anything else, such as a missing path, does nothing.
            if(selectedFile.isFile())
                openFileAction(selectedItem, selectedFile);
            else if(selectedFile.isDirectory() && MainActivity.viewPager!=null) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.pendingFolder = selectedFile;
                        MainActivity.viewPager.setCurrentItem(0);
                    }
                }, 200);
            }
        }
    }

    /**
     * Same event mapping as openItem, but calls openFileInternal with explicit type and mode
     * arguments. Text hits pass the file's own type and 2; an image-type archive entry passes 4
     * and 2; other entries pass 4 and 1. Plain rows fall back to openFile with no event.
     */
    private void openFileAction(FileItem item, File file) {
        if(item.getType()==100) {
            activity.openFileInternal(file, item.getSubtitle(), false, false, MainActivity.getFileType(file.getName()), 2, false);
        } else if(item.getType()==101) {
            String[] strs = item.getSubtitle().split("\t");
            if(2== MainActivity.getFileType(strs[1]))
                activity.openFileInternal(file, strs[1]+ReaderView.RECORD_SEPARATOR+",0,0", false, false, 4, 2, false);
            else
                activity.openFileInternal(file, "\t"+strs[0]+":0", false, false, 4, 1, false);
        } else
            activity.openFile(file, null, false, false);
    }

    /**
     * Lays out the reader's current chapter on a fresh 1080×1080 layout and reports whether
     * anything came out. Earlier blocks are cleared first so a previous chapter cannot count. Any
     * Throwable during layout counts as nothing to search.
     */
    static boolean hasRenderableText(TextFlowLayout flow, ReaderView2 reader) {
        flow.clearBlocks();
        flow.setSize(1080, 1080);
        try {
            return flow.layout(30, Typeface.DEFAULT, 1.5f, reader.getStyledText(),
                    reader.getChapterIndex()) > 0;
        } catch (Throwable t) {
            return false;
        }
    }

    // Shows the target in the file browser: a folder is opened, a file is selected in its parent.
    private void navigateTo(StorageFile currentFile, File selectedFile, boolean isDirectory) {
        MainActivity.viewPager.setCurrentItem(0);
        // Local targets: a folder opens directly, and a file opens its parent with
        // pendingSelectName set so it gets selected. The cache directory itself, or a file
        // directly in it, falls through to the no-permission toast. Other storage opens on a
        // background thread with the StorageFile.
        if(currentFile.type()<=StorageUris.MAX_LOCAL_TYPE) {
            if(isDirectory) {
                if(!selectedFile.equals(cacheDir)) {
                    MainActivity.browser.openFolder(selectedFile);
                    return;
                }
            } else {
                File parent = selectedFile.getParentFile();
                if(!parent.equals(cacheDir)) {
                    FilesystemFragmentV21.pendingSelectName = selectedFile.getName();
                    MainActivity.browser.openFolder(parent);
                    return;
                }
            }
            Toast.makeText(activity, StringIds.noperm, Toast.LENGTH_SHORT).show();
            return;
        }
        AppUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                if(isDirectory) {
                    MainActivity.browser.openFolder(currentFile, true, false, true);
                } else {
                    FilesystemFragmentV21.pendingSelectName = currentFile.name();
                    MainActivity.browser.openFolder(currentFile.getParent2(), true, false, true);
                }
            }
        }, activity);
    }

    /**
     * Removes each file of the list from the selection. Placeholders are only removed when they
     * are in the list passed in.
     */
    private void deselectAll(List files) {
        for(Iterator it = files.iterator(); it.hasNext();) {
            Object fi = it.next();
            selectedFiles.remove(fi);
        }
    }

    /**
     * Searches every entry of an archive: for each one, select(null) and init prepare it, readLine
     * goes to the end, and next() moves on. An exception ends the search quietly with the hits
     * found so far, and the finally block closes the reader even on the early stopFlag return.
     */
    private ArrayList searchTextFile(File file, String query) {
        ArchiveDocument reader = null;
        ArrayList searchResults = new ArrayList();
        boolean ignoreCase = (MainActivity.searchFlags & 0x80000) != 0;
        String lower = query.toLowerCase();

        try {
            reader = new ArchiveDocument(file, activity);

            do {
                reader.select(null);
                reader.init();

                String line;
                while((line=reader.readLine())!=null) {
                    if(stopFlag[0]) return searchResults;
                    int pos = 0;

                    while(true) {
                        // The same non-overlapping scan as collectMatches. With ignoreCase the
                        // line is lowercased again on each step, and only the lowercased search
                        // decides the hit.
                        boolean found = !ignoreCase && line.indexOf(query, pos)>=0;
                        if(!found && (!ignoreCase || line.toLowerCase().indexOf(lower, pos)<0))
                            break;
                        int matchPos = found ? line.indexOf(query, pos) : line.toLowerCase().indexOf(lower, pos);
                        String snippet = line;
                        int localPos = matchPos;
                        if(line.length()>snippetLength) {
                            snippet = ellipsizeAround(line, query.length(), matchPos, snippetLength, pos);
                            localPos = found ? snippet.indexOf(query) : snippet.toLowerCase().indexOf(lower);
                        }
                        // The subtitle is "title, separator, ',progress,matchPos query'". openItem
                        // and openFileAction pass it on as the event that positions the reader.
                        // The hit row count is not capped here; searchDirectory applies the 5000
                        // cap.
                        FileItem.FolderItem fi = new FileItem.FolderItem(file,
                                highlightMatch(snippet, query, localPos),
                                reader.getTitle()+ReaderView.RECORD_SEPARATOR+","+reader.getProgress()+","+matchPos+" "+query);
                        searchResults.add(fi);
                        pos = matchPos+query.length();
                    }
                }
            } while(reader.next());
        } catch (Exception e) {
        } finally {
            if(reader!=null) reader.close();
        }
        return searchResults;
    }

    // Text search inside one EPUB/Kindle book, chapter by chapter.
    private ArrayList searchEpub(File file, String query, String fileExt) {
        // Opens ".epub" files through the constructor and other Kindle extensions through
        // openBook, both in plain-text mode (false). Chapters reporting a line count of 1 are
        // skipped, and exceptions end the search with the hits collected so far.
        BookPageSource epub = null;
        ArrayList searchResults = new ArrayList();
        boolean ignoreCase = (MainActivity.searchFlags & 0x80000) != 0;

        try {
            epub = "epub".equals(fileExt) ? new BookPageSource(file, activity, false):BookPageSource.openBook(file, activity, false);
            String lower = query.toLowerCase();

            do {
                epub.init();
                if(epub.getLineCount()!=1) {
                    String line;
                    while((line=epub.readLine())!=null) {
                        if(stopFlag[0]) return searchResults;

                        if(line.startsWith(BookPageSource.TABLE_TAG)) {
                            // Reads the number after the first two characters. A value of 0,
                            // including text that is not a number, falls through and the line is
                            // matched as ordinary text. A matching table gives one row whose
                            // subtitle ends with the tag and table number.
                            int tableNum = AppUtils.parseIntOr(line.substring(2), 0);
                            if (tableNum > 0) {
                                TextFlow table = epub.getImage(tableNum);

                                if (table != null && table.searchAll(query, 0, (MainActivity.searchFlags & 0x80000) != 0, null)) {
                                    FileItem.FolderItem fi = new FileItem.FolderItem(
                                            file, activity.getString(StringIds.table_info) + "(#" + tableNum + ")",
                                            epub.getTitle() + ReaderView.RECORD_SEPARATOR + "," + epub.getProgress() + ",0 " + query + BookPageSource.TABLE_TAG + tableNum);
                                    searchResults.add(fi);
                                }
                                continue;
                            }
                        }

                        int pos = 0;
                        while(true) {
                            boolean found = !ignoreCase && line.indexOf(query, pos)>=0;
                            if(!found && (!ignoreCase || line.toLowerCase().indexOf(lower, pos)<0))
                                break;
                            int matchPos = found ? line.indexOf(query, pos) : line.toLowerCase().indexOf(lower, pos);
                            String snippet = line;
                            int localPos = matchPos;
                            if(line.length()>snippetLength) {
                                snippet = ellipsizeAround(line, query.length(), matchPos, snippetLength, pos);
                                localPos = found ? snippet.indexOf(query) : snippet.toLowerCase().indexOf(lower);
                            }
                            FileItem.FolderItem fi = new FileItem.FolderItem(file,
                                    highlightMatch(snippet, query, localPos),
                                    epub.getTitle()+ReaderView.RECORD_SEPARATOR+","+epub.getProgress()+","+matchPos+" "+query);
                            searchResults.add(fi);
                            pos = matchPos+query.length();
                        }
                    }
                }
            } while (epub.next());
        } catch (Exception e) {
        } finally {
            if(epub!=null) epub.close();
        }
        return searchResults;
    }

    // Searches an EPUB/Kindle book through its laid-out pages, chapter by chapter.
    static ArrayList searchEpubs(Activity activity, File file, String query, boolean[] stopFlag, String fileExt) {
        BookPageSource epub;
        ArrayList searchResults = new ArrayList();

        try {
            // A book that fails to open returns an empty list, so the caller counts nothing for
            // it.
            epub = "epub".equals(fileExt) ? new BookPageSource(file, activity, true):BookPageSource.openBook(file, activity, true);
        } catch (Exception e) {
            return searchResults;
        }

        epub.exists((String) epub.getFiles().get(0)); // first page
        boolean ignoreCase = (MainActivity.searchFlags&0x80000)!=0;
        // Taken from a pool and given back by recycle when the loop ends. Each chapter's blocks
        // are cleared after the chapter is searched, so one layout object serves the whole book.
        TextFlowLayout flow = TextFlowLayout.obtain();

        while(true) {
            try {
                epub.init();
                // Only chapters reporting two lines are laid out and searched. An exception in one
                // chapter is swallowed, and the loop still checks stopFlag and moves on with
                // next().
                if(epub.getLineCount()==2) {
                    if(hasRenderableText(flow, epub))
                        searchPdfPages(activity, file, flow, query, ignoreCase,
                                epub.getTitle(), searchResults, stopFlag);
                    flow.clearBlocks();
                }
            } catch (Exception e) {
            }

            // Ends on a stop request or when no chapter is left. Both exits recycle the layout and
            // close the book before returning.
            if(stopFlag[0] || !epub.next()) {
                TextFlowLayout.recycle(flow);
                epub.close();
                break;
            }
        }
        return searchResults;
    }

    // Searches the text blocks of a laid-out chapter; tables are matched through their own content.
    private static void searchPdfPages(Context ctx, File file, TextFlowLayout reader, String query,
                                       boolean ignoreCase, String chapterName, ArrayList searchResults,
                                       boolean[] stopFlag) {
        try {
            StringBuilder sb = new StringBuilder();
            SpanLayout page = reader.getFirstBlock();
            int[] localCount = new int[1]; // within this single chapter
            int line0 = 0;
            int pos = 0;
            for(; page!=null; page = reader.getNextBlock(page)) {
                if (stopFlag[0]) return;
                int i = 0;
                while (i < page.texts.size()) {
                    if (stopFlag[0]) return;
                    int line = page.lines.get(i);
                    CharSequence text = page.texts.get(i);
                    if (line0 != line) { // a new line starts a new buffer
                        sb.setLength(0);
                        pos = 0;
                    } else line = line0;
                    sb.append(text);
                    if(text.toString().equals(BookPageSource.OBJ_MARK)) {
                        DrawableSpan span = page.findImageSpan();
                        if(span!=null) {
                            TextFlow table = span.getTextFlow();
                            if(table!=null && table.searchAll(query, 0, (MainActivity.searchFlags&0x80000)!=0, null)) {
                                // Once 5000 rows have been counted, a further matching table ends
                                // the current block early, and the loop goes on with the next
                                // block.
                                if(localCount[0]>=5000) {
                                    line0 = line;
                                    break;
                                }
                                FileItem.FolderItem fi = new FileItem.FolderItem(
                                        file, ctx.getString(StringIds.table_info)+"(#"+table.getId()+")",
                                        chapterName+ReaderView.RECORD_SEPARATOR+","+line+",0 "+query+
                                                BookPageSource.TABLE_TAG+table.getId());
                                searchResults.add(fi);
                                localCount[0]++;
                            }
                        }
                    } else {
                        // Object marks are handled through their table above and never enter the
                        // text match, but their mark text still stays in sb for the rest of the
                        // line.
                        pos = collectMatches(file, sb.toString(), query, ignoreCase, line, pos,
                                chapterName, searchResults, localCount);
                    }
                    i++;
                    line0 = line;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Single-stream version of the text search with no entries or titles. The subtitle starts with
     * "," followed by the reader's progress and the match position. The reader is closed in
     * finally on every exit, including errors and stop requests.
     */
    private ArrayList searchPlainText(File file, String query) {
        TextDocument reader = new TextDocument(file);
        ArrayList searchResults = new ArrayList();

        try {
            reader.select(null);
            reader.init();
            boolean ignoreCase = (MainActivity.searchFlags&0x80000)!=0;
            String lower = query.toLowerCase();

            String line;
            while((line=reader.readLine())!=null) {
                if(stopFlag[0]) return searchResults;
                int pos = 0;

                while(true) {
                    boolean found = !ignoreCase && line.indexOf(query, pos)>=0;
                    if(!found && (!ignoreCase || line.toLowerCase().indexOf(lower, pos)<0))
                        break;
                    int matchPos = found ? line.indexOf(query, pos) : line.toLowerCase().indexOf(lower, pos);
                    String snippet = line;
                    int localPos = matchPos;
                    if(line.length()>snippetLength) {
                        snippet = ellipsizeAround(line, query.length(), matchPos, snippetLength, pos);
                        localPos = found ? snippet.indexOf(query) : snippet.toLowerCase().indexOf(lower);
                    }
                    FileItem.FolderItem fi = new FileItem.FolderItem(file,
                            highlightMatch(snippet, query, localPos),
                            ","+reader.getProgress()+","+matchPos+" "+query);
                    searchResults.add(fi);
                    pos = matchPos+query.length();
                }
            }
            return searchResults;
        } catch (Exception e) {
            return searchResults;
        } finally {
            reader.close();
        }
    }

    /**
     * Long press opens the menus. While the search button shows the pause label, a tap only shows
     * a toast. In multi-select a tap toggles the checkmark; otherwise the StorageFile comes from
     * the USB cache, or from ArchiveLoader, and is opened.
     */
    private void bindThumbListeners(ThumbnailHolder holder, int position, FileItem item) {
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return onItemLongClick(position, item);
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(researchButton.getText().toString().equals(activity.getString(StringIds.pause))) {
                    Toast.makeText(activity, StringIds.aftersearch, Toast.LENGTH_SHORT).show();
                    return;
                }
                if(MainActivity.multiSelect) {
                    toggleThumbSelection(holder.chk, item.get());
                } else {
                    File target = item.get();
                    StorageFile sf = (SafFile2)cachedFiles.get(target.getAbsolutePath());
                    if(sf==null)
                        sf = ArchiveLoader.getStorageFile(activity, target.getAbsolutePath(), false);
                    openFile(sf, item, target);
                }
            }
        });
    }

    /**
     * Row taps go through onItemClick, which handles expanding, selecting and opening. Long
     * presses go through onItemLongClick.
     */
    private void bindRowListeners(RowHolder holder, int position, FileItem item) {
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return onItemLongClick(position, item);
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClick(item, holder.chk);
            }
        });
    }

    /**
     * listFlags bit 0x40000 forces true and bit 0x20000 forces false, checked in that order.
     * Otherwise the low nibble of sortMode2 decides: 4 and 5, the time sorts in createComparator,
     * give true. Example: sortMode2 0x15 has nibble 5, so the result is true.
     */
    static boolean isGridLayout() {
        if((MainActivity.listFlags&0x40000)!=0) return true;
        if((MainActivity.listFlags&0x20000)!=0) return false;
        int mode = MainActivity.sortMode2&0x0F;
        return mode==4||mode==5;
    }

    /**
     * Colors the query-length range starting at pos with the accent color and makes it bold.
     * Because the spans use the query's length, pos must point at a real match inside title.
     */
    static CharSequence highlightMatch(String title, String query, int pos) {
        SpannableStringBuilder s = new SpannableStringBuilder(title);
        ForegroundColorSpan cs = new ForegroundColorSpan(AppUtils.getAccentColor());
        StyleSpan ss = new StyleSpan(Typeface.BOLD);
        s.setSpan(cs, pos, pos+query.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        s.setSpan(ss, pos, pos+query.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return s;
    }

    // Cuts title down to about limit characters around the match at pos, never starting before minStart.
    static String ellipsizeAround(String title, int length, int pos, int limit, int minStart) {
        // Case 1, the match ends within the first limit characters: keep from minStart up to limit
        // and add a trailing "...". Case 2, the match starts in the last limit characters: keep
        // the tail from max(minStart, length - limit) behind a leading "...".
        int matchEnd = pos + length;
        int start = 0;
        if(matchEnd<=limit) {
            return title.substring(Math.max(minStart, 0), limit) + "...";
        }
        if(pos>=title.length()-limit) {
            return "..." + title.substring(Math.max(minStart, title.length()-limit));
        }
        // Otherwise the match is centered with half = (limit - length) / 2 on each side. Example:
        // limit 50, length 120, match at 60 of length 4 gives half 23, start 37 and end 87, so
        // "..." + title[37,87) + "..." keeps 50 characters. minStart can move the start later.
        int half = (limit-length)/2;
        int end = title.length();
        if(pos>half) {
            start = pos-half;
        }
        int wantedEnd = matchEnd+half;
        if(wantedEnd<title.length()) {
            end = wantedEnd;
        }
        int from = Math.max(minStart, start);
        int total = title.length();
        if(from>0) {
            if(end<total) {
                return "..." + title.substring(from, end) + "...";
            }
            return "..." + title.substring(from, end);
        }
        if(end<total) {
            return title.substring(from, end) + "...";
        }
        return title.substring(from, end);
    }

    /**
     * A tap while the search runs only shows a toast. Group rows and expandable file headers
     * (count above 0) toggle what they show, and the rebuild goes through AppUtils.runAsyncTask.
     * Hits and plain file rows are opened after checking search mode and account state; in
     * multi-select, file rows are toggled instead.
     */
    private void onItemClick(FileItem item, CheckBox chk) {
        if(researchButton.getText().toString().equals(activity.getString(StringIds.pause))) {
            Toast.makeText(activity, StringIds.aftersearch, Toast.LENGTH_SHORT).show();
            return;
        }
        if(item.getType()!=100 && item.getType()!=101 &&
                (item.getType()!=0 || ((FileItem.HeaderItem)item).count>0)) {
            Runnable r1;
            Runnable r2;
            if(item.getType()==0) {
                if(MainActivity.multiSelect) {
                    toggleSelection(chk, item.getType(), item.get());
                    return;
                }

                // count 2 means the header's hits are shown and 1 means they are hidden; a tap
                // switches between the two. Other counts never reach here because the outer test
                // needs count above 0.
                FileItem.HeaderItem ai = (FileItem.HeaderItem)item;
                if(ai.count==2) {
                    ai.count = 1;
                    r1 = new Runnable() {
                        @Override
                        public void run() {
                            buildDisplayList(false);
                        }
                    };
                    r2 = new Runnable() {
                        @Override
                        public void run() {
                            updateList();
                        }
                    };
                } else if(ai.count==1) {
                    ai.count = 2;
                    r1 = new Runnable() {
                        @Override
                        public void run() {
                            buildDisplayList(false);
                        }
                    };
                    r2 = new Runnable() {
                        @Override
                        public void run() {
                            updateList();
                        }
                    };
                } else
                    return;
            } else {
                // Types 1 to 10 are neither group rows nor file headers, so tapping them does
                // nothing.
                if(item.getType()<=10) {
                    return;
                }
                if(item.getType()==11) compressedExpanded=!compressedExpanded;
                else if(item.getType()==12) textsExpanded=!textsExpanded;
                else if(item.getType()==13) imagesExpanded=!imagesExpanded;
                else if(item.getType()==14) epubsExpanded=!epubsExpanded;
                else if(item.getType()==15) pdfsExpanded=!pdfsExpanded;
                else if(item.getType()==16) foldersExpanded=!foldersExpanded;
                else if(item.getType()==17) officesExpanded=!officesExpanded;
                r1 = new Runnable() {
                    @Override
                    public void run() {
                        buildDisplayList(false);
                    }
                };
                r2 = new Runnable() {
                    @Override
                    public void run() {
                        updateList();
                    }
                };
            }
            // Both runnables rebuild the list with buildDisplayList and then refresh the adapter
            // with updateList.
            AppUtils.runAsyncTask(r1, r2, activity);
        } else {
            if(MainActivity.multiSelect && item.getType()==0) {
                toggleSelection(chk, item.getType(), item.get());
                return;
            }

            // Plain file rows, headers with count 0 or -1, and hit rows end up here. In
            // multi-select only type 0 rows are toggled; hit rows still open.
            File file = item.get();
            String ext = AppUtils.getExtension(file.getName());
            boolean spinnerEpubToText = (MainActivity.askFlags & 0x200000) != 0;
            // A book hit can only be opened while the spinner's book mode (askFlags bit 0x200000)
            // equals the mode used when the search ran. The positions in the subtitle depend on
            // that mode, so a mismatch only shows a message.
            if(spinnerEpubToText != epubSearchMode && ("epub".equals(ext) || AppUtils.isKindleExtension(ext))
                    && (item.getType()==100 || item.getType()==101)) {
                new MessageDialog(activity, activity.getString(StringIds.info),
                        activity.getString(StringIds.searchinstyle), false, false).showDialog();
                return;
            }
            StorageFile target = (SafFile2)cachedFiles.get(file.getAbsolutePath());
            if(target==null) {
                target = ArchiveLoader.getStorageFile(activity, file.getAbsolutePath(), false);
            }
            // OneDrive targets show a reauth prompt and clear the results, not open the file. A
            // Dropbox target whose saved record is no longer valid gets the same treatment. Other
            // cloud files or folders with a cached account get a prompt without clearing.
            if(target.type()==StorageUris.TYPE_ONEDRIVE) {
                OneDriveAuth.showReauthPrompt(activity, target.getAbsolutePath(), new Runnable() {
                    @Override
                    public void run() {
                        clearResults();
                    }
                }, StorageUris.TYPE_ONEDRIVE);
                return;
            }

            if((target.type()&StorageUris.FLAG_DROPBOX)!=0) {
                String[] record = DropboxHelper.findSavedRecord(target.getAbsolutePath().split(StorageUris.RECORD_SEPARATOR));
                if(record!=null && !DropboxHelper.isValidPath(record[1])) {
                    DropboxHelper.promptReauth(activity, target.getAbsolutePath(), new Runnable() {
                        @Override
                        public void run() {
                            clearResults();
                        }});
                    return;
                }
            } else if((target.type()&StorageUris.FLAG_CLOUD)!=0 &&
                    ((target.type()&StorageUris.FLAG_CLOUD_FILE)!=0 || (target.type()&StorageUris.FLAG_CLOUD_FOLDER)!=0) &&
                    OneDriveAuth.isAccountCached(target.getAbsolutePath())) {
                OneDriveAuth.showReauthPrompt(activity, target.getAbsolutePath(), null, target.type());
                return;
            }
            openFile(target, item, file);
        }
    }

    /**
     * Returns true, consuming the press, while searching or in multi-select so nothing else
     * reacts. File rows open the file menu and group rows open the action menu for their whole
     * list. Hit rows return false.
     */
    private boolean onItemLongClick(int position, FileItem item) {
        if(researchButton.getText().toString().equals(activity.getString(StringIds.pause))) {
            Toast.makeText(activity, StringIds.aftersearch, Toast.LENGTH_SHORT).show();
            return true;
        }
        if(MainActivity.multiSelect)
            return true;
        int type = item.getType();

        if(type==0) {
            AppUtils.vibrate(activity);
            File target = item.get();
            showFileMenu(target, position);
            return true;
        } else if(type>10&&type<100) {
            ArrayList list;
            AppUtils.vibrate(activity);
            if(type==11) {
                list = compressedFiles;
                showActionMenu(type, list, activity.getString(StringIds.compressed));
            } else if(type==12) {
                list = textFiles;
                showActionMenu(type, list, activity.getString(StringIds.texts));
            } else if(type==13) {
                list = imageFiles;
                showActionMenu(type, list, activity.getString(StringIds.images));
            } else if(type==14) {
                list = epubFiles;
                showActionMenu(type, list, activity.getString(StringIds.novels));
            } else if(type==15) {
                list = pdfFiles;
                showActionMenu(type, list, activity.getString(StringIds.pdfs));
            } else if(type==16) {
                list = folderFiles;
                showActionMenu(type, list, activity.getString(StringIds.afolder));
            } else if(type==17) {
                list = officeFiles;
                showActionMenu(type, list, activity.getString(StringIds.offices));
            }
            return true;
        }
        return false;
    }

    /**
     * Adds each file of the list to the selection once, skipping any already there.
     */
    private void addAllToSelection(List files) {
        for(Iterator it = files.iterator(); it.hasNext();) {
            Object fi = it.next();
            if(!selectedFiles.contains(fi)) selectedFiles.add(fi);
        }
    }

    /**
     * Permission is requested first when needed, and ItemActionCallback carries type, file and
     * position to repeat the action. Type 0 deletes; types 2 and 3 transfer.
     */
    private void openFileWith(int position, File file, StorageFile currentFile, int type) {
        // Files inside a mounted path first ask for write permission. The callback carries type,
        // file and position so the action can be repeated once permission is granted.
        if(StorageHelper2.isInsideMountedPath(file)) {
            StorageHelper2.checkWritePermission(file, activity, type, new ItemActionCallback(this, type, file, position));
            return;
        }
        // Delete goes through CharSets.deleteFiles when a StorageFile is given, otherwise through
        // handleDeleteClick. Types 2 and 3 move or copy a single SafFile. Any other type does
        // nothing.
        if(type==0) {
            if(currentFile!=null) {
                CharSets.deleteFiles(Collections.singletonList(currentFile), activity, null);
            } else {
                CharSets.handleDeleteClick(activity, file, position, null, true);
            }
        } else if(type==3||type==2) {
            SafFile safFile = new SafFile(file);
            CharSets.movefile(Collections.singletonList(position), Collections.singletonList(safFile), type, activity);
        }
    }

    /**
     * Enters a selection mode with exactly one file checked. updateCategorySelection also adds the
     * placeholder when the file is the only one of its kind.
     */
    void selectAndShow(File file, int mode) {
        MainActivity.hasSearchTab = true;
        setButtonMode(mode);
        selectedFiles.clear();
        selectedFiles.add(file);
        updateCategorySelection(file);
        buildDisplayList(false);
        updateList();
    }

    /**
     * Selects everything when fewer real files are selected than the lists hold in total;
     * otherwise it clears the selection. Example: 3 folders and 2 text files with 5 selected
     * clears everything. The select-all path adds a placeholder only for non-empty lists.
     */
    void toggleSelectAll() {
        if(getSelectableFiles().size()<folderFiles.size()+ compressedFiles.size()+ textFiles.size()+
                 epubFiles.size()+ pdfFiles.size()+ imageFiles.size()+officeFiles.size()) {
            selectedFiles.clear();
            if (folderFiles.size() > 0) {
                selectedFiles.add(FileItem.GroupItem.createGroupFile(16));
                addAllToSelection(folderFiles);
            }
            if (compressedFiles.size() > 0) {
                selectedFiles.add(FileItem.GroupItem.createGroupFile(11));
                addAllToSelection(compressedFiles);
            }
            if (textFiles.size() > 0) {
                selectedFiles.add(FileItem.GroupItem.createGroupFile(12));
                addAllToSelection(textFiles);
            }
            if (epubFiles.size() > 0) {
                selectedFiles.add(FileItem.GroupItem.createGroupFile(14));
                addAllToSelection(epubFiles);
            }
            if (pdfFiles.size() > 0) {
                selectedFiles.add(FileItem.GroupItem.createGroupFile(15));
                addAllToSelection(pdfFiles);
            }
            if (imageFiles.size() > 0) {
                selectedFiles.add(FileItem.GroupItem.createGroupFile(13));
                addAllToSelection(imageFiles);
            }
            if (officeFiles.size() > 0) {
                selectedFiles.add(FileItem.GroupItem.createGroupFile(17));
                addAllToSelection(officeFiles);
            }
        } else selectedFiles.clear();
        buildDisplayList(false);
        updateList();
    }

    /**
     * Resolves each file to its document under the granted tree URI and hands the list to
     * CharSets.deleteFiles, labeled with the first file's name. A null name means files was empty.
     */
    void exportFiles(List positions, Uri treeUri, String rootPath, List files) {
        List targetFiles = new ArrayList<>();
        String name = null;
        for(Iterator it = files.iterator(); it.hasNext();) {
            File f = (File)it.next();
            if(name==null) {
                name = f.getName();
            }
            targetFiles.add(StorageHelper2.findDocumentFile(activity, treeUri, rootPath, f.getAbsolutePath()));
        }
        CharSets.deleteFiles(targetFiles, positions, name, activity);
    }

    /**
     * Fills {0} of the message with name, starts the blink animation, then shows the dialog.
     */
    void confirmDelete(MainActivity activity, final List files, String name) {
        MessageDialog m = new DeleteDialog(this, activity, activity.getString(StringIds.delete4),
                activity.getString(StringIds.delete5).replace("{0}", name), files, activity);
        m.startBlinkAnimation();
        m.showDialog();
    }

    /**
     * Does nothing while the fragment is detached, because descText and the strings need the view.
     * searchFolder holds tab-separated paths; the first is shown in display form.
     */
    void updateTitle() {
        if(!isAdded()) return;
        if(MainActivity.searchFolder!=null) {
            String current = MainActivity.searchFolder;
            // Example: "a\tb\tc" shows display("a") as {0} and 2 as {1}. With no folder set, the
            // label says all folders, and a USB exclusion note is added when a USB root is
            // present.
            String[] targets = current.split("\t");
            current = toDisplayPath(activity, targets[0]);
            if(targets.length>1) {
                current = activity.getString(StringIds.searchfolder2).replace
                        ("{0}", current).replace("{1}", String.valueOf(targets.length-1));
            }
            descText.setText(activity.getString(StringIds.searchfolder)+": "+current);
        } else if(UsbStorage.getRoot()!=null) {
            descText.setText(activity.getString(StringIds.searchfolder)+": ("+activity.getString(StringIds.allfolder)+"), "+
                    activity.getString(StringIds.excludeit).replace("{0}", "USB"));
        } else
            descText.setText(activity.getString(StringIds.searchfolder)+": ("+activity.getString(StringIds.allfolder)+")");
    }

    /**
     * Runs on the UI thread: resets the stop flag and the visited set, switches the button to
     * pause, then starts the search on a background thread. The background thread must not touch
     * views directly; every view update goes through runOnUiThread.
     */
    void startSearch(final String query0) {
        stopFlag[0] = false;
        scannedDirs.clear();
        researchButton.setText(StringIds.pause);
        descText.setText(StringIds.searching);
        final String query = (query0==null) ? null:query0;
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // Every group starts expanded, so the hits are visible as soon as the results
                // appear.
                compressedExpanded = true;
                textsExpanded = true;
                imagesExpanded = true;
                epubsExpanded = true;
                pdfsExpanded = true;
                foldersExpanded = true;
                officesExpanded = true;
                clearResults();
                // searchFlags bit 0x20000 is the spinner's "include content" position. Without it
                // only names are matched, through scanAll with the query.
                if((MainActivity.searchFlags&0x20000)!=0) {
                    // File name and internal contents
                    snippetLength = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT &&
                            activity.getWindowManager().getDefaultDisplay().getWidth() <= 720
                            ? 40 : 50;
                    final int total;
                    try {
                        // The book mode is recorded here so onItemClick can later tell whether the
                        // hit positions still fit the spinner's current mode.
                        epubSearchMode = (MainActivity.askFlags & 0x200000) != 0;
                        total = searchAll(query, descText);
                        sortResults();
                    } finally {
                        searching = false;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(activity.isFinishing()||!FileSearchFragment.this.isAdded()) return;
                            // total counts every hit, while sumResults counts stored rows, which
                            // stop at 5000. Example: 6200 hits with 5000 stored shows searchend2
                            // with 5000 and 6200, plus an explanatory dialog. A stopped search
                            // shows the pause text instead.
                            if(total!=0) {
                                int sumResults = 0;
                                for(Object flist: textMatches.values()) {
                                    sumResults += ((List)flist).size();
                                }
                                for(Object flist: compressedMatches.values()) {
                                    sumResults += ((List)flist).size();
                                }
                                for(Object flist: epubMatches.values()) {
                                    sumResults += ((List)flist).size();
                                }
                                if(stopFlag[0])
                                    descText.setText(StringIds.searchpause);
                                else if(total!=sumResults)
                                {
                                    descText.setText(activity.getString(StringIds.searchend2)
                                            .replace("{0}", String.valueOf(sumResults))
                                            .replace("{1}", String.valueOf(total)));
                                    new MessageDialog(activity
                                            , activity.getString(StringIds.guide)
                                            , activity.getString(StringIds.searchend4)
                                            .replace("{0}", String.valueOf(sumResults))
                                            .replace("{1}", String.valueOf(total))
                                            ,false, false).showDialog();
                                }
                                else {
                                    descText.setText(StringIds.searchend);
                                }
                            } else {
                                descText.setText(StringIds.searchend);
                            }
                            researchButton.setText(StringIds.dosearch);
                            // The status line goes back to the folder title after 2 seconds,
                            // unless the activity is finishing or the fragment is detached by
                            // then.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if(activity.isFinishing()||!FileSearchFragment.this.isAdded()) {
                                        return;
                                    }
                                    updateTitle();
                                }
                            }, 2000);
                            buildDisplayList(false);
                            updateList();
                            stopFlag[0] = false;
                        }});
                } else {
                    // Name-only search with the typed query: scanAll fills the lists, which are
                    // then sorted before the UI rebuild.
                    try {
                        scanAll(false, query, descText);
                        sortResults();
                    } finally {
                        searching = false;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(activity.isFinishing()||!FileSearchFragment.this.isAdded()) return;
                            descText.setText(StringIds.searchend);
                            researchButton.setText(StringIds.dosearch);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if(activity.isFinishing()||!FileSearchFragment.this.isAdded()) {
                                        return;
                                    }
                                    updateTitle();
                                }
                            }, 2000);
                            buildDisplayList(false);
                            updateList();
                            stopFlag[0] = false;
                        }});
                }
            }};
        AppUtils.runInBackground(r, activity);
    }

    /**
     * Only the per-kind lists lose the files. Match maps, selection and displayItems keep them
     * until the next rebuild or clear.
     */
    void removeFromResults(List files) {
        compressedFiles.removeAll(files);
        imageFiles.removeAll(files);

        textFiles.removeAll(files);
        epubFiles.removeAll(files);
        pdfFiles.removeAll(files);
        folderFiles.removeAll(files);
        officeFiles.removeAll(files);
    }

    /**
     * Returns a new list, so the caller may change it without touching selectedFiles.
     */
    List getSelectableFiles() {
        ArrayList selectables = new ArrayList<>();
        for(Iterator it = selectedFiles.iterator(); it.hasNext();) {
            Object fi = it.next();
            // group placeholder files are not real files
            if(!((File)fi).getAbsolutePath().startsWith("/my.dorvitra.group/")) {
                selectables.add(fi);
            }
        }
        return selectables;
    }

    /**
     * Returns the live list the adapters read, not a copy.
     */
    public List getDisplayItems() {
        return displayItems;
    }

    /**
     * Directories sort after files whatever the mode. The low nibble of sortMode2 selects the
     * order: 1 name descending, 2 path ascending, 3 path descending, 4 time then name ascending, 5
     * the reverse of 4, anything else name ascending.
     */
    void createComparator() {
        comparator = new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                File file1 = (File)o1;
                File file2 = (File)o2;
                return compareFiles(file1, file2);
            }

            public int compareFiles(File file1, File file2) {
                boolean d1 = file1.isDirectory();
                boolean d2 = file2.isDirectory();
                if (d1 && !d2) {
                    return 1;
                } else if (d2&&!d1) {
                    return -1;
                }
                if((MainActivity.sortMode2&0x0F)==1) {
                    return AppUtils.compareNames(file2.getName(), file1.getName());
                } else if((MainActivity.sortMode2&0x0F)==2) {
                    return AppUtils.compareNames(file1.getAbsolutePath(), file2.getAbsolutePath());
                } else if((MainActivity.sortMode2&0x0F)==3) {
                    return AppUtils.compareNames(file2.getAbsolutePath(), file1.getAbsolutePath());
                } else if((MainActivity.sortMode2&0x0F)==4) {
                    return AppUtils.compareTimeThenName(
                            file1.lastModified(), file2.lastModified(),
                            file1.getName(), file2.getName());
                } else if((MainActivity.sortMode2&0x0F)==5) {
                    return AppUtils.compareTimeThenName(
                            file2.lastModified(), file1.lastModified(),
                            file2.getName(), file1.getName());
                }
                return AppUtils.compareNames(file1.getName(), file2.getName());
            }};
    }

    boolean isSearching() {
        return searching;
    }

    /**
     * May run on a background thread: lists and maps are cleared here, while the display list is
     * cleared and the adapter reset on the UI thread. selectedFiles is not touched.
     */
    void clearResults() {
        compressedFiles.clear();
        imageFiles.clear();
        textFiles.clear();
        epubFiles.clear();
        pdfFiles.clear();
        folderFiles.clear();
        officeFiles.clear();
        textMatches.clear();
        compressedMatches.clear();
        archiveMatches.clear();
        epubMatches.clear();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                displayItems.clear();
                applyAdapter(true);
            }
        });
    }

    /**
     * Keeps only search folders that still exist on disk. Any USB path is dropped and cachedFiles
     * is emptied. If the list changed, or all folders were dropped so it becomes null, the title
     * updates and the results clear. Example: "/sd/a" plus a USB path leaves "/sd/a".
     */
    void pruneSearchPaths() {
        if(MainActivity.searchFolder!=null) {
            StringBuilder sb = new StringBuilder();
            String[] paths = MainActivity.searchFolder.split("\t");
            for(String p: paths) {
                if (UsbStorage.isUsbPath(p)) {
                    cachedFiles.clear();
                } else if(new File(p).exists())
                    sb.append('\t').append(p);
            }
            String s = sb.length()>0 ? sb.substring(1):null;
            if(!MainActivity.searchFolder.equals(s)) {
                MainActivity.searchFolder = s;
                updateTitle();
                clearResults();
            }
        }
    }

    /**
     * Name scan of one folder, recursing into subfolders. It adds files to the per-kind lists and,
     * when enabled, lists archive entries whose names match. It runs on the search thread and only
     * touches views through runOnUiThread.
     */
    void scanDirectory(final File dir, String query, final TextView progress) {
        File[] fis = null;
        String selected = dir.getAbsolutePath();
        boolean usbSelected = UsbStorage.isUsbPath(selected) && MainActivity.searchFolder!=null;
        // A readable folder not yet visited is scanned unless it is ArchiveLoader's excluded path.
        // A USB folder under an explicit search folder is scanned even when File reports it
        // unreadable or it was already visited.
        if (dir.canRead() && dir.canExecute() && !scannedDirs.contains(dir)) {
            if (selected.equals(ArchiveLoader.getExcludedPath(activity)))
                return;
        } else if (!usbSelected)
            return;
        scannedDirs.add(dir);
        // USB folders are listed through their document tree. Each child's SafFile2 is cached by
        // path, and the loop below works on plain File objects made from those paths.
        if (usbSelected) {
            SafFile2 usbDir = UsbStorage.findDocument(dir, false);
            if (usbDir == null) return;

            cachedFiles.put(selected, usbDir);

            List list = usbDir.listChildren(null);
            if (list.size() > 0) {
                fis = new File[list.size()];
                int index = 0;
                for (Object file : list) {
                    File fi = new File(((StorageFile) file).getAbsolutePath());
                    fis[index++] = fi;
                    cachedFiles.put(fi.getAbsolutePath(), (SafFile2) file);
                }
            }
        } else {
            fis = dir.listFiles();
        }
        // Search options from searchFlags: 0x100000 lists archive entries, 0x80000 ignores case,
        // 0x200000 is image search, and 0x800000 also matches folder names.
        boolean archiveEntries = (MainActivity.searchFlags&0x100000)!=0;
        boolean caseChecked = (MainActivity.searchFlags&0x80000)!=0;
        boolean imageSearch = (MainActivity.searchFlags&0x200000)!=0;
        boolean matchFolder = (MainActivity.searchFlags&0x800000)!=0;
        if (fis != null) {
            String lowerQuery = null;

            // pos is -2 with no query, so every file counts as a match. With a query it becomes
            // the index of the query in the name, and -1 means no match.
            int pos = query==null ? -2 : -1;
            if(pos==-1) {
                lowerQuery = query.toLowerCase();
            }
            for (File f: fis) {
                if(stopFlag[0]) return;
                String filePath = f.getAbsolutePath();
                String name = f.getName();
                String ext = AppUtils.getExtension(name);
                boolean isDirectory;
                SafFile2 safFile2 = (SafFile2)cachedFiles.get(filePath);
                if(safFile2!=null) isDirectory = safFile2.isDirectory2();
                else isDirectory = f.isFile() ? false:true;
                if(query!=null) {
                    if(caseChecked) pos = name.toLowerCase().indexOf(lowerQuery);
                    else pos = name.indexOf(query);
                }
                // Folders are always recursed (subject to the hidden rule). Non-archive files
                // whose name does not match are skipped. Archives are always examined because
                // their entries may match even when the archive name does not.
                if((isDirectory || query!=null && pos<0 && !AppUtils.isArchiveExtension(ext))) {
                    if(isDirectory) {
                        // Matching folders are listed when folder matching is on. In the cache
                        // directory, hidden folders other than ".comp-" ones are skipped entirely
                        // by continue, which also skips recursing into them.
                        if (matchFolder && pos >= 0) {
                            if(selected.equals(MainActivity.cacheDirPath) &&
                                    name.startsWith(".") && !name.startsWith(".comp-"))
                                continue;
                            if(!folderFiles.contains(f))
                                folderFiles.add(f);
                        }
                        // Recursion is off when bit 0x40000 is set. Hidden folders are entered
                        // only when fileFilter bit 0x200000 is set or the name starts with
                        // ".comp-".
                        if((MainActivity.searchFlags&0x40000)==0 &&
                                ((MainActivity.fileFilter&0x200000)!=0 ||
                                !name.startsWith(".") || name.startsWith(".comp-"))) { // compressed cache
                            scanDirectory(f, query, progress);
                        }
                    }
                } else {
                    if(AppUtils.isPlainTextExtension(ext)) {
                        if(!textFiles.contains(f))
                            textFiles.add(f);
                    } else if(AppUtils.isImagePath(ext)) {
                        if(!imageFiles.contains(f))
                            imageFiles.add(f);
                    } else if(AppUtils.isArchiveExtension(ext)) {
                        // An archive is listed when its name matched, or when there is no query
                        // and image search is off. Entry matches below can also add it.
                        if(pos>=0 || pos==-2 && !imageSearch) {
                            if(!compressedFiles.contains(f))
                                compressedFiles.add(f);
                        }
                        // The archive's header row is highlighted when the name matched. Entry
                        // rows are collected under it, and an existing key is reused if the
                        // archive was seen before.
                        if(archiveEntries && query!=null) {
                            FileItem.HeaderItem fi;
                            if(pos>=0) {
                                fi = new FileItem.HeaderItem(f, highlightMatch(name, query, pos), false, null);
                            } else {
                                fi = new FileItem.HeaderItem(f, name, false, null);
                            }
                            List values = (List)archiveMatches.get(fi);
                            if(values==null) {
                                values = new ArrayList();
                                archiveMatches.put(fi, values);
                            }
                            // Each counter numbers every entry of its kind, matching or not, so
                            // the index is the entry's place among entries of that kind. Kinds 1
                            // and 4 get "index\tname\tsize" and kind 2 gets "index\tname";
                            // openItem and the grid bind split these by tab.
                            int entryIndex = 0;
                            int imageIndex = 0;
                            List list = new ArchiveThumbnailer(f, -1, activity, false).getEntries();
                            for(Iterator it=list.iterator(); it.hasNext();) {
                                ArchiveEntry entry = (ArchiveEntry)it.next();
                                String n = entry.getName();
                                long fsz = entry.getSize();
                                if(n==null)
                                    continue;
                                int kind = MainActivity.getFileType(n);
                                int p = caseChecked ? n.toLowerCase().indexOf(lowerQuery):
                                        n.indexOf(query);
                                if(kind==1 || kind==4) {
                                    if(p>=0) {
                                        FileItem.ArchiveItem ai = new FileItem.ArchiveItem(f,
                                                highlightMatch(n, query, p), entryIndex+"\t"+n+"\t"+fsz);
                                        values.add(ai);
                                    }
                                    entryIndex++;
                                } else if(kind==2) {
                                    if(p>=0) {
                                        FileItem.ArchiveItem ai = new FileItem.ArchiveItem(f,
                                                highlightMatch(n, query, p), imageIndex+"\t"+n);
                                        values.add(ai);
                                    }
                                    imageIndex++;
                                }
                            }
                            // With matching entries, count is 2 (entries shown, tap collapses)
                            // when the archive name did not match and image search is off, and -1
                            // otherwise (entries shown, tap opens the archive). With no matching
                            // entries count is 0.
                            if(values.size()>0) {
                                if(!compressedFiles.contains(f))
                                    compressedFiles.add(f);
                                if(pos<0 && !imageSearch)
                                    fi.count = 2;
                                else
                                    fi.count = -1;
                            }
                            else fi.count = 0;

                            // the extracted cache folder of this archive
                            File parent = ArchiveDocument.getExtractDir(activity, f.getAbsolutePath());
                            if(parent.exists())
                                scanDirectory(parent, query, progress);
                        }
                    } else if("epub".equals(ext) || AppUtils.isKindleExtension(ext)) {
                        if(!epubFiles.contains(f))
                            epubFiles.add(f);
                    } else if("pdf".equals(ext)) {
                        if(!pdfFiles.contains(f))
                            pdfFiles.add(f);
                    } else if(AppUtils.isOfficeExtension(ext)) {
                        if(!officeFiles.contains(f))
                            officeFiles.add(f);
                    }
                }
                // A finishing activity or a detached fragment sets stopFlag, so every scan level
                // still running unwinds as well.
                if(activity.isFinishing()||!isAdded()) {
                    stopFlag[0] = true;
                    return;
                }
                long current = System.currentTimeMillis();
                // Progress is posted at most every 30 ms and only while lastUpdate is above 0. The
                // cancelling text set by the pause button is not overwritten.
                if(progress!=null && lastUpdate>0 && current-lastUpdate>30) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.setVisibility(View.VISIBLE);
                            if(!progress.getText().toString().equals(activity.getString(StringIds.cnling)))
                                progress.setText(toDisplayPath(activity, f.getAbsolutePath()));
                        }
                    });
                    lastUpdate = current;
                }
            }
        }
    }

    /**
     * Returns the toolbar to search mode (sort, search, options, folder) and clears the selection.
     * The list is rebuilt so checkboxes disappear.
     */
    void resetToolbar() {
        sortButton.setVisibility(View.VISIBLE);
        researchButton.setVisibility(View.VISIBLE);
        searchOptButton.setVisibility(View.VISIBLE);
        folderButton.setVisibility(View.VISIBLE);
        checkAllButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        checkBetweenButton.setVisibility(View.GONE);
        deleteAllButton.setVisibility(View.GONE);
        copyAllButton.setVisibility(View.GONE);
        cutAllButton.setVisibility(View.GONE);
        selectedFiles.clear();
        // the item menu may select a hit again (CharSets sets this when it does)
        MainActivity.thirdPageBusy = false;
        buildDisplayList(false);
        updateList();
    }

    /**
     * The search button's label doubles as state: the "search" label starts a search, any other
     * label pauses one. A pause only sets stopFlag; the running thread notices it, stops, and
     * resets the UI itself.
     */
    void onSearchButton(boolean collapseGroups) {
        if(researchButton.getText().toString().equals(activity.getString(StringIds.dosearch))) {
            query = null;
            String inputText = searchText.getText().toString();
            InputMethodManager lManager = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if(lManager!=null) {
                lManager.hideSoftInputFromWindow(
                        searchText.getWindowToken(), 0);
            }
            searchText.clearFocus();
            searching = true;
            // Blank input lists every file under the folders (query null). One character is
            // rejected with the too-short message. Longer input starts startSearch with the text
            // as the query.
            if (AppUtils.trimmedLength(inputText) == 0) {
                runSearch(collapseGroups, null, descText);
            } else if (inputText.length() == 1) {
                searching = false;
                descText.setText(StringIds.tooshort);
            } else {
                query = inputText;
                startSearch(inputText);
            }
        } else {
            researchButton.setText(StringIds.dosearch);
            descText.setText(StringIds.cnling);
            stopFlag[0] = true;
            searching = false;
        }
    }

    /**
     * When a dialog is given, its desc view shows progress, and runSearch dismisses the dialog
     * when done.
     */
    void onSearchDialog(boolean collapseGroups, DialogInterface dialog) {
        runSearch(collapseGroups, dialog, dialog != null ? (TextView)((Dialog)dialog).findViewById(ViewIds.desc) : null);
    }

    /**
     * A View argument is focused directly. Otherwise the visible child whose tag equals f (bind
     * tags rows with Integer positions) gets focus, falling back to the first child. With no
     * children nothing happens.
     */
    void focusItem(Object f) {
        if(f!=null && f instanceof View) {
            ((View)f).requestFocus();
            return;
        }
        int count = recyclerView.getChildCount();
        if (count > 0) {
            if (f != null) {
                for (int i = 0; i < count; i++) {
                    View child = recyclerView.getChildAt(i);
                    Object o = child.getTag();
                    if (f.equals(o)) {
                        child.requestFocus();
                        return;
                    }
                }
            }
            recyclerView.getChildAt(0).requestFocus();
        }
    }

    /**
     * Always scans with a null query, so every file under the folders is listed by kind. The
     * finally block dismisses the dialog and resets the button even if the scan throws.
     */
    void runSearch(final boolean collapseGroups, final DialogInterface dialog, final TextView progress) {
        stopFlag[0] = false;
        scannedDirs.clear();
        researchButton.setText(StringIds.pause);
        updateTitle();
        AppUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    clearResults();
                    scanAll(collapseGroups, null, progress);
                    sortResults();
                } finally {
                    searching = false;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (dialog != null)
                                AppUtils.dismissQuietly(dialog);
                            if (activity.isFinishing() || !FileSearchFragment.this.isAdded())
                                return;
                            if (stopFlag[0])
                                descText.setText(StringIds.searchpause);
                            else
                                descText.setText(StringIds.searchend);
                            researchButton.setText(StringIds.dosearch);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (activity.isFinishing() || !FileSearchFragment.this.isAdded())
                                        return;
                                    updateTitle();
                                }
                            }, 2000);
                            buildDisplayList(false);
                            updateList();
                        }
                    });
                }
            }
        }, activity);
    }

    /**
     * With collapseGroups, the archive group stays open only when entry search is on, the spinner
     * is on names, and a query exists; the other listed groups close. The first search ever
     * (stateFlags bit 0x8000 clear) records the flag and, without a folder, shows a guide.
     */
    void scanAll(final boolean collapseGroups, String query, final TextView descText) {
        if (collapseGroups) {
            compressedExpanded = (MainActivity.searchFlags&0x100000)!=0 &&
                    conditionSpinner.getSelectedItemPosition() == 0 &&
                    query != null;

            textsExpanded = false;
            imagesExpanded = false;
            epubsExpanded  = false;
            foldersExpanded = false;
            pdfsExpanded   = false;
        }
        lastUpdate = System.currentTimeMillis();
        // Each tab-separated search folder is scanned in order. scannedDirs makes sure overlapping
        // folders are not scanned twice.
        if (MainActivity.searchFolder != null) {
            if((MainActivity.stateFlags&0x8000)==0) {
                MainActivity.stateFlags|= 0x8000;
                MainActivity.saveSettings(activity);
            }
            String current = MainActivity.searchFolder;
            String[] targets = current.split("\t");
            for(String target: targets) {
                scanDirectory(new File(target), query, descText);
            }
        } else {
            if((MainActivity.stateFlags&0x8000)==0) {
                MainActivity.stateFlags|= 0x8000;
                MainActivity.saveSettings(activity);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MessageDialog m;
                        if(UsbStorage.getRoot()!=null) {
                            m = new MessageDialog(activity, activity.getString(StringIds.usbsearch),
                                    activity.getString(StringIds.usbsearch_desc), activity.getString(StringIds.ook),
                                    false, false);
                        } else {
                            m = new MessageDialog(activity,
                                    activity.getString(StringIds.searchfolder),
                                    activity.getString(StringIds.searchguide), false, false);
                        }
                        m.showDialog();
                    }
                });
            } else if(!usbNoticeShown && UsbStorage.getRoot()!=null) {
                usbNoticeShown = true;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new MessageDialog(activity, activity.getString(StringIds.usbsearch),
                                activity.getString(StringIds.usbsearch_desc), activity.getString(StringIds.ook),
                                false, false).showDialog();
                    }
                });
            }
            // Without a search folder the roots are external storage, then the cache directory,
            // then each root from getStorageRoots. The root list is also stored in
            // NdriveLauncher.files. A stop is checked only between the later roots.
            File folder = Environment.getExternalStorageDirectory(); // internal sdcard
            scanDirectory(folder, query, descText);
            scanDirectory(cacheDir, query, descText);
            NdriveLauncher.files = StorageHelper2.getStorageRoots(activity);
            for(Iterator it = NdriveLauncher.files.iterator(); it.hasNext();) {
                folder = (File)it.next();
                scanDirectory(folder, query, descText);
                if(stopFlag[0]) {
                    lastUpdate = 0;
                    return;
                }
            }
        }
        lastUpdate = 0;
        scannedDirs.clear();
    }

    /**
     * @return result count
     */
    int searchDirectory(File dir, String query, final TextView progress) {
        // Content search of one folder, recursing into subfolders. It returns the number of hits
        // found, including hits beyond the 5000 stored rows, and fills the per-kind lists and
        // match maps. Empty files are skipped. Files that are not text, archives or books only
        // drive the progress display.
        File[] fis = null;
        String selected = dir.getAbsolutePath();
        boolean usbSelected = UsbStorage.isUsbPath(selected) && MainActivity.searchFolder!=null;

        // Readable folders not yet visited, or USB folders under an explicit search folder, are
        // searched; any other folder returns 0. The excluded path is not consulted here.
        if (!(dir.canRead() && dir.canExecute() && !scannedDirs.contains(dir)) && !usbSelected)
            return 0;
        boolean archiveSearch = (MainActivity.searchFlags&0x100000)!=0;
        int count = 0;
        boolean disp = true;
        scannedDirs.add(dir);
        if (usbSelected) {
            SafFile2 usbDir = UsbStorage.findDocument(dir, false);
            if (usbDir == null) return 0;

            cachedFiles.put(selected, usbDir);

            List list = usbDir.listChildren(null);
            if (list.size() > 0) {
                fis = new File[list.size()];
                int index = 0;
                for (Object file : list) {
                    File fi = new File(((StorageFile) file).getAbsolutePath());
                    fis[index++] = fi;
                    cachedFiles.put(fi.getAbsolutePath(), (SafFile2) file);
                }
            }
        } else {
            fis = dir.listFiles();
        }
        if (fis != null) {
            for (File f: fis) {
                if(stopFlag[0]) return count;
                String filePath = f.getAbsolutePath();
                String name = f.getName();
                boolean isDirectory;
                SafFile2 safFile2 = (SafFile2)cachedFiles.get(filePath);
                if(safFile2!=null) isDirectory = safFile2.isDirectory2();
                else isDirectory = f.isFile() ? false:true;

                if(!isDirectory) {
                    long size = safFile2!=null ? safFile2.size() : f.length();
                    if (size == 0) {
                        continue;
                    }
                    String extName = AppUtils.getExtension(name);
                    // A text file is recorded only while fewer than 5000 rows are stored, and its
                    // header starts expanded (count 2). Rows are then added until the total
                    // reaches 5000, so the last file may be cut short.
                    if (AppUtils.isPlainTextExtension(extName)) {
                        ArrayList list = searchPlainText(f, query);
                        if (list.size() > 0) {
                            count += list.size();
                            if (resultCount < 5000) {
                                textFiles.add(f);
                                FileItem.HeaderItem fi = new FileItem.HeaderItem(f, name);
                                List values = (List) textMatches.get(fi);
                                if (values == null) {
                                    values = new ArrayList();
                                    fi.count = 2;
                                    textMatches.put(fi, values);
                                }
                                for (Object o: list) {
                                    if (resultCount < 5000) {
                                        values.add(o);
                                        resultCount++;
                                    } else {
                                        break;
                                    }
                                }
                            }
                        }
                    } else if (archiveSearch && this.query != null && AppUtils.isArchiveExtension(extName)) {
                        // A USB archive other than zip or cbz is first copied to a local file at
                        // the same path. A folder there is removed first. The copy is skipped when
                        // a file of the same size already exists. A failed copy skips the archive.
                        if (safFile2!=null && !extName.equals("zip") && !extName.equals("cbz")) {
                            if (f.isDirectory()) AppUtils.deleteRecursively(f);
                            if (!f.exists() || f.length() != safFile2.size()) {
                                // a local copy is needed to read the archive
                                InputStream in = null;
                                FileOutputStream out = null;
                                try {
                                    in = safFile2.openRange(0L, -1L);
                                    out = new FileOutputStream(f);
                                    IOUtils.copy(in, out, 32768);
                                } catch (IOException e) {
                                    continue;
                                } finally {
                                    // The streams and the document are closed whether or not the
                                    // copy worked.
                                    IOUtils.closeQuietly(in);
                                    IOUtils.closeQuietly(out);
                                    safFile2.close();
                                }
                            }
                        }
                        // Archive hits are stored like text hits under compressedMatches. The
                        // archive's extracted cache folder, when present, is searched as well and
                        // its hits are added to the count.
                        ArrayList list = searchTextFile(f, query);
                        if (list.size() > 0) {
                            count += list.size();
                            if (resultCount < 5000) {
                                compressedFiles.add(f);
                                FileItem.HeaderItem fi = new FileItem.HeaderItem(f, name);
                                List values = (List) compressedMatches.get(fi);
                                if (values == null) {
                                    values = new ArrayList();
                                    fi.count = 2;
                                    compressedMatches.put(fi, values);
                                }
                                for (Object o: list) {
                                    if (resultCount < 5000) {
                                        values.add(o);
                                        resultCount++;
                                    } else break;
                                }
                            }
                        }

                        // the extracted cache folder of this archive
                        File parent = ArchiveDocument.getExtractDir(activity, f.getAbsolutePath());
                        if (parent.exists())
                            count += searchDirectory(parent, query, progress);
                    } else if(this.query==null || !"epub".equals(extName) && !AppUtils.isKindleExtension(extName)) {
                        // A file of another kind, or any book while there is no query, is not
                        // searched. disp then makes the progress line show animated dots instead
                        // of a path.
                        disp = false;
                    } else {
                        ArrayList list;
                        // The book mode recorded at search start chooses between the layout-based
                        // search and the plain-text one.
                        if(epubSearchMode) {
                            list = searchEpubs(activity, f, query, stopFlag, extName);
                        } else {
                            list = searchEpub(f, query, extName);
                        }
                        if (list.size() > 0) {
                            count += list.size();
                            if (resultCount < 5000) {
                                epubFiles.add(f);

                                FileItem.HeaderItem fi = new FileItem.HeaderItem(f, name);
                                List values = (List) epubMatches.get(fi);
                                if (values == null) {
                                    values = new ArrayList();
                                    fi.count = 2;
                                    epubMatches.put(fi, values);
                                }
                                for (Object o: list) {
                                    if (resultCount < 5000) {
                                        values.add(o);
                                        resultCount++;
                                    } else {
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // The finishing or detached check runs after each file, so a long search ends
                    // soon after the screen goes away.
                    if(activity.isFinishing()||!isAdded()) {
                        stopFlag[0] = true;
                        return 0;
                    }
                    long current = System.currentTimeMillis();
                    // Progress is posted at most every 200 ms. It shows the file's path, or grows
                    // the "searching" label by a dot on each side: "S" → ".S." → "..S.." →
                    // "...S...", then resets once six extra characters are reached.
                    if(progress!=null && lastUpdate>0 && current-lastUpdate>200) {
                        final boolean disp0 = disp;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progress.setVisibility(View.VISIBLE);
                                String text;
                                if(disp0)
                                    text = toDisplayPath(activity, f.getAbsolutePath());
                                else {
                                    String searchingText = activity.getString(StringIds.searching);
                                    String current = progress.getText().toString();
                                    if(current.indexOf(searchingText)<0 || current.length()-searchingText.length()>=6) {
                                        progress.setText(searchingText);
                                        return;
                                    }
                                    text = "."+current+".";
                                }
                                progress.setText(text);
                            }
                        });
                        lastUpdate = current;
                    }
                    disp = true;
                } else if((MainActivity.searchFlags&0x40000)==0 &&
                        ((MainActivity.fileFilter&0x200000)!=0 || !name.startsWith(".") ||
                                name.startsWith(".comp-"))) {
                    count += searchDirectory(f, query, progress);
                }
            }
        }
        return count;
    }

    /**
     * @return result count
     */
    int searchAll(String query, final TextView descText) {
        // Starts the progress clock and resets the stored-row counter, so the 5000 cap applies to
        // each search, not to the whole session.
        lastUpdate = System.currentTimeMillis();
        File folder = Environment.getExternalStorageDirectory(); // internal sdcard
        resultCount = 0;
        int count = 0;

        if (MainActivity.searchFolder != null) {
            if((MainActivity.stateFlags&0x8000)==0) {
                MainActivity.stateFlags|= 0x8000;
                MainActivity.saveSettings(activity);
            }
            String current = MainActivity.searchFolder;
            String[] targets = current.split("\t");
            for(String target: targets) {
                count += searchDirectory(new File(target), query, descText);
            }
        } else {
            if((MainActivity.stateFlags&0x8000)==0) {
                MainActivity.stateFlags|= 0x8000;
                MainActivity.saveSettings(activity);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MessageDialog m = new MessageDialog(activity, activity.getString(StringIds.searchfolder), activity.getString(StringIds.searchguide)
                                , false, false);
                        m.showDialog();
                    }
                });
            }
            count += searchDirectory(folder, query, descText);
            count += searchDirectory(cacheDir, query, descText);
            NdriveLauncher.files = StorageHelper2.getStorageRoots(activity);
            for(Iterator it = NdriveLauncher.files.iterator(); it.hasNext();) {
                folder = (File)it.next();
                count += searchDirectory(folder, query, descText);
                // On a stop, the count so far is returned at once. scannedDirs is left for the
                // next search start to clear.
                if(stopFlag[0]) {
                    lastUpdate = 0;
                    return count;
                }
            }
        }
        lastUpdate = 0;
        scannedDirs.clear();
        return count;
    }

    /**
     * Each kind is sorted on its own. An exception from one sort is ignored, so the other kinds
     * are still sorted.
     */
    void sortResults() {
        try {
            Collections.sort(compressedFiles, comparator);
        } catch (Exception ex) {}
        try {
            Collections.sort(imageFiles, comparator);
        } catch (Exception ex) {}
        try {
            Collections.sort(textFiles, comparator);
        } catch (Exception ex) {}
        try {
            Collections.sort(epubFiles, comparator);
        } catch (Exception ex) {}
        try {
            Collections.sort(pdfFiles, comparator);
        } catch (Exception ex) {}
        try {
            Collections.sort(folderFiles, comparator);
        } catch (Exception ex) {}
        try {
            Collections.sort(officeFiles, comparator);
        } catch (Exception ex) {}
    }

    /**
     * Flattens the lists into displayItems in the order folders, archives, texts, images, PDFs,
     * books, office files. With checkFileExistence, missing files are removed from the lists, and
     * a group whose files are all gone is not shown. Any exception ends the build with a toast,
     * leaving displayItems partly filled.
     */
    void buildDisplayList(boolean checkFileExistence) {
        try {
            // image search mode shows compressed and image results without group rows
            boolean ondemand = (MainActivity.searchFlags&0x200000)!=0;
            boolean ignoreCase = (MainActivity.searchFlags&0x80000)!=0;
            // Set only when ignoring case. The highlight position is then found in the lowercased
            // name and applied to the original name.
            String lowerQuery = query!=null && ignoreCase ? query.toLowerCase() : null;
            displayItems.clear();
            // Image search mode (bit 0x200000) leaves out folders, texts, PDFs, books and office
            // files entirely, and shows archives and images without group rows.
            if(folderFiles.size()>0 && !ondemand) {
                int count = 0;
                for(Iterator it = folderFiles.iterator(); it.hasNext();) {
                    Object o = it.next();
                    if(checkFileExistence) {
                        if (((File)o).exists())
                            count++;
                        else
                            it.remove();
                    }
                }
                if(!checkFileExistence || count>0) {
                    FileItem.GroupItem gi = new FileItem.GroupItem(
                            activity.getString(StringIds.afolder) + "(" +
                                    selectedCountLabel(folderFiles) +
                                    folderFiles.size() + ")",
                            "",
                            16);
                    displayItems.add(gi);
                    if (foldersExpanded) {
                        for (Iterator it = folderFiles.iterator(); it.hasNext(); ) {
                            File file2 = (File) it.next();
                            if (lowerQuery != null) {
                                int lpos = file2.getName().toLowerCase().indexOf(lowerQuery);
                                FileItem.HeaderItem fi = new FileItem.HeaderItem(file2,
                                        highlightMatch(file2.getName(), query, lpos));
                                displayItems.add(fi);
                            } else if (query != null) {
                                int index = file2.getName().indexOf(query);
                                FileItem.HeaderItem fi = new FileItem.HeaderItem(file2,
                                        highlightMatch(file2.getName(), query, index));
                                displayItems.add(fi);
                            } else {
                                FileItem.HeaderItem fi = new FileItem.HeaderItem(file2,
                                        file2.getName());
                                displayItems.add(fi);
                            }
                        }
                    }
                }
            }
            // The archive group's subtitle is the summed size, taken from the USB document when
            // cached and from File.length otherwise. The sizes of all remaining archives are added
            // up whether or not existence is checked.
            if(compressedFiles.size()>0) {
                int count = 0;
                long size = 0;
                for(Iterator it = compressedFiles.iterator(); it.hasNext();) {
                    File file2 = (File)it.next();
                    if(checkFileExistence) {
                        if(!file2.exists()) {
                            it.remove();
                            continue;
                        } else
                            count++;
                    }
                    SafFile2 safFile2 = (SafFile2)cachedFiles.get(file2.getAbsolutePath());
                    if(safFile2!=null) size += safFile2.size();
                    else size += file2.length();
                }
                if(!checkFileExistence || count>0) {
                    if(!ondemand) {
                        FileItem.GroupItem gi = new FileItem.GroupItem(
                                activity.getString(StringIds.compressed) + "(" +
                                        selectedCountLabel(compressedFiles) +
                                        compressedFiles.size() + ")",
                                AppUtils.styleTwoPart(
                                        AppUtils.formatSize(size, "\n"),
                                        0.9f, 0.7f,
                                        (MainActivity.themeFlags & 0xFF00) == 0x0100 ? 0xff4d4d4d : 0xffc0c0c0),
                                11);
                        displayItems.add(gi);
                    }
                    if (compressedExpanded || ondemand) {
                        for (Iterator it = compressedFiles.iterator(); it.hasNext(); ) {
                            File file2 = (File) it.next();
                            // archiveMatches wins when it has entries. Every key belonging to the
                            // file adds its header row, and its entry rows follow when count is 2
                            // or -1, or always in image mode. Each file walks all keys.
                            if (archiveMatches.size() > 0) {
                                Set keySet = archiveMatches.keySet();
                                for (Iterator it2 = keySet.iterator(); it2.hasNext(); ) {
                                    Object o = it2.next();
                                    if (file2.equals(((FileItem) o).get())) {
                                        if (!ondemand) displayItems.add(o);
                                        if (((FileItem.HeaderItem) o).count == 2
                                                || ((FileItem.HeaderItem) o).count == -1
                                                || ondemand)
                                            displayItems.addAll((Collection) archiveMatches.get(o));
                                    }
                                }
                            } else if (compressedMatches.size() > 0) {
                                // Archives found by content search show their header row, and
                                // their hit rows follow only while the header is expanded (count
                                // 2).
                                Set keySet = compressedMatches.keySet();
                                for (Iterator it2 = keySet.iterator(); it2.hasNext(); ) {
                                    Object o = it2.next();
                                    if (file2.equals(((FileItem) o).get())) {
                                        displayItems.add(o);
                                        if (((FileItem.HeaderItem) o).count == 2)
                                            displayItems.addAll((Collection) compressedMatches.get(o));
                                    }
                                }
                            } else {
                                if (lowerQuery != null) {
                                    int lpos = file2.getName().toLowerCase().indexOf(lowerQuery);
                                    FileItem.HeaderItem fi = new FileItem.HeaderItem(file2,
                                            highlightMatch(file2.getName(), query, lpos));
                                    displayItems.add(fi);
                                } else if (query != null) {
                                    int index = file2.getName().indexOf(query);
                                    FileItem.HeaderItem fi = new FileItem.HeaderItem(file2,
                                            highlightMatch(file2.getName(), query, index));
                                    displayItems.add(fi);
                                } else {
                                    FileItem.HeaderItem fi = new FileItem.HeaderItem(file2,
                                            file2.getName());
                                    displayItems.add(fi);
                                }
                            }
                        }
                    }
                }
            }
            // Text group: header rows from textMatches with their hits when expanded, or plain
            // name rows with the query highlighted when no content matches exist.
            if(textFiles.size()>0 && !ondemand) {
                int count = 0;
                long size = 0;
                for(Iterator it = textFiles.iterator(); it.hasNext();) {
                    File file2 = (File)it.next();
                    if(checkFileExistence) {
                        if(!file2.exists()) {
                            it.remove();
                            continue;
                        } else
                            count++;
                    }
                    SafFile2 safFile2 = (SafFile2)cachedFiles.get(file2.getAbsolutePath());
                    if(safFile2!=null)
                        size += safFile2.size();
                    else
                        size += file2.length();
                }
                if(!checkFileExistence || count>0) {
                    FileItem.GroupItem gi = new FileItem.GroupItem(activity.getString(StringIds.texts)+"("+
                            selectedCountLabel(textFiles)+
                            textFiles.size()+")",
                            AppUtils.styleTwoPart(
                                    AppUtils.formatSize(size, "\n"),
                                    0.9f, 0.7f,
                                    (MainActivity.themeFlags & 0xFF00) == 0x0100 ? 0xff4d4d4d : 0xffc0c0c0)
                            ,12);
                    displayItems.add(gi);
                    if(textsExpanded) {
                        for(Iterator it = textFiles.iterator(); it.hasNext();) {
                            File file2 = (File)it.next();
                            if(textMatches.size()>0) {
                                Set keySet = textMatches.keySet();
                                for(Iterator it2 = keySet.iterator(); it2.hasNext();) {
                                    Object o = it2.next();
                                    if(file2.equals(((FileItem)o).get())) {
                                        displayItems.add(o);
                                        if (((FileItem.HeaderItem) o).count == 2)
                                            displayItems.addAll((Collection) textMatches.get(o));
                                    }
                                }
                            } else {
                                if(lowerQuery!=null) {
                                    int lpos = file2.getName().toLowerCase().indexOf(lowerQuery);
                                    FileItem.HeaderItem fi = new FileItem.HeaderItem(file2,
                                            highlightMatch(file2.getName(), query, lpos));
                                    displayItems.add(fi);
                                } else if(query!=null) {
                                    int index = file2.getName().indexOf(query);
                                    FileItem.HeaderItem fi = new FileItem.HeaderItem(file2,
                                            highlightMatch(file2.getName(), query, index));
                                    displayItems.add(fi);
                                } else {
                                    FileItem.HeaderItem fi = new FileItem.HeaderItem(file2,
                                            file2.getName());
                                    displayItems.add(fi);
                                }
                            }
                        }
                    }
                }
            }
            // Images are shown in image mode even without a group row, as plain name rows with the
            // query highlighted.
            if(imageFiles.size()>0) {
                int count = 0;
                long size = 0;
                for(Iterator it = imageFiles.iterator(); it.hasNext();) {
                    File file2 = (File)it.next();
                    if(checkFileExistence) {
                        if(!file2.exists()) {
                            it.remove();
                            continue;
                        } else count++;
                    }
                    SafFile2 safFile2 = (SafFile2)cachedFiles.get(file2.getAbsolutePath());
                    if(safFile2!=null) size += safFile2.size();
                    else size += file2.length();
                }
                if(!checkFileExistence || count>0) {
                    if(!ondemand) {
                        FileItem.GroupItem gi = new FileItem.GroupItem(
                                activity.getString(StringIds.images) + "(" +
                                        selectedCountLabel(imageFiles) +
                                        imageFiles.size() + ")",
                                AppUtils.styleTwoPart(
                                        AppUtils.formatSize(size, "\n"),
                                        0.9f, 0.7f,
                                        (MainActivity.themeFlags & 0xFF00) == 0x0100 ? 0xff4d4d4d : 0xffc0c0c0),
                                13);
                        displayItems.add(gi);
                    }
                    if (imagesExpanded || ondemand) {
                        for (Iterator it = imageFiles.iterator(); it.hasNext(); ) {
                            File file2 = (File) it.next();
                            if (lowerQuery != null) {
                                int lpos = file2.getName().toLowerCase().indexOf(lowerQuery);
                                FileItem.HeaderItem fi = new FileItem.HeaderItem(file2,
                                        highlightMatch(file2.getName(), query, lpos));
                                displayItems.add(fi);
                            } else if (query != null) {
                                int index = file2.getName().indexOf(query);
                                FileItem.HeaderItem fi = new FileItem.HeaderItem(file2,
                                        highlightMatch(file2.getName(), query, index));
                                displayItems.add(fi);
                            } else {
                                FileItem.HeaderItem fi = new FileItem.HeaderItem(file2,
                                        file2.getName());
                                displayItems.add(fi);
                            }
                        }
                    }
                }
            }
            // PDFs and office files have no match maps, so their expanded groups only list name
            // rows.
            if(pdfFiles.size()>0 && !ondemand) {
                int count = 0;
                long size = 0;
                for(Iterator it = pdfFiles.iterator(); it.hasNext();) {
                    File file2 = (File)it.next();
                    if(checkFileExistence) {
                        if(!file2.exists()) {
                            it.remove();
                            continue;
                        } else count++;
                    }
                    SafFile2 safFile2 = (SafFile2)cachedFiles.get(file2.getAbsolutePath());
                    if(safFile2!=null) size += safFile2.size();
                    else size += file2.length();
                }
                if(!checkFileExistence || count>0) {
                    FileItem.GroupItem gi = new FileItem.GroupItem(activity.getString(StringIds.pdfs)+"("+
                            selectedCountLabel(pdfFiles)+
                            pdfFiles.size()+")",
                            AppUtils.styleTwoPart(
                                    AppUtils.formatSize(size, "\n"),
                                    0.9f, 0.7f,
                                    (MainActivity.themeFlags & 0xFF00) == 0x0100 ? 0xff4d4d4d : 0xffc0c0c0)
                            ,15);
                    displayItems.add(gi);
                    if(pdfsExpanded) {
                        for(Iterator it = pdfFiles.iterator(); it.hasNext();) {
                            File file2 = (File)it.next();
                            if(lowerQuery!=null) {
                                int lpos = file2.getName().toLowerCase().indexOf(lowerQuery);
                                FileItem.HeaderItem fi = new FileItem.HeaderItem(file2,
                                        highlightMatch(file2.getName(), query, lpos));
                                displayItems.add(fi);
                            } else if(query!=null) {
                                int index = file2.getName().indexOf(query);
                                FileItem.HeaderItem fi = new FileItem.HeaderItem(file2,
                                        highlightMatch(file2.getName(), query, index));
                                displayItems.add(fi);
                            } else {
                                FileItem.HeaderItem fi = new FileItem.HeaderItem(file2,
                                        file2.getName());
                                displayItems.add(fi);
                            }
                        }
                    }
                }
            }
            // Books mirror the text group: header rows from epubMatches, with hits when count is
            // 2, or name rows when no content matches exist.
            if(epubFiles.size()>0 && !ondemand) {
                int count = 0;
                long size = 0;
                for(Iterator it = epubFiles.iterator(); it.hasNext();) {
                    File file2 = (File)it.next();
                    if(checkFileExistence) {
                        if(!file2.exists()) {
                            it.remove();
                            continue;
                        } else count++;
                    }
                    SafFile2 safFile2 = (SafFile2)cachedFiles.get(file2.getAbsolutePath());
                    if(safFile2!=null) size += safFile2.size();
                    else size += file2.length();
                }
                if(!checkFileExistence || count>0) {
                    FileItem.GroupItem gi = new FileItem.GroupItem(activity.getString(StringIds.epubs)+"("+
                            selectedCountLabel(epubFiles)+
                            epubFiles.size()+")",
                            AppUtils.styleTwoPart(
                                    AppUtils.formatSize(size, "\n"),
                                    0.9f, 0.7f,
                                    (MainActivity.themeFlags & 0xFF00) == 0x0100 ? 0xff4d4d4d : 0xffc0c0c0)
                            ,14);
                    displayItems.add(gi);
                    if(epubsExpanded) {
                        for(Iterator it = epubFiles.iterator(); it.hasNext();) {
                            File file2 = (File)it.next();
                            if(epubMatches.size()>0) {
                                Set keySet = epubMatches.keySet();
                                for(Iterator it2 = keySet.iterator(); it2.hasNext();) {
                                    Object o = it2.next();
                                    if(file2.equals(((FileItem)o).get())) {
                                        displayItems.add(o);
                                        if (((FileItem.HeaderItem) o).count == 2)
                                            displayItems.addAll((Collection) epubMatches.get(o));
                                    }
                                }
                            } else {
                                if (lowerQuery != null) {
                                    int lpos = file2.getName().toLowerCase().indexOf(lowerQuery);
                                    FileItem.HeaderItem fi = new FileItem.HeaderItem(file2,
                                            highlightMatch(file2.getName(), query, lpos));
                                    displayItems.add(fi);
                                } else if (query != null) {
                                    int index = file2.getName().indexOf(query);
                                    FileItem.HeaderItem fi = new FileItem.HeaderItem(file2,
                                            highlightMatch(file2.getName(), query, index));
                                    displayItems.add(fi);
                                } else {
                                    FileItem.HeaderItem fi = new FileItem.HeaderItem(file2,
                                            file2.getName());
                                    displayItems.add(fi);
                                }
                            }
                        }
                    }
                }
            }
            if(officeFiles.size()>0 && !ondemand) {
                int count = 0;
                long size = 0;
                for(Iterator it = officeFiles.iterator(); it.hasNext();) {
                    File file2 = (File)it.next();
                    if(checkFileExistence) {
                        if(!file2.exists()) {
                            it.remove();
                            continue;
                        } else count++;
                    }
                    SafFile2 safFile2 = (SafFile2)cachedFiles.get(file2.getAbsolutePath());
                    if(safFile2!=null) size += safFile2.size();
                    else size += file2.length();
                }
                if(!checkFileExistence || count>0) {
                    FileItem.GroupItem gi = new FileItem.GroupItem(activity.getString(StringIds.offices)+"("+
                            selectedCountLabel(officeFiles)+
                            officeFiles.size()+")",
                            AppUtils.styleTwoPart(
                                    AppUtils.formatSize(size, "\n"),
                                    0.9f, 0.7f,
                                    (MainActivity.themeFlags & 0xFF00) == 0x0100 ? 0xff4d4d4d : 0xffc0c0c0)
                            ,17);
                    displayItems.add(gi);
                    if(officesExpanded) {
                        for(Iterator it = officeFiles.iterator(); it.hasNext();) {
                            File file2 = (File)it.next();
                            if(lowerQuery!=null) {
                                int lpos = file2.getName().toLowerCase().indexOf(lowerQuery);
                                FileItem.HeaderItem fi = new FileItem.HeaderItem(file2,
                                        highlightMatch(file2.getName(), query, lpos));
                                displayItems.add(fi);
                            } else if(query!=null) {
                                int index = file2.getName().indexOf(query);
                                FileItem.HeaderItem fi = new FileItem.HeaderItem(file2,
                                        highlightMatch(file2.getName(), query, index));
                                displayItems.add(fi);
                            } else {
                                FileItem.HeaderItem fi = new FileItem.HeaderItem(file2,
                                        file2.getName());
                                displayItems.add(fi);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Runs on the UI thread because the build may run on a background thread through
            // runAsyncTask.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, StringIds.error2, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    void updateList() {
        applyAdapter(false);
    }

    /**
     * With searchFlags bit 4 the chosen action enters multi-select with the whole kind and its
     * placeholder checked: 1 shows cut, 2 shows copy, 0 shows delete. Without it the action runs
     * at once: moveFiles with mode 3 or 2, or confirmDelete labeled with the kind's name.
     */
    void showActionMenu(final int type, final List files, final String label) {
        ListDialog dialog;
        if((MainActivity.searchFlags&4)!=0) {
            dialog = new ListDialog(activity, activity.getString(StringIds.selectact), new String[] {
                    activity.getString(StringIds.deletefile),
                    activity.getString(StringIds.movefile6),
                    activity.getString(StringIds.movefile4)}, -1) {
                @Override
                public void onChosen() {
                    MainActivity.multiSelect = true;
                    if (this.selectedPosition == 1) setButtonMode(3);
                    else if (this.selectedPosition == 2) setButtonMode(2);
                    else setButtonMode(0);
                    addAllToSelection(files);
                    selectedFiles.add(FileItem.GroupItem.createGroupFile(type));
                    buildDisplayList(false);
                    updateList();
                }
            };
        } else {
            dialog = new ListDialog(activity, activity.getString(StringIds.selectact), new String[] {
                    activity.getString(StringIds.deletefile),
                    activity.getString(StringIds.movefile6),
                    activity.getString(StringIds.movefile4)}, -1) {
                @Override
                public void onChosen() {
                    if (this.selectedPosition == 1) activity.moveFiles(files, 3);
                    else if(this.selectedPosition == 2) activity.moveFiles(files, 2);
                    else confirmDelete(activity, files, label);
                }
            };
        }
        dialog.show();
    }

    /**
     * Image search uses the grid adapter and other modes use the list adapter, both reading
     * displayItems. The first call creates the adapter and sets it. Later calls either set it
     * again, rebinding every row, or just notify a data change.
     */
    void applyAdapter(boolean resetAdapter) {
        if ((MainActivity.searchFlags & 0x200000) != 0) {
            if(gridAdapter==null) {
                recyclerView.setAdapter(gridAdapter = new ThumbnailAdapter());
                return;
            }
            if(resetAdapter) recyclerView.setAdapter(gridAdapter);
            else gridAdapter.notifyDataSetChanged();
        } else {
            if(listAdapter==null) {
                recyclerView.setAdapter(listAdapter = new RowAdapter());
                return;
            }
            if(resetAdapter) recyclerView.setAdapter(listAdapter);
            else listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Menu order is delete, movefile6 (mode 3), movefile4 (mode 2) and move-to (show in browser),
     * so selectedPosition maps straight to those actions.
     */
    void showFileMenu(final File file, final int position) {
        String[] menu;
        if (file.isDirectory())
            menu = new String[]{
                    activity.getString(StringIds.delete_folder),
                    activity.getString(StringIds.movefile6),
                    activity.getString(StringIds.movefile4),
                    activity.getString(StringIds.moveto)};
        else
            menu = new String[]{
                    activity.getString(StringIds.deletefile),
                    activity.getString(StringIds.movefile6),
                    activity.getString(StringIds.movefile4),
                    activity.getString(StringIds.moveto)};

        ListDialog dialog = new ListDialog(activity, activity.getString(StringIds.selectact), menu, -1) {
            @Override
            public void onChosen() {
                if (this.selectedPosition == 1) {
                    CharSets.handleMoveClick(activity, file, position, 3, null);
                } else if(this.selectedPosition == 2) {
                    CharSets.handleMoveClick(activity, file, position, 2, null);
                } else if(this.selectedPosition == 0) {
                    // A USB file on a non-FAT volume gets the OTG dialog instead of a delete. On
                    // SDK 30 and later, or for paths off external storage, deletion goes directly
                    // to handleDeleteClick; otherwise it goes through openFileWith, which may ask
                    // for write permission first.
                    if (UsbStorage.isUsbPath(file.getAbsolutePath())) {
                        if(UsbStorage.isNotFat())
                            UsbStorage.showOtgDialog(activity, true);
                        else
                            CharSets.handleDeleteClick(activity, file, position, null, false);
                    } else if (Build.VERSION.SDK_INT >= 30 || !StorageHelper2.isOnExternalStorage(file.getAbsolutePath())) {
                        CharSets.handleDeleteClick(activity, file, position, null, false);
                    } else
                        openFileWith(position, file, null, 0);
                } else {
                    // Move-to resolves the StorageFile with the right folder flag and shows the
                    // target in the file browser.
                    boolean dir = file.isDirectory();
                    StorageFile currentFile = ArchiveLoader.getStorageFile(activity, file.getAbsolutePath(), dir);
                    navigateTo(currentFile, file, dir);
                }
            }
        };
        dialog.show();
    }

    /**
     * Hides the search controls and shows the selection controls. Mode 0 shows delete, mode 3
     * shows cut, and any other mode shows copy.
     */
    void setButtonMode(int type) {
        searchOptButton.setVisibility(View.GONE);
        sortButton.setVisibility(View.GONE);
        folderButton.setVisibility(View.GONE);
        researchButton.setVisibility(View.GONE);
        checkAllButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.VISIBLE);
        if(type==0) {
            deleteAllButton.setVisibility(View.VISIBLE);
            copyAllButton.setVisibility(View.GONE);
            cutAllButton.setVisibility(View.GONE);
        } else {
            if(type==3) {
                copyAllButton.setVisibility(View.GONE);
                cutAllButton.setVisibility(View.VISIBLE);
            } else {
                copyAllButton.setVisibility(View.VISIBLE);
                cutAllButton.setVisibility(View.GONE);
            }
            deleteAllButton.setVisibility(View.GONE);
        }
    }

    private class ThumbnailHolder extends RecyclerView.ViewHolder {
        TextView label;
        TextView fullPath;
        TextView label2;
        ImageView icon;
        ImageView chk;

        public ThumbnailHolder(View itemView, TextView label, TextView fullPath, ImageView icon, ImageView chk, TextView label2) {
            super(itemView);
            this.label = label;
            this.fullPath = fullPath;
            this.label2 = label2;
            this.icon = icon;
            this.chk = chk;
        }
    }

    /**
     * Grid adapter for image search. Tiles are sized from the shorter screen side: with sh in dp,
     * s = floor(sh / 90) tiles fit across, width = sh × density / s pixels and height = 1.2 ×
     * width. Example: 360 dp at density 3 gives 4 tiles of 270 × 324 px.
     */
    public class ThumbnailAdapter extends RecyclerView.Adapter
    {
        SimpleDateFormat dateTimeFormat;
        int width;
        int height;
        float textSize;
        public ThumbnailAdapter() {
            dateTimeFormat = new SimpleDateFormat("yy.MM.dd.HH:mm");
            textSize = getResources().getDimension(DimenResources.maru_medium_text_size);
            Display display = activity.getWindowManager().getDefaultDisplay();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getMetrics(displayMetrics);
            float density = getResources().getDisplayMetrics().density;
            float sh = Math.min(displayMetrics.widthPixels/density,
                    displayMetrics.heightPixels/density);
            int s = (int)(sh/90.0f);
            width = (int)(sh*density/s);
            height = (int)(width*1.2f);
        }

        @Override
        public int getItemCount() {
            return displayItems.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bind((ThumbnailHolder)holder, position);
        }

        /**
         * Thumbnail work runs on the fragment's executor, so it stops when onDestroyView shuts the
         * executor down. Nothing is queued while a tile dimension is 0.
         */
        void loadThumbnail(ImageView iv, File file, int level, int position, int mask, TextView tv) {
            if(width!=0 && height!=0) {
                executor.execute(new SearchThumbnailLoader(this, iv, position, file,
                        mask, level, tv));
            }
        }

        /**
         * The checkmark is shown for selected files in multi-select. With searchFlags bit 4,
         * tapping it only removes the file from the selection. Rows are tagged with their
         * position, which focusItem matches against.
         */
        public void bind(final ThumbnailHolder holder, int position) {
            if(position>=displayItems.size()) return;
            FileItem item = (FileItem)displayItems.get(position);
            final File file = item.get();
            if(MainActivity.multiSelect&&selectedFiles.contains(file)) {
                holder.chk.setVisibility(View.VISIBLE);
                holder.chk.setImageBitmap((MainActivity.themeFlags&0xFF00)==0x100 ? IconBitmapCache.getCheckmarkIcon(activity)
                        : ResourceBitmaps.getCheckmarkIcon(activity));
            } else {
                holder.chk.setVisibility(View.GONE);
            }
            holder.chk.setOnClickListener((MainActivity.searchFlags&4)!=0 ? new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedFiles.remove(file);
                    holder.chk.setVisibility(View.GONE);
                }
            }:null);
            BrowserUtils.setEllipsizeMode(holder.fullPath, true);
            BrowserUtils.setEllipsizeMode(holder.label, false);
            holder.itemView.setTag(Integer.valueOf(position));
            int type = MainActivity.getFileType(file.getName());
            int colorFlag = RecentFiles.getReadStatus(file.getAbsolutePath(), file.isFile());
            holder.label.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            holder.icon.setVisibility(View.VISIBLE);
            holder.label.setTextColor(Color.WHITE);
            holder.fullPath.setVisibility(View.VISIBLE);
            // Type 1 files show their parent folder and are colored by read status. Other files
            // show their own full path and use the uncolored style.
            String fullPath = toDisplayPath(activity, type==1
                    ? file.getParent() : file.getAbsolutePath());
            holder.fullPath.setText(fullPath);
            holder.label.setText(item.getTitle());
            holder.label2.setVisibility(View.VISIBLE);
            int level;
            // A type 4 entry found inside an archive shows its 1-based ordinal and size from the
            // "index\tname\tsize" subtitle. The index is also passed to the thumbnail loader as
            // level. A malformed subtitle keeps level 0.
            if(item.getType()==101 && type==4) { // pdf entry found inside an archive
                level = 0;
                try {
                    String[] strs = item.getSubtitle().split("\t");
                    level = Integer.parseInt(strs[0]);
                    holder.label2.setText(AppUtils.getOrdinalString(activity, level+1)+" "+
                            AppUtils.formatBytes(Long.parseLong(strs[2]))+"\n");
                } catch (Exception ex) {}
            } else {
                holder.label2.setText(activity.getString(StringIds.moddate)+":"+dateTimeFormat.format(new Date(file.lastModified()))
                            +" "+activity.getString(StringIds.showsize)+":"+AppUtils.formatBytes(file.length())+"\n");
                level = 0;
            }
            if(type==1) {
                RecentFiles.setRowBackground(holder.itemView, colorFlag);
                RecentFiles.applyTextColor(holder.label, colorFlag);
                RecentFiles.applyPlainTextColor(holder.label2, colorFlag, -1);
                RecentFiles.applyPlainTextColor(holder.fullPath, colorFlag, -1);
                RecentFiles.setFileIcon(activity, holder.icon, file.getName(), colorFlag);
            } else {
                RecentFiles.setRowBackground(holder.itemView, 0);
                RecentFiles.applyTextColor(holder.label, 0);
                RecentFiles.applyPlainTextColor(holder.label2, 0, -1);
                RecentFiles.applyPlainTextColor(holder.fullPath, 0, -1);
                RecentFiles.setFileIcon(activity, holder.icon, file.getName(), 0);
            }
            FilesystemFragmentV21.resetImageMatrix(holder.icon);
            RecentFiles.applyCoverTint(holder.icon, type,
                    colorFlag, 255, activity);
            holder.icon.setTag(position+"\t"+file.getName());
            loadThumbnail(holder.icon, file, level, position, type,
                    holder.label2);
            bindThumbListeners(holder, position, item);
        }

        /**
         * The icon and the checkmark overlay get the same tile size, and the row height equals the
         * tile height. Focus on the icon is passed to the row so D-pad navigation moves whole
         * rows.
         */
        @Override
        public ThumbnailHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View convertView = inflater.inflate(LayoutIds.file_row_se2, parent, false);
            TextView fullPath = (TextView)convertView.findViewById(ViewIds.fullpath);
            TextView label = (TextView)convertView.findViewById(ViewIds.label);
            TextView label2 = (TextView)convertView.findViewById(ViewIds.label2);
            ImageView icon = (ImageView)convertView.findViewById(ViewIds.icon);
            ImageView chk = (ImageView)convertView.findViewById(ViewIds.chk);
            convertView.setFocusable(true);
            icon.setOnFocusChangeListener(new View.OnFocusChangeListener() {
               @Override
               public void onFocusChange(View v, boolean hasFocus) {
                   if(hasFocus)
                       convertView.requestFocus();
               }
            });
            ViewGroup.LayoutParams p = icon.getLayoutParams();
            ViewGroup.LayoutParams p2 = chk.getLayoutParams();
            p2.width = p.width = this.width;
            p2.height = p.height = this.height;
            icon.setLayoutParams(p);
            chk.setLayoutParams(p2);
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams)convertView.getLayoutParams();
            lp.height = this.height;
            lp.width = RecyclerView.LayoutParams.MATCH_PARENT;
            convertView.setLayoutParams(lp);
            return new ThumbnailHolder(convertView, label, fullPath, icon, chk, label2);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder {
        TextView label;
        TextView label2;
        TextView fullPath;
        TextView size;
        ImageView icon;
        ImageView icon2;
        ImageView icon3;
        View space2;
        View group;
        CheckBox chk;
        ImageView space1;
        ImageView extraIcon;

        public RowHolder(View itemView, View space2, ImageView space1,
                         TextView label, TextView size, ImageView icon,
                         ImageView icon2, ImageView icon3, CheckBox chk, View group, TextView label2,
                         TextView fullPath, ImageView extraIcon) {
            super(itemView);
            this.space2 = space2;
            this.space1 = space1;
            this.fullPath = fullPath;
            this.label = label;
            this.size = size;
            this.group = group;
            this.label2 = label2;
            this.icon = icon;
            this.icon2 = icon2;
            this.icon3 = icon3;
            this.chk = chk;
            this.extraIcon = extraIcon;
        }
    }

    /**
     * List adapter for name and content modes. Each bind sets every view's visibility for the
     * row's kind, because recycled rows may have shown another kind before.
     */
    public class RowAdapter extends RecyclerView.Adapter<RowHolder> {
        int indent;
        Bitmap collapsed;
        Bitmap collapsedBlue;
        Bitmap collapsedRed;
        Bitmap collapsedGreen;
        Bitmap collapsedWhite;
        Bitmap expanded;
        Bitmap expandedBlue;
        Bitmap expandedRed;
        Bitmap expandedGreen;
        Bitmap expandedWhite;
        SimpleDateFormat dateFormat;

        @Override
        public int getItemCount() {
            return displayItems.size();
        }

        @Override
        public void onBindViewHolder(RowHolder holder, int position) {
            bind(holder, position);
        }

        /**
         * The row height is reset on every bind. In multi-select the checkbox replaces the icon,
         * and its listener updates selectedFiles and the group placeholders through
         * updateCategoryState.
         */
        public void bind(final RowHolder holder, int position) {
          if(position>=displayItems.size()) return;
          BrowserUtils.setViewHeight(holder.itemView, getResources().getDimension(DimenResources.maru_row_height3));
          final FileItem item = (FileItem)displayItems.get(position);
          holder.itemView.setTag(Integer.valueOf(position));
          if(MainActivity.multiSelect) { // for checkbox
              holder.icon.setVisibility(View.GONE);
              holder.chk.setVisibility(View.VISIBLE);
              final File file = item.get();
              if(selectedFiles.contains(file)) holder.chk.setChecked(true);
              else holder.chk.setChecked(false);
              holder.chk.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                      if(holder.chk.isChecked()) {
                          if(!selectedFiles.contains(file)) {
                              selectedFiles.add(file);
                          }
                      } else {
                          selectedFiles.remove(file);
                      }
                      updateCategoryState(holder.chk.isChecked(), item.getType(), file);
                  }
              });
          }
          // Group rows (types 11 to 98) use the bordered background, an icon per kind and an
          // expander icon from the group's flag. Types not listed use the text folder icon. label
          // shows the subtitle (size) and size shows the title (name and count).
          if(item.getType()>10 && item.getType()<99) {
              holder.itemView.setBackgroundResource((MainActivity.themeFlags&0xFF00)==0x0100 ? DrawableIds.list_selector_withborder_white
                      :DrawableIds.list_selector_withborder);
              holder.space1.setVisibility(View.VISIBLE);
              holder.space2.setVisibility(View.GONE);
              if(item.getType()==11) {
                  holder.icon.setImageBitmap((MainActivity.themeFlags&0xFF00)==0x0100 ? IconBitmapCache.getGreyZipFolderIcon(activity)
                          : ResourceBitmaps.getZipFolderIcon(activity));
                  holder.space1.setImageBitmap(compressedExpanded ? expanded: collapsed);
              } else if(item.getType()==13) {
                  holder.icon.setImageBitmap((MainActivity.themeFlags&0xFF00)==0x0100 ? IconBitmapCache.getGreyImageFolderIcon(activity)
                          : ResourceBitmaps.getImageFolderIcon(activity));
                  holder.space1.setImageBitmap(imagesExpanded ? expanded: collapsed);
              } else if(item.getType()==15) {
                  holder.icon.setImageBitmap((MainActivity.themeFlags&0xFF00)==0x0100 ? IconBitmapCache.getGreyPdfFolderIcon(activity)
                          : ResourceBitmaps.getPdfFolderIcon(activity));
                  holder.space1.setImageBitmap(pdfsExpanded ? expanded: collapsed);
              } else if(item.getType()==14) {
                  holder.icon.setImageBitmap((MainActivity.themeFlags&0xFF00)==0x0100 ? IconBitmapCache.getGreyEpubFolderIcon(activity)
                          : ResourceBitmaps.getPdfFolderIcon(activity));
                  holder.space1.setImageBitmap(epubsExpanded ? expanded: collapsed);
              } else if(item.getType()==16) {
                  holder.icon.setImageBitmap((MainActivity.themeFlags&0xFF00)==0x0100 ? IconBitmapCache.getGreyFoldersIcon(activity)
                          : ResourceBitmaps.getFolderIcon(activity));
                  holder.space1.setImageBitmap(foldersExpanded ? expanded: collapsed);
              } else if(item.getType()==17) {
                  holder.icon.setImageBitmap((MainActivity.themeFlags&0xFF00)==0x0100 ? IconBitmapCache.getGreyOfficeFolderIcon(activity)
                          : ResourceBitmaps.getOfficeFolderIcon(activity));
                  holder.space1.setImageBitmap(officesExpanded ? expanded: collapsed);
              } else {
                  holder.icon.setImageBitmap((MainActivity.themeFlags&0xFF00)==0x0100 ? IconBitmapCache.getGreyTextFolderIcon(activity)
                          : ResourceBitmaps.getTextFolderIcon(activity));
                  holder.space1.setImageBitmap(textsExpanded ? expanded: collapsed);
              }
              holder.label.setVisibility(View.VISIBLE);
              if((MainActivity.themeFlags&0xFF00)==0x0100) {
                  holder.label.setTextColor(0xff4d4d4d);
                  holder.size.setTextColor(0xff4d4d4d);
              } else {
                  holder.label.setTextColor(0xffc0c0c0);
                  holder.size.setTextColor(0xffc0c0c0);
              }
              holder.label.setText(item.getSubtitle());
              holder.size.setVisibility(View.VISIBLE);
              holder.label.setPadding(indent/5, 0, 0, 0);
              holder.size.setText(item.getTitle());
              holder.group.setVisibility(View.GONE);
              holder.label2.setVisibility(View.GONE);
              holder.fullPath.setVisibility(View.GONE);
              if(MainActivity.multiSelect) {
                  holder.icon.setVisibility(View.GONE);
                  holder.icon2.setVisibility(View.GONE);
                  holder.icon3.setVisibility(View.GONE);
                  holder.chk.setVisibility(View.VISIBLE);
              } else {
                  holder.icon.setVisibility(View.VISIBLE);
                  holder.icon2.setVisibility(View.GONE);
                  holder.icon3.setVisibility(View.GONE);
                  holder.chk.setVisibility(View.GONE);
              }
          } else {
              // File rows (type 10 or below) and hit rows. A cached USB document answers
              // isDirectory and size before plain File calls are used.
              File file = item.get();
              SafFile2 safFile2 = (SafFile2)cachedFiles.get(file.getAbsolutePath());
              boolean isDirectory;
              if(safFile2!=null) isDirectory = safFile2.isDirectory2();
              else isDirectory = file.isFile() ? false:true;
              int colorFlag = RecentFiles.getReadStatus(file.getAbsolutePath(), file.isFile());
              BrowserUtils.setEllipsizeMode(holder.fullPath, true);
              BrowserUtils.setEllipsizeMode(holder.label2, true);
              if(item.getType()<=10) {
                  RecentFiles.setRowBackground(holder.itemView, colorFlag);
                  if(MainActivity.multiSelect) {
                      holder.icon.setVisibility(View.GONE);
                      holder.icon2.setVisibility(View.GONE);
                      holder.icon3.setVisibility(View.GONE);
                      holder.chk.setVisibility(View.VISIBLE);
                  } else {
                      holder.icon.setVisibility(View.GONE);
                      holder.icon2.setVisibility(View.VISIBLE);
                      holder.icon3.setVisibility(View.GONE);
                      holder.chk.setVisibility(View.GONE);
                  }
                  holder.size.setVisibility(View.VISIBLE);
                  holder.label.setVisibility(View.GONE);
                  holder.group.setVisibility(View.VISIBLE);
                  holder.label2.setVisibility(View.VISIBLE);
                  // A header with hits shows the expander icon colored by read status, and adds
                  // "(n)" from whichever match map holds the row. Rows with count 0 show no
                  // expander.
                  if(item.getType()==0 && ((FileItem.HeaderItem)item).count!=0) {
                      FileItem.HeaderItem hi = (FileItem.HeaderItem)item;
                      holder.space1.setVisibility(View.VISIBLE);
                      holder.space2.setVisibility(View.INVISIBLE);
                      if(hi.count==2)
                          setExpandedIcon(holder.space1, colorFlag);
                      else
                          setCollapsedIcon(holder.space1, colorFlag);
                      if(textMatches.containsKey(item)) {
                          holder.label2.setText(item.getTitle()+ "(" +
                                  ((List) textMatches.get(item)).size() + ")");
                      } else if(compressedMatches.containsKey(item)) {
                          holder.label2.setText(item.getTitle()+ "(" +
                                  ((List) compressedMatches.get(item)).size() + ")");
                      } else if(archiveMatches.containsKey(item)) {
                          holder.label2.setText(item.getTitle()+ "(" +
                                  ((List) archiveMatches.get(item)).size() + ")");
                      } else if(epubMatches.containsKey(item)) {
                          holder.label2.setText(item.getTitle() + "(" +
                                  ((List) epubMatches.get(item)).size() + ")");
                      } else {
                          holder.label2.setText(item.getTitle());
                      }
                  } else {
                      holder.space1.setVisibility(View.INVISIBLE);
                      holder.space2.setVisibility(View.INVISIBLE);
                      holder.label2.setText(item.getTitle());
                  }
                  holder.fullPath.setVisibility(View.VISIBLE);
                  holder.fullPath.setText(toDisplayPath(activity, file.getParent()));
                  RecentFiles.applyTextColor(holder.label2, colorFlag);
                  RecentFiles.applyTextColor(holder.fullPath, colorFlag);
                  RecentFiles.applyTextColor(holder.size, colorFlag);

                  // A file that no longer exists, and has no cached USB document, shows "-" and
                  // the unknown icon.
                  if((safFile2==null) && !file.exists()) {
                      holder.size.setText("-");
                      holder.icon2.setImageBitmap(ResourceBitmaps.getUnknownIcon(activity));
                  } else {
                      // In grid layout the date is split after 8 characters, the "yy.MM.dd" part,
                      // so the time goes on a second styled line. Otherwise the formatted size is
                      // shown.
                      if(gridLayout)
                          holder.size.setText(AppUtils.styleSplitText(dateFormat.format(safFile2!=null ? new Date(safFile2.getModified()) :
                                          new Date(file.lastModified())), 8,
                                  0.9f, 0.7f, holder.size.getCurrentTextColor()));
                      else
                          holder.size.setText(AppUtils.styleTwoPart(
                                  AppUtils.formatSize(safFile2!=null ? safFile2.size() :
                                          file.length(), "\n"), 0.9f, 0.7f, holder.size.getCurrentTextColor()));

                      if(!isDirectory) {
                          RecentFiles.setFileIcon(activity, holder.icon2, file.getName(), colorFlag);
                      } else {
                          RecentFiles.setIconTint(activity, holder.icon2, holder.label, colorFlag);
                      }
                  }
              } else {
                  // Hit rows: archive entries (101) show the entry's file icon at 75% opacity with
                  // no indent. Text hits are white and indented by indent pixels.
                  holder.icon.setVisibility(View.INVISIBLE);
                  if(item.getType()==101) {
                      holder.icon3.setVisibility(View.VISIBLE);
                      RecentFiles.setFileIcon(activity, holder.icon3, item.getSubtitle().split("\t")[1], 0);
                      holder.icon3.setImageAlpha(191); // 75%
                      holder.size.setVisibility(View.INVISIBLE);
                      holder.label.setTextColor(0xffc0c0c0);
                      holder.label.setPadding(0, 0, 0, 0);
                  } else {
                      holder.icon3.setVisibility(View.GONE);
                      holder.size.setVisibility(View.GONE);
                      holder.label.setTextColor(Color.WHITE);
                      holder.label.setPadding(indent, 0, 0, 0);
                  }
                  holder.space1.setVisibility(View.INVISIBLE);
                  holder.space2.setVisibility(View.GONE);
                  holder.icon2.setVisibility(View.GONE);
                  holder.chk.setVisibility(View.GONE);
                  holder.label.setVisibility(View.VISIBLE);
                  holder.group.setVisibility(View.GONE);
                  holder.label.setText(item.getTitle());
                  holder.label2.setVisibility(View.GONE);
                  holder.fullPath.setVisibility(View.GONE);
                  RecentFiles.applyTextColor(holder.label, 0);
                  holder.itemView.setBackgroundResource((MainActivity.themeFlags&0xFF00)==0x0100 ? DrawableIds.list_selector_withborder_white
                          :DrawableIds.list_selector_withborder);
              }
          }
          // After a content search with a query, the size column is hidden on every row kind.
          if((MainActivity.searchFlags&0x20000)!=0 && query!=null)
              holder.size.setVisibility(View.GONE);
          bindRowListeners(holder, position, item);
        }

        @Override
        public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View convertView = inflater.inflate(LayoutIds.file_row_se, parent, false);
            ImageView space1 = (ImageView)convertView.findViewById(ViewIds.space1);
            View space2 = convertView.findViewById(ViewIds.space2);
            TextView label = (TextView)convertView.findViewById(ViewIds.label);
            TextView label2 = (TextView)convertView.findViewById(ViewIds.label2);
            TextView size = (TextView)convertView.findViewById(ViewIds.size);
            ImageView icon = (ImageView)convertView.findViewById(ViewIds.icon);
            ImageView icon2 = (ImageView)convertView.findViewById(ViewIds.icon2);
            ImageView icon3 = (ImageView)convertView.findViewById(ViewIds.icon3);
            CheckBox chk = (CheckBox)convertView.findViewById(ViewIds.chk);
            View grp = convertView.findViewById(ViewIds.grp);
            TextView fullPath = (TextView)convertView.findViewById(ViewIds.fullpath);
            fullPath.setSelected(true);
            convertView.setFocusable(true); // for dpad control
            return new RowHolder(convertView, space2, space1, label,
                    size, icon, icon2, icon3, chk, grp, label2, fullPath, null);
        }

        /**
         * mask 1 gives red, 3 blue, 2 green, and any other value white. It is called with the
         * row's read status.
         */
        void setCollapsedIcon(ImageView iv, int mask) {
            iv.setImageBitmap((mask==1) ? collapsedRed : (mask==3 ? collapsedBlue :
                    (mask==2 ? collapsedGreen : collapsedWhite)));
        }

        /**
         * Same color mapping as setCollapsedIcon, for expanded headers.
         */
        void setExpandedIcon(ImageView iv, int mask) {
            iv.setImageBitmap((mask==1) ? expandedRed : (mask==3 ? expandedBlue :
                    (mask==2 ? expandedGreen : expandedWhite)));
        }

        /**
         * The expander bitmaps are decoded once per adapter. indent is 10 dp in pixels; hit rows
         * pad by the full indent and group labels by a fifth of it.
         */
        RowAdapter() {
            Resources resources = getResources();
            indent = AppUtils.dpToPx(activity, 10.0f);
            collapsed = BitmapFactory.decodeResource(resources, DrawableIds.collaps2);
            collapsedBlue = BitmapFactory.decodeResource(resources, DrawableIds.collaps2_blue);
            collapsedRed = BitmapFactory.decodeResource(resources, DrawableIds.collaps2_red);
            collapsedGreen = BitmapFactory.decodeResource(resources, DrawableIds.collaps2_green);
            collapsedWhite = BitmapFactory.decodeResource(resources, DrawableIds.collaps2_wh);
            expanded = BitmapFactory.decodeResource(resources, DrawableIds.expand2);
            expandedBlue = BitmapFactory.decodeResource(resources, DrawableIds.expand2_blue);
            expandedRed = BitmapFactory.decodeResource(resources, DrawableIds.expand2_red);
            expandedGreen = BitmapFactory.decodeResource(resources, DrawableIds.expand2_green);
            expandedWhite = BitmapFactory.decodeResource(resources, DrawableIds.expand2_wh);
            dateFormat = new SimpleDateFormat("yy.MM.dd\nHH:mm");
        }
    }

    /**
     * Finds the views and wires the search field and spinner. It builds the comparator before any
     * search can sort, chooses grid or list layout, and creates the thumbnail executor.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (MainActivity)this.getActivity();
        cacheDir = activity.getCacheDir();
        this.inflater = inflater;
        View view = inflater.inflate(LayoutIds.search_fragment, container, false);

        sortButton = (Button) view.findViewById(ViewIds.sort);
        researchButton = (Button) view.findViewById(ViewIds.research);
        searchOptButton = (Button) view.findViewById(ViewIds.searchopt);
        checkBetweenButton = (Button) view.findViewById(ViewIds.checkbtwn);
        folderButton = (Button) view.findViewById(ViewIds.folder);
        View box = view.findViewById(ViewIds.conbox);
        conditionSpinner = (Spinner) box.findViewById(ViewIds.condition);
        checkAllButton = (Button) view.findViewById(ViewIds.checkall);
        cancelButton = (Button) view.findViewById(ViewIds.cancel);
        deleteAllButton = (Button) view.findViewById(ViewIds.deleteall);
        copyAllButton = (Button) view.findViewById(ViewIds.copyall);
        cutAllButton = (Button) view.findViewById(ViewIds.cutall);

        this.searchText = (EditText)box.findViewById(ViewIds.searchtext);
        BrowserUtils.shrinkHintText(searchText);
        this.searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId==EditorInfo.IME_ACTION_SEARCH) {
                    onSearchButton(true);
                    return true;
                }
                return false;
            }
        });
        if((MainActivity.themeFlags&0xFF00)==0x0100)
            searchText.setBackgroundResource(DrawableIds.underlinebox4);
        descText = (TextView) view.findViewById(ViewIds.desc);

        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {}
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateTitle();
            }
        });
        // Spinner positions map to modes: 0 names, 1 contents (bit 0x20000), 2 images (bit
        // 0x200000). The saved flags pick the starting position.
        String[] e = { activity.getString(StringIds.filename),
                                   activity.getString(StringIds.includecontent),
                                   activity.getString(StringIds.searchimage) };
        ArrayAdapter<String> setypeAdapter = new ArrayAdapter<String>(activity, LayoutIds.simple_spinner2, ViewIds.text1
                , e);
        setypeAdapter.setDropDownViewResource((MainActivity.themeFlags&0xFF00)==0x0100 ? LayoutIds.simple_spinner_dropdown2_w
                : LayoutIds.simple_spinner_dropdown2);
        conditionSpinner.setAdapter(setypeAdapter);
        if((MainActivity.searchFlags&0x200000)!=0)
            conditionSpinner.setSelection(2);
        else if((MainActivity.searchFlags&0x20000)!=0)
            conditionSpinner.setSelection(1);
        else conditionSpinner.setSelection(0);
        // Selecting a position sets its mode bit and clears the other, or clears both for names.
        // The results are cleared, and when the flags changed, multi-select ends and the toolbar
        // resets. The flags are then saved.
        conditionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int v0 = MainActivity.searchFlags;
                if(position==2) {
                    MainActivity.searchFlags = v0&~0x20000;
                    MainActivity.searchFlags|=0x200000;
                } else if(position==1) {
                    MainActivity.searchFlags = v0&~0x200000;
                    MainActivity.searchFlags|=0x20000;
                } else
                    MainActivity.searchFlags = v0&~0x220000;
                clearResults();
                if(v0!=MainActivity.searchFlags) {
                    MainActivity.multiSelect = false; // leave selection mode
                    resetToolbar();
                }
                MainActivity.saveSettings(activity);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // createComparator must run before sortResults is called, and gridLayout must be set
        // before RowAdapter binds rows.
        createComparator();
        gridLayout = isGridLayout();

        this.recyclerView = (RecyclerView) view.findViewById(ViewIds.list);
        recyclerView.setHasFixedSize(true);
        BrowserUtils.styleScrollbar(recyclerView);
        recyclerView.setLongClickable(true);
        recyclerView.setLayoutManager( new FilesystemFragmentV21.MyLinearLayoutManager(activity) );
        // shutdownNow in onDestroyView stops this executor, so thumbnail loads still waiting are
        // dropped with the view.
        executor = ArchiveLoader.createExecutor(2, 4, 100);
        return view;
    }

    @Override
    public void onDestroyView() {
        if (executor != null) executor.shutdownNow();
        super.onDestroyView();
    }

    /**
     * Refreshes the title, and refreshes whichever adapter matches the current mode so rows show
     * changes made elsewhere, such as read status.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (activity == null)
            this.activity = (MainActivity) this.getActivity();
        updateTitle();
        RecyclerView.Adapter gl = gridAdapter;
        if(gl!=null && (MainActivity.searchFlags&0x200000)!=0)
            gl.notifyDataSetChanged();
        else if(listAdapter!=null)
            listAdapter.notifyDataSetChanged();
    }
}
