/*
 * Posted to the UI thread when the platform TTS engine reports a non-zero init status; it runs the
 * setup task's completion callback if one was given, then shows the speech setup dialog.
 */
package my.download;

import my.dorvitra.BrowserUtils;

class CompleteRunnable2 implements Runnable {
    final TtsInitListener init;

    CompleteRunnable2(TtsInitListener n) {
        this.init = n;
    }

    @Override
    public void run() {
        if (this.init.setup.completion != null) {
            this.init.setup.completion.run();
        }
        BrowserUtils.showTtsSetupDialog(this.init.setup.activity);
    }
}
