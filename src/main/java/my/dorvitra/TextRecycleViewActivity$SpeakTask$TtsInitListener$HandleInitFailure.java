package my.dorvitra;

/**
 * Posted when TTS init succeeded but populating languages threw. It only shows the setup dialog;
 * onSuccess is not run on this path.
 */
class TextRecycleViewActivity$SpeakTask$TtsInitListener$HandleInitFailure implements Runnable
{
    final TextRecycleViewActivity$SpeakTask$TtsInitListener listener;

    TextRecycleViewActivity$SpeakTask$TtsInitListener$HandleInitFailure(TextRecycleViewActivity$SpeakTask$TtsInitListener p)
    {
        super();
        listener = p;
    }

    @Override
    public void run()
    {
        BrowserUtils.showTtsSetupDialog(listener.speakTask.uiActivity);
    }
}
