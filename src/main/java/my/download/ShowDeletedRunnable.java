/*
 * Shows a CacheClearTask's result on the UI thread: the done text with the freed size in
 * parentheses, plus a toast unless closeAfter is set.
 */
package my.download;

import android.widget.Toast;

class ShowDeletedRunnable implements Runnable {
    final CacheClearTask cacheTask;

    ShowDeletedRunnable(CacheClearTask task) {
        cacheTask = task;
    }
    @Override
    public void run() {
        cacheTask.statusView.setText(cacheTask.activity.getString(StringIds.deletedone) + "(" + AppUtils.formatBytes(cacheTask.deletedBytes) + ")");
        if (!cacheTask.closeAfter) {
            Toast.makeText(cacheTask.activity, StringIds.deletedone, Toast.LENGTH_SHORT).show();
        }
    }
}
