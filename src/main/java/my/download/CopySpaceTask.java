/*
 * Builds and shows the space summary prompt that CopySpaceDialog answers, after closing any
 * progress dialogs. It holds the transfer data that RetryCopyTask later passes to
 * StorageHelper2.commitOperation. It also holds the disk name and byte counts that run puts into
 * the message text.
 */
package my.download;

import java.util.ArrayList;

    class CopySpaceTask implements Runnable {
final MainActivity activity;
final ArrayList sources;
final ArrayList targets;
final int[] conflictCount;
final String currentPath;
final long freeBytes;
final boolean isMove;
final Runnable onDone;
final long requiredBytes;
final boolean showCheckBox;
final MainActivity.PendingTransfer transfer;
final long totalBytes;
final String diskName;

CopySpaceTask(MainActivity.PendingTransfer transfer, MainActivity activity, int[] conflictCount, long requiredBytes, String diskName, 
		long freeBytes, long totalBytes, boolean showCheckBox, ArrayList sources, ArrayList targets, 
		String currentPath,
		Runnable onDone, boolean isMove) {
    this.transfer = transfer;
    this.activity = activity;
    this.conflictCount = conflictCount;
    this.requiredBytes = requiredBytes;
    this.diskName = diskName;
    this.freeBytes = freeBytes;
    this.totalBytes = totalBytes;
    this.showCheckBox = showCheckBox;
    this.sources = sources;
    this.targets = targets;
    this.currentPath = currentPath;
    this.onDone = onDone;
    this.isMove = isMove;
}

@Override // java.lang.Runnable
public void run() {
    ProgressDialogs.dismissAll();
    // The title is movefile6 for mode 3 and movefile4 otherwise; the same string also fills {0} in
    // sameexist3.
    String verb = this.transfer.mode == 3 ? this.activity.getString(StringIds.movefile6) : this.activity.getString(StringIds.movefile4);
    // The body is sameexist3, a blank line, and copysum with {0} as conflictCount[0] and {2} as
    // the formatted requiredBytes. Lines for the disk name and for free/total space follow. For
    // example, a count of 4 puts 4 in {0}.
    MessageDialog msg = new CopySpaceDialog(this, this.activity, verb, AppUtils.toStyledText(this.activity.getString(StringIds.sameexist3).replace("{0}", verb) + "\n\n" + this.activity.getString(StringIds.copysum).replace("{0}", String.valueOf(this.conflictCount[0])).replace("{2}", AppUtils.formatBytes(this.requiredBytes)) + "\n" + this.activity.getString(StringIds.disk) + ": " + this.diskName + "\n" + this.activity.getString(StringIds.freedisk) + ": " + AppUtils.formatBytes(this.freeBytes) + "/" + AppUtils.formatBytes(this.totalBytes)), this.activity.getString(StringIds.execute));
    if (this.showCheckBox) {
        msg.setCheckBoxVisible(true);
        msg.setMessage(this.activity.getString(StringIds.copythanopen2), (MainActivity.fabFlags & 262144) != 0);
    }
    msg.showDialog();
}}
