/*
 * Message dialog from ActivityTracker.showFileInfoDialog for a synced file that is not available
 * here. The positive button saves the record to the recent files through
 * ImageViewActivity.rememberRecentFile; the negative button opens the auto-sync preference popup.
 */
package my.download;

import android.app.Activity;
import android.content.Intent;

class AutoSyncDialog extends MessageDialog {
    final String record;
    final Activity host;

    @Override
    public void onNegative() {
        // The preference screen opens only when the inherited dismissed flag is set.
        if (dismissed) {
            host.startActivity(new Intent(host, PrefActivity.class)
                    .putExtra("popup", "dorvitra_fileopt2_autosync_tellfile")
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION));
        }
    }

    @Override
    public void onPositive() {
        ImageViewActivity.rememberRecentFile(record, host, false);
    }

    AutoSyncDialog(Activity activity, CharSequence titleText, CharSequence desc, CharSequence yesText, CharSequence negText, String record, Activity mainActivity) {
        super(activity, titleText, desc, yesText, negText);
        this.record = record;
        this.host = mainActivity;
    }
}
