/*
 * A three-way choice for the file list's display mode, opened by FileInfoDialog. Each handler
 * edits the 262144 and 131072 bits of MainActivity.displayFlags, then reapplies the view mode with
 * the list's selected position and the battery style. FileInfoDialog reads 262144 as the
 * modification-date mode and 131072 as the file-size mode.
 */
package my.download;

import android.app.Activity;

class DisplayModeOption extends ConfirmDialog {
   final FileInfoDialog fileInfoDialog;

   DisplayModeOption(FileInfoDialog dialog, Activity activity, CharSequence title, CharSequence confirmLabel, CharSequence dismissLabel, CharSequence largeTextLabel, CharSequence smallTextLabel, boolean vertical, boolean compactMode) {
      super(activity, title, confirmLabel, dismissLabel, largeTextLabel, smallTextLabel, vertical, compactMode);
      this.fileInfoDialog = dialog;
   }

   // Clears both the modification-date (0x40000) and file-size (0x20000) display flags.
   @Override
   public void handleDismiss() {
      // -262145 is ~262144 and -393217 is ~(262144|131072), so the second mask alone would clear
      // both; for example 0x60000 becomes 0.
      MainActivity.displayFlags &= -262145;
      MainActivity.displayFlags &= -393217;
      this.fileInfoDialog.mainActivity.applyViewMode(this.fileInfoDialog.selectedPosition, MainActivity.batteryStyle);
   }

   @Override
   public void handleNo() {
      // Sets the modification-date bit and clears the file-size bit (-131073 is ~131072), so only
      // one mode stays active.
      MainActivity.displayFlags |= 262144;
      MainActivity.displayFlags &= -131073;
      this.fileInfoDialog.mainActivity.applyViewMode(this.fileInfoDialog.selectedPosition, MainActivity.batteryStyle);
   }

   @Override
   public void handleYes() {
      // Reverse of handleNo: clears the modification-date bit and sets the file-size bit.
      MainActivity.displayFlags &= -262145;
      MainActivity.displayFlags |= 131072;
      this.fileInfoDialog.mainActivity.applyViewMode(this.fileInfoDialog.selectedPosition, MainActivity.batteryStyle);
   }
}
