/*
 * Completion step after a move: it records the target's name as the entry to select and reopens
 * the source folder. It then posts a dirty flag and a refresh to the UI thread.
 */
package my.download;

import app.storage.StorageUris;

import java.io.File;
import my.dorvitra.FilesystemFragmentV21;

    class RefreshAfterMoveTask implements Runnable {
final MoveTask moveTask;

RefreshAfterMoveTask(MoveTask moveTask) {
    this.moveTask = moveTask;
}

@Override // java.lang.Runnable
public void run() {
    FilesystemFragmentV21.pendingSelectName = this.moveTask.targetFile.name();
    // Folders of type ONE are opened as a File through navigateTo; others go through openFolder.
    if (this.moveTask.owner.source.type() == StorageUris.ONE) {
        MainActivity.browser.navigateTo((File) this.moveTask.owner.source, false, 400);
    } else {
        MainActivity.browser.openFolder(this.moveTask.owner.source, false, false, true);
    }
    this.moveTask.owner.activity.runOnUiThread(new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            MainActivity.browser.setDirty(true);
            MainActivity.browser.refresh();
        }
    });
}
}
