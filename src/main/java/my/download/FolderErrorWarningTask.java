/*
 * Posted by MoveTask for negative conflict codes other than -1. After running the owner's onDone
 * if one is set, it warns with foldererror for code -2 and with editguide3 for any other code.
 */
package my.download;

    class FolderErrorWarningTask implements Runnable {
final MoveTask moveTask;
final int errorCode;

FolderErrorWarningTask(MoveTask moveTask, int errorCode) {
    this.moveTask = moveTask;
    this.errorCode = errorCode;
}

@Override // java.lang.Runnable
public void run() {
    Runnable runnable = this.moveTask.owner.onDone;
    if (runnable != null) {
        runnable.run();
    }
    new MessageDialog(this.moveTask.owner.activity, this.moveTask.owner.activity.getString(StringIds.warning), this.moveTask.owner.activity.getString(this.errorCode == -2 ? StringIds.foldererror : StringIds.editguide3), false, false).showDialog();
}
}
