/*
 * Receives the outcome of a storage access lookup for one file action at one list position. When
 * access is available, onUriGranted dispatches on the action code, wrapping the file in a
 * tree-backed SafFile if a URI and path were supplied. When access is missing, onNeedAccess shows
 * a FolderPickerTask, which reads this callback's file, position and action.
 */
package my.dorvitra;

import android.net.Uri;
import android.view.View;

import app.storage.SafFile;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.util.Collections;
import my.download.MainActivity;
import my.download.StringIds;
import my.download.StorageHelper2;
import my.download.CharSets;

class PathPickerCallback implements StorageHelper2.PathCallback {
    final FilesystemFragmentV21 fragment;
    final int action;
    final File file;
    final int position;
    final View view;

    PathPickerCallback(FilesystemFragmentV21 f, int a, File f2, int i, View v) {
        fragment = f;
        action = a;
        file = f2;
        position = i;
        view = v;
    }

    @Override
    public void onUriGranted(Uri u, String path) {
        // Actions 1 and 6 are handled first. After them, bit 4 of actionFlags takes priority over
        // actions 2, 3 and 0, and any other code does nothing.
        if(action == 1) {
            // A tree-backed SafFile needs both u and path; if either is null, the plain file is
            // wrapped instead.
            if(u != null && path != null) {
                File _f = file;
                SafFile so = new SafFile(_f.getAbsolutePath(), DocumentFile.fromTreeUri(fragment.activity, u), path, fragment.activity);
                CharSets.showRenameDialog(fragment.activity, so, _f);
            } else {
                CharSets.showRenameDialog(fragment.activity, new SafFile(file), file);
            }
        } else if(action == 6) {
            fragment.activity.openFileInternal(file, null, false, false, 2, 4, false);
        } else if((MainActivity.actionFlags & 4) != 0) {
            // With bit 4 set, only the first result turns on multi-select and re-dispatches the
            // action to the fragment; if multi-select is already on, nothing happens.
            if(!MainActivity.multiSelect) {
                MainActivity.multiSelect = true;
                fragment.onItemAction(position, view, action);
            }
        } else if(action == 2 || action == 3) {
            File _f = file;
            // Same wrapping rule as action 1: tree-backed only when both u and path are non-null.
            SafFile so = (u != null && path != null) ? new SafFile(_f.getAbsolutePath(), DocumentFile.fromTreeUri(fragment.activity, u), path, fragment.activity) : new SafFile(_f);
            // movefile takes parallel lists, and here each holds just this one position and this
            // one file.
            CharSets.movefile(Collections.singletonList(position), Collections.singletonList(so), action, fragment.activity);
        } else if(action == 0) {
            // The URI and path are passed along with MediaUpdateRunnable, which saves the scroll
            // position and refreshes the listing.
            StorageHelper2.confirmDelete(fragment.activity, file, false, u, path, new MediaUpdateRunnable(this));
        }
    }

    @Override
    public void onNeedAccess(String s) {
        // The dialog is kept in the global actionDialog, which FolderPickerTask clears again on
        // either outcome.
        MainActivity.actionDialog = new FolderPickerTask(this, fragment.activity, StringIds.info, s);
        MainActivity.actionDialog.updateLayout();
    }
}
