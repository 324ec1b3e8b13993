/*
 * Performs the rename after the waiting dialog appears. It then either migrates bookmarks,
 * refreshes the active page and dismisses the dialog, or dismisses it and reports failure through
 * runOnUiThread.
 */
package my.download;

import android.content.DialogInterface;

import app.storage.SafFile;
import app.storage.StorageUris;

class RenameRunnable implements Runnable {

    final DialogInterface dialog;
    final OnShowHandler handler;

    RenameRunnable(OnShowHandler handler, DialogInterface dialog) {
        this.handler = handler;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        boolean success;
        // A FLAG_U32 source is not renamed here, and success only means a target exists; other
        // sources are cast to SafFile and renamed to the target's name.
        if (handler.renameDialog.sourceFile.type() == StorageUris.FLAG_U32) {
            success = handler.target != null;
        } else {
            success = ((SafFile) handler.renameDialog.sourceFile).rename(handler.target.name());
        }
        if (success) {
            NameInputDialog3.migrateBookmarks(handler.renameDialog.ownerActivity, handler.renameDialog.baseFolder, handler.target.getCacheFile(handler.renameDialog.ownerActivity), handler.renameDialog.moveMode);
            MainActivity.refreshActivePage();
            AppUtils.dismissQuietly(dialog);
        } else {
            AppUtils.dismissQuietly(dialog);
            handler.renameDialog.ownerActivity.runOnUiThread(new RenameErrorRunnable(this));
        }
    }
}
