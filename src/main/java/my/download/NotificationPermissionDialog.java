/*
 * Notification prompt raised by checkNotification. OK stores a NotificationPermissionCallback and
 * requests POST_NOTIFICATIONS with code 50; the other button goes on to the bluetooth check.
 */
package my.download;

import android.Manifest;
import android.app.Activity;

import androidx.core.app.ActivityCompat;

class NotificationPermissionDialog extends MessageDialog {
    final Activity activity;
    final int mode;

    @Override
    public void onNegative() {
        // Skips the phone-state step and goes straight to the bluetooth check.
        TtsSettingsController.checkBluetoothPermission(activity);
    }

    @Override
    public void onPositive() {
        TtsSettingsController.permissionCallback = new NotificationPermissionCallback(this);
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 50);
    }

    NotificationPermissionDialog(Activity activity, CharSequence title, CharSequence message, CharSequence okButton, CharSequence buttonNo, Activity context, int mode) {
        super(activity, title, message, okButton, buttonNo);
        this.activity = context;
        this.mode = mode;
    }
}
