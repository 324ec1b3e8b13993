package speech;

import android.content.Context;
import android.speech.tts.TextToSpeech;

/**
 * The device's text-to-speech engine as a SpeechEngine. Like TextToSpeech it binds to the engine
 * in the background and reports through the OnInitListener when it can speak.
 */
public class TtsEngineLoader extends TextToSpeech implements SpeechEngine {
    public TtsEngineLoader(Context context, OnInitListener listener) {
        super(context, listener);
    }
}
