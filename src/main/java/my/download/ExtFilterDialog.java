/*
 * Rebuilds the global file filter bitmask from the nine checkboxes of the extension list, saves
 * settings and refreshes the browser.
 */
package my.download;

import android.app.Activity;

class ExtFilterDialog extends MultiChoiceDialog {
  final ViewOptionsDialog menu;

  // Apply selected extension filters and refresh the list.
  @Override
  public void onConfirm(boolean[] selected) {
    // Checkbox order does not follow bit order: items 4 and 5 set 0x20 and 0x40 while item 6 sets
    // 0x10, matching how ViewOptionsDialog reads the mask back. For example, checking only item 6
    // gives 0x10.
    MainActivity.fileFilter = 0;
    if (selected[0]) MainActivity.fileFilter |= 1;
    if (selected[1]) MainActivity.fileFilter |= 2;
    if (selected[2]) MainActivity.fileFilter |= 4;
    if (selected[3]) MainActivity.fileFilter |= 8;
    if (selected[4]) MainActivity.fileFilter |= 0x20;
    if (selected[5]) MainActivity.fileFilter |= 0x40;
    if (selected[6]) MainActivity.fileFilter |= 0x10;
    if (selected[7]) MainActivity.fileFilter |= 0x100000;
    if (selected[8]) MainActivity.fileFilter |= 0x200000;
    MainActivity.saveSettings(menu.mainActivity);
    MainActivity.browser.refresh(null);
  }

  ExtFilterDialog(ViewOptionsDialog menu, Activity activity, String title, String[] items, boolean[] selected) {
    super(activity, title, items, selected);
    this.menu = menu;
  }
}
