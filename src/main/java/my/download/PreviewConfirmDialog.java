/*
 * Confirmation shown after preview position 1 is chosen: both buttons save settings and reload the
 * list.
 */
package my.download;

import android.app.Activity;

class PreviewConfirmDialog extends MessageDialog {
  final PreviewChoiceDialog parent;

  @Override
  public void onNegative() {
    // With dismissed set, the negative button replaces the code 1 written by PreviewChoiceDialog
    // with 4 (0x04000000 in the top byte), keeping the lower 24 bits.
    if (dismissed) MainActivity.sortMode = MainActivity.sortMode & 16777215 | 67108864;
    MainActivity.saveSettings(parent.menu.mainActivity);
    MainActivity.browser.reloadList(true);
  }

  @Override
  public void onPositive() {
    MainActivity.saveSettings(parent.menu.mainActivity);
    MainActivity.browser.reloadList(true);
  }

  PreviewConfirmDialog(PreviewChoiceDialog parent, Activity activity, CharSequence title, CharSequence message, CharSequence positiveText, CharSequence negativeText) {
    super(activity, title, message, positiveText, negativeText);
    this.parent = parent;
  }
}
