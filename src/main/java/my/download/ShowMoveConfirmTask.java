/*
 * Builds and shows the move summary that MoveConfirmDialog answers. It uses the MoveTask's counter
 * and the owner's disk name, free space and total space.
 */
package my.download;

    class ShowMoveConfirmTask implements Runnable {
final MoveTask moveTask;
final long requiredBytes;
final Runnable onDone;

ShowMoveConfirmTask(MoveTask moveTask, long requiredBytes, Runnable onDone) {
    this.moveTask = moveTask;
    this.requiredBytes = requiredBytes;
    this.onDone = onDone;
}

@Override // java.lang.Runnable
public void run() {
    // The title is always movefile4, whatever the transfer mode, and it also fills {0} of
    // sameexist3.
    String verb = this.moveTask.owner.activity.getString(StringIds.movefile4);
    // copysum gets {0} from counter[0] and {2} from the formatted requiredBytes; for example, a
    // counter of 1 shows as 1.
    MoveConfirmDialog confirmDialog2 = new MoveConfirmDialog(this, this.moveTask.owner.activity, verb, AppUtils.toStyledText(this.moveTask.owner.activity.getString(StringIds.sameexist3).replace("{0}", verb) + 
												"\n\n" + this.moveTask.owner.activity.getString(StringIds.copysum).replace("{0}", String.valueOf(this.moveTask.counter[0])).replace("{2}", AppUtils.formatBytes(this.requiredBytes)) + 
														"\n" + this.moveTask.owner.activity.getString(StringIds.disk) + ": " + this.moveTask.owner.diskName + 
														"\n" + this.moveTask.owner.activity.getString(StringIds.freedisk) + ": " + AppUtils.formatBytes(this.moveTask.owner.freeSpace) + "/" + AppUtils.formatBytes(this.moveTask.owner.totalSpace)), this.moveTask.owner.activity.getString(StringIds.execute));
    confirmDialog2.showDialog();
}}
