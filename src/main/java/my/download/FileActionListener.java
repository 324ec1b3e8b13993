package my.download;

import android.net.Uri;
import android.view.View;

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
}
