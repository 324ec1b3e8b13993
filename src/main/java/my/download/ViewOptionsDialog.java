/*
 * Top-level view options list: position 0 opens the sort choice, 1 the extension filter, and 2 the
 * preview choice. It decodes the low byte and top nibbles of MainActivity.sortMode and the
 * fileFilter bits into the selections each child dialog expects, and those dialogs write their
 * results back into the same globals.
 */
package my.download;

import android.app.Activity;

class ViewOptionsDialog extends ListDialog {
  final MainActivity mainActivity;

  @Override
  public void onChosen() {
    if (selectedPosition == 0) {
      int currentSort = MainActivity.sortMode & 255;
      // Maps the stored sort code back to a list position, inverting the mappings in
      // SortChoiceDialog and SortOptionDialog. Codes 8 and 9 give 6 and 7, and codes 14 and 15
      // also give 6 and 7. Codes 0, 1, 6 and 7 take modulo 6, so 6 gives 0, and other codes take
      // modulo 8. For example, code 11 gives 3.
      int sortGroup = currentSort == 8 || currentSort == 9 ? currentSort - 2 : currentSort == 14 || currentSort == 15 ? currentSort - 8 : currentSort == 0 || currentSort == 1 || currentSort == 6 || currentSort == 7 ? currentSort % 6 : currentSort % 8;
      String[] labels = new String[] {
          mainActivity.getString(R.string.sort_name_up),
          mainActivity.getString(R.string.sort_name_dw),
          mainActivity.getString(R.string.sort_date_up),
          mainActivity.getString(R.string.sort_date_dw),
          mainActivity.getString(R.string.sort_size_up),
          mainActivity.getString(R.string.sort_size_dw),
          mainActivity.getString(R.string.sort_ext_up),
          mainActivity.getString(R.string.sort_ext_dw)
      };
      new SortChoiceDialog(this, mainActivity, mainActivity.getString(R.string.selectsort2), labels, sortGroup, currentSort).show();
    } else if (selectedPosition == 1) {
      String[] labels = mainActivity.getResources().getStringArray(ResourceIds.file_ext);
      // Same order as ExtFilterDialog, so item 6 reads 0x10 after items 4 and 5 read 0x20 and
      // 0x40.
      boolean[] selected = new boolean[] {
          (MainActivity.fileFilter & 1) != 0,
          (MainActivity.fileFilter & 2) != 0,
          (MainActivity.fileFilter & 4) != 0,
          (MainActivity.fileFilter & 8) != 0,
          (MainActivity.fileFilter & 0x20) != 0,
          (MainActivity.fileFilter & 0x40) != 0,
          (MainActivity.fileFilter & 0x10) != 0,
          (MainActivity.fileFilter & 0x100000) != 0,
          (MainActivity.fileFilter & 0x200000) != 0
      };
      new ExtFilterDialog(this, mainActivity, mainActivity.getString(R.string.extfilter), labels, selected).show();
    } else if (selectedPosition == 2) {
      // Bits 24 to 27 hold the preview code, and bits 28 to 31 are kept aside as flagBits.
      int currentPreview = MainActivity.sortMode >> 24 & 15;
      int flagBits = MainActivity.sortMode & 0xf0000000;
      // Code 9 maps to position 4 and code 4 to position 1. Other codes are used as the position
      // directly, so code 3 selects position 3.
      int mappedMode = currentPreview == 9 ? 4 : currentPreview == 4 ? 1 : currentPreview;
      new PreviewChoiceDialog(
          this,
          mainActivity,
          mainActivity.getString(R.string.preview),
          new String[] {
              mainActivity.getString(R.string.preview_simple),
              mainActivity.getString(R.string.preview_simple_tile),
              mainActivity.getString(R.string.preview_simple_tile2),
              mainActivity.getString(R.string.preview_simple_tile3),
              mainActivity.getString(R.string.preview_detail)
          },
          mappedMode,
          currentPreview,
          flagBits,
          mappedMode
      ).show();
    }
  }

  ViewOptionsDialog(MainActivity mainActivity, Activity activity, String title, String[] items, int selectedDefault) {
    super(activity, title, items, selectedDefault);
    this.mainActivity = mainActivity;
  }
}
