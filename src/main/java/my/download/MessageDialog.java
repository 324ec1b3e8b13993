/*
 * Builds and runs a configurable message dialog with a title, a description, one or two buttons,
 * an optional checkbox and an optional ad banner, and exposes overridable hooks for the outcome.
 * Every public constructor funnels into the nine-argument one, which builds the inner
 * MessageAlertDialog. That inner constructor fills the outer view fields, so they are usable only
 * after it returns. Button clicks record a flag and dismiss; the single dismiss listener then
 * calls onPositive or onNegative, then onClosed, and releases the ad. showDialog sizes and shows
 * the window, and each focus gain restarts the banner through startAd.
 */
package my.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.TextView;
import my.dorvitra.BrowserUtils;

public class MessageDialog {
    View bgOne;
    private Activity activity;
    private CheckBox showAgain;
    /**
     * The inner MessageAlertDialog; every dismissal goes through it and its one dismiss listener.
     */
    Dialog dialog;
    /**
     * Set by the second button for subclasses; the dismiss listener does not read it, since only
     * adClicked picks the hook.
     */
    protected boolean dismissed;
    /**
     * Set only by the first button; when true at dismissal onPositive runs, otherwise onNegative,
     * including after back-key dismissal.
     */
    private boolean adClicked;
    TextView descView;
    /**
     * Captured while the inner dialog is built; together with multiWindowLarge it picks the wide
     * layout, the 560 dp height and the 40 dp row heights.
     */
    private boolean inMultiWindow;
    /**
     * When true, both key down and key up of the volume keys are swallowed.
     */
    private boolean keyLocked;
    private Display display;
    AdBannerController adHelper;
    private boolean multiWindowLarge;
    View bgTwo;
    TextView detailView;
    TextView yesView;
    private ViewGroup adContainer;

    public MessageDialog(Activity activity, CharSequence titleText, CharSequence desc) {
        this(activity, titleText, desc, null, false, true, false, null, false);
    }

    public MessageDialog(Activity activity, CharSequence titleText, CharSequence desc, CharSequence yesText) {
        this(activity, titleText, desc, yesText, false, true, false, null, false);
    }

    public MessageDialog(Activity activity, CharSequence titleText, CharSequence desc, boolean makeLink, boolean showNegative) {
        this(activity, titleText, desc, null, makeLink, showNegative, false, null, false);
    }

    public MessageDialog(Activity activity, CharSequence titleText, CharSequence desc, CharSequence yesText, CharSequence negText) {
        this(activity, titleText, desc, yesText, false, true, false, negText, false);
    }

    public MessageDialog(Activity activity, CharSequence titleText, CharSequence desc, CharSequence yesText, boolean makeLink, boolean showNegative) {
        this(activity, titleText, desc, yesText, makeLink, showNegative, false, null, false);
    }

