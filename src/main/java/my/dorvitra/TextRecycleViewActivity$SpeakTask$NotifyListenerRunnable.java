package my.dorvitra;

/**
 * Posted only on a successful direct engine build, and only when listener is non-null. It hands
 * the activity's audioFocusListeners to the listener.
 */
class TextRecycleViewActivity$SpeakTask$NotifyListenerRunnable implements Runnable
{
    final TextRecycleViewActivity$SpeakTask speakTask;

    TextRecycleViewActivity$SpeakTask$NotifyListenerRunnable(TextRecycleViewActivity$SpeakTask p)
    {
        super();
        speakTask = p;
    }

    @Override
    public void run()
    {
        TextRecycleViewActivity$SpeakTask taskRef = speakTask;
        taskRef.listener.onLoaded(taskRef.activity.audioFocusListeners);
    }
}
