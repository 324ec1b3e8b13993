package my.download;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

/**
 * Background task that empties the app cache directory and extraDir, skipping keepList paths, and
 * posts status text only when statusView is non-null.
 */
public class CacheClearTask implements Runnable {
    final TextView statusView;
    final Activity activity;
    final ArrayList keepList;
    final boolean deleteAll;
    final File extraDir;
    final Dialog dialog;
    final boolean closeAfter;

    long startTime;
    /**
     * Returns true only if f itself was deleted. A directory goes only after every child went, and
     * children whose parent path is in keepList are kept.
     */
    long deletedBytes;private boolean deleteRecursive(File f, boolean deleteAll) {
        File[] subFiles = f.listFiles();
        if (subFiles == null || subFiles.length == 0) {
            if (keepList.contains(f.getAbsolutePath())) return false;
            return f.delete();
        }
        boolean allDeleted = true;
        for (File f2 : subFiles) {
            if (keepList.contains(f2.getParent())) {
                allDeleted = false;
                continue;
            }
            if (f2.isDirectory()) {
                allDeleted &= deleteRecursive(f2, deleteAll);
            } else {
                if (keepList.contains(f2.getAbsolutePath())) {
                    allDeleted = false;
                } else if (AppUtils.isOfficeExtension(AppUtils.getExtension(f2.getName())) && System.currentTimeMillis() - f2.lastModified() < 7L * 24 * 3600 * 1000) {
                    allDeleted = false;
                } else {
                    // Size is read before deleting because length() returns 0 once the file is
                    // gone.
                    long size = f2.length();
                    // Without deleteAll, files whose lastModified is 0 (time unknown) are kept.
                    if (deleteAll || f2.lastModified() > 0) {
                        if (f2.delete()) {
                            deletedBytes += size;
                        } else {
                            allDeleted = false;
                        }
                    } else allDeleted = false;
                }
            }
        }
        if (allDeleted) {
            if (f.delete()) return true;
            else return false;
        }
        return false;
    }
    public CacheClearTask(TextView statusView, Activity activity, ArrayList keepList, boolean deleteAll, File extraDir, Dialog dialog, boolean closeAfter) {
        this.statusView = statusView;
        this.activity = activity;
        this.keepList = keepList;
        this.deleteAll = deleteAll;
        this.extraDir = extraDir;
        this.dialog = dialog;
        this.closeAfter = closeAfter;
    }
    @Override
    public void run() {
        // startTime throttles status posts, so "deleting" is shown only if more than 300 ms passed
        // since the last post.
        startTime = SystemClock.uptimeMillis();
        if (statusView != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    statusView.setText(StringIds.please);
                }
            });
        }
        File[] files = activity.getCacheDir().listFiles();
        if (files != null) {
            if (statusView != null && SystemClock.uptimeMillis() - startTime > 300) {
                startTime = SystemClock.uptimeMillis();
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        statusView.setText(StringIds.deleting);
                    }
                });
            }
            for (File f : files) {
                // Top-level cache files skip the office-document age check and the parent check
                // done in deleteRecursive.
                if (f.isFile()) {
                    if (keepList.contains(f.getAbsolutePath())) continue;
                    if (deleteAll || f.lastModified() > 0) f.delete();
                } else {
                    deleteRecursive(f, deleteAll);
                }
            }
        }
        files = extraDir.listFiles();
        if (files != null) {
            if (statusView != null && SystemClock.uptimeMillis() - startTime > 300) {
                startTime = SystemClock.uptimeMillis();
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        statusView.setText(StringIds.deleting);
                    }
                });
            }
            for (File f : files) {
                deleteRecursive(f, deleteAll);
            }
        }

        // The done text, dismissal and finishing happen only when a dialog was given.
        if (dialog != null) {
            if (statusView != null) {
                activity.runOnUiThread(new ShowDeletedRunnable(this));
            }

            // Gives the posted done text 100 ms before the dialog is dismissed.
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }
            ProgressDialogs.dismissProgress();
            AppUtils.dismissQuietly(dialog);
            if (closeAfter) activity.finish();
        }
    }
}
