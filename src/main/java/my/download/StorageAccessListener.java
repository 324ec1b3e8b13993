package my.download;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

/**
 * Shown when the local backup folder cannot be read (MainActivity.requestStorageAccess): a folder
 * that exists needs the storage access, which is asked for here; without the folder there is
 * nothing to restore.
 */
class StorageAccessListener implements DialogInterface.OnShowListener {
    final MainActivity activity;
    final boolean folderExists;

    StorageAccessListener(MainActivity activity, boolean folderExists) {
        this.activity = activity;
        this.folderExists = folderExists;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        AppUtils.dismissQuietly(dialog);
        if (!folderExists) {
            Toast.makeText(activity, StringIds.restore_fail2, Toast.LENGTH_SHORT).show();
            return;
        }
        // The next resume takes MainActivity's permission branch, as after the start.
        MainActivity.dirty = true;
        if (Build.VERSION.SDK_INT > 29) {
            try {
                activity.startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                        Uri.parse("package:" + activity.getPackageName())));
            } catch (Exception e) {
                Toast.makeText(activity, StringIds.nopermission, Toast.LENGTH_SHORT).show();
            }
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
    }
}
