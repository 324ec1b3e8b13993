/*
 * Runnable that NotificationPromptDialog stores before requesting notifications. run either shows
 * the key hint, whose reward runnable restarts speech through refreshView, or starts reading with
 * the held engine and continues the permission chain.
 */
package my.download;

import android.app.Activity;

import speech.SpeechEngine;

class NotificationPromptCallback implements Runnable {

    final NotificationPromptDialog dialog;
    final SpeechEngine engine;

    NotificationPromptCallback(NotificationPromptDialog dialog, SpeechEngine engine) {
        this.dialog = dialog;
        this.engine = engine;
    }

    private void refreshView() {
        Activity acc  = dialog.owner.activity;
        if(acc instanceof TextViewActivity) {
            TextViewActivity text = (TextViewActivity)acc;
            text.textView.startSpeech();
        } else if(acc instanceof TextRecycleViewActivity) {
            TextRecycleViewActivity text = (TextRecycleViewActivity)acc;
            text.startSpeaking();
        }
    }

    @Override
    public void run() {
        // When the saved flags need a reward, the held engine is not passed on; refreshView
        // restarts speech on the host activity instead.
        if(TtsSettingsController.shouldShowAd(dialog.flags, dialog.owner.activity)) {
            final NotificationPromptCallback dialogInstance = this;
            TtsSettingsController.showKeyHintDialog(dialog.flags, dialog.owner.activity, () -> dialogInstance.refreshView());
        } else {
            dialog.owner.startReading(dialog.selection, engine);
            TtsSettingsController.ensurePhonePermission(dialog.owner.activity, dialog.mode, true);
        }
    }
}
