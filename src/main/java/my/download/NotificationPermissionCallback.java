/*
 * Stored by NotificationPermissionDialog as the shared permissionCallback; run resumes the
 * permission chain with the dialog's mode and attemptModify false.
 */
package my.download;

class NotificationPermissionCallback implements Runnable {
    final NotificationPermissionDialog dialog;

    NotificationPermissionCallback(NotificationPermissionDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void run() {
        TtsSettingsController.ensurePhonePermission(dialog.activity, dialog.mode, false);
    }
}
