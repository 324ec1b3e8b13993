/*
 * Message dialog whose negative action, only when the inherited dismissed flag is set, opens
 * PrefActivity with a "popup" extra; the dialog is built on activity0, while the separate act
 * parameter launches the screen.
 */
package my.download;

import android.app.Activity;
import android.content.Intent;

class AutoSyncTipDialog extends MessageDialog {
    final Activity activity;

    AutoSyncTipDialog(Activity activity0, CharSequence title, CharSequence message, CharSequence positive, CharSequence negative, Activity act) {
        super(activity0, title, message, positive, negative);
        this.activity = act;
    }

    @Override
    public void onNegative() {
        if (dismissed) {
            Intent intent = new Intent(activity, PrefActivity.class);
            intent.putExtra("popup", "dorvitra_fileopt2_autosync_tellfile");
            // CLEAR_TOP brings an existing PrefActivity in the task forward instead of stacking a
            // second one.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NO_ANIMATION);
            activity.startActivity(intent);
        }
    }
}
