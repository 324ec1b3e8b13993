/*
 * Message dialog whose negative button opens PrefActivity at the auto-sync popup, but only while
 * the inherited dismissed flag is set. The positive button keeps MessageDialog's own behaviour.
 */
package my.download;

import android.app.Activity;
import android.content.Intent;

class AutoSyncPrefDialog extends MessageDialog {
    final Activity host;
    @Override
    public void onNegative() {
        if (dismissed) {
            host.startActivity(new Intent(host, PrefActivity.class)
                    .putExtra("popup", "dorvitra_fileopt2_autosync_tellfile")
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION));
        }
    }

    AutoSyncPrefDialog(Activity activity, CharSequence titleText, CharSequence desc, CharSequence yesText, CharSequence negText, Activity mainActivity) {
        super(activity, titleText, desc, yesText, negText);
        this.host = mainActivity;
    }
}
