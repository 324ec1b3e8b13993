package my.download;

import android.app.Activity;

class BlogInfoDialog extends MessageDialog {
    final Activity host;

    @Override
    public void onNegative() {
        if (dismissed) {
            AppUtils2.openUrl(host, "https://help.example/autosync");
        }
    }

    BlogInfoDialog(Activity activity, CharSequence f, CharSequence g, CharSequence h, CharSequence i, Activity mainActivity) {
        super(activity, f, g, h, i);
        this.host = mainActivity;
    }
}
