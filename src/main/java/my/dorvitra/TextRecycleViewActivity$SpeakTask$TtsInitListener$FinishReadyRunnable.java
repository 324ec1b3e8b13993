package my.dorvitra;

/**
 * Posted when onInit reports a non-zero status. It runs onSuccess if present and then always shows
 * the setup dialog, as FinishSpeakRunnable does.
 */
class TextRecycleViewActivity$SpeakTask$TtsInitListener$FinishReadyRunnable implements Runnable
{
    final TextRecycleViewActivity$SpeakTask$TtsInitListener listener;

    TextRecycleViewActivity$SpeakTask$TtsInitListener$FinishReadyRunnable(TextRecycleViewActivity$SpeakTask$TtsInitListener p)
    {
        super();
        listener = p;
    }

    @Override
    public void run()
    {
        if (listener.speakTask.onSuccess != null)
            listener.speakTask.onSuccess.run();
        BrowserUtils.showTtsSetupDialog(listener.speakTask.uiActivity);
    }
}
