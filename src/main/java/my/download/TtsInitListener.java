/*
 * Finishes platform TTS setup when the engine reports its init status. Status 0
 * (TextToSpeech.SUCCESS) loads the languages; outside background reading it also publishes the
 * engine, and it reports pageList when there is a listener. Any other status runs the completion
 * callback and shows the setup dialog. Every follow-up UI step is posted with runOnUiThread.
 */
package my.download;

import android.app.Activity;
import android.speech.tts.TextToSpeech;

class TtsInitListener implements TextToSpeech.OnInitListener {
    final SpeechSetupTask setup;
    TtsInitListener(SpeechSetupTask setup) { this.setup = setup; }
    @Override public void onInit(int status) {
        Activity activity;
        Runnable action;
        if (status == 0) {
            try {
                // the engine field may not be assigned yet; wait up to about two seconds
                if (setup.speechService == null) {
                    // At most 20 tries of 100 ms each. If speechService is still null after that,
                    // populateTtsLanguages is called with null, and its outcome decides between
                    // success and cleanup.
                    int attempt = 0;
                    while (attempt < 20) {
                        try {
                            Thread.sleep(100L);
                        } catch (Exception ignored) {
                        }
                        attempt++;
                        if (setup.speechService != null) break;
                    }
                }
                setup.reader.populateTtsLanguages(setup.speechService);
            } catch (Exception error) {
                final TtsInitListener listener = this;
                setup.activity.runOnUiThread(new CleanupRunnable(listener));
                return;
            }

            // Not while reading: its voice is set only when reading starts.
            if (!setup.reader.activity.ttsBackground) ReaderView.ttsEngine = setup.speechService;
            // With no listener, success ends without posting anything.
            if (setup.listener != null) {
                activity = setup.activity;
                action = new ReportRunnable(this);
            } else return;
        } else {
            activity = setup.activity;
            action = new CompleteRunnable2(this);
        }
        activity.runOnUiThread(action);
    }
}
