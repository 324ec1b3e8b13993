package my.dorvitra;

/**
 * Posted only after a successful init and a non-null listener check, which is why run() does not
 * test listener for null.
 */
class TextRecycleViewActivity$SpeakTask$TtsInitListener$NotifyReadyRunnable implements Runnable
{
    final TextRecycleViewActivity$SpeakTask$TtsInitListener listener;

    TextRecycleViewActivity$SpeakTask$TtsInitListener$NotifyReadyRunnable(TextRecycleViewActivity$SpeakTask$TtsInitListener p)
    {
        super();
        listener = p;
    }

    @Override
    public void run()
    {
        TextRecycleViewActivity$SpeakTask taskRef = listener.speakTask;
        taskRef.listener.onLoaded(taskRef.activity.audioFocusListeners);
    }
}
