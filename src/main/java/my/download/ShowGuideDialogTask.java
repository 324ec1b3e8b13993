package my.download;

import android.app.Activity;

    /**
     * Shows the guide message, with the retry-later text as its body.
     */
    class ShowGuideDialogTask implements Runnable {
final Activity act;

ShowGuideDialogTask(Activity activity) {
    this.act = activity;
}

public void run() {
    new MessageDialog(this.act, this.act.getString(StringIds.guide), this.act.getString(StringIds.retrylater), false, false).showDialog();}}
