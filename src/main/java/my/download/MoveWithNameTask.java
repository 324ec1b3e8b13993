/*
 * A name prompt whose result names a new child of source. onResult stores the current path, clears
 * the pending item and the browser selection, and resolves that child. It then starts MoveTask in
 * the background with destination as the lone entry of the sources list and the child as the lone
 * target.
 */
package my.download;

import android.app.Activity;

import app.storage.SafFile;
import app.storage.SafFile2;
import app.storage.StorageFile;
import app.storage.StorageUris;

import java.util.ArrayList;

    public class MoveWithNameTask extends NameInputDialog2 {
final MainActivity activity;
/**
 * This is the item placed in the sources list; source is the folder that receives the new child.
 */
final StorageFile destination;
final Runnable onDone;
final StorageFile source;
final long totalSpace;
final long freeSpace;
final String diskName;
final String currentPath;
final MainActivity.PendingTransfer transfer;
final boolean checkConflicts;

MoveWithNameTask(Activity context, String title, CharSequence nameHint, StorageFile defaultName, String positiveLabel, String neutralLabel, boolean showKeyboard, String currentPath, MainActivity activity, StorageFile source, boolean checkConflicts, StorageFile destination, Runnable onDone, long freeSpace, String diskName, long totalSpace, MainActivity.PendingTransfer transfer) {
    super(context, title, nameHint, defaultName, positiveLabel, neutralLabel, showKeyboard);
    this.currentPath = currentPath;
    this.activity = activity;
    this.source = source;
    this.checkConflicts = checkConflicts;
    this.destination = destination;
    this.onDone = onDone;
    this.freeSpace = freeSpace;
    this.diskName = diskName;
    this.totalSpace = totalSpace;
    this.transfer = transfer;
}

@Override // my.download.NameInputDialog2
public void onResult(String newName, boolean isDir) {
    StorageFile targetFile;
    MainActivity.pendingRoot = this.currentPath;
    MainActivity.saveSettings(this.activity);
    MainActivity.pendingItem = null;
    MainActivity.browser.clearSelection();
    // For FLAG_U32 folders, the child is created at once by createChild, which gets
    // checkConflicts. A null result aborts with foldererror when conflicts are checked, and with
    // editguide3 otherwise. Other folders get a SafFile child by name.
    if (this.source.type() == StorageUris.FLAG_U32) {
        targetFile = ((SafFile2) this.source).createChild(this.checkConflicts, newName);
        if (targetFile == null) {
            new MessageDialog(this.activity, this.activity.getString(StringIds.warning), this.activity.getString(this.checkConflicts ? StringIds.foldererror : StringIds.editguide3), false, false).showDialog();
            return;
        }
    } else {
        targetFile = ((SafFile) this.source).child(newName);
    }
    ArrayList sources = new ArrayList();
    ArrayList targets = new ArrayList();
    sources.add(this.destination);
    targets.add(targetFile);
    ProgressDialogs.showPleaseCached(this.activity);
    // The counter starts at 0 and is shared with MoveTask and with the summary message.
    final int[] counter = new int[1];
    AppUtils.runInBackground(new MoveTask(this, sources, targetFile, targets, counter), this.activity);
}}
