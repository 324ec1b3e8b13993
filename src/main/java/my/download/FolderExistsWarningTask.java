/*
 * Posted by MoveTask when the conflict check returns a positive value. It runs the owner's onDone
 * if one is set, then warns with sameexist4, the item's name and the folder2file note.
 */
package my.download;

    class FolderExistsWarningTask implements Runnable {
final MoveTask moveTask;
final String name;

FolderExistsWarningTask(MoveTask moveTask, String name) {
    this.moveTask = moveTask;
    this.name = name;
}

@Override // java.lang.Runnable
public void run() {
    Runnable runnable = this.moveTask.owner.onDone;
    if (runnable != null) {
        runnable.run();
    }
    new MessageDialog(this.moveTask.owner.activity, this.moveTask.owner.activity.getString(StringIds.warning), AppUtils.toStyledText(this.moveTask.owner.activity.getString(StringIds.sameexist4) + "\n\n" + this.name + " (" + this.moveTask.owner.activity.getString(StringIds.folder2file) + ")"), false, false).showDialog();
}
}
