package my.dorvitra;

/**
 * Stop callback set on every engine that SpeakTask builds directly. It halts playback through the
 * activity.
 */
class TextRecycleViewActivity$SpeakTask$RefreshRunnable implements Runnable
{
    final TextRecycleViewActivity$SpeakTask speakTask;

    TextRecycleViewActivity$SpeakTask$RefreshRunnable(TextRecycleViewActivity$SpeakTask p)
    {
        super();
        speakTask = p;
    }

    @Override
    public void run()
    {
        speakTask.activity.stopTtsPlayback();
    }
}
