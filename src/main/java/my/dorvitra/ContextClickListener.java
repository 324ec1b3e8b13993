/*
 * Handles a tap on one row of the list adapter. In multi-select mode it only toggles the row's
 * check box. Otherwise directories are reopened on a background thread through
 * ContextClickRefreshTask, and files are opened from the File given at construction instead of one
 * derived from the item.
 */
package my.dorvitra;

import android.view.View;

import app.storage.StorageFile;
import app.storage.StorageUris;

import java.io.File;
import my.download.AppUtils;
import my.download.MainActivity;

class ContextClickListener implements View.OnClickListener {
    final FilesystemFragmentV21.ListFileAdapter adapter;
    final StorageFile item;
    final File file;
    final FilesystemFragmentV21.ListFileAdapter.ListFileHolder holder;
    final int position;

	ContextClickListener(FilesystemFragmentV21.ListFileAdapter a, StorageFile it, File f,
            FilesystemFragmentV21.ListFileAdapter.ListFileHolder h, int p) {
        adapter = a;
        item = it;
        file = f;
        holder = h;
        position = p;
	}

    @Override
    public void onClick(View v) {
        if(MainActivity.multiSelect){
            adapter.fragment.toggleCheckBox(holder.checkBox, position);
        } else {
            // Here the choice rests on isDirectory2(), not on a refresh flag, and there is no
            // separate type ONE case.
            if(item.isDirectory2()) {
                // The loading indicator is shown only for types above FLAG_U32 when bit 0x200 of
                // optionFlags is set.
                if (item.type() > StorageUris.FLAG_U32 && (MainActivity.optionFlags & 0x200) != 0) {
                    adapter.fragment.showLoading();
                }
                AppUtils.runInBackground(new ContextClickRefreshTask(this), adapter.fragment.activity);
            } else if(item.type() == StorageUris.FLAG_U32) {
                adapter.fragment.activity.openFile(file, null, false, false);
            } else {
                adapter.fragment.handleFileClick(item, file);
            }
        }
    }
}
