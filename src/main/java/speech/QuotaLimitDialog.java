/*
 * Dialog shown by CloudTtsEngine when a used reward has run out. Its positive button calls
 * TtsSettingsController.runAfterReward with the same 1200999 value the engine uses and a callback
 * that resumes speaking.
 */
package speech;

import android.app.Activity;

import my.download.TtsSettingsController;
import my.download.MessageDialog;

class QuotaLimitDialog extends MessageDialog {
    final CloudTtsEngine engine;
    QuotaLimitDialog( CloudTtsEngine engine,Activity context,CharSequence title,CharSequence message){
        super(context, title, message);
        this.engine = engine;
    }
    private void openQuotaScreen() {
        TtsSettingsController.resumeSpeaking(engine.context);
    }
    @Override
    public void onPositive() {
        TtsSettingsController.runAfterReward(engine.context, () -> openQuotaScreen(), 12*100*1000+999);
    }
}
