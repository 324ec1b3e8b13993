/*
 * Shows a list of choices in a dialog and reports the picked row through onOptionChosen, which
 * subclasses implement. Below the list, a show-again checkbox reveals three radio options, and
 * each toggle rewrites its bits in MainActivity.actionFlags and saves settings at once. The nested
 * OptionAlertDialog inflates the views into the outer fields, so the constructor creates it before
 * touching any of them. If the dialog closes without a row being picked, it falls back to
 * defaultIndex when a radio changed and calls onDismissed otherwise. Size, layout variant and row
 * heights follow orientation, MainActivity.dirCount and multi-window mode, and a banner shows when
 * MainActivity.adMode is 1.
 */
package my.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import my.dorvitra.BrowserUtils;

/**
 * Single-choice list dialog with a show-again checkbox and three radio options, stored as bits in
 * MainActivity.actionFlags. Bit 9 holds the checkbox, and bits 10 to 12 hold options 1 to 3.
 */
public abstract class OptionDialog implements AdapterView.OnItemClickListener {

    private Dialog dialog;
    private Activity activity;
    private String[] items;
    private ListView listView;
    String title;
    /**
     * Stays -1 until a row is tapped; the dismiss listener reads any negative value as a close
     * without a pick.
     */
    protected int selectedItem = -1;
    private TextView titleView;
    protected CheckBox showAgainCheck;
    protected View optionsGroup, faqView, checkView;
    protected RadioButton option1Radio, option2Radio, option3Radio;
    /**
     * The row highlighted in the list, and the row reported when the dialog closes after a radio
     * change.
     */
    int defaultIndex;
    /**
     * Set by every radio check or uncheck event, and nothing in this class clears it.
     */
    boolean changed;

    AdBannerController ad;
    private ViewGroup adBox;

    /**
     * isLargeScreen is set in the constructor from orientation, while inMultiWindow is set only
     * when OptionAlertDialog is built.
     */
    boolean isLargeScreen, inMultiWindow;

    public OptionDialog(Activity activity, String title, String[] items, int defaultIndex, boolean alreadyDetermined){
        this.activity = activity;
        this.title = title;
        this.items = items;
        this.defaultIndex = defaultIndex;
        // Landscape, or MainActivity.orientation equal to 0 or 8, counts as a large screen here.
        isLargeScreen = (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ||
                MainActivity.orientation == 0 ||
                MainActivity.orientation == 8);

        // Must come first, because this constructor fills showAgainCheck, optionsGroup, the
        // radios, faqView, checkView and inMultiWindow, which the lines below use.
        dialog = new OptionAlertDialog(defaultIndex);

        // Set before the listener below is attached, so the initial state neither changes
        // actionFlags nor saves settings.
        showAgainCheck.setChecked(alreadyDetermined);
        // A preset choice shows the options at once; otherwise they keep the visibility the layout
        // gives them.
        if (alreadyDetermined) {
            optionsGroup.setVisibility(View.VISIBLE);
        }

        // With dirCount below 7, multi-window hides the checkbox row and shows the options with no
        // bottom margin. The three radios get text scaling in either window mode.
        if (MainActivity.dirCount < 7) {
            if (inMultiWindow) {
                checkView.setVisibility(View.GONE);
                optionsGroup.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) optionsGroup.getLayoutParams();
                if (lp != null) {
                    lp.bottomMargin = 0;
                    optionsGroup.setLayoutParams(lp);
                }
            }
            BrowserUtils.adjustTextScale6(option1Radio);
            BrowserUtils.adjustTextScale6(option2Radio);
            BrowserUtils.adjustTextScale6(option3Radio);
        }

