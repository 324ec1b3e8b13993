/*
 * Name input for renaming or moving a StorageFile; a result shows a waiting dialog whose
 * OnShowHandler starts the rename. RenameRunnable later reads ownerActivity, sourceFile,
 * baseFolder and moveMode.
 */
package my.download;

import android.app.Activity;

import app.storage.StorageFile;

import java.io.File;

class RenameDialog extends NameInputDialog3 {

    final Activity ownerActivity;
    final StorageFile sourceFile;
    final File baseFolder;
    /**
     * Passed on to NameInputDialog3.migrateBookmarks after a successful rename.
     */
    final boolean moveMode;

    RenameDialog(Activity activity, String title, CharSequence hint, File existingFile, StorageFile defaultTarget,
                 String okText, String cancelText, Activity ownerActivity, StorageFile sourceFile, File baseFolder, boolean moveMode) {
        super(activity, title, hint, existingFile, defaultTarget, okText, cancelText);
        this.ownerActivity = ownerActivity;
        this.sourceFile = sourceFile;
        this.baseFolder = baseFolder;
        this.moveMode = moveMode;
    }

    @Override
    public void onFileResult(StorageFile target) {
        AppUtils.showWaitingDialog(ownerActivity, new OnShowHandler(this, target));
    }
}
