/*
 * Builds a dark dialog with a progress bar, a main action button, a settings button, a link button
 * and an optional ad slot, then runs a TrimWorker from it. The main button acts on its current
 * label: it asks to stop running work, opens or closes the produced file, or else starts the
 * worker on a background thread. After the worker returns, the browser or search list is refreshed
 * on the UI thread. The settings button hides this dialog and opens a checklist that edits bit
 * flags in MainActivity, saves them and shows this dialog again. An ad banner is recreated on each
 * focus gain and stopped in releaseAndDismiss.
 */
package my.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import com.daimajia.numberprogressbar.NumberProgressBar;
import my.dorvitra.BrowserUtils;
import my.dorvitra.FilesystemFragmentV21;

public class TrimDialog {

    private MainActivity activity;
    private TrimWorker worker;
    private Dialog dialog;

    private NumberProgressBar progressBar;
    private TextView actionText;
    private View background;
    private ViewGroup adContainer;
    private File file;

    private AdBannerController ad;

    private boolean isTablet, inMultiWindow;

    /**
     * Each checkbox mirrors one bit of MainActivity.sentenceFlags or textFlags. Both confirm and
     * cancel call showDialog, because the settings button hid the trim dialog before calling this.
     */
    private static void showOptions(final Activity activity, final TrimDialog trimDialog) {

        final String title = activity.getString(StringIds.sentence) + " " + activity.getString(StringIds.settings);
        final String[] items = {activity.getString(StringIds.keepbreak), activity.getString(StringIds.addspace),
                activity.getString(StringIds.nobreakinquota),activity.getString(StringIds.indent), activity.getString(StringIds.deleteorigin)};
        // Order must match items. Index 1 is inverted: it is checked when bit 1024 of textFlags
        // is clear.
        final boolean[] booleans = {(MainActivity.sentenceFlags & 524288) != 0, (MainActivity.textFlags & 1024) == 0, (MainActivity.textFlags & 2048) != 0,
                (MainActivity.sentenceFlags & 4096) != 0, (MainActivity.textFlags & 4096) != 0};

        new MultiChoiceDialog(activity, title, items, booleans){
            @Override
            public void onCancelled() {
                trimDialog.showDialog();
            }
            @Override
            public void onConfirm(boolean[] selection) {
                MainActivity.sentenceFlags=selection[0] ? MainActivity.sentenceFlags | 524288 : MainActivity.sentenceFlags & ~524288;
                MainActivity.textFlags=selection[1] ? MainActivity.textFlags & ~1024 : MainActivity.textFlags | 1024;
                MainActivity.textFlags=selection[2] ? MainActivity.textFlags | 2048 : MainActivity.textFlags & ~2048;
                MainActivity.sentenceFlags=selection[3] ? MainActivity.sentenceFlags | 4096 : MainActivity.sentenceFlags & ~4096;
                MainActivity.textFlags=selection[4] ? MainActivity.textFlags | 4096 : MainActivity.textFlags & ~4096;

                // Settings are saved before the trim dialog reappears, so the new flags persist.
                MainActivity.saveSettings(activity);
                trimDialog.showDialog();
            }
        }.show();

    }

    /**
     * execute runs on a background thread and gets the progress bar and label to update; it
     * returns the produced file or null. stop is called from the confirm-stop dialog.
     */
    public interface TrimWorker{
        void stop();
        File execute(final NumberProgressBar progressBar, final TextView actionText);
    }

    /**
     * Must be set before the action button is pressed, because onActionClicked calls the worker
     * without a null check.
     */
    public void setWorker(final TrimWorker worker) {
        this.worker=worker;
    }

    /**
     * Clearing ad lets a later startAd build a new banner controller.
     */
    public void releaseAndDismiss() {

        if(ad != null){
            ad.stopRefresh();
            ad = null;
        }

        AppUtils.dismissQuietly(dialog);

    }