        faqView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                BrowserUtils.openUrl(OptionDialog.this.activity, "https://faq.example/options");
            }
        });

        showAgainCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking the box syncs the radios from actionFlags and sets bit 9 (value 512);
                // unchecking hides the options, clears that bit and shows the FAQ link again. In
                // both cases settings are saved immediately.
                if (isChecked) {
                    selectCurrentOption();
                    optionsGroup.setVisibility(View.VISIBLE);
                    MainActivity.actionFlags |= 1 << 9;
                    // The FAQ link is hidden only when dirCount is below 7, the screen counts as
                    // large and the vertical density is under 300 dpi.
                    if (MainActivity.dirCount < 7 && isLargeScreen && (OptionDialog.this.activity.getResources().getDisplayMetrics().ydpi < 300)) {
                        faqView.setVisibility(View.GONE);
                    }
                } else {
                    optionsGroup.setVisibility(View.GONE);
                    MainActivity.actionFlags &= ~(1 << 9);
                    faqView.setVisibility(View.VISIBLE);
                }
                MainActivity.saveSettings(OptionDialog.this.activity);
            }
        }
        );

        // Runs before the radio listeners are attached, so restoring the saved option neither sets
        // changed nor saves settings.
        selectCurrentOption();
        option1Radio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                changed = true;
                if (isChecked) {
                    // Clears 3<<11 (0x1800, bits 11 and 12) and sets bit 10. For example, flags
                    // 0x1200 become 0x0200 and then 0x0600, keeping bit 9.
                    MainActivity.actionFlags &= ~(3 << 11);
                    MainActivity.actionFlags |= 1 << 10;
                    MainActivity.saveSettings(OptionDialog.this.activity);
                }
            }
        });
        option2Radio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                changed = true;
                if (isChecked) {
                    // 5<<10 is 0x1400, covering bits 10 and 12, so bit 11 is the only option bit
                    // left after the set. For example, 0x0600 becomes 0x0200 and then 0x0A00.
                    MainActivity.actionFlags &= ~(5 << 10);
                    MainActivity.actionFlags |= 1 << 11;
                    MainActivity.saveSettings(OptionDialog.this.activity);
                }
            }
        });
        option3Radio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                changed = true;
                if (isChecked) {
                    // 7<<10 is 0x1C00, covering all three option bits, so every earlier option is
                    // cleared before bit 12 (0x1000) is set.
                    MainActivity.actionFlags &= ~(7 << 10);
                    MainActivity.actionFlags |= 1 << 12;
                    MainActivity.saveSettings(OptionDialog.this.activity);
                }
            }
        });
    }

    /**
     * Tests bits 10, 11 and 12 in that order and checks only the radio for the first bit set. If
     * none is set, no radio changes.
     */
    private void selectCurrentOption() {
        if ((MainActivity.actionFlags & (1 << 10)) != 0) {
            option1Radio.setChecked(true);
        } else if ((MainActivity.actionFlags & (1 << 11)) != 0) {
            option2Radio.setChecked(true);
        } else if ((MainActivity.actionFlags & (1 << 12)) != 0) {
            option3Radio.setChecked(true);
        }

    }

    /**
     * Called from the dismiss listener when the dialog closes with no row picked and no radio
     * changed; subclasses may override it.
     */
    public void onDismissed() {
    }


    protected abstract void onOptionChosen();

    /**
     * selectedItem is set before dismissing, so the dismiss listener, which acts only on a
     * negative value, neither falls back to defaultIndex nor calls onDismissed. onOptionChosen
     * then runs once.
     */
    public void onItemClick(AdapterView parent, View v, int position, long id) {
        selectedItem = position;
        AppUtils.dismissQuietly(dialog);
        onOptionChosen();
    }

    /**
     * Creates the banner controller for adBox on first use, then flushes whatever it holds
     * pending. It does nothing unless adMode is 1.
     */
    public void startAd() {
        if (MainActivity.adMode == 1) {
            if (ad == null) {
                ad = AdBannerController.getInstance(activity, adBox, true);
            }

            // 광고 표시
            ad.flushPending();
        }
    }

    public void show() {
        // A finishing activity gets no window: the dialog is dismissed and the method returns
        // without showing it.
        if (activity.isFinishing()) {
            AppUtils.dismissQuietly(dialog);
            return;
        }

        // A large screen outside multi-window gets a 640dp width when dirCount exceeds 9 and 560dp
        // otherwise. For example, dirCount 10 gives 640 and dirCount 9 gives 560.
        if (isLargeScreen && !inMultiWindow) {
            BrowserUtils.showSizedDialog(dialog, activity,
                    AppUtils.dpToPx(activity, MainActivity.dirCount > 9 ? 640 : 560));
        } else {
            BrowserUtils.showSizedDialog(dialog, activity, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        try {
            // show() runs onCreate on a first showing, and with fullscreenMode 2 onCreate marks
            // the window not focusable. Clearing the flag right after the window is shown lets the
            // list and buttons take input.
            if (MainActivity.fullscreenMode == 2) {
                dialog.show();
                // Make the dialog focusable again.
                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            } else {
                dialog.show();
            }
        } catch (Throwable th) {
        }
    }

    /**
     * Highlights the row at selectedIndex, which stays defaultIndex because only the constructor
     * sets it. Every other row takes the dialog selector.
     */
    public class OptionAdapter extends ArrayAdapter {
        LayoutInflater inflater;
        private int selectedIndex = -1;

        public OptionAdapter(Context context, String[] objects, int defaultIndex) {
            super(context, 0, objects);
            inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            selectedIndex = defaultIndex;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The row layout is chosen by multi-window state at inflation only; recycled rows keep
            // the layout they were made with.
            if (convertView == null) {
                convertView = activity.isInMultiWindowMode() ? inflater.inflate(LayoutIds.myrow_min, null) :
                        inflater.inflate(LayoutIds.myrow, null);
                AppUtils.applyTextTheme((TextView) convertView);
            }

            TextView tv = (TextView) convertView;
            // The background is set on every call because a recycled row may have been the
            // highlighted one.
            tv.setBackgroundResource(selectedIndex == position ?
                    AppUtils.getListSelector() : AppUtils.getDialogListSelector());
            tv.setText((String) getItem(position));
            return convertView;
        }
    }

    class OptionAlertDialog extends AlertDialog {

        View rootView;

        /**
         * Runs inside the OptionDialog constructor, before that constructor sets up the checkbox,
         * the radios and the FAQ link.
         */
        public OptionAlertDialog(int defaultIndex) {
            super(OptionDialog.this.activity, AlertDialog.THEME_HOLO_DARK);
            setCancelable(true);

            // root layout, dialog layout
            setView(rootView = View.inflate(activity, LayoutIds.mydialog_layout, null));
            View v = rootView.findViewById(ViewIds.titleDivider);
            v.setBackgroundColor(AppUtils.getBackgroundColor());

            titleView = (TextView) rootView.findViewById(ViewIds.alertTitle);
            titleView.setTextColor(AppUtils.getOtherColor());

            ViewGroup vg = (ViewGroup) rootView.findViewById(ViewIds.customPanel);
            inMultiWindow = activity.isInMultiWindowMode();
            // The wide layout is used only for a large screen outside multi-window.
            View v2 = View.inflate(activity, (isLargeScreen && !inMultiWindow) ?
                    LayoutIds.questionactivity10_w : LayoutIds.questionactivity10, null);
            vg.addView(v2);
            titleView.setText(title);
            showAgainCheck = (CheckBox) v2.findViewById(ViewIds.showagain);
            BrowserUtils.adjustTextScale16(showAgainCheck);
            optionsGroup = v2.findViewById(ViewIds.options);
            option1Radio = (RadioButton) optionsGroup.findViewById(ViewIds.option1);
            option2Radio = (RadioButton) optionsGroup.findViewById(ViewIds.option2);
            option3Radio = (RadioButton) optionsGroup.findViewById(ViewIds.option3);
            faqView = v2.findViewById(ViewIds.faq);
            listView = (ListView) v2.findViewById(ViewIds.mylist);
            listView.setOnItemClickListener(OptionDialog.this);
            listView.setAdapter(new OptionAdapter(activity, items, defaultIndex));
            checkView = v2.findViewById(ViewIds.chk);

            // Parsed as (screenClass < 7 && isLargeScreen) || inMultiWindow, so multi-window alone
            // is enough to fix these rows at 40dp. The options keep their height in multi-window,
            // where the narrow layout stacks them.
            if (MainActivity.dirCount < 7 && isLargeScreen || inMultiWindow) {
                int h = AppUtils.dpToPx(activity, 40);
                ViewGroup.LayoutParams lp = titleView.getLayoutParams();
                lp.height = h;
                titleView.setLayoutParams(lp);

                lp = optionsGroup.getLayoutParams();
                if (!inMultiWindow) lp.height = h;
                optionsGroup.setLayoutParams(lp);

                lp = checkView.getLayoutParams();
                lp.height = h;
                checkView.setLayoutParams(lp);
            }

            // ADS
            if (MainActivity.adMode == 1) {
                adBox = (ViewGroup) v2.findViewById(ViewIds.adbox);
                adBox.setVisibility(View.VISIBLE);
            }

            setOnDismissListener(new OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    if (ad != null) {
                        ad.stopRefresh();
                        ad = null;
                    }

                    // When no row was picked, a changed radio counts as choosing defaultIndex; for
                    // example, toggling option 2 and then pressing back reports defaultIndex.
                    // Otherwise onDismissed runs. After a row tap, selectedItem is non-negative
                    // and nothing more happens here.
                    if (selectedItem < 0) {
                        if (changed) {
                            selectedItem = OptionDialog.this.defaultIndex;
                            onOptionChosen();
                        } else {
                            onDismissed();
                        }
                    }
                }
            }
            );
        }

        public boolean onKeyDown(int keyCode, KeyEvent event) {
            // Back dismisses the dialog, so the dismiss listener's fallback still applies, and the
            // key is consumed.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                AppUtils.dismissQuietly(dialog);
                return true;
            }

            return super.onKeyDown(keyCode, event);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            if (MainActivity.fullscreenMode == 2) {
                // Set the dialog to not focusable.
                dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

                // Copies the activity's system UI visibility onto the dialog's decor, so the
                // dialog carries the same fullscreen flags as the activity.
                dialog.getWindow().getDecorView().setSystemUiVisibility(
                        activity.getWindow().getDecorView().getSystemUiVisibility());
            }
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            // Every focus gain stops and drops any ad controller and builds a new one through
            // startAd.
            if (hasFocus) {
                // 광고 재개
                if (ad != null) {
                    ad.stopRefresh();
                    ad = null;
                }
                startAd();
            }
        }
    }
}
