/*
 * Shows a dialog with a switch and two sliders for day and night brightness, previews each slider
 * value on the activity window as it moves, and writes the choice to MainActivity's static
 * settings when the bottom button is pressed. The constructor builds the inner dialog. That
 * dialog's own constructor finds the widgets, fills them from MainActivity.brightSet through
 * initViews, and sizes the title and button. show then displays it at a width chosen from the
 * orientation-lock and multi-window checks made there. Both classes share the outer fields, and an
 * ad banner is rebuilt each time the dialog window gains focus and stopped when it closes.
 */
package my.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import my.dorvitra.BrowserUtils;

/**
 * Dialog that sets a day and a night screen brightness. The result is stored in
 * MainActivity.brightSet as "flag,day,night", with flag 1 for on and 0 for off, and in
 * MainActivity.lastTab.
 */
public class BrightnessSettings {
    Activity activity;
    Display display;
    View bottomButton; 
    Dialog dialog;
    int type;
    boolean saved;
    /**
     * Looked up and made visible only when MainActivity.adMode is 1, which is the same condition
     * startAd checks before it uses this container.
     */
    ViewGroup adContainer;
    /**
     * Created by startAd and set back to null each time it is stopped, so the next startAd builds
     * a fresh one.
     */
    AdBannerController adBanner;
    boolean hasSavedBrightness;
    
    private void dismissDialog() {
        AppUtils.dismissQuietly(dialog);
    }

    CheckBox enableCheckBox;
    SeekBar daytimeSeekBar;
    TextView daytimeText;
    SeekBar nighttimeSeekBar;
    TextView nighttimeText;
    /**
     * isWide and isInMultiWindow are set in the dialog constructor and read again by show to pick
     * the dialog width.
     */
    boolean isWide;
    boolean isInMultiWindow;
    boolean nightMode;
    
    /**
     * Sets the brightness of the window passed in, which callers take from the activity rather
     * than the dialog, from a 0-100 slider value, and writes the label as the text followed by the
     * percentage. The 0.009 floor keeps a slider at 0 from giving exactly 0: progress 0 gives
     * 0.009, and progress 50 gives 0.5.
     */
    static void applyBrightness(Window window, TextView v, String s, int progress) {
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.screenBrightness = Math.max(0.009f, progress / 100f);
        window.setAttributes(lp);
        v.setText(s + " " + progress + "%");
    }
    
