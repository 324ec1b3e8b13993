/*
 * Dialog that CachingTtsEngine.notifyTtsEnd shows when a type-2 voice passes 900000 characters
 * with option bit 22 set; its positive button runs TtsSettingsController.runAfterReward with a
 * 1200999 ms span and then resumes speaking.
 */
package speech;

import android.app.Activity;

import my.download.MessageDialog;
import my.download.TtsSettingsController;

class SendLimitDialog extends MessageDialog
{
    final CachingTtsEngine engine;

    SendLimitDialog(CachingTtsEngine engine, Activity activity, CharSequence title, CharSequence message)
    {
        super(activity, title, message);
        this.engine = engine;
    }

    private void restartTimer()
    {
        TtsSettingsController.resumeSpeaking(engine.activity);
    }

    @Override
    public void onPositive()
    {
        SendLimitDialog self = this;
        TtsSettingsController.runAfterReward(engine.activity, () -> self.restartTimer(), 1200999L);
    }
}
