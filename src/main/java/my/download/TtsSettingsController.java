/*
 * Runs the speech start dialog and the prompts around it. The constructor builds MainDialog, which
 * inflates the views and reads MainActivity.speechInfo, then asks the host activity to load
 * languages. The ListLoadListener fills the selectors and calls setActionButtons(true). The action
 * button then goes through onActionClicked and applySelection, which persist speed, start index
 * and keep bits and then call startReading directly or after a notification prompt or the
 * key/reward prompt. Static helpers run the permission chain (notifications, phone state,
 * bluetooth connect), three voice choosers that rewrite flag bits through applyVoiceSelection, and
 * the reward ad wait. Shared state lives in MainActivity statics and in the two static engine
 * slots of the reader activities.
 */
package my.download;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Locale;

import speech.CachingTtsEngine;
import speech.CloudTtsEngine;
import speech.SimpleSpeechEngine;
import speech.SpeechEngine;
import my.dorvitra.BrowserUtils;

/**
 * Drives the text-to-speech start dialog for a TextViewActivity or, when isRecycle is set, a
 * TextRecycleViewActivity. Settings persist in MainActivity.speechInfo as
 * "speed:start:skip:flags". Most methods split that string and read all four fields, so a shorter
 * string makes them throw on the index.
 */
public class TtsSettingsController {

