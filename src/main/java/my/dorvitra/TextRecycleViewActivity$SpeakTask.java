package my.dorvitra;

import android.app.Activity;

import speech.CachingTtsEngine;
import speech.CloudTtsEngine;
import speech.SimpleSpeechEngine;
import speech.SpeechEngine;
import speech.TtsEngineLoader;
import my.download.MainActivity;
import my.download.TextRecycleViewActivity;

/**
 * Background job that creates the speech engine. With config bit 0x1000 it builds an engine
 * directly; otherwise it starts TtsEngineLoader and TtsInitListener finishes the work.
 */
class TextRecycleViewActivity$SpeakTask implements Runnable
{
    final TextRecycleViewActivity activity;
    final Activity uiActivity;
    final Runnable onSuccess;
    final TtsSettingsController.ListLoadListener listener;
    SpeechEngine speaker;

    TextRecycleViewActivity$SpeakTask(TextRecycleViewActivity act, Activity callback, Runnable listener, TtsSettingsController.ListLoadListener p)
    {
        activity = act;
        uiActivity = callback;
        onSuccess = listener;
        this.listener = p;
    }

    @Override
    public void run()
    {
        // engineConfig is colon-separated and its fourth field is parsed as a decimal int. Fewer
        // than four fields or a non-number throws here, outside the try.
        int configFlags = Integer.parseInt(MainActivity.engineConfig.split(":")[3]);
        if ((configFlags & 0x1000) != 0)
        {
            try
            {
                SpeechEngine engine;
                // Precedence: global flag 0x100 selects the caching engine, then any of the six
                // cloud bits, else the simple engine.
                if ((MainActivity.globalFlags & 0x100) != 0)
                    engine = new CachingTtsEngine(MainActivity.globalFlags, configFlags, uiActivity, null);
                else if ((configFlags & 0x10000) != 0 || (configFlags & 0x40000) != 0 || (configFlags & 0x100000) != 0
                        || (configFlags & 0x8000) != 0 || (configFlags & 0x20000) != 0 || (configFlags & 0x80000) != 0)
                    engine = new CloudTtsEngine(configFlags, uiActivity, null);
                else
                    engine = new SimpleSpeechEngine(configFlags, uiActivity);
                engine.setStopCallback(new TextRecycleViewActivity$SpeakTask$RefreshRunnable(this));
                // Published before populating languages, so if that step throws the new engine is
                // already set.
                TextRecycleViewActivity.sSpeechEngine = engine;
                activity.populateTtsLanguages(engine);
            }
            catch (Exception unusedException)
            {
                uiActivity.runOnUiThread(new TextRecycleViewActivity$SpeakTask$FinishSpeakRunnable(this));
                return;
            }
            // Reached only on success, because the catch returns early.
            if (listener != null)
                uiActivity.runOnUiThread(new TextRecycleViewActivity$SpeakTask$NotifyListenerRunnable(this));
        }
        else
        {
            // speaker is assigned only after the loader constructor returns, so TtsInitListener
            // can see it as null and polls for it.
            speaker = new TtsEngineLoader(activity.getApplicationContext(), new TextRecycleViewActivity$SpeakTask$TtsInitListener(this));
        }
    }
}