    /**
     * Fills the switch, sliders and labels from MainActivity.brightSet, then attaches the
     * listeners. It needs the widget fields to be set first, so the dialog constructor calls it
     * only after its findViewById lookups.
     */
    private void initViews() {
    
        String r1 = MainActivity.brightSet;
        // A non-null setting that does not start with "0," counts as on, and its day and night
        // values are used as they are: "1,70,30" puts 70 and 30 on the sliders.
        if (r1 != null && !r1.startsWith("0,")) {
            enableCheckBox.setChecked(true);
            String[] s = r1.split(",");
            daytimeSeekBar.setProgress(Integer.parseInt(s[1]));
            nighttimeSeekBar.setProgress(Integer.parseInt(s[2]));
            daytimeText.setText(activity.getString(StringIds.daytime_bright) + " " + daytimeSeekBar.getProgress() + "%");
            nighttimeText.setText(activity.getString(StringIds.nighttime_bright) + " " + nighttimeSeekBar.getProgress() + "%");
        } else {
            enableCheckBox.setChecked(false);
            daytimeSeekBar.setEnabled(false);
            nighttimeSeekBar.setEnabled(false);
            // When the setting is off, the day value written by save carries the 0x100 flag, so it
            // is masked with 0xff. For example, "0,316,40" gives 316 & 0xff = 60 for day and 40
            // for night.
            if (r1 != null) {
                String[] s = r1.split(",");
                daytimeSeekBar.setProgress(Integer.parseInt(s[1]) & 0xff);
                nighttimeSeekBar.setProgress(Integer.parseInt(s[2]));
            } else {
                daytimeSeekBar.setProgress(MainActivity.lastTab & 0xff);
                nighttimeSeekBar.setProgress(MainActivity.lastTab & 0xff);
            }
            // An off setting is shown as slanted labels without a percentage. The checkbox
            // listener below switches between this look and the upright labels that show the
            // value.
            daytimeText.getPaint().setTextSkewX(-0.25f);
            daytimeText.setText(activity.getString(StringIds.daytime_bright));
            nighttimeText.getPaint().setTextSkewX(-0.25f);
            nighttimeText.setText(activity.getString(StringIds.nighttime_bright));
        }
        // Toggling only unlocks or locks the sliders and relabels them; nothing is stored until
        // save runs.
        enableCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    daytimeSeekBar.setEnabled(true);
                    nighttimeSeekBar.setEnabled(true);
                    daytimeText.getPaint().setTextSkewX(0f);
                    daytimeText.setText(activity.getString(StringIds.daytime_bright)
                        + " " + daytimeSeekBar.getProgress() + "%");
                    nighttimeText.getPaint().setTextSkewX(0f);
                    nighttimeText.setText(activity.getString(StringIds.nighttime_bright)
                        + " " + nighttimeSeekBar.getProgress() + "%");
                } else {
                    daytimeSeekBar.setEnabled(false);
                    nighttimeSeekBar.setEnabled(false);
                    daytimeText.getPaint().setTextSkewX(-0.25f);
                    daytimeText.setText(activity.getString(StringIds.daytime_bright));
                    nighttimeText.getPaint().setTextSkewX(-0.25f);
                    nighttimeText.setText(activity.getString(StringIds.nighttime_bright));
                }
            }
        });
        
        // The slider listeners are attached only after the setProgress calls above, so filling the
        // sliders when the dialog opens neither changes the window brightness nor overwrites the
        // slanted off labels.
        final Window window = activity.getWindow();
        final String dayS = activity.getString(StringIds.daytime_bright);
        final String nightS = activity.getString(StringIds.nighttime_bright);
        // Each progress change previews the value on the activity window at once, whether or not
        // the change came from the user.
        daytimeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                applyBrightness(window, daytimeText, dayS, progress);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        nighttimeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                applyBrightness(window, nighttimeText, nightS, progress);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }
    
    /**
     * AlertDialog holding the shared title layout and the day/night panel. Its constructor stores
     * the widgets in the outer fields and runs before the outer constructor assigns dialog.
     */
    class BrightnessDialog extends AlertDialog {
        View v;

        public BrightnessDialog() {
            super(activity, THEME_HOLO_DARK);
            setCancelable(true);
            v = View.inflate(activity, LayoutIds.mydialog_layout, null);
            setView(v);
            v.findViewById(ViewIds.titleDivider).setBackgroundColor(AppUtils.getBackgroundColor());
            TextView alertTitle = (TextView)v.findViewById(ViewIds.alertTitle);
            alertTitle.setTextColor(AppUtils.getOtherColor());
            alertTitle.setText(StringIds.daynight);
            ViewGroup customPanel = (ViewGroup)v.findViewById(ViewIds.customPanel);
            View content = View.inflate(activity, LayoutIds.brightness_daynight, null);
            customPanel.addView(content);
            
            // These five lookups and bottomButton must come before initViews, which reads and
            // wires all of them.
            enableCheckBox = (CheckBox)content.findViewById(ViewIds.use);
            daytimeSeekBar = (SeekBar)content.findViewById(ViewIds.sb1);
            daytimeText = (TextView)content.findViewById(ViewIds.lvl1);
            nighttimeSeekBar = (SeekBar)content.findViewById(ViewIds.sb2);
            nighttimeText = (TextView)content.findViewById(ViewIds.lvl2);
            
            bottomButton = content.findViewById(ViewIds.bg3);
            bottomButton.setBackgroundResource(AppUtils.getMainButtonRes());
            TextView detail = (TextView)bottomButton.findViewById(ViewIds.detail3);
            AppUtils.setTextColorAlt(detail);
            // The button saves and then closes the dialog; cancelling the dialog closes it without
            // calling save.
            bottomButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    save();
                }
            });
            
            initViews();

            if (MainActivity.adMode == 1) {
                adContainer = (ViewGroup)content.findViewById(ViewIds.adbox);
                adContainer.setVisibility(View.VISIBLE);
            }
            
            // With a locked orientation or in multi-window mode, the title and the bottom button
            // both get a fixed height of 40dp.
            isWide = BrowserUtils.isOrientationLocked(activity);
            isInMultiWindow = activity.isInMultiWindowMode();
            if (isWide || isInMultiWindow) {
                int height = AppUtils.dpToPx(activity, 40.0f);
                ViewGroup.LayoutParams lp = alertTitle.getLayoutParams();
                lp.height = height;
                alertTitle.setLayoutParams(lp);
                lp = bottomButton.getLayoutParams();
                lp.height = height;
                bottomButton.setLayoutParams(lp);
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // fullscreenMode 2 hides the system bars. Here dialog is the outer field, assigned when the
            // constructor returned and before onCreate runs. The window is made non-focusable and
            // given the same system UI flags as the activity decor.
            nightMode = MainActivity.fullscreenMode == 2;
            if (nightMode) {
                dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                dialog.getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
            }
        }
        
        /**
         * Each time focus returns, the old banner is stopped and dropped before startAd runs, so
         * startAd builds a new banner for adContainer instead of reusing the stopped one.
         */
        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            if (hasFocus) {
                bottomButton.requestFocus();
                if (adBanner != null) {
                    adBanner.stopRefresh();
                    adBanner = null;
                }
                startAd();
            }
        }
    }

    /**
     * Acts only when adMode is 1, the only case in which adContainer was set. It creates the
     * banner if there is none, then calls flushPending on it.
     */
    public void startAd() {
        if (MainActivity.adMode == 1) {
            if (adBanner == null) adBanner = AdBannerController.getInstance(activity, adContainer, true);
            adBanner.flushPending();
        }
    }

    /**
     * Building the dialog here runs the BrightnessDialog constructor, which fills the widgets and
     * sets isWide and isInMultiWindow before show reads them.
     */
    public BrightnessSettings(Activity a, int type) {
        activity = a;
        this.type = type;
        hasSavedBrightness = MainActivity.brightSet != null;
        display = a.getWindowManager().getDefaultDisplay();
        dialog = new BrightnessDialog();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface di) {
                if (adBanner != null) {
                    adBanner.stopRefresh();
                    adBanner = null;
                }
                if (activity instanceof ImageViewActivity) {
                    ((ImageViewActivity) activity).showReadingModeDialog();
                } else if (activity instanceof ImageRecycleViewActivity) {
                    ((ImageRecycleViewActivity) activity).showRotationPromptFlow();
                } else if (activity instanceof TextViewActivity) {
                    ((TextViewActivity) activity).showBrightnessDialog();
                }
            }
        });
    }

    /**
     * Writes the slider values to MainActivity, persists them with saveSettings and closes the
     * dialog. For example, on with day 70 and night 30 gives lastTab 70 and brightSet "1,70,30".
     */
    public void save() {
        saved = true;
        if (enableCheckBox.isChecked()) {
            MainActivity.lastTab = daytimeSeekBar.getProgress();
            MainActivity.brightSet = "1," + MainActivity.lastTab + "," + nighttimeSeekBar.getProgress();
        } else {
            // bit 0x100 marks the day/night brightness as switched off
            MainActivity.lastTab = (daytimeSeekBar.getProgress() | 0x100);
            // Off with day 60 and night 40 gives lastTab 60 | 0x100 = 316 and brightSet
            // "0,316,40"; initViews removes the flag again with & 0xff.
            MainActivity.brightSet = "0," + MainActivity.lastTab + "," + nighttimeSeekBar.getProgress();
        }
        MainActivity.saveSettings(activity);
        dismissDialog();
    }
    
    /**
     * When the activity is finishing, the dialog is only dismissed quietly and nothing is shown. A
     * locked orientation outside multi-window mode gets a size of 560dp; otherwise -2 is passed,
     * which is the value Android uses for WRAP_CONTENT.
     */
    public void show() {
        if (activity.isFinishing()) {
            AppUtils.dismissQuietly(dialog);
            return;
        }
        if (isWide && !isInMultiWindow) {
            BrowserUtils.showSizedDialog(dialog, activity,
                AppUtils.dpToPx(activity, 560.0f));
        } else {
            BrowserUtils.showSizedDialog(dialog, activity, -2);
        }
    }
}