    /**
     * Picks a branch by comparing the label's current text with localized strings. The worker,
     * which receives actionText, is what changes that label while it runs.
     */
    public void onActionClicked() {

        final String text = actionText.getText().toString();

        if (text.equals(activity.getString(StringIds.pause))) {
            // stop current work
            new MessageDialog(activity, activity.getString(StringIds.confirmexecute), activity.getString(StringIds.dostop)) {
                @Override
                public void onPositive() {
                    worker.stop();

                    // Page 0 uses the browser and saves its scroll position under currentItem
                    // before refreshing; page 2 rebuilds the search adapter. Other pages are left
                    // alone.
                    if(MainActivity.viewPager.getCurrentItem() == 0) {
                        MainActivity.dirPositions.put(MainActivity.currentItem, MainActivity.browser.getPosition());
                        MainActivity.browser.refresh(null);
                    }else if(MainActivity.viewPager.getCurrentItem() == 2){
                        MainActivity.searchFragment.applyAdapter(false);
                    }

                }

                @Override
                public void onNegative() {
                }
            }.showDialog();

        } else if (text.equals(activity.getString(StringIds.openfile))) {
            releaseAndDismiss();

            // file stays null until a run returns one.
            if (file != null) {
                activity.resume_pending=true;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.openFile(file, null, false, false);
                    }
                });
            }

        }else if(text.equals(activity.getString(StringIds.closefile))){
            releaseAndDismiss();

        } else {
            // start the work in the background
            (new Thread() {
                @Override
                public void run() {

                    // If execute throws IllegalArgumentException, no assignment happens and file
                    // keeps its earlier value, which is null before the first run.
                    try {
                        file = worker.execute(progressBar, actionText);
                    } catch (final IllegalArgumentException ignored) {
                    }

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(MainActivity.viewPager.getCurrentItem() == 0) {
                                // Gives the browser the produced file's name to select once it
                                // refreshes.
                                if(file!=null)
                                    FilesystemFragmentV21.pendingSelectName = file.getName();
                                MainActivity.browser.refresh(null);
                            }else if(MainActivity.viewPager.getCurrentItem() == 2){
                                MainActivity.searchFragment.applyAdapter(false);
                            }
                        }
                    });

                }
            }).start();
        }
    }

    /**
     * An inner class, so its constructor fills the outer fields progressBar, actionText,
     * background, adContainer, isTablet and inMultiWindow that the other methods read.
     */
    class TrimDialogView extends AlertDialog{

        View contentView;

        public TrimDialogView(String title, CharSequence message){
            super(activity, THEME_HOLO_DARK);
            setCancelable(true);

            setView(contentView = View.inflate(activity, LayoutIds.mydialog_layout, null));

            contentView.findViewById(ViewIds.titleDivider).setBackgroundColor(AppUtils.getBackgroundColor());
            TextView alertTitle = contentView.findViewById(ViewIds.alertTitle);
            alertTitle.setTextColor(AppUtils.getOtherColor());

            ViewGroup customPanel = contentView.findViewById(ViewIds.customPanel);

            View mainView = View.inflate(activity, LayoutIds.mytrimsentence, null);
            customPanel.addView(mainView);

            // Passed to worker.execute later, so the worker can report progress into this dialog.
            progressBar = mainView.findViewById(ViewIds.pro);

            alertTitle.setText(title);
            ((TextView) mainView.findViewById(ViewIds.desc)).setText(message);

            background = mainView.findViewById(ViewIds.bg3);
            actionText = mainView.findViewById(ViewIds.yes);
            background.setBackgroundResource(AppUtils.getMainButtonRes());
            AppUtils.setTextColorAlt(actionText);
            BrowserUtils.adjustTextScale16(actionText);

            background.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    onActionClicked();

                }
            });


            View button4 = mainView.findViewById(ViewIds.bg4);
            TextView text4 = button4.findViewById(ViewIds.settings);
            button4.setBackgroundResource(AppUtils.getMainButtonRes());
            AppUtils.setTextColorAlt(text4);
            BrowserUtils.adjustTextScale16(text4);
            // Uses hide rather than dismiss, so the same dialog and its views can be shown again
            // from the showOptions callbacks.
            button4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.hide();

                    showOptions(activity, TrimDialog.this);
                }
            });

            View buttonA = mainView.findViewById(ViewIds.bg5);
            TextView textA = buttonA.findViewById(ViewIds.detail5);
            buttonA.setBackgroundResource(AppUtils.getMainButtonAltRes());
            AppUtils.setTextColorByTheme(textA);
            BrowserUtils.adjustTextScale16(textA);
            // Closes this dialog and opens a fixed web address through BrowserUtils.openUrl.
            buttonA.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    BrowserUtils.openUrl(activity, "https://blog.example/post/100000000000");
                }
            });

            // isTablet and inMultiWindow are also read by showDialog to choose the dialog width.
            isTablet=BrowserUtils.isOrientationLocked(activity);
            inMultiWindow=activity.isInMultiWindowMode();
            // On tablet or multi-window layouts, the title, the action button and the link button
            // are fixed at 40dp tall.
            if(isTablet || inMultiWindow) {
                final int dp40 = AppUtils.dpToPx(activity, 40f);

                ViewGroup.LayoutParams layoutParams = alertTitle.getLayoutParams();
                layoutParams.height = dp40;
                alertTitle.setLayoutParams(layoutParams);

                layoutParams = background.getLayoutParams();
                layoutParams.height = dp40;
                background.setLayoutParams(layoutParams);

                layoutParams = buttonA.getLayoutParams();
                layoutParams.height = dp40;
                buttonA.setLayoutParams(layoutParams);
            }

            // adContainer is only set in ad mode 1; otherwise it stays null and startAd does
            // nothing.
            if(MainActivity.adMode==1) {
                adContainer = mainView.findViewById(ViewIds.adbox);
                adContainer.setVisibility(View.VISIBLE);
            }

        }

        /**
         * Runs on each focus gain, including return from the options checklist. The old banner is
         * stopped and a new one started, so only one controller is live.
         */
        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            if (hasFocus) {
                // request focus
                background.requestFocus();

                if(ad!=null){
                    ad.stopRefresh();
                    ad=null;
                }
                startAd();
            }
        }
    }

    /**
     * When isTablet is true and inMultiWindow is false, the width is 560dp converted to pixels;
     * otherwise it is WRAP_CONTENT.
     */
    public void showDialog(){
        BrowserUtils.showSizedDialog(dialog, activity, (isTablet && !inMultiWindow) ? AppUtils.dpToPx(activity, 560f) : ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Only builds the dialog. The caller still needs setWorker and then showDialog.
     */
    public TrimDialog(final MainActivity activity, final String title, final CharSequence message){
        this.activity = activity;

        // Build dialog
        dialog=new TrimDialogView(title, message);

    }

    /**
     * Reuses an existing controller if there is one and creates one otherwise, then flushes its
     * pending work.
     */
    public void startAd(){
        if(MainActivity.adMode==1 && adContainer!=null){
            if(ad==null)
                ad=AdBannerController.getInstance(activity, adContainer, true);
            ad.flushPending();
        }
    }
}
