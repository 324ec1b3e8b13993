/*
 * Handles a tap on one tile of the grid adapter. It first collapses the activity's floating action
 * menu, then either toggles the tile's selection in multi-select mode or opens the item. Items
 * that need a refresh are reopened on a background thread through CollapseRefreshTask, which reads
 * this listener's stored item and adapter.
 */
package my.dorvitra;

import android.view.View;

import app.storage.StorageFile;
import app.storage.StorageUris;

import java.io.File;
import my.download.AppUtils;
import my.download.MainActivity;

class CollapseClickListener implements View.OnClickListener {
    final FilesystemFragmentV21.TileFileAdapter adapter;
    final StorageFile item;
    final boolean refresh;
    final FilesystemFragmentV21.TileFileAdapter.TileFileHolder holder;
    final int position;

    CollapseClickListener(FilesystemFragmentV21.TileFileAdapter a, StorageFile f, boolean b,
            FilesystemFragmentV21.TileFileAdapter.TileFileHolder h, int i) {
        adapter = a;
        item = f;
        refresh = b;
        holder = h;
        position = i;
    }

    public void onClick(View view) {
        // Collapsing comes before the multi-select check, so the menu closes on every tap,
        // selection toggles included.
        adapter.fragment.activity.fabMenu.collapse();
        if(!MainActivity.multiSelect) {
            // Type ONE is tested before refresh, so such items open as a local File built from the
            // absolute path even when refresh is true.
            if(item.type() == StorageUris.ONE) {
                adapter.fragment.openFile(new File(item.getAbsolutePath()));
            } else if(refresh) {
                // The loading indicator appears only for types above FLAG_U32 and only when bit
                // 0x200 of optionFlags is set; the load itself runs in the background either way.
                if (item.type() > StorageUris.FLAG_U32 && (MainActivity.optionFlags & 0x200) != 0) {
                    adapter.fragment.showLoading();
                }
                AppUtils.runInBackground(new CollapseRefreshTask(this), adapter.fragment.activity);
            } else if(item.type() == StorageUris.FLAG_U32) {
                // FLAG_U32 items are opened from their cache file through the activity, not
                // through the fragment.
                adapter.fragment.activity.openFile(item.getCacheFile(adapter.fragment.activity), null, false, false);
            } else {
                FilesystemFragmentV21 f = adapter.fragment;
                f.handleFileClick(item, this.item.getCacheFile(f.activity));
            }
        } else {
            adapter.fragment.toggleImageSelection(holder.checkIcon, position);
        }
    }
}
