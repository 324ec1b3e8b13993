package my.download;

import app.storage.UsbStorage;

class RefreshMainUiTask implements Runnable {
final MainActivity activity;

RefreshMainUiTask(MainActivity activity) {
    this.activity = activity;
}

/**
 * Calls refreshUi before showOtgDialog, passing false to both.
 */
public void run() {
    this.activity.refreshUi(false);
    UsbStorage.showOtgDialog(this.activity, false);
}}
