/*
 * Builds and drives a dark-themed name-entry dialog whose subclass receives the typed name through
 * onNameConfirmed. The constructor first creates the inner ContentDialog, which inflates the
 * layout and stores its views in the outer fields. Only after that does it wire the detail text,
 * the create-folder checkbox and the text watcher onto those views. Pressing the yes panel sets
 * confirmed and, when a name is required, runs it through validateName; the dismiss listener later
 * calls onCancelled only if confirmed is still false. Each window focus gain refocuses the text
 * field and restarts the ad banner, and dismissal stops it.
 */
package my.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import my.dorvitra.BrowserUtils;

public abstract class NameInputDialog {
    /**
     * Characters rejected in a name. The folder variant on the next line omits '/', so
     * validateName accepts "a/b" as a folder name but rejects it otherwise.
     */
    final char[] invalidChars = { '|', '\\', '?', '*', '<', '"', ':', '>', '/' };
    final char[] invalidCharsNoSlash = { '|', '\\', '?', '*', '<', '"', ':', '>' };
    private Activity activity;
    /**
     * Set by the yes panel and cleared by resizeDialog. The dismiss listener reads it to decide
     * whether onCancelled runs.
     */
    protected boolean confirmed;
    Dialog dialog;
    String initialName;
    private Display display;
    private EditText nameEdit;
    private CheckBox setNameCheck;
    private ViewGroup adContainer;
    /**
     * Created in startAd. It is stopped and dropped on dismissal and before each restart on window
     * focus gain.
     */
    AdBannerController adBanner;
    private TextView yesView, detailView, warnView, descView;
    private View yesPanel, detailPanel, textBoxPanel;
    /**
     * Filled in the ContentDialog constructor from BrowserUtils.isOrientationLocked. Together with
     * inMultiWindow it selects the wide layout, the 560 dp width and whether a hidden warning
     * keeps its space.
     */
    protected boolean isTablet;
    protected boolean inMultiWindow;
    protected boolean detailRequested;

    void hideDialog() {
        dialog.hide();
    }

