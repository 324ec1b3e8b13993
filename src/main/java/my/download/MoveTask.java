/*
 * Started through AppUtils.runInBackground after a name is entered in MoveWithNameTask. It can
 * check the target for conflicts, then checks free space, and on success posts ShowMoveConfirmTask
 * to the UI thread with a RefreshAfterMoveTask as its completion step. Each conflict exit posts a
 * warning task and closes the progress dialog.
 */
package my.download;

import app.storage.StorageFile;

import java.util.ArrayList;

    class MoveTask implements Runnable {
final int[] counter;
final MoveWithNameTask owner;
final StorageFile targetFile;
final ArrayList srcList;
final ArrayList targetList;

MoveTask(MoveWithNameTask owner, ArrayList srcList, StorageFile targetFile, ArrayList targetList, int[] counter) {
    this.owner = owner;
    this.srcList = srcList;
    this.targetFile = targetFile;
    this.targetList = targetList;
    this.counter = counter;
}

@Override // java.lang.Runnable
public void run() {
    if (this.owner.checkConflicts) {
        int conflict = StorageHelper2.collectConflicts(this.owner.destination, this.srcList, this.targetFile, this.targetList, null, this.counter);
        // A positive result, -1, and other negative results each post a different warning; zero
        // falls through to the space check.
        if (conflict > 0) {
            String name = this.owner.destination.name();
            this.owner.activity.runOnUiThread(new FolderExistsWarningTask(this, name));
            ProgressDialogs.dismissAll();
            return;
        } else if (conflict == -1) {
            String name2 = this.owner.destination.name();
            this.owner.activity.runOnUiThread(new FileFolderWarningTask(this, name2));
            ProgressDialogs.dismissAll();
            return;
        } else if (conflict < 0) {
            this.owner.activity.runOnUiThread(new FolderErrorWarningTask(this, conflict));
            ProgressDialogs.dismissAll();
            return;
        }
    } else {
        // With no conflict scan, the single item is counted here, so a fresh counter goes from 0
        // to 1 and the summary shows 1.
        this.counter[0]++;
    }
    long size = StorageHelper2.checkSpaceAndWarn(this.owner.activity, this.srcList, this.owner.onDone, this.owner.freeSpace);
    ProgressDialogs.dismissAll();
    if (size < 0) {
        return;
    }
    this.owner.activity.runOnUiThread(new ShowMoveConfirmTask(this, size, new RefreshAfterMoveTask(this)));
}}
