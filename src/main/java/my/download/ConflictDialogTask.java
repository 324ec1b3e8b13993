/*
 * Builds and shows the conflict prompt that ConflictDialog answers, and carries every value its
 * buttons later need to start the transfer. run first closes any progress dialogs. It then picks
 * the title and the optional negative label by transfer mode, and fills the message from either a
 * count or a single conflicting name.
 */
package my.download;

import java.util.ArrayList;

    public class ConflictDialogTask implements Runnable {
final MainActivity activity;
final String conflictName;
final ArrayList selectedItems;
final ArrayList sources;
final ArrayList targets;
/**
 * When true, the negative label stays null and ConflictDialog.onNegative does nothing.
 */
final boolean hideNeutral;
final MainActivity.PendingTransfer transfer;
final int[] conflictCount;
final String currentPath;
final boolean showCheckBox;
final Runnable onDone;
final long totalBytes;

ConflictDialogTask(boolean hideNeutral, MainActivity.PendingTransfer transfer, MainActivity activity, ArrayList selectedItems, int[] conflictCount, String conflictName, String currentPath, boolean showCheckBox, ArrayList sources, ArrayList targets, Runnable onDone, long totalBytes) {
    this.hideNeutral = hideNeutral;
    this.transfer = transfer;
    this.activity = activity;
    this.selectedItems = selectedItems;
    this.conflictCount = conflictCount;
    this.conflictName = conflictName;
    this.currentPath = currentPath;
    this.showCheckBox = showCheckBox;
    this.sources = sources;
    this.targets = targets;
    this.onDone = onDone;
    this.totalBytes = totalBytes;
}

@Override // java.lang.Runnable
public void run() {
    ProgressDialogs.dismissAll();
    String justIt = null;
    if (!this.hideNeutral) {
        // Mode 3 selects the justdoit2 label and, below, the movefile6 title; any other mode uses
        // justdoit and movefile4.
        justIt = this.transfer.mode == 3 ? this.activity.getString(StringIds.justdoit2) : this.activity.getString(StringIds.justdoit);
    }
    String justIt2 = justIt;
    // With several selected items, the message is sameexist2 with {0} as conflictCount[0] and {1}
    // as the selection size, for example 3 and 5. With one item, it is sameexist, a blank line and
    // conflictName.
    MessageDialog msg = new ConflictDialog(this, this.activity, this.activity.getString(this.transfer.mode == 3 ? StringIds.movefile6 : StringIds.movefile4), this.selectedItems.size() > 1 ? this.activity.getString(StringIds.sameexist2).replace("{0}", String.valueOf(this.conflictCount[0])).replace("{1}", String.valueOf(this.selectedItems.size())) : AppUtils.toStyledText(this.activity.getString(StringIds.sameexist) + "\n\n" + this.conflictName), this.activity.getString(StringIds.overwrite), justIt2);
    if (!this.hideNeutral) {
        msg.onNeutral();
    }
    if (this.showCheckBox) {
        msg.setCheckBoxVisible(true);
        // The checkbox starts ticked when fabFlags bit 262144 is set.
        msg.setMessage(this.activity.getString(StringIds.copythanopen2), (MainActivity.fabFlags & 262144) != 0);
    }
    msg.showDialog();
}
}
