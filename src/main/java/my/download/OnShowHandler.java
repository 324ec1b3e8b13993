/*
 * Starts the rename only once the waiting dialog is showing, running a RenameRunnable with the
 * rename dialog's owner activity and the dialog to dismiss.
 */
package my.download;

import android.content.DialogInterface;

import app.storage.StorageFile;

class OnShowHandler implements DialogInterface.OnShowListener {

    final StorageFile target;
    final RenameDialog renameDialog;

    OnShowHandler(RenameDialog renameDialog, StorageFile target) {
        this.renameDialog = renameDialog;
        this.target = target;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        AppUtils.runInBackground(new RenameRunnable(this, dialog), renameDialog.ownerActivity);
    }
}
