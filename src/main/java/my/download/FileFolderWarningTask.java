/*
 * Posted by MoveTask when the conflict check returns -1. It runs the owner's onDone if one is set,
 * then warns with sameexist4, the item's name and the file2folder note.
 */
package my.download;

    class FileFolderWarningTask implements Runnable {
final MoveTask moveTask;
final String name;

FileFolderWarningTask(MoveTask moveTask, String name) {
    this.moveTask = moveTask;
    this.name = name;
}

@Override // java.lang.Runnable
public void run() {
    Runnable runnable = this.moveTask.owner.onDone;
    if (runnable != null) {
        runnable.run();
    }
    new MessageDialog(this.moveTask.owner.activity, this.moveTask.owner.activity.getString(StringIds.warning), AppUtils.toStyledText(this.moveTask.owner.activity.getString(StringIds.sameexist4) + "\n\n" + this.name + " (" + this.moveTask.owner.activity.getString(StringIds.file2folder) + ")"), false, false).showDialog();
}
}
