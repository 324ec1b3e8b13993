package my.dorvitra;

import android.app.Activity;
import android.speech.tts.TextToSpeech;
import my.download.TextRecycleViewActivity;

/**
 * Completes SpeakTask's loader path. On success it publishes the engine and notifies the listener;
 * on failure it shows the setup dialog. Each path ends with a runOnUiThread call.
 */
class TextRecycleViewActivity$SpeakTask$TtsInitListener implements TextToSpeech.OnInitListener
{
    final TextRecycleViewActivity$SpeakTask speakTask;

    TextRecycleViewActivity$SpeakTask$TtsInitListener(TextRecycleViewActivity$SpeakTask p)
    {
        super();
        speakTask = p;
    }

    @Override
    public void onInit(int status)
    {
        Activity target;
        Runnable runnable;
        // Zero is TextToSpeech.SUCCESS; any other status goes to the failure branch.
        if (status == 0)
        {
            try
            {
                int attempt = 0;
                // the engine field may not be assigned yet when init completes; wait up to ~2 seconds
                if (speakTask.speaker == null)
                    while (attempt < 20)
                    {
                        try
                        {
                            Thread.sleep(100);
                        }
                        catch (Exception unused)
                        {
                        }
                        if (speakTask.speaker != null) break;
                        attempt++;
                    }
                TextRecycleViewActivity$SpeakTask taskRef = speakTask;
                // If speaker is still null after 20 tries of 100 ms, it is passed on as null. Any
                // exception from here is routed to HandleInitFailure.
                taskRef.activity.populateTtsLanguages(taskRef.speaker);
            }
            catch (Exception e)
            {
                TextRecycleViewActivity$SpeakTask taskRef = speakTask;
                taskRef.uiActivity.runOnUiThread(new TextRecycleViewActivity$SpeakTask$TtsInitListener$HandleInitFailure(this));
                return;
            }
            TextRecycleViewActivity$SpeakTask taskRef = speakTask;
            // Published only after languages were populated, so a failure above leaves
            // sSpeechEngine untouched.
            TextRecycleViewActivity.sSpeechEngine = taskRef.speaker;
            if (taskRef.listener == null)
                return;
            target = taskRef.activity;
            runnable = new TextRecycleViewActivity$SpeakTask$TtsInitListener$NotifyReadyRunnable(this);
        }
        else
        {
            target = speakTask.activity;
            runnable = new TextRecycleViewActivity$SpeakTask$TtsInitListener$FinishReadyRunnable(this);
        }
        target.runOnUiThread(runnable);
    }
}
