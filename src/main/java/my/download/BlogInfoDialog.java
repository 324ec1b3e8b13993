/*
 * Message dialog for remote-storage files whose negative button opens a help page through
 * BrowserUtils.openUrl, only when the inherited dismissed flag is set.
 */
package my.download;

import android.app.Activity;
import my.dorvitra.BrowserUtils;

class BlogInfoDialog extends MessageDialog {
    final Activity host;

    @Override
    public void onNegative() {
        if (dismissed) {
            BrowserUtils.openUrl(host, "https://help.example/autosync");
        }
    }

    BlogInfoDialog(Activity activity, CharSequence titleText, CharSequence desc, CharSequence yesText, CharSequence negText, Activity mainActivity) {
        super(activity, titleText, desc, yesText, negText);
        this.host = mainActivity;
    }
}
