/*
 * Acts on the choice made in the action list that LongClickMenu builds for a storage shortcut. It
 * compares the chosen label with the labels it was given, then asks the activity to confirm
 * removal, swaps the shortcut with a neighbour and refreshes, or opens the edit screen that
 * matches the shortcut's location type.
 */
package my.download;

import android.app.Activity;

import app.storage.StorageFile;
import app.storage.StorageUris;

class ActionSelectDialog extends ListDialog {
  final LongClickMenu menu;
  final String[] labels;
  final String deleteLabel;
  final boolean otherApp;

  @Override
  public void onChosen() {
    // Matching is by label text, so labels must hold the exact strings LongClickMenu produced, and
    // selectedPosition indexes that array.
    if (labels[selectedPosition].equals(deleteLabel)) {
      menu.activity.confirmRemoveStorage(menu.path, otherApp);
    } else if (labels[selectedPosition].equals(menu.activity.getString(R.string.moveright))) {
      // LongClickMenu offers move right only when position is not the last and move left only when
      // position is above 0, so both neighbour indexes stay in range.
      ArchiveLoader.swapPositions(menu.position, menu.position + 1);
      menu.activity.refreshShortcuts();
    } else if (labels[selectedPosition].equals(menu.activity.getString(R.string.moveleft))) {
      ArchiveLoader.swapPositions(menu.position, menu.position - 1);
      menu.activity.refreshShortcuts();
    } else if (labels[selectedPosition].equals(menu.activity.getString(R.string.modstorage3))) {
      // The first three types are compared for equality and the rest are tested as bits. When
      // several bits are set, the order of the tests decides which screen opens. A type that
      // matches none does nothing.
      if (menu.location.type() == StorageUris.FLAG_W512) {
        menu.activity.startAddFtpActivity(menu.path);
      } else if (menu.location.type() == StorageUris.FLAG_A8192) {
        menu.activity.startAddSftpActivity(menu.path);
      } else if (menu.location.type() == StorageUris.FLAG_V256) {
        menu.activity.startAddSmbActivity(menu.path);
      } else if ((menu.location.type() & StorageUris.FLAG_X1024) != 0) {
        menu.activity.startAddDropActivity(menu.path);
      } else if ((menu.location.type() & StorageUris.FLAG_Y2048) != 0) {
        menu.activity.startAddGDriveActivity(menu.path);
      } else if ((menu.location.type() & StorageUris.FLAG_C32768) != 0) {
        menu.activity.startAddMSOnedrive(menu.path, (StorageFile) menu.location);
      } else if ((menu.location.type() & StorageUris.FLAG_B16384) != 0) {
        menu.activity.openRemoteFolder(menu.path);
      } else if ((menu.location.type() & StorageUris.FLAG_Z4096) != 0) {
        menu.activity.openAddWebDav(menu.path);
      }
    }
  }

  ActionSelectDialog(LongClickMenu menu, Activity activity, String title, String[] items, int selected, String[] labels, String deleteLabel, boolean otherApp) {
    super(activity, title, items, selected);
    this.menu = menu;
    this.labels = labels;
    this.deleteLabel = deleteLabel;
    this.otherApp = otherApp;
  }
}
