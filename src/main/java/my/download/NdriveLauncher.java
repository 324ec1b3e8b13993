/*
 * Launches an external app by explicit component and lets the user open one of the storage
 * volumes. openNdriveOrWarn finds which of two activity classes resolves, optionally confirms,
 * then starts it. openSelectedFiles reads the static files list, opening a single entry directly
 * or offering a ListDialog of labelled volumes. Either way, USB paths get a permission request and
 * other paths go to MainActivity.browser.openFolder.
 */
package my.download;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.widget.Toast;

import app.storage.UsbStorage;

import java.io.File;
import java.util.List;

public abstract class NdriveLauncher {

    /**
     * Raw list of File volumes, read by openSelectedFiles and read again by its dialog when an
     * entry is chosen.
     */
    public static List files;

    private static void launchNdriveActivity(Activity activity, String activityClass) {
        Intent intent = new Intent();
        // CLEAR_TOP removes activities above an existing instance of the target in the task;
        // NO_ANIMATION skips the transition.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.setComponent(new ComponentName("com.nhn.android.ndrive", activityClass));
        activity.startActivity(intent);
    }

    /**
     * True only when the package manager finds at least one activity for the explicit component; a
     * null or empty result means false.
     */
    static boolean canResolveActivity(Context context, String pkg, String cls) {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(pkg, cls));
        List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
        return list != null && list.size() > 0;
    }

    static void openNdriveOrWarn(Activity activity) {
        // The first class is tried first, then the second; if neither resolves, an error dialog is
        // shown and nothing is launched.
        String activityClass = "com.nhn.android.ndrive.ui.SplashActivity";
        if (!canResolveActivity(activity, "com.nhn.android.ndrive", activityClass)) {
            activityClass = "com.nhn.android.naver.ndrive.ui.explore.NaverFileExploreActivity";
            if (!canResolveActivity(activity, "com.nhn.android.ndrive", activityClass)) {
                new MessageDialog(activity, activity.getString(StringIds.info), activity.getString(StringIds.ndrive_error), false, false).showDialog();
                return;
            }
        }
        final String target = activityClass;
        // While confirmNdrive is true, a warning is shown first with {9} replaced by the app name,
        // and the positive answer sets confirmNdrive to isDoNotShowAgain() before launching.
        if (MainActivity.confirmNdrive) {
            final MessageDialog warnDialog = new MessageDialog(activity, activity.getString(StringIds.confirmexecute),
                    activity.getString(StringIds.ndrive_warn).replace("{9}", activity.getString(StringIds.app_name)), null, false, false, true, null, false) {
                @Override
                public void onPositive() {
                    MainActivity.confirmNdrive = isDoNotShowAgain();
                    NdriveLauncher.launchNdriveActivity(activity, target);
                }
            };
            warnDialog.showDialog();
        } else {
            launchNdriveActivity(activity, target);
        }
    }

    static void openSelectedFiles(MainActivity activity) {
        try {
            if (files == null || files.size() == 0) {
                Toast.makeText(activity, activity.getText(StringIds.nosdcard), Toast.LENGTH_LONG).show();
                return;
            }
            if (files.size() == 1) {
                MainActivity.viewPager.setCurrentItem(0);
                final File file = (File) files.get(0);
                if (UsbStorage.isUsbPath(file.getAbsolutePath())) {
                    StorageHelper2.requestUsbPermission(file, activity);
                } else {
                    MainActivity.browser.openFolder(file);
                }
                return;
            }
            // The loop indexes files by label position, so it relies on one label per file. A
            // non-USB folder named sdcard1 described as SD card becomes "sdcard1\tSD card"; a USB
            // entry becomes its description plus "\tUSB OTG" and, when getUsbLabel returns one, ":
            // " and that label in upper case.
            final String[] labels = StorageHelper2.getVolumeDescriptions(activity, files);
            final boolean[] usbFlags = new boolean[labels.length];
            for (int i = 0; i < labels.length; i++) {
                final File file = (File) files.get(i);
                if (UsbStorage.isUsbPath(file.getAbsolutePath())) {
                    usbFlags[i] = true;
                    labels[i] = labels[i] + "\tUSB OTG";
                    String usbLabel = StorageHelper2.getUsbLabel(file.getName());
                    if (usbLabel != null) {
                        labels[i] = labels[i] + ": " + usbLabel.toUpperCase();
                    }
                } else {
                    labels[i] = file.getName() + "\t" + labels[i];
                    usbFlags[i] = false;
                }
            }
            final ListDialog session = new ListDialog(activity, activity.getString(StringIds.selectpath), labels, -1, null, false, true) {
                @Override
                public void onChosen() {
                    MainActivity.viewPager.setCurrentItem(0);
                    // The volume list may have changed while the dialog was open
                    if (labels.length != NdriveLauncher.files.size()) {
                        return;
                    }
                    // Together with the length check, this keeps the get below inside the list.
                    if (selectedPosition >= NdriveLauncher.files.size()) {
                        return;
                    }
                    File file = (File) NdriveLauncher.files.get(selectedPosition);
                    if (usbFlags[selectedPosition]) {
                        StorageHelper2.requestUsbPermission(file, activity);
                    } else {
                        MainActivity.browser.openFolder(file);
                    }
                }
            };
            // The dialog is kept in UsbStorage.session before it is shown.
            UsbStorage.session = session;
            session.show();
        } catch (Exception e) {
        }
    }
}
