package my.dorvitra;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.storage.Location;
import app.storage.SafFile;
import app.storage.StorageFile;
import app.storage.StorageUris;
import app.storage.UsbStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import my.download.AppUtils;
import my.download.ArchiveLoader;
import my.download.CharSets;
import my.download.DimenResources;
import my.download.DrawableIds;
import my.download.FileActionListener;
import my.download.FileListOrder;
import my.download.LayoutIds;
import my.download.MainActivity;
import my.download.MessageDialog;
import my.download.NameInputDialog2;
import my.download.PageSource;
import my.download.StringIds;
import my.download.ThumbnailLoader;
import my.download.ViewIds;

/**
 * The files page of the main screen (page 0 of the pager). It lists one folder of any storage as
 * simple list, tiles or a detailed list (the preview mode in bits 24-27 of MainActivity.sortMode:
 * 0 list, 1 to 3 tiles, 9 detailed list), keeps
 * the folders opened before in a back history, and checks rows for the copy, cut and delete
 * buttons. The shown location is MainActivity.currentItem; a local folder is a SafFile of type
 * ONE.
 */
public class FilesystemFragmentV21 extends Fragment implements FileActionListener {
    /** Order of the rows; null means FileListOrder's order from sortMode. */
    public static Comparator comparator;
    /** Name of the row to select after the next load, set by the file tasks. */
    public static String pendingSelectName;
    /** Entries whose copy into the cache is still waiting (FileUtils3). */
    public static ArrayList pendingTasks;

    public MainActivity activity;
    public Resources resources;
    /** Thumbnail size of the detail and tile rows. */
    public int itemWidth;
    public int itemHeight;
    public int viewMode;

    RecyclerView recyclerView;
    TextView pathView;
    TextView emptyView;
    View progressView;
    public RecyclerView.Adapter adapter;

    final ArrayList items = new ArrayList();
    final ArrayList history = new ArrayList();
    /** Checked rows, list position to File. */
    final HashMap checked = new HashMap();
    /** Mode and action handed to onItemAction, done by pickTarget once a target is chosen. */
    int pickMode = -1;
    boolean dirty;
    boolean busy;
    final ArrayList thumbnailTasks = new ArrayList();
    private long taskStamp;

    /**
     * A task that loads one thumbnail off the UI thread. The fragment keeps the queued tasks and
     * stops them when the list is loaded again.
     */
    public interface ThumbnailTask extends Runnable {
        boolean matches(ImageView imageView, TextView textView, int style, String path);
        void setStamp(long stamp);
        StorageFile getItem();
        int getState();
        long id();
        int stop();
    }

    /**
     * The layout manager of every list in the app. Scrolling to a row puts it at the top.
     */
    public static class MyLinearLayoutManager extends LinearLayoutManager {
        public MyLinearLayoutManager(Context context) {
            super(context);
        }

        @Override
        public boolean supportsPredictiveItemAnimations() {
            return false;
        }
    }

    // ----------------------------------------------------------------- statics the callers use

    public static Comparator createComparator(int order) {
        return FileListOrder.createFileComparator(order);
    }

    /**
     * The folder as the user reads it: USB folders as usb:/ paths, others as their path, then
     * name when given.
     */
    public static String displayPath(Activity activity, File dir, String name) {
        String path = UsbStorage.isUsbPath(dir.getAbsolutePath()) ? UsbStorage.toUsbUri(dir) : dir.getAbsolutePath();
        return name == null ? path : path + File.separator + name;
    }

    /**
     * Scales bitmap into a width by height cell of view, cropping the longer side around the
     * centre.
     */
    public static void fitBitmap(ImageView view, Bitmap bitmap, int width, int height) {
        if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0 || width <= 0 || height <= 0) {
            resetImageMatrix(view);
            return;
        }
        float scale = Math.max((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate((width - bitmap.getWidth() * scale) / 2f, (height - bitmap.getHeight() * scale) / 2f);
        view.setScaleType(ImageView.ScaleType.MATRIX);
        view.setImageMatrix(matrix);
    }

    /** Back to a plain icon after a thumbnail. */
    public static void resetImageMatrix(ImageView view) {
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setImageMatrix(null);
    }

    /**
     * Copies entry into its cache file file, or opens at once when that copy is current; run is
     * the open step. Runs off the UI thread through ExtractRunnable; mode is its open mode and
     * depth how deep the entry sits in archives.
     */
    public static void runWithPermission(MainActivity activity, StorageFile entry, File file, int mode, int depth,
            boolean useFallback, Runnable run) {
        AppUtils.runInBackground(new ExtractRunnable(mode, file, entry, depth, activity, run, useFallback), activity);
    }

    /**
     * 0 when file is a current copy of entry, 1 when entry has to be copied into it, -1 when its
     * folder cannot be made.
     */
    public static int checkCacheState(MainActivity activity, File file, StorageFile entry) {
        if (file.exists() && file.length() == entry.size() && file.lastModified() >= entry.getModified()) return 0;
        File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            Toast.makeText(activity, StringIds.nopermission, Toast.LENGTH_SHORT).show();
            return -1;
        }
        return 1;
    }

