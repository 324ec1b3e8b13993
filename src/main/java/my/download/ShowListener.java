/*
 * Starts loading the archive entry list in the background as soon as its dialog is shown, and
 * passes the dialog so the loader can dismiss it.
 */
package my.download;

import android.content.DialogInterface;

class ShowListener implements DialogInterface.OnShowListener {
  final MainActivity activity;
  final boolean reload;

  @Override
  public void onShow(DialogInterface dialog) {
    AppUtils.runInBackground(new LoadListRunnable(this, dialog), activity);
  }

  ShowListener(MainActivity activity, boolean reload) {
    this.activity = activity;
    this.reload = reload;
  }
}
