/*
 * Three-button voice dialog for caching and cloud voices, built by DefaultTtsDialog. Yes keeps the
 * current voice, adjusted to what the locale's chooser can show; no opens that chooser; and the
 * detail button opens the key activity. The yes and no paths end in applyVoiceSelection with the
 * show-again answer.
 */
package my.download;

import android.app.Activity;
import android.content.Intent;

import java.util.Locale;

class VoiceOptionDialog extends ConfirmDialog {
    final DefaultTtsDialog owner;

    @Override
    public void handleNo() {
        // Turkish opens chooser A, Japanese opens chooser B, and any other language opens chooser
        // C.
        if(owner.locale.getLanguage().equals(AppUtils.turkishLocale.getLanguage()))
            TtsSettingsController.showVoiceChooserA(owner.activity, owner.flags, owner.controller, owner.settings, shouldShowAgain(), owner.locale);
        else if(owner.locale.getLanguage().equals(Locale.JAPANESE.getLanguage())) {
            TtsSettingsController.showVoiceChooserB(owner.activity, owner.flags, owner.controller, owner.settings, shouldShowAgain(), owner.locale);
        } else {
            TtsSettingsController.showVoiceChooserC(owner.activity, owner.flags, owner.controller, owner.settings, shouldShowAgain(), owner.locale);
        }
    }

    @Override
    public void handleDismiss() {
        if(detailSelected) {
            Intent tmp = new Intent(owner.activity, TTSKeyActivity.class);
            tmp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            owner.activity.startActivity(tmp);
        } else {
            if(owner.controller != null) {
                owner.controller.updateDialogPosition();
            }
        }
    }

    @Override
    public void handleYes() {
        int flag;
        // Voice bits the locale's chooser lacks are rewritten. Turkish turns the three cloud bits
        // its row 0 covers into 0x2000 and clears 0x8000, 0x20000 and 0x80000 through 0xfff57fff;
        // Japanese turns 0x100000 into 0x2000 and clears 0x80000. Example: Turkish flags 0x11000
        // become 0x3000.
        if(owner.locale.getLanguage().equals(AppUtils.turkishLocale.getLanguage())) {
            if((owner.flags & 0x10000) != 0) flag = (owner.flags & ~0x10000) | 0x2000;
            else if ((owner.flags & 0x40000) != 0) flag = (owner.flags & ~0x40000) | 0x2000;
            else if ((owner.flags & 0x100000) == 0) flag = owner.flags & 0xfff57fff;
            else flag = (owner.flags & ~0x100000) | 0x2000;
        } else if(owner.locale.getLanguage().equals(Locale.JAPANESE.getLanguage())) {
            if((owner.flags & 0x100000) != 0) flag = (owner.flags & ~0x100000) | 0x2000;
            else flag = owner.flags & 0xfff7ffff;
        } else flag = owner.flags;
        // -1 as position, option and volume keeps the other bits and only sets 0x1000 and the
        // 0x4000 answer.
        TtsSettingsController.applyVoiceSelection(owner.activity, flag, -1, owner.controller, owner.settings, shouldShowAgain(), -1, owner.locale, -1);
    }

    VoiceOptionDialog(DefaultTtsDialog owner, Activity activity, CharSequence title, CharSequence description, CharSequence okButton, CharSequence buttonNo, CharSequence detailBt, boolean enableDetailAction, boolean enableNoAction) {
        super(activity, title, description, okButton, buttonNo, detailBt, enableDetailAction, enableNoAction);
        this.owner = owner;
    }
}
