/*
 * Second tap handler for detail adapter items, with the same branches as FileClickListener.
 * Multi-select toggles the check icon. Type ONE opens the absolute path, refresh reloads the item
 * in the background through FileTapRefreshTask, and the remaining types open from their cache
 * file.
 */
package my.dorvitra;

import android.view.View;

import app.storage.StorageFile;
import app.storage.StorageUris;

import java.io.File;
import my.download.AppUtils;
import my.download.MainActivity;

class FileTapListener implements View.OnClickListener {
    final FilesystemFragmentV21.DetailFileAdapter adapter;
    final StorageFile item;
    final boolean refresh;
    final FilesystemFragmentV21.DetailFileAdapter.DetailFileHolder holder;
    final int position;

    FileTapListener(FilesystemFragmentV21.DetailFileAdapter a, StorageFile k, boolean b,
            FilesystemFragmentV21.DetailFileAdapter.DetailFileHolder h, int i) {
        adapter = a;
        item = k;
        refresh = b;
        holder = h;
        position = i;
    }

    public void onClick(View view) {
        if(!MainActivity.multiSelect) {
            // Type ONE wins over refresh because it is tested first.
            if(item.type() == StorageUris.ONE) {
                adapter.fragment.openFile(new File(item.getAbsolutePath()));
            } else if(refresh) {
                // The loading indicator appears only when the type is above FLAG_U32 and bit 0x200
                // of optionFlags is set.
                if (item.type() > StorageUris.FLAG_U32 && (MainActivity.optionFlags & 0x200) != 0) {
                    adapter.fragment.showLoading();
                }
                AppUtils.runInBackground(new FileTapRefreshTask(this), adapter.fragment.activity);
            } else if(item.type() == StorageUris.FLAG_U32) {
                // FLAG_U32 items are opened by the activity. Every other type is handed to the
                // fragment together with the item.
                adapter.fragment.activity.openFile(item.getCacheFile(adapter.fragment.activity), null, false, false);
            } else {
                FilesystemFragmentV21 f = adapter.fragment;
                StorageFile e = item;
                f.handleFileClick(e, e.getCacheFile(f.activity));
            }
        } else {
            adapter.fragment.toggleImageSelection(holder.checkIcon, position);
        }
    }
}
