/*
 * Refreshes the activity's shortcuts, then calls UsbStorage.showOtgDialog with false.
 */
package my.download;

import app.storage.UsbStorage;

public class RefreshMainUiTask implements Runnable {
final MainActivity activity;

public RefreshMainUiTask(MainActivity activity) {
    this.activity = activity;
}

public void run() {
    this.activity.refreshShortcuts();
    UsbStorage.showOtgDialog(this.activity, false);
}}
