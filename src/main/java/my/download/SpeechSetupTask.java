/*
 * Builds the speech engine named by the stored voice setting and loads its languages into the
 * reader. The fourth colon-separated field of MainActivity.speechInfo is parsed as voice flags.
 * With bit 0x1000, a custom engine is built here synchronously; otherwise the platform engine is
 * started through TtsEngineLoader, and TtsInitListener finishes the work when init reports back.
 * Failure is posted to the UI thread as CompleteRunnable, and success as ResultRunnable.
 */
package my.download;

import speech.CachingTtsEngine;
import speech.CloudTtsEngine;
import speech.SimpleSpeechEngine;
import speech.SpeechEngine;
import speech.TtsEngineLoader;

class SpeechSetupTask implements Runnable {
    final ReaderView reader;
    final android.app.Activity activity;
    final Runnable completion;
    final TtsSettingsController.ListLoadListener listener;
    /**
     * Assigned only after the TtsEngineLoader constructor returns, which is why TtsInitListener
     * polls for it.
     */
    SpeechEngine speechService;

    SpeechSetupTask(final ReaderView reader,final android.app.Activity activity,final Runnable task,final TtsSettingsController.ListLoadListener listener) {
        this.reader = reader;
        this.activity = activity;
        this.completion = task;
        this.listener = listener;
    }

    @Override
    public void run() {
        ReaderView.audioManager = (android.media.AudioManager) this.activity.getSystemService("audio");
        // For example, a fourth field of 4096 (0x1000) takes the custom-engine branch.
        final int selectedVoice = Integer.parseInt(MainActivity.speechInfo.split(":")[3]);
        if ((selectedVoice & 0x1000) != 0) {
            try {
                SpeechEngine engine;
                // Engine choice: sortMode2 bit 0x100 picks the caching engine whatever the voice
                // bits are; otherwise any of the six listed voice bits picks the cloud engine;
                // else the simple engine is used.
                if ((MainActivity.sortMode2 & 0x100) != 0) {
                    engine = new CachingTtsEngine(MainActivity.sortMode2, selectedVoice, this.activity, null);
                } else if ((selectedVoice & 0x10000) != 0 || (selectedVoice & 0x40000) != 0 || (selectedVoice & 0x100000) != 0 || (selectedVoice & 0x8000) != 0 || (selectedVoice & 0x20000) != 0 || (selectedVoice & 0x80000) != 0) {
                    engine = new CloudTtsEngine(selectedVoice, this.activity, null);
                } else {
                    engine = new SimpleSpeechEngine(selectedVoice, this.activity);
                }

                // When the engine stops, StartCallback calls stopTts on the reader.
                engine.setStopCallback(new StartCallback(this));
                // Published before languages are read, so it stays set even if
                // populateTtsLanguages throws; not while reading, as its voice is set only when
                // reading starts.
                if (!this.reader.activity.ttsBackground) ReaderView.ttsEngine = engine;
                this.reader.populateTtsLanguages(engine);
            } catch (Exception error) {
                // On any failure here, the completion callback and the setup dialog run on the UI
                // thread, and the listener is not called.
                this.activity.runOnUiThread(new CompleteRunnable(this));
                return;
            }

            // Without a listener, success posts nothing.
            if (this.listener != null) {
                this.activity.runOnUiThread(new ResultRunnable(this));
            }
        } else {
            // Asynchronous: TtsInitListener.onInit carries on, reading speechService after this
            // assignment is made.
            this.speechService = new TtsEngineLoader(this.activity.getApplicationContext(), new TtsInitListener(this));
        }
    }
}
