/*
 * Background step for CopySpaceDialog that hands its task's transfer data to
 * StorageHelper2.commitOperation.
 */
package my.download;

    class RetryCopyTask implements Runnable {
final CopySpaceDialog dialog;

RetryCopyTask(CopySpaceDialog dialog) {
    this.dialog = dialog;
}

@Override // java.lang.Runnable
public void run() {
    CopySpaceTask ct = this.dialog.task;
    StorageHelper2.commitOperation(ct.activity, ct.isMove, ct.currentPath, ct.transfer, ct.sources, ct.requiredBytes, ct.targets, ct.onDone);
}
}
