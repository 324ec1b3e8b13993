package my.dorvitra;

import android.os.SystemClock;
import android.speech.tts.UtteranceProgressListener;

import speech.SpeechEngine;
import my.download.MainActivity;
import my.download.ReaderView;
import my.download.TextRecycleViewActivity;

/**
 * Utterance callbacks for the reader's engine. Errors are ignored once dialog flag 0x4000000 is
 * set, and audio that starts late is counted in bottomBarHeight2.
 */
class TextRecycleViewActivity$SpeechProgressListener extends UtteranceProgressListener
{
    final TextRecycleViewActivity activity;
    final SpeechEngine engine;
    private long synthStartMillis;
    private String lastUtteranceId;

    TextRecycleViewActivity$SpeechProgressListener(TextRecycleViewActivity readingLayout, SpeechEngine s0)
    {
        super();
        activity = readingLayout;
        engine = s0;
    }

    private void reportError(String utteranceId, int errorCode)
    {
        // ReportErrorRunnable's buttons set this bit, after which errors go unreported.
        if ((MainActivity.dialogFlags & 0x4000000) != 0)
            return;
        // With boldEnabled the error dialog is shown on the UI thread; otherwise the error text
        // goes into fileName and speech stops.
        if (activity.boldEnabled)
        {
            activity.runOnUiThread(new TextRecycleViewActivity$SpeechProgressListener$ReportErrorRunnable(this, utteranceId, errorCode));
            return;
        }
        activity.fileName = ReaderView.buildErrorText(engine, utteranceId, errorCode, activity);
        activity.stopTtsAndUpdateUi();
    }

    @Override
    public void onAudioAvailable(String p0, byte[] p1)
    {
        // Only the first chunk of the latest begun utterance is counted, and only if it arrived
        // more than 500 ms after synthesis began. For example, begin at 1000 and audio at 1600
        // gives 600 > 500, so it counts. Clearing lastUtteranceId stops later chunks from counting
        // again.
        if (!activity.boldEnabled && lastUtteranceId != null && lastUtteranceId.equals(p0))
        {
            lastUtteranceId = null;
            if (SystemClock.uptimeMillis() - synthStartMillis > 500L)
                ++activity.bottomBarHeight2;
        }
    }

    @Override
    public void onBeginSynthesis(String p0, int p1, int p2, int p3)
    {
        if (!activity.boldEnabled)
        {
            lastUtteranceId = p0;
            synthStartMillis = SystemClock.uptimeMillis();
        }
    }

    @Override
    public void onDone(String p0)
    {
        // While optionsBusy, the selection collapses to its end and afterSpeak is not posted.
        if (activity.optionsBusy)
        {
            MyView2.Selection sel = activity.selection;
            sel.startLine = sel.endLine;
            sel.startChar = sel.endChar;
            return;
        }
        activity.runOnUiThread(activity.afterSpeak);
    }

    @Override
    public void onError(String p0)
    {
        // The single-argument form reports error code 0.
        reportError(p0, 0);
    }

    @Override
    public void onError(String p0, int p1)
    {
        reportError(p0, p1);
    }

    @Override
    public void onStart(String p0)
    {
    }
}
