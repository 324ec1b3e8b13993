/*
 * Handles a pick from the eight sort labels. While the activity is not finishing, it shows a
 * SortOptionDialog whose message states the current value. Otherwise it applies the mapped sort
 * code directly.
 */
package my.download;

import android.app.Activity;

class SortChoiceDialog extends ListDialog {
  final ViewOptionsDialog menu;
  final int sortCode;

  @Override
  public void onChosen() {
    if (!menu.mainActivity.isFinishing()) {
      String summary = menu.mainActivity.getString(R.string.selectsort3_desc) + "\n\n" + menu.mainActivity.getString(R.string.currentvalue);
      // When the low byte of sortCode is above 5, the current value uses the selectsort3_dir text,
      // otherwise the selectsort3_file text.
      summary += (sortCode & 255) > 5 ? menu.mainActivity.getString(R.string.selectsort3_dir) : menu.mainActivity.getString(R.string.selectsort3_file);
      SortOptionDialog dialog = new SortOptionDialog(this, menu.mainActivity, menu.mainActivity.getString(R.string.selectsort3), AppUtils.styleDescription(summary, AppUtils.getAccentColor()), menu.mainActivity.getString(R.string.selectsort3_dir), menu.mainActivity.getString(R.string.selectsort3_file));
      dialog.onNeutral();
      dialog.showDialog();
    }
    else {
      // Positions 0 and 1 become codes 6 and 7, and positions 2 to 7 become 10 to 15. For example,
      // position 3 gives 11.
      menu.mainActivity.applyViewMode(selectedPosition < 2 ? selectedPosition + 6 : selectedPosition + 8, MainActivity.batteryStyle);
    }
  }

  SortChoiceDialog(ViewOptionsDialog menu, Activity activity, String title, String[] items, int selected, int sortCode) {
    super(activity, title, items, selected);
    this.menu = menu;
    this.sortCode = sortCode;
  }
}
