package speech;

import android.app.Activity;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import my.download.AppUtils;

/**
 * The app's own voice 1 (engine 1 beside CloudTtsEngine's 2 and CachingTtsEngine's 3): the
 * device's text-to-speech, lowered for the man's voice (flag 0x2000) and as it is for the woman's
 * voice. It needs no key and no reward. Built off the UI thread (SpeechSetupTask, SpeakTask), the
 * constructor waits up to 3 s for the engine to bind, because the languages are read right after.
 */
public class SimpleSpeechEngine extends TtsEngineLoader {
    private final Ready ready;

    /**
     * Counts the binding down and runs what waited for it.
     */
    static class Ready implements TextToSpeech.OnInitListener {
        final CountDownLatch latch = new CountDownLatch(1);
        int status = TextToSpeech.ERROR;
        Runnable pending;

        @Override
        public void onInit(int status) {
            this.status = status;
            latch.countDown();
            if (status == TextToSpeech.SUCCESS && pending != null) pending.run();
        }
    }

    public SimpleSpeechEngine(int flags, Activity activity) {
        this(flags, activity, new Ready());
    }

    private SimpleSpeechEngine(int flags, Activity activity, Ready ready) {
        super(activity.getApplicationContext(), ready);
        this.ready = ready;
        setPitch((flags & 0x2000) != 0 ? 0.8f : 1.0f);
        if (Looper.myLooper() != Looper.getMainLooper()) {
            try {
                ready.latch.await(3, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        }
    }

    /**
     * Announces the change of engine in the new language, then lets the engine go once it has
     * been spoken.
     */
    public void selectEngineLanguage(Locale locale) {
        Runnable announce = () -> {
            setLanguage(locale);
            setSpeechRate(0.8f);
            setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                }

                @Override
                public void onDone(String utteranceId) {
                    shutdown();
                }

                @Override
                public void onError(String utteranceId) {
                    shutdown();
                }
            });
            speak(Locale.KOREAN.getLanguage().equals(locale.getLanguage()) ? "읽어주기 엔진이 변경되었습니다." : Locale.JAPANESE.getLanguage().equals(locale.getLanguage()) ? "読み取りエンジンが変更されました。" : Locale.CHINESE.getLanguage().equals(locale.getLanguage()) ? "已更改讀取引擎。" : AppUtils.spanishLocale.getLanguage().equals(locale.getLanguage()) ? "Se ha cambiado el motor de lectura." : AppUtils.turkishLocale.getLanguage().equals(locale.getLanguage()) ? "Okuma motoru değişti." : "The TTS engine has been changed.", TextToSpeech.QUEUE_FLUSH, null, "engine");
        };
        if (ready.latch.getCount() == 0) {
            if (ready.status == TextToSpeech.SUCCESS) announce.run();
        } else {
            ready.pending = announce;
        }
    }
}
