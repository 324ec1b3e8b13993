package my.dorvitra;

import my.download.AppUtils;
import my.download.MainActivity;
import my.download.MessageDialog;
import my.download.ReaderView;
import my.download.StringIds;

/**
 * Shows the TTS error dialog. It returns silently when no engine is set, and stops playback before
 * the dialog appears.
 */
class TextRecycleViewActivity$SpeechProgressListener$ReportErrorRunnable implements Runnable
{
    final TextRecycleViewActivity$SpeechProgressListener listener;
    final String text;
    final int errorCode;

    TextRecycleViewActivity$SpeechProgressListener$ReportErrorRunnable(TextRecycleViewActivity$SpeechProgressListener p, String p0, int p1)
    {
        super();
        listener = p;
        text = p0;
        errorCode = p1;
    }

    @Override
    public void run()
    {
        if (listener.engine == null)
            return;
        // Built once and captured by onPositive for the error mail.
        String msg = ReaderView.buildErrorText(listener.engine, text, errorCode, listener.activity);
        listener.activity.stopTtsPlayback();
        listener.activity.applyKeepScreenOn(true, false);
        MessageDialog dialog = new MessageDialog(listener.activity, listener.activity.getString(StringIds.tts) + " " + listener.activity.getString(StringIds.err), listener.activity.getString(StringIds.ttserror), listener.activity.getString(StringIds.senderror), listener.activity.getString(StringIds.info))
        {
            @Override
            public void onNegative()
            {
                // When isDoNotShowAgain() is false, bit 0x4000000 is set and persisted, and
                // reportError ignores later errors. Both buttons apply the same rule.
                if (!isDoNotShowAgain())
                {
                    MainActivity.dialogFlags |= 0x400_0000;
                    MainActivity.persistState(listener.activity);
                }
                // The help page opens only when dismissed is set.
                if (dismissed)
                    BrowserUtils.openUrl(listener.activity, "https://blog.example/tts-help");
            }

            @Override
            public void onPositive()
            {
                if (!isDoNotShowAgain())
                {
                    MainActivity.dialogFlags |= 0x400_0000;
                    MainActivity.persistState(listener.activity);
                }
                AppUtils.sendErrorMail(listener.activity, msg);
            }
        };
        dialog.showDialog();
    }
}
