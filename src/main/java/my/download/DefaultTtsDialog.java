/*
 * Holds the split speech settings and shows the engine choice: the positive button switches to the
 * system TTS engine, the negative one leads to a voice prompt. onPositive clears bit 0x1000 in the
 * fourth field, saves it into MainActivity.speechInfo, opens the platform TTS settings and stops
 * speech. onNegative builds a VoiceOptionPrompt for the built-in voice or a VoiceOptionDialog for
 * a caching or cloud voice. Both prompt classes read settings, flags, controller and locale from
 * this object to reach the voice choosers in TtsSettingsController.
 */
package my.download;

import android.app.Activity;
import android.content.Intent;

import java.util.Locale;

import speech.CachingTtsEngine;
import speech.CloudTtsEngine;

class DefaultTtsDialog extends MessageDialog {
    final String[] settings;
    final int flags;
    final Activity activity;
    /**
     * Null when the dialog is opened from the engine notice; uses here are null-checked, and the
     * voice prompts pass it on to applyVoiceSelection, which branches on it.
     */
    final TtsSettingsController controller;
    final Locale locale;

    @Override
    public void onNegative() {
        // The voice prompt is built only when the inherited dismissed flag is set; otherwise the
        // controller's start dialog is shown again.
        if(dismissed) {
            String s = activity.getString(StringIds.defaulttts_desc2);
            int start = s.length();
            s += "\n  " + activity.getString(StringIds.currentvoice) + " ";
            int type = 0;
            // type 1 covers a caching voice (sortMode2 bit 256) or any of the six cloud voice
            // bits. type 0 is the built-in voice, labelled man when 0x2000 is set and woman
            // otherwise, both numbered 1.
            if ((MainActivity.sortMode2 & 256) != 0) {
                type = 1;
                s += CachingTtsEngine.describeVoice(activity, MainActivity.sortMode2);
            } else if ((flags & 0x10000) != 0 || (flags & 0x40000) != 0 || (flags & 0x100000) != 0 || (flags & 0x8000) != 0 || (flags & 0x20000) != 0 || (flags & 0x80000) != 0) {
                type = 1;
                s += CloudTtsEngine.voiceLabelFor(activity, flags);
            } else {
                s += (flags & 0x2000) != 0 ? activity.getString(StringIds.manvoice).replace("{0}", "1") : activity.getString(StringIds.womanvoice).replace("{0}", "1");
            }
            if(type == 0) {
                MessageDialog prompt = new VoiceOptionPrompt(this, activity, activity.getString(StringIds.defaulttts2) + " " + activity.getString(StringIds.setup), AppUtils.styleDescriptionRange(s, start, AppUtils.getAccentColor()), activity.getString(StringIds.ook), false, true, true, activity.getString(StringIds.voicechoice), false);
                // The box starts checked when bit 0x4000 is set, the same bit applyVoiceSelection
                // later writes from this box.
                prompt.setMessage(activity.getString(StringIds.onlywifi), (flags & 0x4000) != 0);
                prompt.showDialog();
            } else {
                ConfirmDialog dialog = new VoiceOptionDialog(this, activity, activity.getString(StringIds.defaulttts2) + " " + activity.getString(StringIds.setup), AppUtils.styleDescriptionRange(s, start, AppUtils.getAccentColor())
                        , activity.getString(StringIds.ook), activity.getString(StringIds.voicechoice), activity.getString(StringIds.setup), true, true);
                dialog.setShowAgainOption(activity.getString(StringIds.onlywifi), (flags & 0x4000) != 0);
                dialog.updateLayout();
            }
        } else {
            if (controller != null) {
                controller.updateDialogPosition();
            }
        }
    }

    @Override
    public void onPositive() {
        // Without 0x1000, shouldShowAd returns false for these flags. Example: 0x3004 becomes
        // 0x2004.
        settings[3] = String.valueOf(flags & ~0x1000);
        MainActivity.speechInfo = settings[0] + ":" + settings[1] + ":" + settings[2] + ":" + settings[3];
        MainActivity.saveSettings(activity);
        Intent intent = new Intent();
        intent.setAction("com.android.settings.TTS_SETTINGS");
        activity.startActivity(intent);
        // With a controller, the recycle view's engine is stopped first, otherwise the reader's
        // engine, and the start dialog closes. Without a controller, the host activity's own stop
        // method is used.
        if (controller != null) {
            if (TextRecycleViewActivity.sSpeechEngine != null) {
                TextRecycleViewActivity.sSpeechEngine.stop();
                TextRecycleViewActivity.sSpeechEngine.shutdown();
            } else if (ReaderView.ttsEngine != null) {
                ReaderView.ttsEngine.stop();
                ReaderView.ttsEngine.shutdown();
            }
            controller.dismissDialogs();
        } else {
            if(activity instanceof TextRecycleViewActivity) {
                TextRecycleViewActivity tmp = (TextRecycleViewActivity)activity;
                tmp.stopTtsPlayback();
            } else if(activity instanceof TextViewActivity) {
                ((TextViewActivity)activity).textView.stopTts();
            }
        }
    }

    DefaultTtsDialog(Activity activity, CharSequence title, CharSequence message, CharSequence okButton, CharSequence buttonNo
            , String[] langData, int flags, Activity context, TtsSettingsController mainDialog, Locale basicLocale) {
        super(activity, title, message, okButton, buttonNo);
        this.settings = langData;
        this.flags = flags;
        this.activity = context;
        this.controller = mainDialog;
        this.locale = basicLocale;
    }
}