    /**
     * Opens a document of a document storage: its cache copy dest is converted where the viewer
     * needs it, then opened like any copied item.
     */
    public static void openDocument(final MainActivity activity, final File dest, final StorageFile entry, final String ext,
            final long size, final long modified) {
        AppUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                File converted = ArchiveLoader.getConvertedFile(activity, Uri.fromFile(dest), ext, size, modified);
                final File file = converted != null ? converted : dest;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.openItem(file, entry, size, modified);
                    }
                });
            }
        }, activity);
    }

    /**
     * Asks for a name and makes an empty text file in folder (the "new file" choice), then
     * selects it in browser.
     */
    public static void createFile(final MainActivity activity, final FileActionListener browser, final SafFile folder) {
        NameInputDialog2 dialog = new NameInputDialog2(activity, activity.getString(StringIds.fileopt_newfile),
                activity.getString(StringIds.newnamefile_desc), folder, null, ".txt", false) {
            @Override
            public void onResult(String name, boolean cache) {
                File file = folder.createFile(name);
                if (file == null) {
                    new MessageDialog(activity, activity.getString(StringIds.fileopt_newfile),
                            activity.getString(StringIds.foldererror), false, false).showDialog();
                    return;
                }
                browser.refresh(file);
            }
        };
        dialog.updateLayout();
    }

    // ---------------------------------------------------------------------------- lifecycle

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (MainActivity) context;
        resources = context.getResources();
        itemWidth = resources.getDimensionPixelSize(DimenResources.maru_storage_icon_w);
        itemHeight = resources.getDimensionPixelSize(DimenResources.maru_storage_icon_h);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(LayoutIds.filesystem_fragment, container, false);
        recyclerView = (RecyclerView) root.findViewById(ViewIds.recycleview);
        pathView = (TextView) root.findViewById(ViewIds.path);
        emptyView = (TextView) root.findViewById(ViewIds.nocontent);
        progressView = root.findViewById(ViewIds.prog);
        viewMode = MainActivity.sortMode >> 24 & 0xf;
        applyLayout();
        Location start = MainActivity.currentItem;
        if (start == null) {
            start = new SafFile(MainActivity.homeDir);
        }
        load(start, false, false);
        return root;
    }

    @Override
    public void onDestroyView() {
        stopThumbnails();
        super.onDestroyView();
    }

    // ------------------------------------------------------------------------------ loading

    /**
     * Lists location on the calling thread and shows it on the UI thread. The previous location
     * goes to the history when addHistory is set; keepPosition keeps the scroll position.
     */
    void load(final Location location, final boolean addHistory, final boolean keepPosition) {
        final ArrayList list = new ArrayList();
        boolean readable = true;
        int status = 0;
        if (location instanceof File) {
            File dir = (File) location;
            File[] files = dir.listFiles(FileListOrder.createFileFilter());
            if (files == null) {
                readable = false;
            } else {
                for (File f : files) list.add(new SafFile(f));
            }
        } else if (location instanceof StorageFile) {
            List children = ((StorageFile) location).listChildren(null);
            if (children == null) readable = false;
            else list.addAll(children);
            // each remote sub-folder keeps a local cache folder, by which its menu and the selection tell it a folder
            if (location.type() > StorageUris.FLAG_U32)
                for (Object child : list) if (((StorageFile) child).isDirectory2()) ((StorageFile) child).getCacheFile(activity).mkdirs();
            // the low 16 bits report a failed connection or listing
            status = ((StorageFile) location).getSize2() & 0xffff;
        }
        Comparator order = comparator != null ? comparator : FileListOrder.createFileComparator(0);
        try {
            Collections.sort(list, order);
        } catch (ClassCastException e) {
            // remote entries are not Files; they keep the server's order
        }
        final boolean ok = readable && status == 0;
        final int message = status == StorageUris.FLAG_16 ? StringIds.cannotconnect_anonym2 : status != 0 ? StringIds.cannotconnect2 : StringIds.noperm;
        Runnable show = new Runnable() {
            @Override
            public void run() {
                if (!ok) {
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                    showLoading(false);
                    return;
                }
                Location previous = MainActivity.currentItem;
                String position = keepPosition ? getPosition() : null;
                if (addHistory && previous != null && !sameLocation(previous, location)) history.add(previous);
                MainActivity.currentItem = location;
                items.clear();
                items.addAll(list);
                checked.clear();
                stopThumbnails();
                if (pathView != null) pathView.setText(pathOf(location));
                if (emptyView != null) emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
                if (adapter != null) adapter.notifyDataSetChanged();
                showLoading(false);
                dirty = false;
                MainActivity.firstPageBusy = false;
                if (pendingSelectName != null) {
                    String name = pendingSelectName;
                    pendingSelectName = null;
                    if (scrollToName(name)) return;
                }
                String saved = position != null ? position : (String) MainActivity.dirPositions.get(location);
                if (saved != null) scrollTo(AppUtils.parseIntOr(saved, 0));
            }
        };
        if (activity != null) activity.runOnUiThread(show);
    }

    private static boolean sameLocation(Location a, Location b) {
        if (a == b) return true;
        if (a instanceof StorageFile && b instanceof StorageFile)
            return ((StorageFile) a).getAbsolutePath().equals(((StorageFile) b).getAbsolutePath());
        return false;
    }

    private String pathOf(Location location) {
        if (location instanceof File) return displayPath(activity, (File) location, null);
        if (location instanceof StorageFile) {
            String shown = ArchiveLoader.getDisplayPath(activity, ((StorageFile) location).getCacheFile(activity).getAbsolutePath());
            return shown != null ? shown : displayPath(activity, new File(((StorageFile) location).getAbsolutePath()), null);
        }
        return location.name();
    }

    /** Scrolls to the first row named name; false when there is none. */
    private boolean scrollToName(String name) {
        for (int i = 0; i < items.size(); i++) {
            if (name.equals(((StorageFile) items.get(i)).name())) {
                scrollTo(i);
                return true;
            }
        }
        return false;
    }

    private void scrollTo(int position) {
        if (recyclerView != null && position >= 0 && position < items.size())
            ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(position, 0);
    }

    public void showLoading() {
        showLoading(true);
    }

    void showLoading(boolean show) {
        if (progressView != null) progressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void applyLayout() {
        if (recyclerView == null) return;
        if (viewMode == 1 || viewMode == 2 || viewMode == 3) {
            // a tile row (file_row_tile) is an 80dp icon with 4dp padding each side
            int columns = Math.max(1, (int) (resources.getDisplayMetrics().widthPixels / (88 * resources.getDisplayMetrics().density)));
            recyclerView.setLayoutManager(new GridLayoutManager(activity, columns));
            adapter = new TileFileAdapter(this);
        } else if (viewMode == 9) {
            recyclerView.setLayoutManager(new MyLinearLayoutManager(activity));
            adapter = new DetailFileAdapter(this);
        } else {
            recyclerView.setLayoutManager(new MyLinearLayoutManager(activity));
            adapter = new ListFileAdapter(this);
        }
        recyclerView.setAdapter(adapter);
    }

    // ------------------------------------------------------------------------------ thumbnails

    /**
     * Queues the thumbnail of item for imageView; retryCount counts the tries after a failed
     * transfer.
     */
    public void loadThumbnail(ImageView imageView, StorageFile item, int colorIndex, int viewTag, int kind, TextView labelView,
            long lastModified, int retryCount) {
        ThumbnailTask task = new ThumbnailLoader(this, item, imageView, labelView, 0, viewTag, kind, "", colorIndex,
                lastModified, retryCount);
        synchronized (thumbnailTasks) {
            for (Object o : thumbnailTasks) {
                ThumbnailTask t = (ThumbnailTask) o;
                if (t.getState() >= 0 && t.matches(imageView, labelView, 0, item.getAbsolutePath())) return;
            }
            task.setStamp(++taskStamp);
            thumbnailTasks.add(task);
        }
        AppUtils.runInBackground(task, activity);
    }

    /** A tile cached for cacheFile is outdated when the file changed after it was made. */
    public boolean isOutdated(File cacheFile, PageSource.ImageItem entry) {
        return entry == null || cacheFile.lastModified() > entry.created;
    }

    private void stopThumbnails() {
        synchronized (thumbnailTasks) {
            for (Object o : thumbnailTasks) ((ThumbnailTask) o).stop();
            thumbnailTasks.clear();
        }
    }

    // ---------------------------------------------------------------------------- row actions

    /** Opens a local folder in the list, or a local file with its viewer. */
    public void openFile(File file) {
        if (file.isDirectory()) {
            openFolder(file);
            return;
        }
        MainActivity.filesDirty = true;
        activity.openFile(file, null, false, false);
    }

    /** Opens a file of the list: a local one directly, others copied into their cache file first. */
    public void handleFileClick(StorageFile item, File file) {
        if (item.type() == StorageUris.ONE) openFile(file);
        else activity.openFile(file, item, false, null, 0, true);
    }

    public void openDirectory(StorageFile item, boolean addHistory, boolean keepPosition, boolean progress) {
        openFolder(item, addHistory, keepPosition, progress);
    }

    void onRowClick(StorageFile item, File file) {
        if (item.isDirectory2()) {
            if (item.type() > StorageUris.FLAG_U32) showLoading(true);
            openFolder(item, true, false, true);
        } else if (item.type() == StorageUris.ONE) {
            openFile(file);
        } else {
            handleFileClick(item, file);
        }
    }

    void onRowLongClick(StorageFile item, File file, int position, View view) {
        if (MainActivity.multiSelect) return;
        if (AppUtils.isPlainTextExtension(AppUtils.getExtension(file.getName())) && item.type() == StorageUris.ONE)
            CharSets.showTextFileMenu(activity, file, position, view);
        else CharSets.showFileMenu(activity, item, file, position, view);
    }

    public void toggleCheckBox(CheckBox box, int position) {
        boolean on = !checked.containsKey(position);
        setChecked(position, on);
        if (box != null) box.setChecked(on);
    }

    public void toggleImageSelection(ImageView icon, int position) {
        boolean on = !checked.containsKey(position);
        setChecked(position, on);
        if (icon != null) icon.setVisibility(on ? View.VISIBLE : View.INVISIBLE);
    }

    private void setChecked(int position, boolean on) {
        if (on) checked.put(position, ((StorageFile) items.get(position)).getCacheFile(activity));
        else checked.remove(position);
        MainActivity.selectedCount = checked.size();
    }

    /** The file a row opens: a local entry itself, any other its cache file. */
    File fileOf(StorageFile item) {
        return item instanceof File ? (File) item : item.getCacheFile(activity);
    }

    // ------------------------------------------------------------------------- FileActionListener

    @Override
    public String getTitle() {
        Location location = MainActivity.currentItem;
        return location == null ? null : pathOf(location);
    }

    @Override
    public ArrayList getItems() {
        return items;
    }

    @Override
    public ArrayList getCheckedItems() {
        ArrayList list = new ArrayList();
        for (Object key : checked.keySet()) list.add(items.get((Integer) key));
        return list;
    }

    @Override
    public ArrayList getSelectedItems() {
        return new ArrayList(checked.values());
    }

    @Override
    public void setViewMode(int mode) {
        viewMode = mode;
        applyLayout();
    }

    @Override
    public void setShowHidden(boolean show) {
        MainActivity.fileFilter = show ? MainActivity.fileFilter | 0x200000 : MainActivity.fileFilter & ~0x200000;
        refresh(null);
    }

    @Override
    public void setSelectionMode(boolean enabled) {
        MainActivity.multiSelect = enabled;
        if (!enabled) checked.clear();
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    @Override
    public void setMultiSelect(boolean multi) {
        setSelectionMode(multi);
    }

    @Override
    public ArrayList getMarkedItems() {
        return getCheckedItems();
    }

    @Override
    public void clearSelection() {
        pickMode = -1;
        MainActivity.firstPageBusy = false;
        MainActivity.hasFilesTab = false;
        setSelectionMode(false);
        MainActivity.selectedCount = 0;
    }

    @Override
    public void refresh() {
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    @Override
    public void refresh(Object select) {
        if (select instanceof File) pendingSelectName = ((File) select).getName();
        else if (select instanceof Location) pendingSelectName = ((Location) select).name();
        Location location = MainActivity.currentItem;
        if (location != null) load(location, false, select == null);
    }

    @Override
    public void goUp() {
        activity.goParent(null);
    }

    @Override
    public void navigateTo(File file, boolean select, int delay) {
        final File dir = file.isDirectory() && !select ? file : file.getParentFile();
        if (select) pendingSelectName = file.getName();
        if (dir == null) return;
        if (recyclerView != null && delay > 0) {
            recyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    openFolder(dir);
                }
            }, delay);
        } else openFolder(dir);
    }

    @Override
    public HashMap getBookmarks() {
        return MainActivity.dirPositions;
    }

    @Override
    public void onItemSelected(Object item) {
        if (item instanceof StorageFile) {
            StorageFile f = (StorageFile) item;
            onRowClick(f, fileOf(f));
        }
    }

    /**
     * Starts checking rows for a move or delete: position is checked first, and mode is done on
     * the checked rows once the target is picked.
     */
    @Override
    public void onItemAction(int position, View view, int mode) {
        MainActivity.multiSelect = true;
        activity.hasFilesTab = true;
        pickMode = mode;
        checked.clear();
        if (position >= 0 && position < items.size()) setChecked(position, true);
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    @Override
    public void openUri(Uri uri, String contentType) {
        if ("file".equals(uri.getScheme())) navigateTo(new File(uri.getPath()), true, 0);
    }

    @Override
    public void onFileAction(StorageFile file, boolean move, boolean all, boolean deindex) {
        if (move || all) refresh(null);
        else refresh(file);
    }

    @Override
    public void onFileDeleted(File file) {
        if (file != null) {
            for (int i = items.size() - 1; i >= 0; i--) {
                if (((StorageFile) items.get(i)).getAbsolutePath().equals(file.getAbsolutePath())) items.remove(i);
            }
            refresh();
        } else refresh(null);
    }

    @Override
    public void deleteItems(List paths) {
        CharSets.deletefile(paths, activity, false, reloadAfterDelete());
    }

    @Override
    public String getPosition() {
        if (recyclerView == null || recyclerView.getLayoutManager() == null) return null;
        return String.valueOf(((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition());
    }

    @Override
    public void saveState() {
        if (MainActivity.currentItem != null) MainActivity.dirPositions.put(MainActivity.currentItem, getPosition());
    }

    @Override
    public void openFolder(File dir) {
        openFolder(new SafFile(dir), true, false, false);
    }

    @Override
    public void openFolder(Location location, boolean addHistory, boolean keepPosition, boolean progress) {
        if (location == null) return;
        if (activity != null && MainActivity.viewPager != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MainActivity.viewPager.setCurrentItem(0);
                }
            });
        }
        saveState();
        load(location, addHistory, keepPosition);
    }

    @Override
    public void reloadList(boolean rebuild) {
        viewMode = MainActivity.sortMode >> 24 & 0xf;
        if (rebuild) applyLayout();
        refresh(null);
    }

    @Override
    public void reloadStorages() {
        activity.refreshShortcuts();
        refresh(null);
    }

    @Override
    public void refreshLayout(boolean animate) {
        applyLayout();
    }

    @Override
    public void selectItems(boolean all) {
        checked.clear();
        if (all) for (int i = 0; i < items.size(); i++) setChecked(i, true);
        MainActivity.selectedCount = checked.size();
        refresh();
    }

    @Override
    public void selectFiles(List files) {
        checked.clear();
        for (Object o : files) {
            // the copy and move dialogs pass the rows' positions
            if (o instanceof Integer) {
                if ((Integer) o >= 0 && (Integer) o < items.size()) setChecked((Integer) o, true);
                continue;
            }
            String path = o instanceof File ? ((File) o).getAbsolutePath() : ((StorageFile) o).getAbsolutePath();
            for (int i = 0; i < items.size(); i++) {
                if (((StorageFile) items.get(i)).getAbsolutePath().equals(path)) setChecked(i, true);
            }
        }
        refresh();
    }

    @Override
    public HashMap getSelection() {
        return new HashMap(checked);
    }

    @Override
    public List getCheckedFiles() {
        ArrayList list = new ArrayList();
        for (Object key : new java.util.TreeSet(checked.keySet())) list.add(checked.get(key));
        return list;
    }

    @Override
    public void deleteWithUri(Uri uri, String path) {
        CharSets.deleteFiles(checkedDocs(), activity, reloadAfterDelete());
    }

    /** The checked files in row order, as the file tasks take them. */
    private ArrayList checkedDocs() {
        ArrayList docs = new ArrayList();
        for (Object f : getCheckedFiles()) docs.add(my.download.StorageHelper2.isOnExternalStorage(((File) f).getAbsolutePath())
                ? SafFile.fromFile((File) f, activity) : new SafFile((File) f));
        return docs;
    }

    /** Run once a delete is done: the selection ends and the folder is listed again. */
    private Runnable reloadAfterDelete() {
        return new Runnable() {
            @Override
            public void run() {
                clearSelection();
                refresh(null);
            }
        };
    }

    @Override
    public ArrayList getHistory() {
        return history;
    }

    /** Arrow keys move the row focus; the back key is left to the activity. */
    @Override
    public void handleKey(int keyCode) {
        if (recyclerView == null) return;
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_UP) recyclerView.requestFocus();
    }

    /** Does the mode given to onItemAction on the checked rows, now that the target is known. */
    @Override
    public void pickTarget(int mode, Object target, int action) {
        ArrayList docs = checkedDocs();
        if (docs.isEmpty()) return;
        ArrayList positions = new ArrayList(new java.util.TreeSet(checked.keySet()));
        int op = pickMode >= 0 ? pickMode : action;
        if (op == 0) CharSets.deleteFiles(docs, activity, null);
        else CharSets.movefile(positions, docs, op, activity);
        clearSelection();
    }

    @Override
    public void focusItem(Object item) {
        if (item instanceof View) {
            ((View) item).requestFocus();
            return;
        }
        if (item instanceof File) scrollToName(((File) item).getName());
    }

    @Override
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    @Override
    public void setBusy(boolean busy) {
        this.busy = busy;
        showLoading(busy);
    }

    // ------------------------------------------------------------------------------- adapters

    /** Binds the parts that all three row kinds share. */
    static void bindCommon(FilesystemFragmentV21 fragment, StorageFile item, ImageView icon, TextView name, TextView desc) {
        name.setText(item.name());
        if (item.isDirectory2()) {
            FilesystemFragmentV21.resetImageMatrix(icon);
            icon.setImageResource(DrawableIds.iconfolder);
            if (desc != null) desc.setText("");
        } else {
            RecentFiles.setFileIcon(fragment.activity, icon, item.name(), 0);
            if (desc != null) desc.setText(AppUtils.formatBytes(item.size()));
        }
    }

    /**
     * Queues the thumbnail of the row at position: images, comic archives, PDF, EPUB and office
     * files (their first page or cover) get one; the file type is the mode.
     */
    static void bindThumbnail(FilesystemFragmentV21 fragment, StorageFile item, ImageView icon, TextView desc, int position) {
        icon.setTag(position);
        final int kind = MainActivity.getFileType(item.name());
        if (!item.isDirectory2() && (kind == 1 || kind == 4 || kind == 8 || kind == 16 || kind == 32))
            AppUtils.runInBackground(new ThumbnailLoadRunnable(fragment, icon, position, item, kind, desc, 0), fragment.activity);
    }

    /** A long press on a row opens its item menu. */
    static void bindLongClick(final FilesystemFragmentV21 fragment, View row, final StorageFile item, final File file,
            final int position) {
        row.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                fragment.onRowLongClick(item, file, position, v);
                return true;
            }
        });
    }

    /** The plain list: icon, name, size and a check box. */
    public static class ListFileAdapter extends RecyclerView.Adapter<ListFileAdapter.ListFileHolder> {
        public final FilesystemFragmentV21 fragment;

        public static class ListFileHolder extends RecyclerView.ViewHolder {
            public final ImageView icon;
            public final TextView name;
            public final TextView desc;
            public final CheckBox checkBox;

            ListFileHolder(View row) {
                super(row);
                icon = (ImageView) row.findViewById(ViewIds.icon);
                name = (TextView) row.findViewById(ViewIds.name);
                desc = (TextView) row.findViewById(ViewIds.desc);
                checkBox = (CheckBox) row.findViewById(ViewIds.chk);
            }
        }

        ListFileAdapter(FilesystemFragmentV21 fragment) {
            this.fragment = fragment;
        }

        @Override
        public ListFileHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ListFileHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutIds.file_row_fs, parent, false));
        }

        @Override
        public void onBindViewHolder(final ListFileHolder holder, final int position) {
            final StorageFile item = (StorageFile) fragment.items.get(position);
            final File file = fragment.fileOf(item);
            bindCommon(fragment, item, holder.icon, holder.name, holder.desc);
            holder.checkBox.setVisibility(MainActivity.multiSelect ? View.VISIBLE : View.GONE);
            holder.checkBox.setChecked(fragment.checked.containsKey(position));
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragment.toggleCheckBox(holder.checkBox, position);
                }
            });
            holder.itemView.setOnClickListener(new ContextClickListener(this, item, file, holder, position));
            bindLongClick(fragment, holder.itemView, item, file, position);
        }

        @Override
        public int getItemCount() {
            return fragment.items.size();
        }
    }

    /** Rows with a thumbnail, the size and the date; checked rows show a check icon. */
    public static class DetailFileAdapter extends RecyclerView.Adapter<DetailFileAdapter.DetailFileHolder> {
        public final FilesystemFragmentV21 fragment;

        public static class DetailFileHolder extends RecyclerView.ViewHolder {
            public final ImageView icon;
            public final TextView name;
            public final TextView desc;
            public final ImageView checkIcon;

            DetailFileHolder(View row) {
                super(row);
                icon = (ImageView) row.findViewById(ViewIds.icon);
                name = (TextView) row.findViewById(ViewIds.name);
                desc = (TextView) row.findViewById(ViewIds.desc);
                checkIcon = (ImageView) row.findViewById(ViewIds.chk);
            }
        }

        DetailFileAdapter(FilesystemFragmentV21 fragment) {
            this.fragment = fragment;
        }

        @Override
        public DetailFileHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new DetailFileHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutIds.file_row_fs2, parent, false));
        }

        @Override
        public void onBindViewHolder(final DetailFileHolder holder, final int position) {
            final StorageFile item = (StorageFile) fragment.items.get(position);
            final File file = fragment.fileOf(item);
            bindCommon(fragment, item, holder.icon, holder.name, holder.desc);
            holder.desc.setText(holder.desc.getText() + "  " + java.text.DateFormat.getDateTimeInstance().format(new java.util.Date(item.getModified())));
            holder.checkIcon.setVisibility(fragment.checked.containsKey(position) ? View.VISIBLE : View.INVISIBLE);
            bindThumbnail(fragment, item, holder.icon, holder.desc, position);
            holder.itemView.setOnClickListener(new FileClickListener(this, item, item.isDirectory2(), holder, position));
            holder.icon.setOnClickListener(new FileTapListener(this, item, item.isDirectory2(), holder, position));
            bindLongClick(fragment, holder.itemView, item, file, position);
        }

        @Override
        public int getItemCount() {
            return fragment.items.size();
        }
    }

    /** A grid of tiles: the thumbnail or icon over the name. */
    public static class TileFileAdapter extends RecyclerView.Adapter<TileFileAdapter.TileFileHolder> {
        public final FilesystemFragmentV21 fragment;

        public static class TileFileHolder extends RecyclerView.ViewHolder {
            public final ImageView icon;
            public final TextView name;
            public final ImageView checkIcon;

            TileFileHolder(View row) {
                super(row);
                icon = (ImageView) row.findViewById(ViewIds.icon);
                name = (TextView) row.findViewById(ViewIds.name);
                checkIcon = (ImageView) row.findViewById(ViewIds.chk);
            }
        }

        TileFileAdapter(FilesystemFragmentV21 fragment) {
            this.fragment = fragment;
        }

        @Override
        public TileFileHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TileFileHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutIds.file_row_tile, parent, false));
        }

        @Override
        public void onBindViewHolder(final TileFileHolder holder, final int position) {
            final StorageFile item = (StorageFile) fragment.items.get(position);
            final File file = fragment.fileOf(item);
            bindCommon(fragment, item, holder.icon, holder.name, null);
            holder.checkIcon.setVisibility(fragment.checked.containsKey(position) ? View.VISIBLE : View.INVISIBLE);
            bindThumbnail(fragment, item, holder.icon, null, position);
            holder.itemView.setOnClickListener(new CollapseClickListener(this, item, item.isDirectory2(), holder, position));
            bindLongClick(fragment, holder.itemView, item, file, position);
        }

        @Override
        public int getItemCount() {
            return fragment.items.size();
        }
    }
}
