/*
 * Voice prompt with a check box for the built-in voice, built by DefaultTtsDialog. OK applies the
 * current voice, adjusted per locale as VoiceOptionDialog does, and the other button opens the
 * locale's chooser. The check box state is passed on as showAgain.
 */
package my.download;

import android.app.Activity;

import java.util.Locale;

class VoiceOptionPrompt extends MessageDialog {
    final DefaultTtsDialog owner;

    @Override
    public void onNegative() {
        // The chooser opens only when dismissed is set; otherwise the start dialog is shown again
        // when a controller exists.
        if(dismissed) {
            if(owner.locale.getLanguage().equals(AppUtils.turkishLocale.getLanguage()))
                TtsSettingsController.showVoiceChooserA(owner.activity, owner.flags, owner.controller, owner.settings, isDoNotShowAgain(), owner.locale);
            else if(owner.locale.getLanguage().equals(Locale.JAPANESE.getLanguage())) {
                TtsSettingsController.showVoiceChooserB(owner.activity, owner.flags, owner.controller, owner.settings, isDoNotShowAgain(), owner.locale);
            } else {
                TtsSettingsController.showVoiceChooserC(owner.activity, owner.flags, owner.controller, owner.settings, isDoNotShowAgain(), owner.locale);
            }
        } else {
            if (owner.controller != null) {
                owner.controller.updateDialogPosition();
            }
        }
    }

    @Override
    public void onPositive() {
        int flag;
        // Same rewrite as VoiceOptionDialog.handleYes: Turkish clears the bits its chooser lacks
        // and turns a cloud voice into 0x2000, and Japanese does the same for 0x100000 and
        // 0x80000. Example: Japanese flags 0x101000 become 0x3000.
        if(owner.locale.getLanguage().equals(AppUtils.turkishLocale.getLanguage())) {
            if((owner.flags & 0x10000) != 0) flag = (owner.flags & ~0x10000) | 0x2000;
            else if ((owner.flags & 0x40000) != 0) flag = (owner.flags & ~0x40000) | 0x2000;
            else if ((owner.flags & 0x100000) == 0) flag = owner.flags & 0xfff57fff;
            else flag = (owner.flags & ~0x100000) | 0x2000;
        } else if(owner.locale.getLanguage().equals(Locale.JAPANESE.getLanguage())) {
            if((owner.flags & 0x100000) != 0) flag = (owner.flags & ~0x100000) | 0x2000;
            else flag = owner.flags & 0xfff7ffff;
        } else flag = owner.flags;
        // position -1 sends applyVoiceSelection to its confirm branch, which rebuilds the start
        // dialog or the engine.
        TtsSettingsController.applyVoiceSelection(owner.activity, flag, -1, owner.controller, owner.settings, isDoNotShowAgain(), -1, owner.locale, -1);
    }

    VoiceOptionPrompt(DefaultTtsDialog owner, Activity activity,  CharSequence title, CharSequence description, CharSequence okButton, boolean showNegativeButton, boolean showNeutralButton, boolean initialChecked, CharSequence checkMsg, boolean checkState) {
        super(activity, title, description, okButton, showNegativeButton, showNeutralButton, initialChecked, checkMsg, checkState);
        this.owner = owner;
    }
}