    /**
     * Clears confirmed before showing, so a later dismissal counts as a cancel unless yes is
     * pressed again. The window is 560 dp wide only when isTablet is true and not in multi-window
     * mode; otherwise it wraps its content.
     */
    public void resizeDialog() {
        confirmed = false;
        BrowserUtils.showSizedDialog(dialog, activity, (isTablet && !inMultiWindow) ? AppUtils.dpToPx(activity, 560) : ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void onCancelled() {
    }

    /**
     * Returns the text only if it passes three checks, in order: not blank, no character below 33
     * at either end, and none of the forbidden characters. Any failure sets the warning text and
     * returns null.
     */
    String validateName(boolean isFolder) {
        String name = nameEdit.getText().toString();
        if (AppUtils.trimmedLength(name) != 0) {
            _fail: {
                // Values below 33 are space and control characters. So " abc" and "abc " fail
                // here, while "a b" passes because only the ends are checked.
                if (name.charAt(0) >= 33 && name.charAt(name.length() - 1) >= 33) {
                    char[] arr = isFolder ? invalidCharsNoSlash : invalidChars;
                    int len = arr.length;
                    // The first forbidden character found breaks out of the labelled block to the
                    // shared failure path below.
                    for (int i = 0; i < len; i++) if (name.indexOf(arr[i]) >= 0) break _fail;
                    return name;
                }
            }
        }
        // Every failure path reaches here, so the caller only has to check for null.
        warnView.setText(StringIds.invalidfolder);
        return null;
    }

    public void dismissDialog() {
        AppUtils.dismissQuietly(dialog);
    }

    /**
     * Receives the validated name, or null when a file name was not requested. warnTextView lets
     * the subclass report its own error in the same slot that validateName uses.
     */
    abstract public void onNameConfirmed(String name, TextView warnTextView);

    /**
     * An inner class, so its constructor can assign the outer view fields. Those fields stay null
     * until it has run.
     */
    class ContentDialog extends AlertDialog {
        View contentView;

        ContentDialog(String title, CharSequence desc, boolean isFolder) {
            super(activity, THEME_HOLO_DARK);
            setCancelable(true);
            setView((contentView = View.inflate(activity, R.layout.mydialog_layout, null)));
            contentView.findViewById(R.id.titleDivider).setBackgroundColor(AppUtils.getBackgroundColor());
            TextView ttl = contentView.findViewById(R.id.alertTitle);
            ttl.setTextColor(AppUtils.getOtherColor());
            ViewGroup vp = contentView.findViewById(R.id.customPanel);
            // These flags must be set before the layout choice on the next lines. The outer
            // constructor and resizeDialog also read them later.
            isTablet = BrowserUtils.isOrientationLocked(activity);
            inMultiWindow = activity.isInMultiWindowMode();
            View v = View.inflate(activity, (isTablet && !inMultiWindow) ? R.layout.renamedialog_w : R.layout.renamedialog, null);
            vp.addView(v);
            display = activity.getWindowManager().getDefaultDisplay();
            //
            descView = v.findViewById(R.id.desc);
            descView.setFocusable(false); //////requestFocus 가 먹히게
            nameEdit = v.findViewById(R.id.newname);
            warnView = v.findViewById(R.id.warntext);
            setNameCheck = v.findViewById(R.id.setname);
            textBoxPanel = v.findViewById(R.id.txtbox);
            textBoxPanel.setVisibility(View.GONE);
            //
            if (title != null) ttl.setText(title);
            else ttl.setVisibility(View.GONE);
            descView.setText(desc);
            // Places the cursor after the prefilled name. An out-of-range index during
            // setSelection is ignored, leaving the default cursor position.
            if (initialName != null) {
                nameEdit.setText(initialName);
                try {
                    nameEdit.setSelection(initialName.length());
                } catch (IndexOutOfBoundsException ignored) {
                }
            }
            // For a file the name is optional: the checkbox appears, and the text box stays hidden
            // until the checkbox is checked.
            if (!isFolder) {
                setNameCheck.setVisibility(View.VISIBLE);
                setNameCheck.setText(StringIds.createfolder);
            }
            nameEdit.setHint(activity.getString(StringIds.newname3));
            BrowserUtils.shrinkHintText(nameEdit);
            boolean landscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            //
            int buttonBoxHeight = 0;
            if (MainActivity.adMode == 1 && !landscape) buttonBoxHeight = AppUtils.dpToPx(activity, 50);
            // Fits the description into 80% of the screen height after fixed chrome. If dpToPx
            // gives 116 and 18 pixels, a 1920-pixel display in portrait without ads gets (1536 -
            // 116) / 18 = 78 lines, which the next line caps at 20.
            int maxLines = ((int) (display.getHeight() * 0.8f - AppUtils.dpToPx(activity, 116) - buttonBoxHeight)) / AppUtils.dpToPx(activity, 18);
            descView.setMaxLines(Math.min(20, maxLines));
            // LinkMovementMethod makes links inside the description respond to taps.
            descView.setMovementMethod(LinkMovementMethod.getInstance());
            //
            yesPanel = v.findViewById(R.id.bg3);
            detailPanel = v.findViewById(R.id.bg5);
            yesView = yesPanel.findViewById(R.id.yes);
            detailView = detailPanel.findViewById(R.id.detail5);
            //
            yesPanel.setBackgroundResource(AppUtils.getMainButtonRes());
            AppUtils.setTextColorAlt(yesView);
            AppUtils.applyTextTheme(detailView);
            yesPanel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    confirmed = true;
                    // A name is validated only for folders or when the checkbox is ticked. An
                    // invalid name calls nothing further, so the dialog stays open with the
                    // warning shown.
                    if (setNameCheck.isChecked() || isFolder) {
                        String name = validateName(isFolder);
                        if (name != null) onNameConfirmed(name, warnView);
                    } else onNameConfirmed(null, warnView);
                }
            });
            detailPanel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    detailRequested = true;
                    // Dismisses without setting confirmed, so onCancelled also runs unless yes was
                    // pressed earlier.
                    dismissDialog();
                }
            });
            //////
            if (MainActivity.adMode == 1 && !landscape) {
                adContainer = v.findViewById(R.id.adbox);
                adContainer.setVisibility(View.VISIBLE);
            }
            BrowserUtils.adjustTextScale16(yesView);
            BrowserUtils.adjustTextScale16(detailView);
            setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    // Back, detail and any other dismissal reach this listener. Stopping the
                    // banner here keeps it from refreshing after the dialog is gone.
                    if (!confirmed) onCancelled();
                    if (adBanner != null) {
                        adBanner.stopRefresh();
                        adBanner = null;
                    }
                }
            });
            // Wide screens and multi-window mode shrink the title and both button rows to 40 dp.
            if (isTablet || inMultiWindow) { ///// compact title and button heights
                int buttonHeight = AppUtils.dpToPx(activity, 40);
                ViewGroup.LayoutParams lp = ttl.getLayoutParams();
                lp.height = buttonHeight;
                ttl.setLayoutParams(lp);
                lp = yesPanel.getLayoutParams();
                lp.height = buttonHeight;
                yesPanel.setLayoutParams(lp);
                lp = detailPanel.getLayoutParams();
                lp.height = buttonHeight;
                detailPanel.setLayoutParams(lp);
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // onCreate runs on the first show, after construction has finished, so the outer
            // dialog field already refers to this instance.
            if (MainActivity.fullscreenMode == 2) {
                // In fullscreenMode 2 the dialog window takes the activity's current system UI
                // visibility flags.
                dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                dialog.getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
            }
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            // Back is consumed here and dismisses the dialog. The dismiss listener then decides
            // whether onCancelled runs.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                AppUtils.dismissQuietly(this);
                return true;
            }
            return super.onKeyDown(keyCode, event);
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            // Focus can return several times, for example after another window closes. Each time,
            // the old banner is stopped before startAd creates a new one, so only one banner
            // refreshes at a time.
            if (hasFocus) {
                nameEdit.requestFocus();
                if (adBanner != null) {
                    adBanner.stopRefresh();
                    adBanner = null;
                }
                startAd();
            }
        }
    }

    public NameInputDialog(Activity activity, String title, CharSequence desc, String initialName, boolean isFolder, String detail) {
        this.activity = activity;
        this.initialName = initialName;
        dialog = new ContentDialog(title, desc, isFolder);
        // detailView is only non-null here because the ContentDialog constructor on the previous
        // line assigned it.
        if (detail != null) detailView.setText(detail);

        // Folders always need a name, so the text box and warning line are shown from the start.
        if (isFolder) {
            textBoxPanel.setVisibility(View.VISIBLE);
            warnView.setVisibility(View.VISIBLE);
        } else {
            setNameCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Unchecking hides the text box, and the warning becomes INVISIBLE in the wide
                    // layout to keep its space, or GONE otherwise. Checking also clears any
                    // earlier warning.
                    textBoxPanel.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                    if (isChecked) {
                        warnView.setVisibility(View.VISIBLE);
                        warnView.setText("");
                    } else warnView.setVisibility((isTablet && !inMultiWindow) ? View.INVISIBLE : View.GONE);
                }
            });
            if (isTablet && !inMultiWindow) warnView.setVisibility(View.INVISIBLE);
            else warnView.setVisibility(View.GONE);
        }
        //
        nameEdit.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Any edit clears the warning, so an error from a previous attempt does not stay next
            // to the corrected text.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                warnView.setText("");
            }

            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Does nothing unless ads are on and the portrait ad box was set up. An existing banner is
     * reused, and flushPending is called on each start.
     */
    public void startAd() {
        if (MainActivity.adMode == 1) {
            if (adContainer != null) {
                if (adBanner == null) adBanner = AdBannerController.getInstance(activity, adContainer, true);
                adBanner.flushPending();
            }
        }
    }
}
