/*
 * Notification prompt raised by applySelection for a keep mode above 0. It carries the saved
 * flags, the chosen start label and the keep position for its callback.
 */
package my.download;

import android.Manifest;
import android.app.Activity;

import androidx.core.app.ActivityCompat;

import speech.SpeechEngine;

class NotificationPromptDialog extends MessageDialog {

    final TtsSettingsController owner;
    final int flags;
    final Object selection;
    final int mode;

    @Override
    public void onPositive() {
        // The engine is taken out of its static slot and handed to the callback. startReading puts
        // it back only when that slot is still empty.
        SpeechEngine engine;
        if(!owner.isRecycle) {
            engine = ReaderView.ttsEngine;
            ReaderView.ttsEngine = null;
        } else {
            engine = TextRecycleViewActivity.sSpeechEngine;
            TextRecycleViewActivity.sSpeechEngine = null;
        }
        TtsSettingsController.permissionCallback = new NotificationPromptCallback(this ,engine);
        ActivityCompat.requestPermissions(owner.activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 50);
    }

    NotificationPromptDialog(TtsSettingsController owner, Activity activity, CharSequence title, CharSequence message, CharSequence okButton, CharSequence buttonNo
    , int flags, Object selection, int mode ) {
        super(activity, title, message, okButton, buttonNo);
        this.owner = owner;
        this.flags = flags;
        this.selection = selection;
        this.mode = mode;
    }
}
