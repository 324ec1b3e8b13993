package speech;

import android.os.Bundle;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import java.util.Locale;

/**
 * What the readers ask of a voice: the members of android.speech.tts.TextToSpeech they use, so
 * the device engine (TtsEngineLoader, a TextToSpeech) and the app's own engines (SimpleSpeechEngine,
 * CloudTtsEngine, CachingTtsEngine) stand in the same place (ReaderView.ttsEngine,
 * TextRecycleViewActivity.sSpeechEngine). Return values are TextToSpeech's (0 = SUCCESS or
 * LANG_AVAILABLE, -1 = ERROR).
 */
public interface SpeechEngine {
    int speak(CharSequence text, int queueMode, Bundle params, String utteranceId);

    int stop();

    void shutdown();

    boolean isSpeaking();

    int setLanguage(Locale locale);

    int isLanguageAvailable(Locale locale);

    int setSpeechRate(float rate);

    int setOnUtteranceProgressListener(UtteranceProgressListener listener);

    Voice getVoice();

    String getDefaultEngine();

    /**
     * The app's engines run stopCallback instead of stop() when they give up by themselves (no
     * network, a quota or an error) and, for a single fixed text, when it has been spoken. The
     * device engine reports such ends through the UtteranceProgressListener and keeps none.
     */
    default void setStopCallback(Runnable stopCallback) {
    }
}