    /**
     * statusView is the label inside actionView. Until setActionButtons(true) runs, clicking
     * actionView only closes the dialogs.
     */
    TextView statusView;
    View actionView;
    Spinner startSpinner;
    TextView descText;
    Spinner langSpinner;
    TextView autoNextLabel;
    /**
     * Hidden by the constructor while languages load and shown again by setActionButtons(true).
     * Its click hides the main dialog and opens showSettingsMenu, whose outcomes show the dialog
     * again through updateDialogPosition.
     */
    View settingsView;
    Activity activity;
    Button startButton;
    /**
     * Keep-mode selector. Either the spinner or keepButton is visible, picked by useTextFields,
     * and its index 0 to 4 becomes keep bits 0, 2, 4, 8 or 0x10 in applySelection.
     */
    Spinner keepSpinner;
    /**
     * Assigned only when the full layout is inflated; the min layout never sets it, and every use
     * checks it for null.
     */
    View autoNextView;
    Button keepButton;
    /**
     * Below API 26 this asks AudioManager.isBluetoothA2dpOn. From API 26 on, it scans the output
     * devices and returns true on the first A2DP, BLE headset or BLE speaker, and false for an
     * empty list.
     */
    static boolean isBluetoothAudioOn(Context context) {
        AudioManager bt = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return bt.isBluetoothA2dpOn();
        } else {
            AudioDeviceInfo[] output = bt.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            if(output != null && output.length > 0) {
                for (AudioDeviceInfo device : output) {
                    int type = device.getType();
                    if (type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || type == AudioDeviceInfo.TYPE_BLE_HEADSET || type == AudioDeviceInfo.TYPE_BLE_SPEAKER)
                        return true;
                }
            }
        }
        return false;
    }
    /**
     * The constructor's displayMode, kept so replaceController can rebuild with the same mode. Odd
     * values turn on button mode (useTextFields) and values above 1 allow the auto-next button: 3
     * gives both, 2 gives only auto-next, and a negative odd value gives neither.
     */
    private int modeFlags;
    /**
     * Speed step from the first settings field, clamped to 0..76 by the four buttons. The label
     * shows (speedValue + 4) / 10, so 6 reads 1.0 and 76 reads 8.0.
     */
    private int speedValue;
    ViewGroup adBox;
    /**
     * Index of the chosen start item, saved as the second settings field. It is set by the spinner
     * listener or by indexOf on the button text, and reset to 0 when MainDialog opens fresh.
     */
    private int startIndex;
    String docKey;
    /**
     * Language names from the load listener. Size 0 means loading has not finished;
     * reopenWithSelection does nothing then, and MainDialog shows a placeholder instead.
     */
    private ArrayList languages = new ArrayList();
    Button langButton;
    /**
     * orientationLocked and inMultiWindow are set in MainDialog's constructor. They decide the
     * title height there and the size that updateDialogPosition passes.
     */
    boolean orientationLocked;
    boolean inMultiWindow;
    /**
     * Banner controller for adBox. startAd creates it lazily, and it is dropped on focus change,
     * on dismissal and by dismissDialogs, so a new one is fetched next time.
     */
    AdBannerController adController;
    boolean showAutoNext;
    /**
     * Page offsets offered as start items, shown one-based. MainDialog stores the array it is
     * given, and startReading reads from it in the recycle view.
     */
    private int[] startOffsets;
    boolean useTextFields;
    /**
     * Copies of the labels shown on the buttons, so button text can be turned back into an index
     * with indexOf; they are filled only in button mode.
     */
    private ArrayList startItems = new ArrayList();
    private ArrayList keepItems = new ArrayList();
    /**
     * The dialog being shown. reopenWithSelection and replaceController dismiss it before a new
     * one takes its place.
     */
    Dialog mainDialog;
    boolean isRecycle;
    /**
     * Picker list opened by the buttons in button mode. Each button dismisses the previous picker
     * before opening one, and dismissDialogs and the main dialog's dismiss listener close it too.
     */
    private Dialog pickerDialog;
    TextView speedLabel;
    View faqView;
    boolean freshOpen;
    /**
     * On API 31 and later, with optionFlags bit 0x200000 set and bluetooth audio output active, a
     * missing BLUETOOTH_CONNECT grant shows a dialog and returns false; its OK requests the
     * permission with code 1. Every other case returns true. The dialog does not block, so false
     * means only that the prompt was shown.
     */
    static boolean checkBluetoothPermission(Activity activity) {
        if (Build.VERSION.SDK_INT > 30) {
            int audio = MainActivity.optionFlags & 0x200000;
            if (audio != 0) {
                if (TtsSettingsController.isBluetoothAudioOn(activity)) {
                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        new MessageDialog(activity, activity.getString(StringIds.ttscall2), activity.getString(StringIds.ttscall_desc2)
                                , activity.getString(StringIds.ook), activity.getString(StringIds.igonore)) {
                            @Override
                            public void onPositive() {
                                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 1);
                            }
                        }.showDialog();
                        return false;
                    }
                }
            }
        }
        return true;
    }
    /**
     * True only for a non-null device whose class reports the AUDIO_VIDEO major class; a missing
     * class counts as false.
     */
    static boolean isTtsDevice(BluetoothDevice device) {
        if (device == null) return false;
        BluetoothClass clazz = device.getBluetoothClass();
        if(clazz == null) return false;
        int major = clazz.getMajorDeviceClass();
        return major == BluetoothClass.Device.Major.AUDIO_VIDEO;
    }
    static int pauseCause;
    /**
     * Shared slot that both notification dialogs fill just before requesting POST_NOTIFICATIONS
     * with code 50; each new request replaces the previous callback.
     */
    static Runnable permissionCallback;
    /**
     * Acts only while the main dialog is showing and languages are loaded. The new MainDialog
     * opens fresh with mode as its only start offset, so startIndex becomes 0 and the start list
     * holds that page plus the startpos5 item.
     */
    void reopenWithSelection(int mode) {
        if (mainDialog.isShowing()) {
            if (languages.size() > 0 ) {
                AppUtils.dismissQuietly(mainDialog);
                mainDialog = new MainDialog(true, new int[]{mode});
                updateDialogPosition();
            }
        }
    }
    /**
     * Restarts speech on the host activity; it serves as the reward callback after the key hint in
     * applySelection. refreshReaderAlt below does the same for the keep-mode 0 path.
     */
    private void refreshReader() {
        if (activity instanceof TextViewActivity) {
            ((TextViewActivity) activity).textView.startSpeech();
        } else if (activity instanceof TextRecycleViewActivity) {
            ((TextRecycleViewActivity) activity).startSpeaking();
        }
    }
    private void refreshReaderAlt() {
        if (activity instanceof TextViewActivity) {
            ((TextViewActivity) activity).textView.startSpeech();
        } else if (activity instanceof TextRecycleViewActivity) {
            ((TextRecycleViewActivity) activity).startSpeaking();
        }
    }

    /**
     * Runs runnable on the UI thread only when the reward timestamp is positive and no older than
     * duration ms. Zero and the negative state values used by the reward polling skip it. Example:
     * duration 1200999 with a reward 1000000 ms ago runs it.
     */
    private static void runIfRecent(Activity activity, long duration, Runnable runnable) {
        long reward = AdBannerController.getRewardTimestamp(activity);
        if(reward > 0) {
            if(System.currentTimeMillis() - reward <= duration) {
                activity.runOnUiThread(runnable);
            }
        }
    }
    /**
     * mode is the selected start label, compared by text with the startpos5 and startpos4 strings;
     * any other value, including null, means a numbered page. speechEngine, when given, is an
     * engine taken out of the static slot before a permission request, and it is put back only if
     * the slot is still empty.
     */
    final void startReading(Object mode, SpeechEngine speechEngine) {
        if (!this.isRecycle) {
            TextViewActivity textViewActivity = (TextViewActivity) this.activity;
            // When the activity's own check returns false, nothing is started and no state is
            // changed.
            if (!textViewActivity.checkSilentMode()) {
                return;
            }
            if(ReaderView.ttsEngine == null && speechEngine != null) {
                ReaderView.ttsEngine = speechEngine;
            }
            textViewActivity.ttsMode = true;
            textViewActivity.ttsPaused = false;
            // startpos5 first records the first visible page in lastSavedPage and zeroes
            // pendingPage. startpos5 and startpos4 call startSpeaking with false, and a numbered
            // page calls it with true.
            if (activity.getString(StringIds.startpos5).equals(mode)) {
                textViewActivity.lastSavedPage = textViewActivity.textView.getVisibleFirst();
                textViewActivity.pendingPage = 0;
                textViewActivity.textView.startSpeaking(false, null);
            } else if (activity.getString(StringIds.startpos4).equals(mode)) {
                textViewActivity.textView.startSpeaking(false, null);
            } else {
                textViewActivity.textView.startSpeaking(true, null);
            }
            textViewActivity.requestAudioFocus();
            textViewActivity.ttsState = null;
            // Bit 0x8000000 is set by the engine notice's own buttons, so once it is answered the
            // notice is skipped.
            if((MainActivity.stateFlags & 0x8000000) != 0) return;
            showSamsungTtsNotice(activity, ReaderView.ttsEngine);
        } else {
            TextRecycleViewActivity recycleViewActivity = (TextRecycleViewActivity) this.activity;
            if (!recycleViewActivity.checkDoNotDisturbPermission()) {
                return;
            }
            if(TextRecycleViewActivity.sSpeechEngine == null && speechEngine != null) {
                TextRecycleViewActivity.sSpeechEngine = speechEngine;
            }
            recycleViewActivity.isOptionsOpen = true;
            recycleViewActivity.autoPlay = true;
            recycleViewActivity.optionsBusy = false;
            if (activity.getString(StringIds.startpos5).equals(mode)) {
                // The recycle view passes -1 as the offset for startpos5 after storing the first
                // visible page, offsets[0] for startpos4, and otherwise the offset at startIndex.
                // Example: offsets {4, 9} with startIndex 1 start at 9, while an index of 2 or
                // more falls back to 4.
                recycleViewActivity.pendingStartOffset = recycleViewActivity.getFirstVisiblePage();
                recycleViewActivity.pendingEndOffset = 0;
                recycleViewActivity.startTtsFrom(false, -1, null);
            } else if (activity.getString(StringIds.startpos4).equals(mode)) {
                recycleViewActivity.startTtsFrom(false, startOffsets[0], null);
            } else {
                recycleViewActivity.startTtsFrom(true, startOffsets[startIndex < startOffsets.length ? startIndex : 0], null);
            }
            recycleViewActivity.acquireAudioControl();
            recycleViewActivity.bookmarkListener = null;
            if((MainActivity.stateFlags & 0x8000000) != 0) return;
            showSamsungTtsNotice(activity, TextRecycleViewActivity.sSpeechEngine);
        }
    }
    /**
     * Whether a reward ad is worth loading ahead: the country switch (fourth field of
     * MainActivity.adSettings, 0 when unset) is not negative, and the voice chosen in the fourth
     * field of ttsSettings would need a reward now.
     */
    static boolean isRewardAllowed(int country, Activity activity) {
        if (country < 0 || MainActivity.speechInfo == null) {
            return false;
        }
        String[] settings = MainActivity.speechInfo.split(":");
        // Fewer than four fields means no voice flags and so no reward.
        return settings.length > 3 && shouldShowAd(AppUtils.parseIntOr(settings[3], 0), activity);
    }

    // true when a key-less engine is chosen and no reward is active within the last 1200999 ms
    public static boolean shouldShowAd(int flags, Context context) {
        if ((flags & 0x1000) != 0) {
            // Caching voice branch: sortMode2 bit 0x100, with either no caching voices listed
            // under sharedPath or the caching key paused by bit 0x2000000.
            if ((MainActivity.sortMode2 & 0x100) != 0 && (CachingTtsEngine.parseVoiceList(MainActivity.sharedPath).size() == 0 || (flags & 0x2000000) != 0)) {
                long rewardTime = AdBannerController.getRewardTimestamp(context);
                // A timestamp of 0 or below counts as no reward, which covers the negative state
                // values.
                return rewardTime <= 0 || System.currentTimeMillis() - rewardTime > 1200999L;
            }
            // Cloud voice branch: any of the six cloud voice bits, with an empty cloud voice list
            // or bit 0x1000000 set. Flags without 0x1000 never reach either branch.
            if (((flags & 0x10000) != 0 || (flags & 0x40000) != 0 || (flags & 0x100000) != 0 || (flags & 0x8000) != 0
                    || (flags & 0x20000) != 0 || (flags & 0x80000) != 0)
                    && (CloudTtsEngine.parseVoices(MainActivity.sharedPath).size() == 0 || (flags & 0x1000000) != 0)) {
                long rewardTime = AdBannerController.getRewardTimestamp(context);
                return rewardTime <= 0 || System.currentTimeMillis() - rewardTime > 1200999L;
            }
        }
        return false;
    }
    /**
     * On API 33 and later with notifications off, this shows NotificationPermissionDialog carrying
     * isOk as its mode and returns false. Otherwise it runs the bluetooth check and returns true
     * whatever that check returns.
     */
    static boolean checkNotification(Activity activity, int isOk) {
        if (Build.VERSION.SDK_INT > 32) {
            NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            if (!manager.areNotificationsEnabled()) {
                new NotificationPermissionDialog(activity, activity.getString(StringIds.tts), activity.getString(StringIds.noti_desc)
                        , activity.getString(StringIds.ook), activity.getString(StringIds.cnl), activity, isOk).showDialog();
                return false;
            }
        }
        checkBluetoothPermission(activity);
        return true;
    }
    /**
     * A positive avoidDoze with READ_PHONE_STATE not granted shows a prompt. OK requests the
     * permission with code 1, and the negative path runs the bluetooth check only when dismissed
     * is set. applySelection passes the keep position here, so keep mode 0 goes straight to the
     * bluetooth check.
     */
    static void ensurePhonePermission(Activity activity, int avoidDoze, boolean attemptModify) {
        if (avoidDoze > 0 && ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            new MessageDialog(activity, activity.getString(StringIds.ttscall), activity.getString(StringIds.ttscall_desc)
                    , activity.getString(StringIds.ook), activity.getString(StringIds.igonore)) {
                @Override
                public void onPositive() {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
                }

                @Override
                public void onNegative() {
                    if(!dismissed) return;
                    checkBluetoothPermission(activity);
                }
            }.showDialog();
        } else {
            checkBluetoothPermission(activity);
        }
    }
    /**
     * Chooser that the voice prompts open for the Turkish locale. category is the preselected row:
     * 0 for 0x2000 or the cloud bits 0x10000, 0x40000 and 0x100000, 1 for the default voice, and 8
     * and above for a caching voice.
     */
    static void showVoiceChooserA(Activity activity, final int flags, TtsSettingsController dialogs, final String[] langData, final boolean showAgain, final Locale basicLocale) {

        int category;

        if ((flags & 0x2000) != 0 || (flags & 0x10000) != 0 || (flags & 0x40000) != 0 || (flags & 0x100000) != 0) {
            category = 0;
        } else if (((MainActivity.sortMode2 & 256) == 0)) {
            category = 1;
        } else {
            // For a caching voice, the first set sortMode2 bit from 9 to 22 adds (bit - 8) * 2,
            // and a clear bit 31 adds 1. Example: bits 256 and 1 << 10 with bit 31 set give 8 + 4
            // = 12; without bit 31 the result is 13. applyVoiceSelection maps row 12 back to bit
            // 10 with bit 31 set, so the round trip holds.
            category = 8;
            int i;
            for (i = 9; i < 23; i++)
                if ((MainActivity.sortMode2 & (1 << i)) != 0) {
                    category += (i - 8) * 2;
                    break;
                }
            if ((MainActivity.sortMode2 & 0x80000000) == 0) {
                category++;
            }
        }

        // Rows come in man/woman pairs numbered (i + 2) / 2. Rows 0 and 1 are voice 1, rows 2 to 7
        // are voices 2 to 4 marked unsupported, and rows 8 to 37 are voices 5 to 19 marked with
        // the popup-ads text. The loop adds one in its body, so i visits only even rows and fills
        // two at a time.
        final String[] voices = new String[38];
        for(int i=0; i < 38; i++) {
            if(i == 0) {
                voices[i] = activity.getString(StringIds.manvoice).replace("{0}", "1");
                voices[i+1] = activity.getString(StringIds.womanvoice).replace("{0}", "1");
            } else if(i > 1 && i < 8) {
                voices[i] = activity.getString(StringIds.manvoice).replace("{0}", String.valueOf((i+2)/2)) + "-" + activity.getString(StringIds.unsupports);
                voices[i+1] = activity.getString(StringIds.womanvoice).replace("{0}", String.valueOf((i+2)/2)) + "-" + activity.getString(StringIds.unsupports);
            } else {
                voices[i] = activity.getString(StringIds.manvoice).replace("{0}", String.valueOf((i+2)/2)) + "-" + activity.getString(StringIds.popupads);
                voices[i+1] = activity.getString(StringIds.womanvoice).replace("{0}", String.valueOf((i+2)/2)) + "-" + activity.getString(StringIds.popupads);
            }
            i++;
        }

        // flags >> 28 & 0xf parses as (flags >> 28) & 0xf, the volume kept in the top four bits;
        // applyVoiceSelection writes the dialog's volume back there.
        new VolumeDialog(activity, activity.getString(StringIds.voicechoice), voices, category, flags >> 28 & 0xf) {
            @Override
            public void onCancelled() {
                // Cancelling passes option -1, so for rows below 8 the current voice bits are
                // kept.
                applyVoiceSelection(activity, flags, selectedPosition, dialogs, langData, showAgain, -1, basicLocale, getVolume());
            }
            @Override
            public void onChosen() {
                // Rows 2 to 7 are refused with a toast, a 100 ms pause and a fresh chooser. A row
                // above 7 selects a caching voice, row 0 sets 0x2000, and row 1 sets no voice bit.
                if(selectedPosition > 1 && selectedPosition < 8) {
                    Toast.makeText(activity, StringIds.unsupports, Toast.LENGTH_SHORT).show();
                    AppUtils.sleepQuietly(100);
                    showVoiceChooserA(activity, flags, dialogs, langData, showAgain, basicLocale);
                } else {
                    applyVoiceSelection(activity, flags, selectedPosition, dialogs, langData, showAgain, selectedPosition == 0 ? 0x2000 : 0, basicLocale, getVolume());
                }
            }
        }.show();
    }
    /**
     * Chooser for the Japanese locale. Rows 2 to 5 map to the cloud bits 0x10000, 0x8000, 0x40000
     * and 0x20000, with the same pairs used for the preselected category and for the switch in
     * onChosen. 0x2000 and 0x100000 both preselect row 0, and rows 6 and 7 are marked unsupported
     * and refused.
     */
    static void showVoiceChooserB(Activity activity, final int flags, TtsSettingsController dialogs, final String[] langData, final boolean showAgain, final Locale basicLocale) {

        int category;

        if ((flags & 0x2000) != 0 || (flags & 0x100000) != 0) {
            category = 0;
        } else {
            category = 1;
            if((flags & 0x10000) != 0) {
                category = 2;
            } else if((flags & 0x40000) != 0) {
                category = 4;
            } else if((flags & 0x8000) != 0) {
                category = 3;
            } else if((flags & 0x20000) != 0) {
                category = 5;
            } else if (((MainActivity.sortMode2 & 256) != 0)) {
                category = 8;
                int i;
                for (i = 9; i < 23; i++)
                    if ((MainActivity.sortMode2 & (1 << i)) != 0) {
                        category += (i - 8) * 2;
                        break;
                    }
                if ((MainActivity.sortMode2 & 0x80000000) == 0) {
                    category++;
                }
            }

        }

        final String[] voices = new String[38];
        for(int i=0; i < 38; i++) {
            if(i == 0) {
                voices[i] = activity.getString(StringIds.manvoice).replace("{0}", "1");
                voices[i+1] = activity.getString(StringIds.womanvoice).replace("{0}", "1");
            } else if(i > 5 && i < 8) {
                voices[i] = activity.getString(StringIds.manvoice).replace("{0}", String.valueOf((i+2)/2)) + "-" + activity.getString(StringIds.unsupports);
                voices[i+1] = activity.getString(StringIds.womanvoice).replace("{0}", String.valueOf((i+2)/2)) + "-" + activity.getString(StringIds.unsupports);
            } else {
                voices[i] = activity.getString(StringIds.manvoice).replace("{0}", String.valueOf((i+2)/2)) + "-" + activity.getString(StringIds.popupads);
                voices[i+1] = activity.getString(StringIds.womanvoice).replace("{0}", String.valueOf((i+2)/2)) + "-" + activity.getString(StringIds.popupads);
            }
            i++;
        }

        new VolumeDialog(activity, activity.getString(StringIds.voicechoice), voices, category, flags >> 28 & 0xf) {
            @Override
            public void onCancelled() {
                applyVoiceSelection(activity, flags, selectedPosition, dialogs, langData, showAgain, -1, basicLocale, getVolume());
            }
            @Override
            public void onChosen() {
                if(selectedPosition > 5 && selectedPosition < 8) {
                    Toast.makeText(activity, StringIds.unsupports, Toast.LENGTH_SHORT).show();
                    AppUtils.sleepQuietly(100);
                    showVoiceChooserB(activity, flags, dialogs, langData, showAgain, basicLocale);
                } else {
                    int voice;
                    switch (selectedPosition) {
                        case 0:
                            voice = 0x2000;
                            break;
                        case 2:
                            voice = 0x10000;
                            break;
                        case 3:
                            voice = 0x8000;
                            break;
                        case 4:
                            voice = 0x40000;
                            break;
                        case 5:
                            voice = 0x20000;
                            break;
                        default:
                            voice = 0;
                            break;
                    }
                    applyVoiceSelection(activity, flags, selectedPosition, dialogs, langData, showAgain, voice, basicLocale, getVolume());
                }
            }
        }.show();
    }
    /**
     * Chooser for other locales. Every row from 0 to 37 is accepted: rows 2 to 7 map to the six
     * cloud bits and rows 8 and above to caching voices, with the same bit-to-row pairs for
     * preselection and for onChosen.
     */
    static void showVoiceChooserC(Activity activity, final int flags, TtsSettingsController dialogs, final String[] langData, final boolean showAgain, final Locale basicLocale) {

        int category;

        if ((flags & 0x2000) != 0) {
            category = 0;
        } else {
            category = 1;
            if((flags & 0x10000) != 0) {
                category = 2;
            } else if((flags & 0x40000) != 0) {
                category = 4;
            } else if((flags & 0x100000) != 0) {
                category = 6;
            } else if ((flags & 0x8000) != 0) {
                category = 3;
            } else if ((flags & 0x20000) != 0) {
                category = 5;
            } else if ((flags & 0x80000) != 0) {
                category = 7;
            } else if (((MainActivity.sortMode2 & 256) != 0)) {
                category = 8;
                int i;
                for (i = 9; i < 23; i++)
                    if ((MainActivity.sortMode2 & (1 << i)) != 0) {
                        category += (i - 8) * 2;
                        break;
                    }
                if ((MainActivity.sortMode2 & 0x80000000) == 0) {
                    ++category;
                }
            }

        }

        final CharSequence[] voices = new CharSequence[38];
        // Cloud rows (2 to 7) are shown in italics with the popup-ads suffix when no cloud voice
        // is listed under sharedPath, and caching rows (8 to 37) likewise when no caching voice is
        // listed.
        boolean magna2 = CloudTtsEngine.parseVoices(MainActivity.sharedPath).size() > 0;
        boolean category2 = CachingTtsEngine.parseVoiceList(MainActivity.sharedPath).size() > 0;

        for(int i=0; i < 38; i++) {
            if(i == 0) {
                voices[i] = activity.getString(StringIds.manvoice).replace("{0}", "1");
                voices[i+1] = activity.getString(StringIds.womanvoice).replace("{0}", "1");
            } else if(i > 0 && i < 8) {
                if(!magna2) {
                    voices[i] = AppUtils.italicText(activity.getString(StringIds.manvoice).replace("{0}", String.valueOf((i+2)/2)) + " - " + activity.getString(StringIds.popupads));
                    voices[i+1] = AppUtils.italicText(activity.getString(StringIds.womanvoice).replace("{0}", String.valueOf((i+2)/2)) + " - " + activity.getString(StringIds.popupads));
                } else {
                    voices[i] = activity.getString(StringIds.manvoice).replace("{0}", String.valueOf((i + 2) / 2));
                    voices[i + 1] = activity.getString(StringIds.womanvoice).replace("{0}", String.valueOf((i + 2) / 2));
                }
            } else {
                if(!category2) {
                    voices[i] = AppUtils.italicText(activity.getString(StringIds.manvoice).replace("{0}", String.valueOf((i+2)/2)) + " - " + activity.getString(StringIds.popupads));
                    voices[i+1] = AppUtils.italicText(activity.getString(StringIds.womanvoice).replace("{0}", String.valueOf((i+2)/2)) + " - " + activity.getString(StringIds.popupads));
                } else {
                    voices[i] = activity.getString(StringIds.manvoice).replace("{0}", String.valueOf((i + 2) / 2));
                    voices[i + 1] = activity.getString(StringIds.womanvoice).replace("{0}", String.valueOf((i + 2) / 2));
                }
            }
            i++;
        }

        new VolumeDialog(activity, activity.getString(StringIds.voicechoice), voices, category, flags >> 28 & 0xf) {
            @Override
            public void onCancelled() {
                applyVoiceSelection(activity, flags, selectedPosition, dialogs, langData, showAgain, -1, basicLocale, getVolume());
            }
            @Override
            public void onChosen() {
                int voice;
                switch (selectedPosition) {
                    case 0:
                        voice = 0x2000;
                        break;
                    case 2:
                        voice = 0x10000;
                        break;
                    case 3:
                        voice = 0x8000;
                        break;
                    case 4:
                        voice = 0x40000;
                        break;
                    case 5:
                        voice = 0x20000;
                        break;
                    case 6:
                        voice = 0x100000;
                        break;
                    case 7:
                        voice = 0x80000;
                        break;
                    default:
                        voice = 0;
                        break;
                }
                applyVoiceSelection(activity, flags, selectedPosition, dialogs, langData, showAgain, voice, basicLocale, getVolume());
            }
        }.show();
    }
    /**
     * Builds the new fourth settings field and sortMode2 and saves them. With dialogs present it
     * refreshes the start dialog; with dialogs null it stops reading and builds an engine.
     * position is the picked row, or -1 for the engine prompt's confirm. option is the voice bit
     * for rows below 8, or -1 to keep the current one. A volume below 0 leaves bits 28 to 31
     * alone.
     */
    static void applyVoiceSelection(Activity activity, int flags, int position, final TtsSettingsController dialogs, final String[] langData,
                                    final boolean showAgain, int option, final Locale basicLocale, int volume) {
        int newValue;
        if(position >= 0) {
            if(position < 8) {
                if(option >= 0) {
                    // ~0x1fa000 clears all seven voice bits (0x2000, 0x8000, 0x10000, 0x20000,
                    // 0x40000, 0x80000, 0x100000) before the new one is set. Example: flags
                    // 0x12000 with option 0x8000 give 0x9000. Keeping only the low four bits of
                    // sortMode2 turns off a caching voice.
                    newValue = flags & ~0x1fa000 | 0x1000 | option;
                    MainActivity.sortMode2 &= 15;
                } else {
                    newValue = flags | 0x1000;
                    MainActivity.sortMode2 &= 15;
                }

            } else {
                newValue = flags & ~0x1fa000 | 0x1000;
                // Rows 8 and up clear every voice bit and set sortMode2 bit 256 plus bit (position
                // - 8) / 2 + 8, with bit 31 for even rows. Example: row 13 sets bit 10 without bit
                // 31; row 8 sets only bit 8, which is 256 itself.
                MainActivity.sortMode2 = 256 | MainActivity.sortMode2 & 15 | (1 << ((position - 8)/2 + 8));
                if(position%2 == 0) MainActivity.sortMode2 |= 0x80000000;
            }

            // Bit 0x4000 is the inverse of showAgain. Example: 0x9000 with showAgain false becomes
            // 0xD000, and volume 3 then gives 0x3000D000 after the low 28 bits are kept.
            newValue = showAgain ? (newValue & ~0x4000) : (newValue | 0x4000);
            if(volume >= 0) newValue = newValue & 0xfffffff | volume << 28;
        } else {
            // The engine prompt path keeps the voice bits, sets 0x1000 and writes 0x4000 from
            // showAgain.
            newValue = flags | 0x1000;
            newValue = showAgain ? newValue & ~0x4000 : flags | 0x1000 | 0x4000;
        }
        // langData must hold at least three fields; the first three are copied unchanged.
        MainActivity.speechInfo = langData[0] + ":" + langData [1] + ":" + langData[2] + ":" + newValue;
        MainActivity.saveSettings(activity);
        // With a controller present, the text reader's reading stops and whichever static engine
        // exists is stopped and shut down before the dialog is rebuilt or the key notice appears.
        // The recycle view's engine is checked first.
        if (dialogs != null) {
            if (activity instanceof TextViewActivity) ((TextViewActivity) activity).textView.stopTts();
            if (TextRecycleViewActivity.sSpeechEngine != null) {
                TextRecycleViewActivity.sSpeechEngine.stop();
                TextRecycleViewActivity.sSpeechEngine.shutdown();
            } else if (ReaderView.ttsEngine != null) {
                ReaderView.ttsEngine.stop();
                ReaderView.ttsEngine.shutdown();
            }
            // Rows 2 and up, whether cloud or caching, get the key status notice. Rows 0 and 1 and
            // the -1 confirm rebuild the controller at once.
            if(position >= 2) {
                String s = activity.getString(StringIds.popupads_desc3);
                String mskey = activity.getString(StringIds.mskey);
                String ggkey = activity.getString(StringIds.ggkey);
                int start = s.length();
                s += "\n\n" + mskey + "\n  " + ggkey;
                // Each placeholder shows the key state of one engine: nokey when its voice list is
                // empty, keypaused when its pause bit is set (0x2000000 for caching, 0x1000000 for
                // cloud), and nkey otherwise.
                s = s.replace("{1}", activity.getString(CachingTtsEngine.parseVoiceList(MainActivity.sharedPath).size() > 0 ? ((flags & 0x2000000) != 0 ? StringIds.keypaused : StringIds.nkey) : StringIds.nokey));
                s = s.replace("{0}", activity.getString(CloudTtsEngine.parseVoices(MainActivity.sharedPath).size() > 0 ? ((flags & 0x1000000) != 0 ? StringIds.keypaused : StringIds.nkey) : StringIds.nokey));
                // When the new flags need no reward, the notice offers speaking (a fresh
                // controller) or key setup; the key activity opens only when dismissed is set,
                // after the dialogs close. When a reward is needed, the dialogs close first and
                // the notice offers key setup alone.
                if(!shouldShowAd(newValue, activity)) {
                    final String fs = s;
                    new MessageDialog(activity, activity.getString(StringIds.voicechoice), AppUtils.styleDescriptionRange(fs, start + 2, AppUtils.getAccentColor()), activity.getString(StringIds.tts), "KEY " + activity.getString(StringIds.setup)) {

                        @Override
                        public void onPositive() {
                            dialogs.replaceController();
                        }

                        @Override
                        public void onNegative() {
                            dialogs.dismissDialogs();
                            if(dismissed) {
                                Intent tmp = new Intent(activity, TTSKeyActivity.class);
                                tmp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                activity.startActivity(tmp);
                            }
                        }
                    }.showDialog();
                } else {
                    dialogs.dismissDialogs();
                    new MessageDialog(activity, activity.getString(StringIds.voicechoice), AppUtils.styleDescriptionRange(s, start + 2, AppUtils.getAccentColor()), "KEY " + activity.getString(StringIds.setup)) {
                        @Override
                        public void onPositive() {
                            Intent tmp = new Intent(activity, TTSKeyActivity.class);
                            tmp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            activity.startActivity(tmp);
                        }
                    }.showDialog();
                }
            } else {
                dialogs.replaceController();
            }
        } else {
            // Without a controller, the host activity's playback stops and a new engine is created
            // and given basicLocale. The engine class depends on sortMode2 bit 256 and on the
            // cloud bits of the incoming flags, while the engine itself receives newValue.
            if(activity instanceof TextRecycleViewActivity) {
                TextRecycleViewActivity tmp = (TextRecycleViewActivity)activity;
                tmp.stopTtsPlayback();
            } else if(activity instanceof TextViewActivity) {
                ((TextViewActivity)activity).textView.stopTts();
            }
            if((MainActivity.sortMode2 & 256) != 0) {
                CachingTtsEngine tts = new CachingTtsEngine(MainActivity.sortMode2, newValue, activity, MainActivity.sharedPath);
                tts.changeEngineLanguage(basicLocale);
            } else if(((flags & 0x10000) != 0) || ((flags & 0x40000) != 0) || ((flags & 0x100000) != 0) || ((flags & 0x8000) != 0) || ((flags & 0x20000) != 0) || ((flags & 0x80000) != 0)) {
                CloudTtsEngine tts = new CloudTtsEngine(newValue, activity, MainActivity.sharedPath);
                tts.changeEngineLanguage(basicLocale);
            } else {
                SimpleSpeechEngine tts = new SimpleSpeechEngine(newValue, activity);
                tts.selectEngineLanguage(basicLocale);
            }
        }
    }
    /**
     * Example: speedValue 16 shows (16 + 4) / 10 = 2.0 in the {0} slot.
     */
    private void updateSpeedLabel() {
        speedLabel.setText(activity.getString(StringIds.speed_suffix).replace("{0}", String.valueOf((speedValue + 4)/10f)));
    }
    /**
     * Reads the fourth field of MainActivity.speechInfo, so the string must have four fields. The
     * current-value line shows defaulttts2 when 0x1000 is set and defaulttts otherwise;
     * controllerInstance may be null and is stored in the dialog as it is.
     */
    static void showDefaultTtsDialog(Activity activity, TtsSettingsController controllerInstance, Locale language) {
        String s = activity.getString(StringIds.defaulttts_desc).replace("{0}", activity.getString(StringIds.ttsengines)) + "\n\n";
        String[] langData = MainActivity.speechInfo.split(":");
        int flags = AppUtils.parseIntOr(langData[3], 0);
        if((flags & 0x1000) != 0) {
            s += activity.getString(StringIds.currentvalue) + activity.getString(StringIds.defaulttts2);
        } else {
            s += activity.getString(StringIds.currentvalue) + activity.getString(StringIds.defaulttts);
        }
        String title = activity.getString(StringIds.ttsengines);
        String positive = activity.getString(StringIds.defaulttts);
        String negative = activity.getString(StringIds.defaulttts2);
        new DefaultTtsDialog(activity, title, AppUtils.styleDescription(s, AppUtils.getAccentColor()), positive, negative, langData, flags, activity, controllerInstance, language).showDialog();
    }
    /**
     * When loadRewardAd returns false, the ad is shown at once and runnable runs through
     * runIfRecent. Otherwise a waiting dialog is shown, and once it is visible a background task
     * polls the ad state.
     */
    public static void runAfterReward(Activity activity, Runnable runnable, long duration) {
        if(!AdBannerController.loadRewardAd(activity)) {
            AdBannerController.showRewardAd(activity, () -> runIfRecent(activity, duration, runnable));
            return;
        }
        AppUtils.showWaitingDialog(activity, new DialogInterface.OnShowListener() {
            private static void showRewardFailed(Activity activity) {
                Toast.makeText(activity, StringIds.rewardfail, Toast.LENGTH_SHORT).show();
            }
            private static void runIfRewarded(Activity activity, long duration, Runnable runnable) {
                long reward = AdBannerController.getRewardTimestamp(activity);
                if (AdBannerController.getRewardTimestamp(activity) > 0) {
                    if (System.currentTimeMillis() - reward <= duration) {
                        activity.runOnUiThread(runnable);
                    }
                }
            }
            private static void onRewardReady(DialogInterface di, Activity activity, long duration, Runnable runnable) {
                AppUtils.dismissQuietly(di);
                AdBannerController.showRewardAd(activity, () -> runIfRewarded(activity, duration, runnable));
            }
            // waits for the reward ad state: -2 loading, -3 ready, -4 failed
            private static void pollReward(Activity activity, DialogInterface di, long duration, Runnable runnable) {
                // After a one-second wait, at most 100 checks follow. A state stuck at -2 waits
                // about 11 seconds in all before the waiting dialog is dismissed. -4 leaves the
                // loop to that same dismissal after the toast, and -3 returns because
                // onRewardReady dismisses the dialog itself. Other values are rechecked at once
                // without sleeping.
                AppUtils.sleepQuietly(1000);
                for(int i = 0; i < 100; i++) {
                    long timestamp = AdBannerController.getRewardTimestamp(activity);
                    if(timestamp == -4) {
                        activity.runOnUiThread(() -> showRewardFailed(activity));
                        break;
                    } else if(timestamp == -2) {
                        AppUtils.sleepQuietly(100);
                    } else if(timestamp == -3) {
                        activity.runOnUiThread(() -> onRewardReady(di, activity, duration, runnable));
                        return;
                    }
                }
                AppUtils.dismissQuietly(di);
            }
            @Override
            public void onShow(DialogInterface dialog) {
                AppUtils.runInBackground(() -> pollReward(activity, dialog, duration, runnable), activity);
            }
        });
    }
    /**
     * Same restart as refreshReader, for callers that hold only an activity.
     */
    public static void resumeSpeaking(Activity activity) {
        if (activity instanceof TextViewActivity) {
            ((TextViewActivity) activity).textView.startSpeech();
        } else if (activity instanceof TextRecycleViewActivity) {
            ((TextRecycleViewActivity) activity).startSpeaking();
        }
    }
    /**
     * Remaining time is duration minus elapsed time. Below one minute it is shown as whole
     * seconds, otherwise as minutes plus two-digit seconds. Example: remaining 200999 ms gives 3
     * minutes and 20 seconds, and 65000 ms gives 1 minute and 05. Once the time has passed, the
     * negative value falls into the seconds case.
     */
    public static String formatRemaining(Context context, long startTime, long duration) {
        long remaining = duration - (System.currentTimeMillis() - startTime);
        if (remaining < 60000L) {
            return remaining / 1000L + context.getString(StringIds.sec);
        }
        long seconds = remaining % 60000L / 1000L;
        if (seconds < 10L) {
            return remaining / 60000L + context.getString(StringIds.minute) + "0" + seconds + context.getString(StringIds.sec);
        }
        return remaining / 60000L + context.getString(StringIds.minute) + seconds + context.getString(StringIds.sec);
    }
    /**
     * Receives the language names found by the host activity's loader.
     */
    interface ListLoadListener {
        void onLoaded(ArrayList voices);
    }
    /**
     * Inner dialog that reads and writes the outer controller's fields. Building it assigns
     * descText, settingsView, speedLabel, actionView, statusView, the selectors and faqView, which
     * the outer constructor uses right after.
     */
    class MainDialog extends AlertDialog {
        View contentView;
        public MainDialog(boolean openFresh, int[] startPositions) {
            super(TtsSettingsController.this.activity, AlertDialog.THEME_HOLO_DARK);
            setCancelable(true);
            setView(this.contentView = View.inflate(activity, LayoutIds.mydialog_layout, null));
            contentView.findViewById(ViewIds.titleDivider).setBackgroundColor(AppUtils.getBackgroundColor());
            TextView title = (TextView)contentView.findViewById(ViewIds.alertTitle);
            title.setTextColor(AppUtils.getOtherColor());
            title.setText(StringIds.tts);
            ViewGroup content = (ViewGroup)contentView.findViewById(ViewIds.customPanel);
            View main;
            // Multi-window mode uses the smaller layout, which leaves autoNextView unassigned.
            if((inMultiWindow = activity.isInMultiWindowMode())) {
                main = View.inflate(activity, LayoutIds.tts_dialog_min, null);
            } else {
                main = View.inflate(activity, LayoutIds.tts_dialog, null);
                autoNextView = main.findViewById(ViewIds.bg5);
            }
            descText = (TextView)main.findViewById(ViewIds.desc);
            content.addView(main);
            (settingsView = main.findViewById(ViewIds.bg6)).setVisibility(View.VISIBLE);
            settingsView.setBackgroundResource(AppUtils.getMainButtonAltRes());
            settingsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hide();
                    showSettingsMenu();
                }
            });
            speedLabel = (TextView)main.findViewById(ViewIds.lvl1);
            Resources dialogRes = activity.getResources();
            ImageButton tmp = (ImageButton)main.findViewById(ViewIds.plus);
            tmp.setImageDrawable(ClipboardUtils.plus3Drawable(dialogRes));
            // The four speed buttons step by 1 and by 10 and clamp to 0..76. The value is saved
            // only when applySelection or the start spinner writes the settings.
            tmp.setOnClickListener((view) -> {
                speedValue = Math.min(speedValue + 1, 76);
                updateSpeedLabel();
            });
            tmp = (ImageButton)main.findViewById(ViewIds.minus);
            tmp.setImageDrawable(ClipboardUtils.minus3Drawable(dialogRes));
            tmp.setOnClickListener((view) -> {
                speedValue = Math.max(speedValue - 1, 0);
                updateSpeedLabel();
            });
            tmp = (ImageButton)main.findViewById(ViewIds.plus2);
            tmp.setImageDrawable(ClipboardUtils.plus2Drawable(dialogRes));
            tmp.setOnClickListener((view) -> {
                speedValue = Math.min(speedValue + 10, 76);
                updateSpeedLabel();
            });
            tmp = (ImageButton)main.findViewById(ViewIds.minus2);
            tmp.setImageDrawable(ClipboardUtils.minus2Drawable(dialogRes));
            tmp.setOnClickListener((view) -> {
                speedValue = Math.max(speedValue - 10, 0);
                updateSpeedLabel();
            });
            actionView = main.findViewById(ViewIds.bg3);
            statusView = (TextView)main.findViewById(ViewIds.detail4);
            actionView.setBackgroundResource(AppUtils.getMainButtonRes());
            AppUtils.setTextColorAlt(statusView);
            statusView.setText(StringIds.initing);
            BrowserUtils.adjustTextScale16(statusView);
            // Until the language list loads, the action button only closes the dialogs;
            // setActionButtons(true) later replaces this listener.
            actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissDialogs();
                }
            });
            langSpinner = (Spinner)main.findViewById(ViewIds.lang);
            langButton = (Button)main.findViewById(ViewIds.lang2);
            langSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView parent, View view, int position, long id) {
                    // Ignored while languages is empty, so the placeholder entry never becomes
                    // MainActivity.lastLang.
                    if (languages.size() > 0) MainActivity.lastLang = position;
                }
                @Override
                public void onNothingSelected(AdapterView parent) {}
            });
            startSpinner = (Spinner)main.findViewById(ViewIds.startpos);
            startButton = (Button)main.findViewById(ViewIds.startpos2);
            faqView = main.findViewById(ViewIds.faq);
            if(openFresh) startIndex = 0;
            // TextViewView.counter starts at 0 here; the action button sets 1 and the auto-next
            // button sets 2 before onActionClicked.
            TextViewView.counter = 0;
            keepSpinner = (Spinner)main.findViewById(ViewIds.keep);
            keepButton = (Button)main.findViewById(ViewIds.keep2);
            int keepFlag = 0;
            // The highest keep bit wins: 16 gives item 4, 8 item 3, 4 item 2, 2 item 1, and none
            // item 0. Example: field 0x14 selects item 4. parseInt throws on a non-numeric field.
            String[] settings = MainActivity.speechInfo.split(":");
            if(settings.length > 3) {
                int flag = Integer.parseInt(settings[3]);
                if((flag & 16) != 0) keepFlag = 4;
                else if((flag & 8) != 0) keepFlag = 3;
                else if((flag & 4) != 0) keepFlag = 2;
                else if((flag & 2) != 0) keepFlag = 1;
            }
            autoNextLabel = (TextView)main.findViewById(ViewIds.detail5);
            BrowserUtils.adjustTextScale16(statusView);
            BrowserUtils.adjustTextScale16(autoNextLabel);
            TextView faq = (TextView)settingsView.findViewById(ViewIds.detail6);
            BrowserUtils.adjustTextScale6(faq);
            BrowserUtils.adjustTextScale6((TextView)main.findViewById(ViewIds.pos));
            AppUtils.setTextColorByTheme(faq);
            updateSpeedLabel();
            // A reopened dialog reuses the loaded list with lastLang clamped into range. A first
            // open shows a single placeholder until the listener runs.
            if(languages.size() > 0) {
                setActionButtons(true);
                if (MainActivity.lastLang < 0 || MainActivity.lastLang >= languages.size()) {
                    MainActivity.lastLang = 0;
                }
                setLanguageChoices((String[])languages.toArray(new String[languages.size()]), MainActivity.lastLang);
            } else {
                setLanguageChoices(new String[]{activity.getString(StringIds.initing)}, 0);
            }
            // startOffsets must be assigned before setStartItems below, which sizes the start list
            // from it.
            startOffsets = startPositions;
            if(useTextFields) {
                langSpinner.setVisibility(View.GONE);
                langButton.setVisibility(View.VISIBLE);
                startSpinner.setVisibility(View.GONE);
                startButton.setVisibility(View.VISIBLE);
                keepSpinner.setVisibility(View.GONE);
                keepButton.setVisibility(View.VISIBLE);
                if ((MainActivity.themeFlags & 0xff00) == 0x0100) {
                    langButton.setBackgroundResource(DrawableIds.q_dark2_w);
                    startButton.setBackgroundResource(DrawableIds.q_dark2_w);
                    keepButton.setBackgroundResource(DrawableIds.q_dark2_w);
                } else {
                    langButton.setBackgroundResource(DrawableIds.q_dark2);
                    startButton.setBackgroundResource(DrawableIds.q_dark2);
                    keepButton.setBackgroundResource(DrawableIds.q_dark2);
                }
            }
            // This dismiss listener stops the ad refresh in both modes and also closes any
            // open picker.
            setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (adController != null) {
                        adController.stopRefresh();
                        adController = null;
                    }
                    if (pickerDialog != null) {
                        AppUtils.dismissQuietly(pickerDialog);
                    }
                }
            });
            setStartItems(openFresh);
            setKeepItems(keepFlag);
            // The assignment runs before ||, so orientationLocked is refreshed even in
            // multi-window mode; either case fixes the title at 40 dp.
            if ((orientationLocked = BrowserUtils.isOrientationLocked(activity)) || inMultiWindow) {
                int height = AppUtils.dpToPx(activity, 40);
                ViewGroup.LayoutParams layoutParams = title.getLayoutParams();
                layoutParams.height = height;
                title.setLayoutParams(layoutParams);
            }
            // adMode 1 is the only mode that shows the ad box and the only one in which startAd
            // does anything.
            if(MainActivity.adMode == 1) {
                adBox = (ViewGroup) main.findViewById(ViewIds.adbox);
                adBox.setVisibility(View.VISIBLE);
            }
        }
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // mainDialog refers to this dialog here because onCreate runs when the dialog is
            // shown, after the field is assigned. In fullscreen mode 2 the window is made
            // non-focusable and copies the activity's system UI visibility.
            if (MainActivity.fullscreenMode == 2) {
                mainDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                mainDialog.getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
            }
        }
        /**
         * Each time focus returns, the old banner controller is dropped. A new one starts when
         * dirCount is at least 7 or the screen is not landscape; otherwise the ad box is hidden.
         */
        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            if (hasFocus) {
                actionView.requestFocus();
                if (adController != null) {
                    adController.stopRefresh();
                    adController = null;
                }
                if (MainActivity.dirCount >= 7 || activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                    startAd();
                } else if (adBox != null) {
                    adBox.setVisibility(View.GONE);
                }
            }
        }

    }
    /**
     * Reuses the existing controller or creates one for adBox, then flushes it; it does nothing
     * unless adMode is 1.
     */
    public void startAd() {
        if(MainActivity.adMode == 1) {
            if(adController == null) adController = AdBannerController.getInstance(activity, adBox, true);
            adController.flushPending();
        }
    }
    /**
     * Builds the dialog without showing it; callers show it with updateDialogPosition, as
     * replaceController does. speechInfo must be non-null with an integer first field, or this
     * throws.
     */
    public TtsSettingsController(Activity activity, String docKey, boolean freshDialog, int[] startPositions, int displayMode) {
        this.activity = activity;
        this.docKey = docKey;
        useTextFields = displayMode % 2 == 1;
        showAutoNext = displayMode > 1;
        modeFlags = displayMode;
        freshOpen = freshDialog;
        speedValue = Integer.parseInt(MainActivity.speechInfo.split(":")[0]);
        mainDialog = new MainDialog(freshDialog, startPositions);
        // faqView is assigned by the MainDialog constructor, so this must come after it.
        faqView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BrowserUtils.openUrl(activity, "https://faq.example/tts");
            }
        });
        // On an empty list or any error, the dialogs close and the TTS setup dialog appears.
        // Otherwise the action button goes live and the selectors fill, with lastLang clamped. In
        // both cases without an error, the names are then copied into languages.
        ListLoadListener toastOnCreateListener = new ListLoadListener() {
            @Override
            public void onLoaded(final ArrayList voices) {
                try{
                    synchronized (voices) {
                        if(voices.size() == 0) {
                            dismissDialogs();
                            BrowserUtils.showTtsSetupDialog(activity);
                        } else {
                            setActionButtons(true);
                            if (MainActivity.lastLang < 0 || MainActivity.lastLang >= voices.size()) {
                                MainActivity.lastLang = 0;
                            }
                            setLanguageChoices((String[]) voices.toArray(new String[voices.size()]), MainActivity.lastLang);
                        }
                        languages.clear();
                        languages.addAll(voices);
                    }
                } catch (Throwable e) {
                    dismissDialogs();
                    BrowserUtils.showTtsSetupDialog(activity);
                }
            }
        };

        // Auto-next and settings stay hidden while loading; setActionButtons(true) brings them
        // back.
        if(autoNextView != null) autoNextView.setVisibility(View.GONE);
        settingsView.setVisibility(View.GONE);
        // isRecycle is set only for a TextRecycleViewActivity and decides which engine slot and
        // activity type later methods use. For any other activity, no loading starts.
        if(activity instanceof TextViewActivity) {
            TextViewActivity text = (TextViewActivity)activity;
            if(text.hasEmbedFont()) showTtsHint(activity);
            text.textView.runChecked(activity, toastOnCreateListener, new Runnable() {
                @Override
                public void run() {
                    dismissDialogs();
                }
            });
        } else if(activity instanceof TextRecycleViewActivity) {
            isRecycle = true;
            TextRecycleViewActivity text = (TextRecycleViewActivity)activity;
            if(text.hasEmbedFont()) showTtsHint(activity);
            text.loadPages(activity, toastOnCreateListener, new Runnable() {
                @Override
                public void run() {
                    dismissDialogs();
                }
            });
        }
    }
    /**
     * Rebuilds with the constructor arguments kept in fields, then registers the new controller
     * with the activity (bookmarkListener for the recycle view, ttsState otherwise) and shows it.
     */
    void replaceController() {
        AppUtils.dismissQuietly(mainDialog);
        TtsSettingsController controller = new TtsSettingsController(activity, docKey, freshOpen, startOffsets, modeFlags);
        if (activity instanceof TextRecycleViewActivity) {
            ((TextRecycleViewActivity) activity).bookmarkListener = controller;
        } else {
            ((TextViewActivity) activity).ttsState = controller;
        }
        controller.updateDialogPosition();
    }
    /**
     * Replaces the description with the TTS hint plus a warning line in warn_text at 0.9 size.
     */
    void showTtsHint(Context context) {
        descText.setText(AppUtils.styleColonTextWithSize(context.getString(StringIds.tts_desc) + "\n:" + context.getString(StringIds.notsearch3), context.getResources().getColor(ColorResources.warn_text), 0.9f));
    }
    /**
     * Locked orientation outside multi-window passes 560 dp converted to pixels as the size; every
     * other case passes WRAP_CONTENT.
     */
    public void updateDialogPosition() {
        BrowserUtils.showSizedDialog(mainDialog, activity, (orientationLocked && !inMultiWindow) ? AppUtils.dpToPx(activity, 560) : WindowManager.LayoutParams.WRAP_CONTENT);
    }
    /**
     * The main dialog stays hidden while this menu is open. Cancelling and the option dialogs
     * bring it back through updateDialogPosition, except items 1 and 5, which close the dialogs.
     */
    void showSettingsMenu() {
        new ListDialog(activity, activity.getString(StringIds.tts) + " " + activity.getString(StringIds.settings), new String[] {
                activity.getString(StringIds.ttsengines), activity.getString(StringIds.moveplay),
                activity.getString(StringIds.skipspecial), activity.getString(StringIds.lockscreen),
                activity.getString(StringIds.noti_button), activity.getString(StringIds.textopt)
        }, -1) {
            @Override
            public void onChosen() {
                if(selectedPosition == 0) {
                    // In button mode the index comes from the button text. The chosen language
                    // name picks the locale that later decides which voice chooser opens, with
                    // English as the default.
                    int langPos = useTextFields ? languages.indexOf(langButton.getText().toString()) :langSpinner.getSelectedItemPosition();
                    String temp = (String)languages.get(langPos);
                    Locale basicLocale = temp.equals(activity.getString(StringIds.korean)) ? Locale.KOREAN :
                            temp.equals(activity.getString(StringIds.japanese)) ? Locale.JAPANESE :
                            temp.equals(activity.getString(StringIds.chinese3)) ? Locale.CHINESE :
                            temp.equals(activity.getString(StringIds.spanish)) ? AppUtils.spanishLocale :
                            temp.equals(activity.getString(StringIds.turkish)) ? AppUtils.turkishLocale : Locale.ENGLISH;
                    showDefaultTtsDialog(activity, TtsSettingsController.this, basicLocale);
                } else if(selectedPosition == 1) {
                    dismissDialogs();
                    if(!isRecycle) {
                        ((TextViewActivity) activity).toggleTtsView();
                    } else {
                        ((TextRecycleViewActivity)activity).updateTtsControls();
                    }
                } else if (selectedPosition == 2) {
                    // Third field: handleYes writes "0", shown as valuenotinclude; handleNo writes
                    // "1", shown as valueinclude; the detail choice writes "2", shown as
                    // questionmark. Any other stored value also reads as valuenotinclude.
                    String[] settings = MainActivity.speechInfo.split(":");
                    String msg = settings.length > 3 ? (settings[2].equals("2") ? activity.getString(StringIds.questionmark) : (settings[2].equals("1") ? activity.getString(StringIds.valueinclude) : activity.getString(StringIds.valuenotinclude))) : activity.getString(StringIds.valuenotinclude);
                    ConfirmDialog dialog = new ConfirmDialog(activity, activity.getString(StringIds.skipspecial), AppUtils.styleDescription(activity.getString(StringIds.skipspecial_desc) + "\n\n" + activity.getString(StringIds.currentvalue) + msg, AppUtils.getAccentColor())
                            , activity.getString(StringIds.ook), activity.getString(StringIds.noo), activity.getString(StringIds.questionmark)
                            , false, true) {
                        @Override
                        public void handleNo() {
                            String[] tmp = MainActivity.speechInfo.split(":");
                            tmp[2] = "1";
                            MainActivity.speechInfo = tmp[0] + ":" + tmp[1] + ":" + tmp[2] + ":" + tmp[3];
                            MainActivity.saveSettings(activity);
                            updateDialogPosition();
                        }
                        @Override
                        public void handleDismiss() {
                            if(detailSelected) {
                                String[] tmp = MainActivity.speechInfo.split(":");
                                tmp[2] = "2";
                                MainActivity.speechInfo = tmp[0] + ":" + tmp[1] + ":" + tmp[2] + ":" + tmp[3];
                                MainActivity.saveSettings(activity);
                            }
                            updateDialogPosition();
                        }
                        @Override
                        public void handleYes() {
                            String[] tmp = MainActivity.speechInfo.split(":");
                            tmp[2] = "0";
                            MainActivity.speechInfo = tmp[0] + ":" + tmp[1] + ":" + tmp[2] + ":" + tmp[3];
                            MainActivity.saveSettings(activity);
                            updateDialogPosition();
                        }
                    };
                    dialog.expandDetail();
                    dialog.updateLayout();
                } else if (selectedPosition == 3) {
                    // Lock-screen option in the fourth field: bit 1 for the first choice, 0x400
                    // for the second, and neither for notuseit. Bit 1 is tested first, so a field
                    // with both bits still reads as lockscreen2. These handlers edit the array
                    // split when the menu item was chosen.
                    String[] settings = MainActivity.speechInfo.split(":");
                    String msg = activity.getString(StringIds.notuseit);
                    if(settings.length > 3) {
                        if((Integer.parseInt(settings[3]) & 1) != 0) {
                            msg = activity.getString(StringIds.lockscreen2);
                        } else if((Integer.parseInt(settings[3]) & 0x400) != 0) {
                            msg = activity.getString(StringIds.lockscreen3);
                        }
                    }
                    ConfirmDialog dialog = new ConfirmDialog(activity, activity.getString(StringIds.lockscreen), AppUtils.styleDescription(activity.getString(StringIds.lockscreen_desc) + " " + activity.getString(isRecycle ? StringIds.scrollontts2 : StringIds.scrollontts) + "\n\n" + activity.getString(StringIds.currentvalue) + msg, AppUtils.getAccentColor())
                            , activity.getString(StringIds.lockscreen2), activity.getString(StringIds.lockscreen3), activity.getString(StringIds.notuseit)
                            , false, true) {
                        @Override
                        public void handleNo() {
                            String[] tmp = settings;
                            if (tmp.length > 3) {
                                tmp[3] = String.valueOf(Integer.parseInt(tmp[3]) & ~1 | 0x400);
                                MainActivity.speechInfo = settings[0] + ":" + settings[1] + ":" + settings[2] + ":" + settings[3];
                            } else {
                                MainActivity.speechInfo = settings[0] + ":" + settings[1] + ":" + settings[2] + ":" + 1024;
                            }
                            MainActivity.saveSettings(activity);
                            updateDialogPosition();
                        }
                        @Override
                        public void handleDismiss() {
                            if(detailSelected) {
                                String[] tmp = settings;
                                if (tmp.length > 3) {
                                    tmp[3] = String.valueOf(Integer.parseInt(tmp[3]) & ~0x401);
                                    MainActivity.speechInfo = settings[0] + ":" + settings[1] + ":" + settings[2] + ":" + tmp[3];
                                } else {
                                    MainActivity.speechInfo = settings[0] + ":" + settings[1] + ":" + settings[2] + ":0";
                                }
                                MainActivity.saveSettings(activity);
                            }
                            updateDialogPosition();
                        }
                        @Override
                        public void handleYes() {
                            String[] tmp = settings;
                            if (tmp.length > 3) {
                                tmp[3] = String.valueOf(Integer.parseInt(tmp[3]) | 1);
                                MainActivity.speechInfo = settings[0] + ":" + settings[1] + ":" + settings[2] + ":" + settings[3];
                            } else {
                                MainActivity.speechInfo = settings[0] + ":" + settings[1] + ":" + settings[2] + ":" + 1;
                            }
                            MainActivity.saveSettings(activity);
                            updateDialogPosition();
                        }
                    };
                    dialog.expandDetail();
                    dialog.updateLayout();
                } else if (selectedPosition == 4) {
                    // Bit 0x800 of the fourth field: OK sets it, and the negative path clears it
                    // only when dismissed is set.
                    new MessageDialog(activity, activity.getString(StringIds.noti_button), activity.getString(StringIds.noti_button_desc)
                            , activity.getString(StringIds.ook), activity.getString(StringIds.noo)) {
                        @Override
                        public void onPositive() {
                            String[] settings = MainActivity.speechInfo.split(":");
                            MainActivity.speechInfo = settings[0] + ":" + settings[1] + ":" + settings[2] + ":" + (Integer.parseInt(settings[3]) | 0x800);
                            MainActivity.saveSettings(activity);
                            updateDialogPosition();
                        }
                        @Override
                        public void onNegative() {
                            if(dismissed) {
                                String[] settings = MainActivity.speechInfo.split(":");
                                MainActivity.speechInfo = settings[0] + ":" + settings[1] + ":" + settings[2] + ":" + (Integer.parseInt(settings[3]) & ~0x800);
                                MainActivity.saveSettings(activity);
                            }
                            updateDialogPosition();
                        }
                    }.showDialog();
                } else if (selectedPosition == 5) {
                    // Opens the text options screen of PrefActivity through its popup extra after
                    // closing the dialogs.
                    dismissDialogs();
                    Intent tmp = new Intent(activity, PrefActivity.class);
                    tmp.putExtra("popup", "dorvitra_textopt");
                    tmp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    activity.startActivity(tmp);
                }
            }
            @Override
            public void onCancelled() {
                updateDialogPosition();
            }
        }.show();
    }
    /**
     * Explains that the chosen key-less voice needs a reward and shows both key states. OK runs
     * runAfterReward with the 1200999 ms window and closeMainDialog, which the callers use to
     * restart speech. The negative path opens the key activity when dismissed is set.
     */
    static void showKeyHintDialog(final int flags, final Activity activity,  final Runnable closeMainDialog) {
        String voiceName = (MainActivity.sortMode2 & 0x100) != 0 ? CachingTtsEngine.describeVoice(activity, MainActivity.sortMode2) : CloudTtsEngine.voiceLabelFor(activity, flags);
        String s = activity.getString(StringIds.popupads_desc10);
        // {0} in the description becomes the voice name before the key lines are appended, so the
        // later {0} replacement reaches only placeholders that the appended lines bring in.
        s = s.replace("{0}", voiceName);
        String mskey = activity.getString(StringIds.mskey);
        String ggkey = activity.getString(StringIds.ggkey);
        int start = s.length();
        s += "\n\n" + mskey + "\n  " + ggkey;
        s = s.replace("{1}", activity.getString(CachingTtsEngine.parseVoiceList(MainActivity.sharedPath).size() > 0 ? ((flags & 0x2000000) != 0 ? StringIds.keypaused : StringIds.nkey) : StringIds.nokey));
        s = s.replace("{0}", activity.getString(CloudTtsEngine.parseVoices(MainActivity.sharedPath).size() > 0 ? ((flags & 0x1000000) != 0 ? StringIds.keypaused : StringIds.nkey) : StringIds.nokey));
        final String fs = s;
        int length = start + 2;
        new MessageDialog(activity, activity.getString(StringIds.voicechoice), AppUtils.styleDescriptionRange(fs, length, AppUtils.getAccentColor()), activity.getString(StringIds.adstts), "KEY " + activity.getString(StringIds.setup)) {
            @Override
            public void onPositive() {
                runAfterReward(activity, closeMainDialog, 1200999L);

            }

            @Override
            public void onNegative() {
                if(dismissed) {
                    Intent tmp = new Intent(activity, TTSKeyActivity.class);
                    tmp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    activity.startActivity(tmp);
                }
            }
        }.showDialog();
    }
    // notice about the Samsung TTS engine on newer Android versions
    static void showSamsungTtsNotice(Activity activity, SpeechEngine engine) {
        // Runs only from API 34 on, with a non-null activity and an engine whose default engine
        // matches the package string in the check. API 34 gets ttsvoice_desc2; later versions get
        // ttsvoice_desc with defaulttts2 in its slot.
        int osVer = Build.VERSION.SDK_INT;
        if(osVer > 33 && activity != null && engine != null && "com.samsung.SMT".equals(engine.getDefaultEngine())) {
            String s = osVer == 34 ? activity.getString(StringIds.ttsvoice_desc2) : activity.getString(StringIds.ttsvoice_desc).replace("{0}", activity.getString(StringIds.defaulttts2));
            new MessageDialog(activity, activity.getString(StringIds.ttsvoice), AppUtils.styleHashText(s),
                    activity.getString(StringIds.ook), false, true, true, null, false) {
                @Override
                public void onNegative() {
                    // When isDoNotShowAgain() returns false, both buttons set 0x8000000, which
                    // startReading checks to skip this notice. OK then opens the engine dialog
                    // with no controller, so voice changes go through applyVoiceSelection's
                    // stop-and-rebuild path.
                    if (!isDoNotShowAgain()) {
                        MainActivity.stateFlags |= 0x8000000;
                        MainActivity.saveSettings(activity);
                    }
                }
                @Override
                public void onPositive() {
                    if (!isDoNotShowAgain()) {
                        MainActivity.stateFlags |= 0x8000000;
                        MainActivity.saveSettings(activity);
                    }
                    showDefaultTtsDialog(activity, null, AppUtils.getAppLocale());
                }
            }.showDialog();
        }
    }
    /**
     * Stops and drops the banner controller, then closes any picker and the main dialog; null
     * parts are skipped.
     */
    public void dismissDialogs() {
        if(adController != null) {
            adController.stopRefresh();
            adController = null;
        }
        if(pickerDialog != null) {
            AppUtils.dismissQuietly(pickerDialog);
        }
        AppUtils.dismissQuietly(mainDialog);
    }
    /**
     * position is the keep item 0 to 4. Saves lastLang, speed, start index and keep bits, then
     * starts reading unless a notification prompt or the key hint takes over. The notification
     * prompt carries value, the start label and position so it can start reading later.
     */
    void applySelection(int position) {
        int langPos = useTextFields ? languages.indexOf(langButton.getText().toString()) :langSpinner.getSelectedItemPosition();
        MainActivity.lastLang = langPos;
        String[] langData = MainActivity.speechInfo.split(":");
        // Clears keep bits 0x1e, then sets one. Example: field 0x3012 with position 2 gives 0x3000
        // | 4 = 0x3004. Fewer than four fields give 0 here, but langData[2] below still needs
        // three.
        int value = langData.length > 3 ? Integer.parseInt(langData[3]) & ~0x1e : 0;
        switch (position) {
            case 1 -> {
                value |= 2;
            }
            case 2 -> {
                value |= 4;
            }
            case 3 -> {
                value |= 8;
            }
            case 4 -> {
                value |= 0x10;
            }
        }

        Object startPos;
        // In button mode, startIndex is refreshed from the button text; spinner mode relies on the
        // spinner listener having set it.
        if(useTextFields) {
            startPos = startButton.getText().toString();
            startIndex = startItems.indexOf(startPos);
        } else {
            startPos = startSpinner.getSelectedItem();
        }
        // speed:start position:skip special:flags
        MainActivity.speechInfo = speedValue + ":" + startIndex + ":" + langData[2] + ":" + value;
        MainActivity.saveSettings(activity);
        if (position != 0) {
            // A keep mode above 0 on API 33 and later with notifications off hands over to
            // NotificationPromptDialog, which requests the permission and starts reading from its
            // callback.
            if(Build.VERSION.SDK_INT > 32) {
                NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                if (!manager.areNotificationsEnabled()) {
                    new NotificationPromptDialog(this ,activity, activity.getString(StringIds.tts), activity.getString(StringIds.noti_desc)
                            , activity.getString(StringIds.ook), activity.getString(StringIds.cnl), value, startPos, position).showDialog();
                    return;
                }
            }
            // A key-less voice that needs a reward shows the key hint; reading then starts only
            // through its reward runnable.
            if(shouldShowAd(value, activity)) {
                final TtsSettingsController dialogInstance = this;
                showKeyHintDialog(value, activity, () -> dialogInstance.refreshReader());
                return;
            }
            startReading(startPos, null);
            // The keep position goes to ensurePhonePermission, so any keep mode above 0 may ask
            // for phone state.
            ensurePhonePermission(activity, position, true);
        } else {
            if(shouldShowAd(value, activity)) {
                final TtsSettingsController dialogInstance = this;
                showKeyHintDialog(value, activity, () -> dialogInstance.refreshReaderAlt());
                return;
            }
            startReading(startPos, null);
            // Keep mode 0 skips the notification check and passes 0, so no phone-state prompt
            // appears.
            ensurePhonePermission(activity, 0, true);
        }
    }
    /**
     * Out-of-range selections fall back to 0; the dropdown layout follows the 0x100 theme byte.
     */
    void setLanguageItems(String[] languageItems, int selectionIndex) {
        ArrayAdapter adapter = new ArrayAdapter(langSpinner.getContext(), LayoutIds.simple_spinner,ViewIds.text1, languageItems);
        adapter.setDropDownViewResource(((MainActivity.themeFlags & 0xff00) == 256) ? LayoutIds.simple_spinner_dropdown_w : LayoutIds.simple_spinner_dropdown);
        langSpinner.setAdapter(adapter);
        langSpinner.setSelection((selectionIndex < 0 || selectionIndex >= languageItems.length) ? 0 : selectionIndex);
    }
    /**
     * Closes the main dialog first, then applies the keep item. In button mode an unmatched label
     * gives -1, which sets no keep bit but takes the position != 0 path.
     */
    void onActionClicked() {
        AppUtils.dismissQuietly(mainDialog);
        int mode = useTextFields ? keepItems.indexOf(keepButton.getText().toString()) :keepSpinner.getSelectedItemPosition();
        applySelection(mode);
    }
    /**
     * ready true wires the action and optional auto-next buttons and shows settings; false turns
     * the action button into a close button.
     */
    void setActionButtons(boolean ready) {
        if(ready) {
            statusView.setText(StringIds.execute);
            BrowserUtils.adjustTextScale16(statusView);

            actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TextViewView.counter = 1;
                    onActionClicked();
                }
            });

            settingsView.setVisibility(View.VISIBLE);
            // featureFlags & ~0xffff00 keeps bit 31, so the test passes only when that bit is
            // clear. The auto-next view must also exist and showAutoNext must be set.
            if(showAutoNext && (MainActivity.featureFlags & ~0xffff00) >= 0 && autoNextView != null) {
                autoNextView.setVisibility(View.VISIBLE);
                autoNextView.setBackgroundResource(AppUtils.getMainButtonRes());
                AppUtils.setTextColorAlt(autoNextLabel);
                autoNextLabel.setText(StringIds.autonext);
                BrowserUtils.adjustTextScale16(autoNextLabel);
                autoNextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TextViewView.counter = 2;
                        onActionClicked();
                    }
                });
            } else {
                if (autoNextView != null) autoNextView.setVisibility(View.GONE);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)settingsView.getLayoutParams();
                // Without auto-next, the settings view takes weight 2 to fill the row.
                layoutParams.weight = 2f;
                settingsView.setLayoutParams(layoutParams);
            }
        } else {
            statusView.setText(StringIds.closefile);
            BrowserUtils.adjustTextScale16(statusView);
            actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDialogs();
                }
            });
        }
    }
    /**
     * selectionIndex comes from the keep bits and reaches 4, so the keeptts array needs at least
     * five items.
     */
    void setKeepItems(int selectionIndex) {
        String[] keepItems = activity.getResources().getStringArray(ResourceIds.keeptts);
        if(useTextFields) {
            keepButton.setText(keepItems[selectionIndex]);
            this.keepItems.clear();
            for(String item : keepItems) this.keepItems.add(item);
            keepButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(pickerDialog != null) {
                        AppUtils.dismissQuietly(pickerDialog);
                    }
                    pickerDialog = BrowserUtils.showListDialog(activity, keepItems, keepButton);
                }
            });
        } else {
            ArrayAdapter adapter = new ArrayAdapter(keepSpinner.getContext(), LayoutIds.simple_spinner, ViewIds.text1, keepItems);
            adapter.setDropDownViewResource(((MainActivity.themeFlags & 0xff00) == 256) ? LayoutIds.simple_spinner_dropdown_w : LayoutIds.simple_spinner_dropdown);
            keepSpinner.setAdapter(adapter);
            keepSpinner.setSelection(selectionIndex);
        }
    }
    /**
     * Fresh dialogs list the pages plus startpos5; others add startpos4 before it. Example:
     * offsets {4, 9} give labels for pages 5 and 10, then startpos4 and startpos5, or pages 5 and
     * 10 then startpos5 when fresh.
     */
    void setStartItems(boolean showOnlyStartOptions) {
        String[] positionItems;
        if(!showOnlyStartOptions) {
            positionItems = new String[startOffsets.length + 2];
            for(int i=0; i < startOffsets.length; i++) positionItems[i] = activity.getString(StringIds.startpos3).replace("{0}", String.valueOf(startOffsets[i]+1));
            positionItems[startOffsets.length] = activity.getString(StringIds.startpos4);
            positionItems[startOffsets.length+1] = activity.getString(StringIds.startpos5);
        } else {
            positionItems = new String[startOffsets.length + 1];
            for(int i=0; i < startOffsets.length; i++) positionItems[i] = activity.getString(StringIds.startpos3).replace("{0}", String.valueOf(startOffsets[i]+1));
            positionItems[startOffsets.length] = activity.getString(StringIds.startpos5);
        }
        // The saved start index is clamped to the list, so a list shorter than before falls back
        // to item 0.
        int selectionIndex = (MainActivity.speechInfo != null ) ? Integer.parseInt(MainActivity.speechInfo.split(":")[1]) : 0;
        if(selectionIndex < 0 || selectionIndex >= positionItems.length) selectionIndex = 0;
        if(useTextFields) {
            this.startItems.clear();
            for(String item : positionItems) this.startItems.add(item);
            startButton.setText(positionItems[selectionIndex]);
            startButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(pickerDialog != null) {
                        AppUtils.dismissQuietly(pickerDialog);
                    }
                    pickerDialog = BrowserUtils.showListDialog(activity, positionItems, startButton);
                }
            });
        } else {
            ArrayAdapter adapter = new ArrayAdapter(startSpinner.getContext(), LayoutIds.simple_spinner, ViewIds.text1, positionItems);
            adapter.setDropDownViewResource(((MainActivity.themeFlags & 0xff00) == 256) ? LayoutIds.simple_spinner_dropdown_w : LayoutIds.simple_spinner_dropdown);
            startSpinner.setAdapter(adapter);
            startSpinner.setSelection(selectionIndex);
            // Every selection saves startIndex into the second field at once and fills in missing
            // fields: two or fewer fields get ":0:0", and three fields get ":0" for the flags.
            startSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView parent, View view, int position, long id) {
                    startIndex = position;
                    String[] tmp = MainActivity.speechInfo.split(":");
                    String value;
                    if(tmp.length > 3) {
                        value = (speedValue + ":" + startIndex + ":" + tmp[2] + ":" + tmp[3]);
                    } else if(tmp.length <= 2){
                        value = (speedValue + ":" + startIndex + ":0:0");
                    } else {
                        value = (speedValue + ":" + startIndex + ":" + tmp[2] + ":0");
                    }
                    MainActivity.speechInfo = value;
                    MainActivity.saveSettings(activity);
                }
                @Override
                public void onNothingSelected(AdapterView parent) {}
            });
        }
    }
    /**
     * Button mode indexes languageItems directly, so selectionIndex must already be in range;
     * callers clamp lastLang first.
     */
    void setLanguageChoices(String[] languageItems, int selectionIndex) {
        if(useTextFields) {
            langButton.setText(languageItems[selectionIndex]);
            langButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(pickerDialog != null) {
                        AppUtils.dismissQuietly(pickerDialog);
                    }
                    pickerDialog = BrowserUtils.showListDialog(activity, languageItems, langButton);
                }
            });
        } else {
            setLanguageItems(languageItems, selectionIndex);
        }
    }
}
