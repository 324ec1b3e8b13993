/*
 * Shows a name-entry dialog for a new file or folder and reports the outcome through abstract
 * callbacks. The constructor builds the inner NameDialog, which inflates the layout and fills the
 * shared view fields, then seeds and watches the text field. Pressing the OK bar runs
 * validateName, which checks the typed text and looks in fileSource for an entry under the name
 * plus extension. Only a valid name is stored in result and closes the dialog. The dismiss
 * listener then calls onResult with that name and the continue checkbox state, or onCancel
 * otherwise, and releases any ad banner.
 */
package my.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import app.storage.SafFile;
import app.storage.SafFile2;
import app.storage.StorageFile;
import app.storage.StorageUris;
import my.dorvitra.BrowserUtils;

public abstract class NameInputDialog2
{
    private Activity activity; // carries the activity from the construction time
    /**
     * Folder the new name is checked against; validateName casts it to SafFile2 or SafFile
     * depending on its type().
     */
    private StorageFile fileSource;
    /**
     * Set only by the OK handler after validation passes; the dismiss listener reads it to choose
     * between onResult and onCancel.
     */
    String result;
    AdBannerController ad;
    Dialog dialog;
    protected boolean cancelled;
    protected boolean largeScreen;
    protected boolean inMultiWindow;
    protected boolean isFolder;
    private Display display;
    private ViewGroup adBox;
    private EditText nameEdit;
    private CheckBox continueCheck;
    private TextView descView;
    private TextView warnView;
    private TextView okView;
    private View buttonBar;
    /**
     * validateName rejects a name that contains any of these nine characters.
     */
    final char[] invalidChars = new char[] {'|', '\\', '?', '*', '<', '"', ':', '>', '/'};
    String extension;