    public MessageDialog(Activity activity, CharSequence titleText, CharSequence desc, CharSequence yesText, boolean makeLink, boolean showNegative, boolean showCheckBox, CharSequence negText, boolean keyLocked) {
        this.activity = activity;
        this.keyLocked = keyLocked;
        // The inner constructor assigns showAgain and the other views, so the checkbox can be
        // touched only after this line.
        this.dialog = new MessageAlertDialog(titleText, desc, yesText, makeLink, showNegative, negText);
        if (showCheckBox) {
            this.showAgain.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns true when the checkbox is unchecked and false when it is checked.
     */
    public boolean isDoNotShowAgain() {
        return !this.showAgain.isChecked();
    }

    /** Gives the checkbox its own text and starting state. */
    public void addCheckBox(String text, boolean checked) {
        this.showAgain.setText(text);
        this.showAgain.setChecked(checked);
    }

    public void onNegative() {
    }

    public void dismissDialog() {
        // Triggers the dismiss listener, which calls onNegative unless the first button was
        // pressed earlier.
        AppUtils.dismissQuietly(this.dialog);
    }

    public void onPositive() {
    }

    public void onNeutral() {
    }

    /**
     * Runs on every dismissal, after onPositive or onNegative.
     */
    public void onClosed() {
    }

    public void onBottomOneClick() {
        // The flag is set before dismissing because the dismiss listener reads it to choose
        // onPositive.
        this.adClicked = true;
        AppUtils.dismissQuietly(this.dialog);
    }

    public void onBottomTwoClick() {
        // Records the second button, then dismisses; adClicked stays false, so the listener runs
        // onNegative.
        this.dismissed = true;
        AppUtils.dismissQuietly(this.dialog);
    }

    public Dialog getDialog() {
        return this.dialog;
    }

    public void startBlinkAnimation() {
        this.descView.setTypeface(null, Typeface.BOLD);
        // themeFlags & 65280 keeps bits 8 to 15; the value 512 selects the default color, and any
        // other value selects the background color.
        if ((MainActivity.themeFlags & 65280) == 512) {
            this.descView.setTextColor(AppUtils.getDefaultColor());
        } else {
            this.descView.setTextColor(AppUtils.getBackgroundColor());
        }
        // Alpha goes from 0.2 to 1.0 over 400 ms after a 40 ms offset and reverses endlessly, so
        // the text pulses until its animation is cleared.
        AlphaAnimation fadeIn = new AlphaAnimation(0.2f, 1.0f);
        fadeIn.setDuration(400);
        fadeIn.setStartOffset(40);
        fadeIn.setRepeatMode(Animation.REVERSE);
        fadeIn.setRepeatCount(Animation.INFINITE);
        this.descView.startAnimation(fadeIn);
    }

    void applyButtonStyle(boolean flag, int theme) {
        // With flag set, both buttons get a drawable (mainbutton when theme is 256, q_grey
        // otherwise); without it, both get one solid color chosen by the same test.
        if (flag) {
            this.bgOne.setBackgroundResource(theme == 256 ? DrawableIds.mainbutton : DrawableIds.q_grey);
            this.bgTwo.setBackgroundResource(theme == 256 ? DrawableIds.mainbutton : DrawableIds.q_grey);
            return;
        }
        int color = theme == 256 ? -10461088 : -15724528;
        this.bgOne.setBackgroundColor(color);
        this.bgTwo.setBackgroundColor(color);
    }

    public void setMessage(String msg, boolean checked) {
        setMessageWithColor(msg, checked, false);
    }

    public void setMessageWithColor(String msg, boolean checked, boolean coloredBg) {
        this.showAgain.setText(msg);
        if (coloredBg) {
            // With coloredBg, a theme byte of 256 gets a fixed color; otherwise the low byte picks
            // a bookmark color, e.g. themeFlags 513 gives 512, not 256, so getBookmarkColor(1) is
            // used.
            if ((MainActivity.themeFlags & 65280) == 256) {
                this.showAgain.setTextColor(-16711423);
            } else {
                this.showAgain.setTextColor(AppUtils.getBookmarkColor(MainActivity.themeFlags & 255));
            }
        }
        this.showAgain.setChecked(checked);
    }

    public void showDialog() {
        // A finishing activity gets the dialog dismissed instead of shown, so no window is added
        // to an activity that is going away.
        if (this.activity.isFinishing()) {
            AppUtils.dismissQuietly(this.dialog);
            return;
        }
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // Only the wide layout outside multi-window gets a fixed 560 dp height; every other case
        // wraps its content.
        if (this.multiWindowLarge && !this.inMultiWindow) {
            height = AppUtils.dpToPx(this.activity, 560.0f);
        }
        BrowserUtils.showSizedDialog(this.dialog, this.activity, height);
    }

    public void setCheckBoxVisible(boolean visible) {
        this.showAgain.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * AlertDialog subclass that builds the whole view tree in its constructor and writes the found
     * views back into the outer MessageDialog fields.
     */
    class MessageAlertDialog extends AlertDialog {
        View rootView;

        MessageAlertDialog(CharSequence titleText, final CharSequence desc, final CharSequence yesText, final boolean makeLink, boolean showNegative, CharSequence negText) {
            super(MessageDialog.this.activity, 2);
            setCancelable(true);
            this.rootView = View.inflate(MessageDialog.this.activity, LayoutIds.mydialog_layout, null);
            setView(this.rootView);
            this.rootView.findViewById(ViewIds.titleDivider).setBackgroundColor(AppUtils.getBackgroundColor());
            TextView title = (TextView) this.rootView.findViewById(ViewIds.alertTitle);
            title.setTextColor(AppUtils.getOtherColor());
            ViewGroup customPanel = (ViewGroup) this.rootView.findViewById(ViewIds.customPanel);
            // Both flags are kept on the outer object because showDialog reads them later;
            // questionactivity4_w is inflated only when the first is true and the second false.
            MessageDialog.this.multiWindowLarge = BrowserUtils.isOrientationLocked(MessageDialog.this.activity);
            MessageDialog.this.inMultiWindow = MessageDialog.this.activity.isInMultiWindowMode();
            View custom = View.inflate(MessageDialog.this.activity, (!MessageDialog.this.multiWindowLarge || MessageDialog.this.inMultiWindow) ? LayoutIds.questionactivity4 : LayoutIds.questionactivity4_w, null);
            customPanel.addView(custom);
            MessageDialog.this.display = MessageDialog.this.activity.getWindowManager().getDefaultDisplay();
            MessageDialog.this.descView = (TextView) custom.findViewById(ViewIds.desc);
            MessageDialog.this.descView.setFocusable(false);
            // A null title hides the title view instead of leaving it empty.
            if (titleText != null) {
                title.setText(titleText);
            } else {
                title.setVisibility(View.GONE);
            }
            MessageDialog.this.showAgain = (CheckBox) custom.findViewById(ViewIds.showagain);
            BrowserUtils.adjustTextScale16(MessageDialog.this.showAgain);
            TextView descView = MessageDialog.this.descView;
            if (desc != null) {
                // With makeLink the description is parsed as HTML, so its anchors become clickable
                // spans.
                if (makeLink) {
                    descView.setText(BrowserUtils.fromHtml(desc.toString()));
                    MessageDialog.this.descView.setMovementMethod(LinkMovementMethod.getInstance());
                } else {
                    descView.setText(desc);
                }
                // lines that fit into 80% of the screen height minus the dialog chrome and the ad box
                int adHeight = MainActivity.adMode == 1 ? AppUtils.dpToPx(MessageDialog.this.activity, 50.0f) : 0;
                int layoutHeight = (int) ((MessageDialog.this.display.getHeight() * 0.8f) - ((float) AppUtils.dpToPx(MessageDialog.this.activity, 116.0f)) - adHeight);
                // Example: a 2000 px display at density 2 in ad mode 1 gives 1600 − 232 − 100 =
                // 1268 px, which at 36 px per line is 35 lines, capped at 20.
                MessageDialog.this.descView.setMaxLines(Math.min(20, layoutHeight / AppUtils.dpToPx(MessageDialog.this.activity, 18.0f)));
                // Also set for plain text, so capped text can scroll and any link spans still
                // respond to taps.
                MessageDialog.this.descView.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                descView.setVisibility(View.GONE);
            }
            MessageDialog.this.bgOne = custom.findViewById(ViewIds.bg3);
            MessageDialog.this.bgTwo = custom.findViewById(ViewIds.bg5);
            MessageDialog.this.yesView = (TextView) custom.findViewById(ViewIds.yes);
            if (yesText != null) {
                MessageDialog.this.yesView.setText(yesText);
            }
            // Without a negative button, bgTwo is hidden and detailView is never assigned.
            if (!showNegative) {
                MessageDialog.this.bgTwo.setVisibility(View.GONE);
            } else {
                MessageDialog.this.detailView = (TextView) custom.findViewById(ViewIds.detail5);
                // A custom negative label switches the button to the alternate background, a theme
                // text color and a larger dimension-based size; without one the stock label is
                // only themed.
                if (negText != null) {
                    MessageDialog.this.bgTwo.setBackgroundResource(AppUtils.getMainButtonAltRes());
                    MessageDialog.this.detailView.setText(negText);
                    AppUtils.setTextColorByTheme(MessageDialog.this.detailView);
                    MessageDialog.this.detailView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) MessageDialog.this.activity.getResources().getDimensionPixelSize(DimenResources.maru_big2_text_size));
                } else {
                    AppUtils.applyTextTheme(MessageDialog.this.detailView);
                }
            }
            MessageDialog.this.bgOne.setBackgroundResource(AppUtils.getMainButtonRes());
            AppUtils.setTextColorAlt(MessageDialog.this.yesView);
            // Clicks go through the overridable onBottomOneClick and onBottomTwoClick, so
            // subclasses can change what each button does.
            MessageDialog.this.bgOne.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MessageDialog.this.onBottomOneClick();
                }
            });
            MessageDialog.this.bgTwo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MessageDialog.this.onBottomTwoClick();
                }
            });
            // adContainer is looked up only in ad mode 1, the same condition startAd checks before
            // using it.
            if (MainActivity.adMode == 1) {
                MessageDialog.this.adContainer = (ViewGroup) custom.findViewById(ViewIds.adbox);
                MessageDialog.this.adContainer.setVisibility(View.VISIBLE);
            }
            BrowserUtils.adjustTextScale16(MessageDialog.this.yesView);
            BrowserUtils.adjustTextScale16(MessageDialog.this.detailView);
            // Installed once here, so back-key and both button dismissals all end in this
            // listener, which runs onPositive or onNegative, then onClosed, then stops the banner.
            setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    if (MessageDialog.this.adClicked) {
                        MessageDialog.this.onPositive();
                    } else {
                        MessageDialog.this.onNegative();
                    }
                    MessageDialog.this.onClosed();
                    if (MessageDialog.this.adHelper != null) {
                        MessageDialog.this.adHelper.stopRefresh();
                        MessageDialog.this.adHelper = null;
                    }
                }
            });
            // In multi-window or the wide case, the title and both buttons are forced to a height
            // of 40 dp.
            if (MessageDialog.this.multiWindowLarge || MessageDialog.this.inMultiWindow) {
                int height40dp = AppUtils.dpToPx(MessageDialog.this.activity, 40.0f);
                ViewGroup.LayoutParams layoutParams = title.getLayoutParams();
                layoutParams.height = height40dp;
                title.setLayoutParams(layoutParams);
                ViewGroup.LayoutParams layoutParams2 = MessageDialog.this.bgOne.getLayoutParams();
                layoutParams2.height = height40dp;
                MessageDialog.this.bgOne.setLayoutParams(layoutParams2);
                ViewGroup.LayoutParams layoutParams3 = MessageDialog.this.bgTwo.getLayoutParams();
                layoutParams3.height = height40dp;
                MessageDialog.this.bgTwo.setLayoutParams(layoutParams3);
            }
        }

        @Override
        public void onCreate(Bundle bundle) {
            super.onCreate(bundle);
            // In fullscreen mode 2 the dialog window is made non-focusable and copies the
            // activity's system UI visibility flags, so its decor carries the same bar state as
            // the activity.
            if (MainActivity.fullscreenMode == 2) {
                MessageDialog.this.dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                MessageDialog.this.dialog.getWindow().getDecorView().setSystemUiVisibility(MessageDialog.this.activity.getWindow().getDecorView().getSystemUiVisibility());
            }
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            // With keyLocked, volume keys are consumed on key down and on key up, so neither event
            // reaches the default handling.
            if (MessageDialog.this.keyLocked && (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
                return true;
            }
            // Back dismisses directly; the dismiss listener then calls onNegative unless the first
            // button was already pressed.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                AppUtils.dismissQuietly(this);
                return true;
            }
            return super.onKeyDown(keyCode, event);
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            if (MessageDialog.this.keyLocked && (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
                return true;
            }
            return super.onKeyUp(keyCode, event);
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            // Every focus gain moves focus to the first button, then stops and nulls the current
            // banner, so startAd always builds a fresh controller.
            if (hasFocus) {
                MessageDialog.this.bgOne.requestFocus();
                if (MessageDialog.this.adHelper != null) {
                    MessageDialog.this.adHelper.stopRefresh();
                    MessageDialog.this.adHelper = null;
                }
                MessageDialog.this.startAd();
            }
        }
    }

    /**
     * Creates a controller only when none exists, then flushes pending work; with any ad mode
     * other than 1 nothing happens and adHelper stays null.
     */
    public void startAd() {
        if (MainActivity.adMode == 1) {
            if (this.adHelper == null) {
                this.adHelper = AdBannerController.getInstance(this.activity, this.adContainer, true);
            }
            this.adHelper.flushPending();
        }
    }
}
