/*
 * Handles the single button of the space summary prompt built by CopySpaceTask. It shows a
 * progress panel and stores the checkbox choice in fabFlags bit 262144. It then either copies one
 * large source directly with FileUtils3.copySingle, or runs RetryCopyTask in the background to
 * commit the whole operation.
 */
package my.download;

import android.app.Activity;

import app.storage.SafFile;
import app.storage.StorageFile;
import app.storage.StorageUris;
import my.dorvitra.FileUtils3;

    class CopySpaceDialog extends MessageDialog {
final CopySpaceTask task;

CopySpaceDialog(CopySpaceTask owner, Activity context, CharSequence title, CharSequence message, CharSequence positiveLabel) {
    super(context, title, message, positiveLabel);
    this.task = owner;
}

@Override // my.download.MessageDialog
public void onPositive() {
    ProgressDialogs.showGetReadyBottom(this.task.activity);
    CopySpaceTask cs = this.task;
    if (cs.showCheckBox) {
        boolean showAgain = !isDoNotShowAgain();
        MainActivity.fabFlags = showAgain ? 262144 | MainActivity.fabFlags : MainActivity.fabFlags & (-262145);
        MainActivity.saveSettings(cs.activity);
    }
    if (cs.sources.size() == 1) {
        StorageFile source = (StorageFile) cs.sources.get(0);
        StorageFile target = (StorageFile) cs.targets.get(0);
        // This is the same shortcut as in ConflictDialog: one special-type source over 8 MiB going
        // to a ONE target off external storage. Here pendingRoot is set only on this path, before
        // returning.
        if (StorageHelper2.isSpecialType(source.type()) && source.size() > 8388608 && target.type() == StorageUris.ONE) {
            String tp = target.getAbsolutePath();
            if (!StorageHelper2.isOnExternalStorage(tp)) {
                MainActivity.pendingRoot = cs.currentPath;
                MainActivity.saveSettings(cs.activity);
                int[] counter = {StorageHelper2.ERR_INIT};
                FileUtils3.copySingle(cs.activity, source, (SafFile) target, counter, cs.onDone, false);
                return;
            }
        }
    }
    AppUtils.runInBackground(new RetryCopyTask(this), this.task.activity);
}}