    public NameInputDialog2(Activity activity, String title, CharSequence desc, StorageFile fileSource, String initValue, String extension, boolean isFolder)
    {
        this.activity = activity;
        this.fileSource = fileSource;
        this.isFolder = isFolder;
        this.extension = extension;
        // Must run before the lines below, because the NameDialog constructor is what assigns
        // nameEdit, warnView and the other view fields.
        dialog = new NameDialog(title, desc);

        if (initValue != null) {
            nameEdit.setText(initValue);
            // Places the cursor after the last character of the initial value.
            nameEdit.setSelection(initValue.length());
        }
        // Clears the warning on every edit, so a message from validateName stays visible only
        // until the user changes the text.
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                warnView.setText("");
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });
    }

    public abstract void onResult(String newName, boolean checked);

    public void onCancel()
    {
    }


    public void hideContinueCheck()
    {
        continueCheck.setVisibility(View.GONE);
    }


    public void setOkText(String ok)
    {
        okView.setText(ok);
    }

    private void dismiss()
    {
        AppUtils.dismissQuietly(dialog);
    }


    /**
     * Uses a fixed 560 dp width only when largeScreen is set and the activity is not in
     * multi-window mode; otherwise the dialog wraps its content.
     */
    public void updateLayout()
    {
        Dialog d;
        Activity c;
        int w;
        if (largeScreen && !inMultiWindow) {
            d = dialog;
            c = activity;
            w = AppUtils.dpToPx(c, 560.0F);
        } else {
            d = dialog;
            c = activity;
            w = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        BrowserUtils.showSizedDialog(d, c, w);
    }

    /**
     * Returns the typed name with the extension appended, or null after writing a folder- or
     * file-specific warning into warnView.
     */
    String validateName()
    {
        String name = nameEdit.getText().toString();
        if (AppUtils.trimmedLength(name) == 0) {
            warnView.setText(isFolder?StringIds.invalidfolder:StringIds.invalidfile);
            return null;
        }

        // Characters below 33 are space and control characters, so a name such as " report" or
        // "report\t" is rejected here.
        if (name.charAt(0) < 33 || name.charAt(name.length() - 1) < 33) {
            warnView.setText(isFolder?StringIds.invalidfolder:StringIds.invalidfile);
            return null;
        }

        for (char c : invalidChars) {
            if (name.indexOf(c) >= 0) {
                warnView.setText(isFolder?StringIds.invalidfolder:StringIds.invalidfile);
                return null;
            }
        }

        // The existence check differs by storage type: a SafFile2 is searched with findEntry for
        // an entry of the same kind, while a SafFile is asked whether the named child exists.
        if (fileSource.type() == StorageUris.FLAG_U32) {
            // check whether such an entry already exists
            if (((SafFile2)fileSource).findEntry(isFolder, name + extension) != null) {
                warnView.setText(isFolder?StringIds.invalidfolder3:StringIds.invalidfile3);
                return null;
            }
        } else {
            // try to see if such a file exists
            if (((SafFile)fileSource).child(name + extension).exists()) {
                warnView.setText(isFolder?StringIds.invalidfolder3:StringIds.invalidfile3);
                return null;
            }
        }

        return name + extension;
    }

    /**
     * Inflated once per NameInputDialog2; it assigns the outer class's view fields and the
     * largeScreen and inMultiWindow flags.
     */
    class NameDialog extends AlertDialog
    {
        View contentView;

        NameDialog(String title, CharSequence desc)
        {
            super(activity, 2);
            setCancelable(true);
            this.setView(contentView = View.inflate(activity, LayoutIds.mydialog_layout, null));
            View v;
            View tt = contentView.findViewById(ViewIds.titleDivider);
            tt.setBackgroundColor(AppUtils.getBackgroundColor());

            TextView titleView = contentView.findViewById(ViewIds.alertTitle);
            titleView.setTextColor(AppUtils.getOtherColor());

            // These two flags pick the wide or normal layout here, the 40 dp bar heights below,
            // and the width in updateLayout.
            largeScreen = BrowserUtils.isOrientationLocked(activity);
            inMultiWindow = activity.isInMultiWindowMode();

            ViewGroup cp = contentView.findViewById(ViewIds.customPanel);
            cp.addView(v = View.inflate(activity, largeScreen && !inMultiWindow?LayoutIds.newnamedialog_w:LayoutIds.newnamedialog, null));
            WindowManager wm = activity.getWindowManager();
            display = wm.getDefaultDisplay();

            descView = v.findViewById(ViewIds.desc);
            nameEdit = v.findViewById(ViewIds.newname);
            warnView = v.findViewById(ViewIds.warntext);

            titleView.setText(title);
            descView.setText(desc);

            if (isFolder) {
                nameEdit.setHint(StringIds.newname3);
            }
            BrowserUtils.shrinkHintText(nameEdit);

            int adHeo = MainActivity.adMode == 1 ? AppUtils.dpToPx(activity, 50.0F):0;
            // Caps the description height at 80% of the display height minus 116 dp and the 50 dp
            // ad strip. For example, with a 2000 px display, 348 px for 116 dp and no ad, maxlen
            // is 1252; at 54 px per 18 dp line that gives 23 lines, which the next line cuts to
            // 20.
            int maxlen = (int)(0.8f * display.getHeight() - AppUtils.dpToPx(activity, 116.0F) - adHeo);
            int maxlin = maxlen / AppUtils.dpToPx(activity, 18.0F);
            descView.setMaxLines(Math.min(20, maxlin));
            descView.setMovementMethod(LinkMovementMethod.getInstance()); // make hyperlink clickable

            buttonBar = v.findViewById(ViewIds.bg3);
            View buttonBar5 = v.findViewById(ViewIds.bg5);
            okView = buttonBar.findViewById(ViewIds.yes);
            buttonBar.setBackgroundResource(AppUtils.getMainButtonRes());
            AppUtils.setTextColorAlt(okView);
            AppUtils.applyTextTheme((TextView) buttonBar5.findViewById(ViewIds.detail5));
            buttonBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // The dialog stays open when validation fails, leaving the warning text shown
                    // for the user to correct.
                    result = validateName();
                    if (result != null) {
                        NameInputDialog2.this.dismiss();
                    }
                }
            });

            buttonBar5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // Clearing result ensures the dismiss listener calls onCancel even if an
                    // earlier value remained.
                    cancelled = true;
                    result = null;
                    NameInputDialog2.this.dismiss();
                }
            });

            if (MainActivity.adMode == 1) {
                // adBox is assigned only in this mode, and startAd uses it only under the same
                // condition.
                adBox = v.findViewById(ViewIds.adbox);
                adBox.setVisibility(View.VISIBLE);
            }

            continueCheck = v.findViewById(ViewIds.continue_edit);
            BrowserUtils.adjustTextScale16(okView);
            BrowserUtils.adjustTextScale16((TextView) buttonBar5.findViewById(ViewIds.detail5));
            // Every way of closing goes through here, including the back key, so a close without a
            // validated result ends in onCancel.
            setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface)
                {
                    if (fileSource != null) {
                        if (result != null)
                            onResult(result, continueCheck.isChecked());
                        else
                            onCancel();
                    } else {
                        onCancel();
                    }
                    // Stops the banner's refresh and drops the reference so a later showing
                    // creates a new controller.
                    if (ad != null) {
                        ad.stopRefresh();
                        ad = null;
                    }
                }
            });

            // Fixes the title and both button bars at 40 dp in large-screen or multi-window mode.
            if (largeScreen || inMultiWindow) {
                int hhh = AppUtils.dpToPx(activity, 40.0F);
                ViewGroup.LayoutParams lp = titleView.getLayoutParams();
                lp.height = hhh;
                titleView.setLayoutParams(lp);
                lp = buttonBar.getLayoutParams();
                lp.height = hhh;
                buttonBar.setLayoutParams(lp);
                lp = buttonBar5.getLayoutParams();
                lp.height = hhh;
                buttonBar5.setLayoutParams(lp);
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            if (MainActivity.fullscreenMode == 2) {
                // In fullscreen mode 2 the dialog window is made non-focusable and takes the
                // activity's system UI visibility flags.
                dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                dialog.getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
            }
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event)
        {
            boolean a;
            switch (keyCode) {
                // Back dismisses the dialog directly and consumes the event; other keys go to the
                // default handling.
                case KeyEvent.KEYCODE_BACK:
                    AppUtils.dismissQuietly(this);
                    a = true;
                    break;
                default:
                    a = super.onKeyDown(keyCode, event);
                    break;
            }
            return a;
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus)
        {
            if (hasFocus) {
                // Each time the dialog regains focus it refocuses the name field, requests the
                // soft keyboard, and replaces any running banner with a fresh start.
                nameEdit.requestFocus();
                InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(nameEdit, InputMethodManager.SHOW_IMPLICIT);

                if (ad != null) {
                    ad.stopRefresh();
                    ad = null;
                }
                startAd();
            }
        }
    }

    /**
     * Does nothing unless adMode is 1; otherwise it reuses or creates the controller for adBox and
     * flushes its pending work.
     */
    public void startAd()
    {
        if (MainActivity.adMode == 1) {
            if (ad == null) ad = AdBannerController.getInstance(activity, adBox, true);
            ad.flushPending();
        }
    }
}
