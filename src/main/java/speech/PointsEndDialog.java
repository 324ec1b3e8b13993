/*
 * Dialog that CachingTtsEngine.notifyPointEnd shows once the reward span runs out; its positive
 * button goes through TtsSettingsController.runAfterReward with the same 1200999 ms span and then
 * resumes speaking on the engine's activity.
 */
package speech;

import android.app.Activity;

import my.download.MessageDialog;
import my.download.TtsSettingsController;

class PointsEndDialog extends MessageDialog
{
    final CachingTtsEngine engine;

    PointsEndDialog(CachingTtsEngine engine, Activity activity, CharSequence title, CharSequence message)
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
        PointsEndDialog self = this;
        TtsSettingsController.runAfterReward(engine.activity, () -> self.restartTimer(), 1200999L);
    }
}
