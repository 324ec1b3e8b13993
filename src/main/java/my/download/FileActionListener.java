package my.download;

import android.net.Uri;
import android.view.View;

import app.storage.Location;
import app.storage.StorageFile;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Callback interface for the file list. Collections are raw ArrayList and HashMap, so element
 * types are fixed by implementers, not here.
 */
public interface FileActionListener {
    public String getTitle();
    public ArrayList getItems();
    public ArrayList getCheckedItems();
    public ArrayList getSelectedItems();
    public void setViewMode(int viewMode);
    public void setShowHidden(boolean show);
    public void setSelectionMode(boolean enabled);
    public void setMultiSelect(boolean multi);
    public ArrayList getMarkedItems();
    public void clearSelection();
    public void refresh();
    public void goUp();
    public void navigateTo(File dir, boolean flag, int pos);
    public HashMap getBookmarks();
    public void onItemSelected(Object item);
    public void onItemAction(int action, View view, int pos);
    public void openUri(Uri uri, String contentType);
    public void onFileAction(StorageFile file, boolean move, boolean all, boolean deindex);
    public void onFileDeleted(File file);
    public void deleteItems(List paths);
    /** The list position of the shown folder, kept in MainActivity.dirPositions per location. */
    public String getPosition();
    /** Stores getPosition() under the shown location. */
    public void saveState();
    public void openFolder(File dir);
    /** Opens a folder of any storage; history adds the current one to the back history. */
    public void openFolder(Location location, boolean history, boolean keepPosition, boolean progress);
    /** Reads the shown folder again and selects select (a File or Location) when not null. */
    public void refresh(Object select);
    /** Builds the adapter again, as after a change of view or preview mode. */
    public void reloadList(boolean rebuild);
    public void reloadStorages();
    public void refreshLayout(boolean animate);
    public void selectItems(boolean all);
    public void selectFiles(List files);
    /** The checked rows, list position to File. */
    public HashMap getSelection();
    public List getCheckedFiles();
    public void deleteWithUri(Uri uri, String path);
    public ArrayList getHistory();
    public void handleKey(int keyCode);
    public void pickTarget(int mode, Object target, int action);
    public void focusItem(Object item);
    public void setDirty(boolean dirty);
    public void setBusy(boolean busy);
}
