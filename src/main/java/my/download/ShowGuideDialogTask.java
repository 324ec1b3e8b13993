/*
 * Shows a message dialog titled with the guide string, with the retrylater text as its body.
 */
package my.download;

import android.app.Activity;

    public class ShowGuideDialogTask implements Runnable {
final Activity act;

public ShowGuideDialogTask(Activity activity) {
    this.act = activity;
}

public void run() {
    new MessageDialog(this.act, this.act.getString(StringIds.guide), this.act.getString(StringIds.retrylater), false, false).showDialog();}}
