package my.dorvitra;

/**
 * Posted to the UI thread when building an engine throws. It runs onSuccess if one was given, then
 * always shows the TTS setup dialog.
 */
class TextRecycleViewActivity$SpeakTask$FinishSpeakRunnable implements Runnable
{
    final TextRecycleViewActivity$SpeakTask speakTask;

    TextRecycleViewActivity$SpeakTask$FinishSpeakRunnable(TextRecycleViewActivity$SpeakTask p)
    {
        super();
        speakTask = p;
    }

    @Override
    public void run()
    {
        if (speakTask.onSuccess != null)
            speakTask.onSuccess.run();
        BrowserUtils.showTtsSetupDialog(speakTask.uiActivity);
    }
}
