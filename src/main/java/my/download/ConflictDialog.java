/*
 * Handles the two buttons of the name-conflict prompt built by ConflictDialogTask, and reads all
 * transfer data from that task. A button that goes ahead stores the task's currentPath as the
 * pending root, saves settings and starts the transfer through StorageHelper2.runCopyDialog or
 * runParallelDialog. The positive button passes true as the fifth argument and the negative one
 * passes false. The positive button also records the checkbox choice, and it can hand a single
 * large source straight to FileUtils3.copySingle.
 */
package my.download;

import android.app.Activity;

import app.storage.SafFile;
import app.storage.StorageFile;
import app.storage.StorageUris;
import my.dorvitra.FileUtils3;

    class ConflictDialog extends MessageDialog {
final ConflictDialogTask task;

ConflictDialog(ConflictDialogTask owner, Activity context, CharSequence title, CharSequence message, CharSequence positiveLabel, CharSequence negativeLabel) {
    super(context, title, message, positiveLabel, negativeLabel);
    this.task = owner;
}

@Override // my.download.MessageDialog
public void onNegative() {
    // This does anything only when the inherited dismissed flag is set and the task has a negative
    // label; when hideNeutral is true, that label is null.
    if (this.dismissed) {
        ConflictDialogTask cd = this.task;
        if (!cd.hideNeutral) {
            MainActivity.pendingRoot = cd.currentPath;
            MainActivity.saveSettings(cd.activity);
            ConflictDialogTask cdd = this.task;
            // The parallel dialog is chosen only when the first target has type ONE, there is more
            // than one source, and either the first source's type is above FLAG_T16 with fabFlags
            // bit 512 set, or totalBytes exceeds 1048576. For example, two sources totalling 2 MiB
            // into a ONE target go parallel. This is the negated form of the test in onPositive.
            if (((StorageFile) cdd.targets.get(0)).type() != StorageUris.ONE || cdd.sources.size() <= 1 || ((((StorageFile) cdd.sources.get(0)).type() <= StorageUris.FLAG_T16 || (MainActivity.fabFlags & 512) == 0) && cdd.totalBytes <= 1048576)) {
                StorageHelper2.runCopyDialog(cdd.activity, cdd.sources, cdd.targets, cdd.transfer.mode, false, cdd.totalBytes, cdd.onDone);
            } else {
                StorageHelper2.runParallelDialog(cdd.activity, cdd.sources, cdd.targets, cdd.transfer.mode, false, cdd.totalBytes, cdd.onDone);
            }
        }
    }
}

@Override // my.download.MessageDialog
public void onPositive() {
    ConflictDialogTask cd = this.task;
    MainActivity.pendingRoot = cd.currentPath;
    if (cd.showCheckBox) {
        boolean showAgain = !isDoNotShowAgain();
        // Bit 262144 is set when the box is ticked and cleared when not. The task reads the same
        // bit back to fill the box next time.
        MainActivity.fabFlags = showAgain ? 262144 | MainActivity.fabFlags : MainActivity.fabFlags & (-262145);
    }
    MainActivity.saveSettings(cd.activity);
    if (cd.sources.size() == 1) {
        StorageFile source = (StorageFile) cd.sources.get(0);
        StorageFile target = (StorageFile) cd.targets.get(0);
        // A lone source of a special type larger than 8388608 bytes, going to a ONE target that is
        // not on external storage, skips both dialogs. This path ignores the transfer mode and the
        // true flag.
        if (StorageHelper2.isSpecialType(source.type()) && source.size() > 8388608 && target.type() == StorageUris.ONE) {
            String tp = target.getAbsolutePath();
            if (!StorageHelper2.isOnExternalStorage(tp)) {
                int[] counter = {StorageHelper2.ERR_INIT};
                FileUtils3.copySingle(cd.activity, source, (SafFile) target, counter, cd.onDone, false);
                return;
            }
        }
    }
    ConflictDialogTask cdd = this.task;
    if (((StorageFile) cdd.targets.get(0)).type() == StorageUris.ONE && cdd.sources.size() > 1 && (((StorageFile) cdd.sources.get(0)).type() > StorageUris.FLAG_T16 && ((MainActivity.fabFlags & 512) != 0) || cdd.totalBytes > 1048576)) {
        StorageHelper2.runParallelDialog(cdd.activity, cdd.sources, cdd.targets, cdd.transfer.mode, true, cdd.totalBytes, cdd.onDone);
    } else {
        StorageHelper2.runCopyDialog(cdd.activity, cdd.sources, cdd.targets, cdd.transfer.mode, true, cdd.totalBytes, cdd.onDone);
    }
}}
