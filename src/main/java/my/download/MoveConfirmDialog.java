/*
 * Handles the execute button of the move summary shown by ShowMoveConfirmTask. It starts the
 * transfer of the MoveTask's lists, with the task's onDone as the completion step.
 */
package my.download;

import android.app.Activity;

import app.storage.StorageUris;

    class MoveConfirmDialog extends MessageDialog {
final ShowMoveConfirmTask task;

MoveConfirmDialog(ShowMoveConfirmTask task2, Activity a, CharSequence title, CharSequence summary, CharSequence span) {
    super(a, title, summary, span);
    this.task = task2;
}

@Override // my.download.MessageDialog
public void onPositive() {
    // The parallel dialog is used only when the owner's source has type ONE, there is more than
    // one source and requiredBytes exceeds 1048576. Unlike ConflictDialog, fabFlags bit 512 plays
    // no part here.
    if (this.task.moveTask.owner.source.type() == StorageUris.ONE && this.task.moveTask.srcList.size() > 1 && this.task.requiredBytes > 1048576) {
        ShowMoveConfirmTask showMoveConfirmTask = this.task;
        MoveTask moveTask = showMoveConfirmTask.moveTask;
        StorageHelper2.runParallelDialog(moveTask.owner.activity, moveTask.srcList, moveTask.targetList, moveTask.owner.transfer.mode, true, showMoveConfirmTask.requiredBytes, this.task.onDone);
        return;
    }
    ShowMoveConfirmTask showMoveConfirmTask2 = this.task;
    MoveTask moveTask2 = showMoveConfirmTask2.moveTask;
    StorageHelper2.runCopyDialog(moveTask2.owner.activity, moveTask2.srcList, moveTask2.targetList, moveTask2.owner.transfer.mode, true, showMoveConfirmTask2.requiredBytes, this.task.onDone);
}}
