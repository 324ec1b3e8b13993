/*
 * Posted to the UI thread when loading platform TTS languages throws, to show the speech setup
 * dialog on the setup task's activity.
 */
package my.download;

import my.dorvitra.BrowserUtils;

class CleanupRunnable implements Runnable {
    final TtsInitListener init;

    CleanupRunnable(TtsInitListener n) {
        this.init = n;
    }

    @Override
    public void run() {
        BrowserUtils.showTtsSetupDialog(this.init.setup.activity);
    }
}
