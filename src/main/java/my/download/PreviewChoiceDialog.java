/*
 * Applies the preview layout chosen in the list opened from ViewOptionsDialog by writing a preview
 * code into the top byte of MainActivity.sortMode. Positions 2 to 4 then pass to showPreviewOption
 * the values captured when the list opened. Position 1 opens a PreviewConfirmDialog, which saves
 * and reloads, and position 0 saves directly. A location whose type is above FLAG_U32 diverts to
 * showPreviewDialog unless bit 256 of optionFlags is set.
 */
package my.download;

import android.app.Activity;

import app.storage.StorageUris;

class PreviewChoiceDialog extends ListDialog {
  final ViewOptionsDialog menu;
  final int currentMode;
  final int flagBits;
  final int mappedMode;

  @Override
  public void onChosen() {
    // With bit 256 of optionFlags clear, this flag sends positions 2 to 4 to showPreviewDialog and
    // makes position 1 return early.
    boolean previewBlocked = MainActivity.currentLocation != null && MainActivity.currentLocation.type() > StorageUris.FLAG_U32;
    if (selectedPosition == 4) {
      int previous = MainActivity.sortMode;
      // Bits 24 to 31 are replaced by the code and the lower 24 bits are kept. For example,
      // 0x0A000005 becomes 0x09000005, so position 4 stores code 9, position 3 stores 3 and
      // position 2 stores 2.
      MainActivity.sortMode = (previous & 16777215) | 150994944;
      if (previewBlocked && (MainActivity.optionFlags & 256) == 0) {
        menu.mainActivity.showPreviewDialog();
        return;
      }
      menu.mainActivity.showPreviewOption(currentMode, flagBits, previous);
      return;
    }
    else if (selectedPosition == 3) {
      int previous = MainActivity.sortMode;
      MainActivity.sortMode = (previous & 16777215) | 50331648;
      if (previewBlocked && (MainActivity.optionFlags & 256) == 0) {
        menu.mainActivity.showPreviewDialog();
        return;
      }
      menu.mainActivity.showPreviewOption(currentMode, flagBits, previous);
      return;
    }
    else if (selectedPosition == 2) {
      int previous = MainActivity.sortMode;
      MainActivity.sortMode = (previous & 16777215) | 33554432;
      if (previewBlocked && (MainActivity.optionFlags & 256) == 0) {
        menu.mainActivity.showPreviewDialog();
        return;
      }
      menu.mainActivity.showPreviewOption(currentMode, flagBits, previous);
      return;
    }
    else if (selectedPosition == 1) {
      MainActivity.sortMode = (MainActivity.sortMode & 16777215) | 16777216;
      if (previewBlocked && (MainActivity.optionFlags & 256) == 0) {
        // In the blocked case the new code stays in sortMode, but nothing is saved or reloaded
        // here.
        return;
      }
      MessageDialog dialog = new PreviewConfirmDialog(this, menu.mainActivity, menu.mainActivity.getString(R.string.preview_simple_tile), menu.mainActivity.getString(R.string.previewguide), menu.mainActivity.getString(R.string.basic), menu.mainActivity.getString(R.string.shownarrow));
      dialog.onNeutral();
      dialog.showDialog();
      return;
    }
    else {
      // Position 0 clears the top byte to code 0, saves, and reloads the list unless mappedMode,
      // the position selected when the list opened, was already 0.
      MainActivity.sortMode = MainActivity.sortMode & 16777215;
      MainActivity.saveSettings(menu.mainActivity);
      if (mappedMode != (MainActivity.sortMode >> 24 & 15)) {
        MainActivity.browser.reloadList(true);
      }
    }
  }

  PreviewChoiceDialog(ViewOptionsDialog menu, Activity activity, String title, String[] items, int selected, int currentMode, int flagBits, int mappedMode) {
    super(activity, title, items, selected);
    this.menu = menu;
    this.currentMode = currentMode;
    this.flagBits = flagBits;
    this.mappedMode = mappedMode;
  }
}
