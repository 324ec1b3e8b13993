/*
 * Posted to the UI thread when building a custom speech engine fails; it runs the optional
 * completion callback, then shows the speech setup dialog.
 */
package my.download;

import my.dorvitra.BrowserUtils;

class CompleteRunnable implements Runnable {
    final SpeechSetupTask setup;
    CompleteRunnable(SpeechSetupTask setup) { this.setup = setup; }
    @Override public void run() {
        if (setup.completion != null) setup.completion.run();
        BrowserUtils.showTtsSetupDialog(setup.activity);
    }
}
