/*
 * On show, runs the reader's tap action first, then starts DialogInitTask in the background with
 * this listener and the shown dialog.
 */
package my.download;

import android.content.DialogInterface;

class ReaderLoadShowListener implements DialogInterface.OnShowListener {
    final ReaderView reader;
    final boolean forward;
    ReaderLoadShowListener(ReaderView reader, boolean forward) {
        this.reader = reader; this.forward = forward;
    }
    @Override
    public void onShow(final DialogInterface dialog) {
        this.reader.handleTapAction();
        // The task receives this listener, so it can read reader and forward.
        AppUtils.runInBackground(new DialogInitTask(this, dialog), this.reader.activity);
    }
}
