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

    BlogInfoDialog(Activity activity, CharSequence f, CharSequence g, CharSequence h, CharSequence i, Activity mainActivity) {
        super(activity, f, g, h, i);
        this.host = mainActivity;
    }
}
