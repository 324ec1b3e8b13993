/*
 * Runs after a rewind finishes. It calls rewindAll(null) on the main activity, reached through the
 * listener, its dialog and the fragment, then quietly dismisses the given waiting dialog.
 */
package my.download;

import android.content.DialogInterface;

class ConfirmRunnable implements Runnable {
    final RewindShowListener listener;
    final DialogInterface dialogInterface;

    ConfirmRunnable(final RewindShowListener listener, final DialogInterface dialogInterface) {
        this.listener = listener;
        this.dialogInterface = dialogInterface;
    }

    @Override
    public void run() {
        this.listener.dialog.fragment.activity.rewindAll(null);
        AppUtils.dismissQuietly(this.dialogInterface);
    }
}
