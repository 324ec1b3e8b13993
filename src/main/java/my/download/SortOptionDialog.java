/*
 * Second step of a sort choice: both buttons apply a sort code derived from the position picked in
 * SortChoiceDialog.
 */
package my.download;

import android.app.Activity;

class SortOptionDialog extends MessageDialog {
  final SortChoiceDialog parent;

  @Override
  public void onNegative() {
    int mode;
    MainActivity mainActivity;
    // With dismissed set, the position is used as is and only gets 2 added above 5. Positions 0 to
    // 7 thus give 0 to 5, 8 or 9. Otherwise the positive button's mapping applies.
    if (dismissed) {
      mode = parent.selectedPosition;
      mainActivity = parent.menu.mainActivity;
      mode = mode > 5 ? mode + 2 : mode;
    }
    else {
      mode = parent.selectedPosition;
      mainActivity = parent.menu.mainActivity;
      mode = mode < 2 ? mode + 6 : mode + 8;
    }
    mainActivity.applyViewMode(mode, MainActivity.batteryStyle);
  }

  @Override
  public void onPositive() {
    int mode = parent.selectedPosition;
    MainActivity mainActivity = parent.menu.mainActivity;
    // For example, position 1 gives 7 and position 4 gives 12.
    mode = mode < 2 ? mode + 6 : mode + 8;
    mainActivity.applyViewMode(mode, MainActivity.batteryStyle);
  }

  SortOptionDialog(SortChoiceDialog parent, Activity activity, CharSequence title, CharSequence message, CharSequence positiveText, CharSequence negativeText) {
    super(activity, title, message, positiveText, negativeText);
    this.parent = parent;
  }
}
