/*
 * Dialog shown when a stored user voice gets HTTP 429. Like QuotaLimitDialog, its positive button
 * calls runAfterReward with 1200999 and a callback that resumes speaking through
 * TtsSettingsController.
 */
package speech;

import android.app.Activity;

import my.download.TtsSettingsController;
import my.download.MessageDialog;

class TtsEndDialog extends MessageDialog {
    final CloudTtsEngine engine;
    TtsEndDialog(CloudTtsEngine engine,Activity context,CharSequence title,CharSequence message) {
        super( context, title, message);
        this.engine = engine;
    }
    private void openPaymentScreen() {
        TtsSettingsController.resumeSpeaking(engine.context);
    }
    @Override
    public void onPositive() {
        TtsSettingsController.runAfterReward(engine.context,() -> openPaymentScreen(),12*100*1000+999);
    }
}
