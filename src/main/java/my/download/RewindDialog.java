/*
 * Confirmation dialog for rewinding the files in items. On a positive answer, it shows a waiting
 * dialog whose RewindShowListener carries out the rewind for fragment.
 */
package my.download;

import android.app.Activity;

import java.util.List;

class RewindDialog extends MessageDialog {
    final RecentFilesFragment fragment;
    final List items;

    RewindDialog(final RecentFilesFragment fragment, final Activity activity, final CharSequence title, final CharSequence message, final List items) {
        super(activity, title, message);
        this.fragment = fragment;
        this.items = items;
    }

    @Override
    public void onPositive() {
        AppUtils.showWaitingDialog(fragment.activity, new RewindShowListener(this));
    }
}
