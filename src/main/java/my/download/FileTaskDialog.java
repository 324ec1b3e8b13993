/*
 * Shows a progress dialog for a long file task run by an ExportTask. Its main button acts
 * according to its current label: start, stop after confirmation, open the produced file, or
 * close. The nested ProgressAlertDialog builds the views and stores them in the outer fields that
 * onActionClick, close and applySize use, so those fields are filled once the constructor returns.
 * The task runs on a new thread that is handed the progress bar, status label and delete checkbox.
 * The UI thread then refreshes the browser tab or the search tab of MainActivity. Ads appear only
 * when MainActivity.adMode is 1, and they restart each time the dialog regains focus.
 */
package my.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;

import com.daimajia.numberprogressbar.NumberProgressBar;
import my.dorvitra.BrowserUtils;
import my.dorvitra.FilesystemFragmentV21;

public class FileTaskDialog {

    /**
     * When false, the delete checkbox is hidden, but the checkbox is still passed to produceFile.
     */
    boolean deleteAllowed;
    /**
     * Holds the result of the last produceFile call, which the open-file action uses. It stays
     * null until a run returns a file.
     */
    File file;
    /**
     * Must be set through setProcessor before either button stops or starts the task, since both
     * the stop branch and the start branch call it.
     */
    ExportTask processor;

    Activity activity;
    Dialog dialog;
    View background;
    TextView statusText;
    CheckBox deleteCheck;
    NumberProgressBar progressBar;

    /**
     * Banner controller. It is null while ads are off and after close or a focus change, until
     * startAd builds it again.
     */
    AdBannerController ad;
    ViewGroup adBox;

    /**
     * Filled while the dialog is built. isLargeScreen holds BrowserUtils.isOrientationLocked and
     * inMultiWindow holds the activity's multi-window state at that moment. Together they pick the
     * dialog width and the row heights.
     */
    boolean isLargeScreen, inMultiWindow;

    /**
     * Shows the delete checkbox.
     */
    public FileTaskDialog(Activity activity, String title, CharSequence message){
        this(activity, title, message, true);
    }

    public FileTaskDialog(Activity activity, String title, CharSequence message, boolean deleteAllowed){
        this.activity = activity;
        this.deleteAllowed = deleteAllowed;
        dialog = new ProgressAlertDialog(title, message);
    }

    /**
     * Does nothing unless the activity is a MainActivity. Otherwise it sets resume_pending and
     * posts openFile for the file to the UI thread, passing null and two false flags.
     */
    static void openInMainActivity(Activity activity, File file) {
        if (activity instanceof MainActivity) {
            final MainActivity mainActivity = (MainActivity) activity;
            mainActivity.resume_pending = true;
            mainActivity.runOnUiThread(new Runnable(){
                public void run() {
                    mainActivity.openFile(file, null, false, false);

                }
            });
        }
    }

    /**
     * Creates the banner controller for adBox on first use, then flushes whatever it holds
     * pending. With any adMode other than 1, ad stays null.
     */
    public void startAd(){
        if (MainActivity.adMode == 1) {
            if (ad == null) {
                ad = AdBannerController.getInstance(activity, adBox, true);
            }

            // 광고 표시
            ad.flushPending();
        }
    }

    class ProgressAlertDialog extends AlertDialog {
        View rootView;

        public ProgressAlertDialog(String title, CharSequence message) {
            super(activity, AlertDialog.THEME_HOLO_DARK);
            setCancelable(true);

            // root layout, dialog layout
            setView(rootView = View.inflate(activity, LayoutIds.mydialog_layout, null));
            // Colors the divider and title of the shared dialog layout with the app theme.
            View v = rootView.findViewById(ViewIds.titleDivider);
            v.setBackgroundColor(AppUtils.getBackgroundColor());

            TextView tv = (TextView) rootView.findViewById(ViewIds.alertTitle);
            tv.setTextColor(AppUtils.getOtherColor());

            ViewGroup vg = (ViewGroup) rootView.findViewById(ViewIds.customPanel);
            // custom view
            View v2 = View.inflate(activity, LayoutIds.myprogressdialog, null);
            vg.addView(v2);
            progressBar = (NumberProgressBar) v2.findViewById(ViewIds.pro);

            // strings
            tv.setText(title);
            TextView tv2 = (TextView) v2.findViewById(ViewIds.desc);
            tv2.setText(message);
            deleteCheck = (CheckBox) v2.findViewById(ViewIds.delete);

            // INVISIBLE rather than GONE keeps the checkbox's space in the layout.
            if (!deleteAllowed) {
                deleteCheck.setVisibility(View.INVISIBLE);
            }

            // buttons
            background = v2.findViewById(ViewIds.bg3);
            // statusText is the main button's label. Its text is the state that onActionClick and
            // the second button compare against.
            statusText = (TextView) v2.findViewById(ViewIds.yes);
            background.setBackgroundResource(AppUtils.getMainButtonRes());
            AppUtils.setTextColorAlt(statusText);
            BrowserUtils.adjustTextScale16(statusText);
            background.setOnClickListener(new View.OnClickListener() {
                                              @Override
                                              public void onClick(View v) {
                                                  onActionClick();
                                              }
                                          }
            );

            View bg5 = v2.findViewById(ViewIds.bg5);
            tv2 = (TextView) bg5.findViewById(ViewIds.detail5);
            AppUtils.applyTextTheme(tv2);
            BrowserUtils.adjustTextScale16(tv2);
            bg5.setOnClickListener(new View.OnClickListener() {
                                              @Override
                                              public void onClick(View v) {
                                                  // While the label reads pause, this button asks to
                                                  // stop just as the main button does. In every other
                                                  // state it closes the dialog, so it never starts the
                                                  // task.
                                                  if (statusText.getText().toString().equals(getContext().getString(StringIds.pause))) {
                                                      onActionClick();
                                                  } else {
                                                      close();
                                                  }
                                              }
                                          }
            );

            // ADS
            if (MainActivity.adMode == 1) {
                // adBox is only looked up when ads are on; otherwise it stays null and startAd
                // never touches it.
                adBox = (ViewGroup) v2.findViewById(ViewIds.adbox);
                adBox.setVisibility(View.VISIBLE);
            }

            inMultiWindow = activity.isInMultiWindowMode();
            isLargeScreen = BrowserUtils.isOrientationLocked(activity);
            // Orientation-locked or multi-window screens fix the title and both buttons at 40dp.
            if (isLargeScreen || inMultiWindow) {
                // 제목줄, 버튼 높이 조정
                int h = AppUtils.dpToPx(activity, 40);
                ViewGroup.LayoutParams lp = tv.getLayoutParams();
                lp.height = h;
                tv.setLayoutParams(lp);

                lp = FileTaskDialog.this.background.getLayoutParams();
                lp.height = h;
                FileTaskDialog.this.background.setLayoutParams(lp);

                lp = bg5.getLayoutParams();
                lp.height = h;
                bg5.setLayoutParams(lp);
            }
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            // Each time focus returns, the main button takes focus and any existing ad controller
            // is stopped and dropped, so startAd builds a fresh banner.
            if (hasFocus) {
                background.requestFocus();

                // 광고 재개
                if (ad != null) {
                    ad.stopRefresh();
                    ad = null;
                }
                startAd();
            }
        }

    }

    /**
     * Stops the ad controller before dismissing, so no controller is left refreshing after the
     * dialog is gone.
     */
    public void close(){
        if (ad != null) {
            ad.stopRefresh();
            ad = null;
        }

        AppUtils.dismissQuietly(dialog);
    }

    /**
     * Dispatches on the label text compared with localized strings, so the label must match one of
     * them exactly. Any other text, including the initial one, starts the task.
     */
    public void onActionClick() {
        String status = statusText.getText().toString();

        if (status.equals(activity.getString(StringIds.pause))){
            new MessageDialog(activity, activity.getString(StringIds.confirmexecute), activity.getString(StringIds.dostop)){
                @Override
                public void onPositive() {
                    // After stopping on the browser tab, the shown folder's list position is
                    // stored under MainActivity.currentItem before onFileDeleted(null) reloads the
                    // folder. On tab 2 the search results are reapplied instead, and other tabs
                    // are left alone.
                    processor.stop();
                    if (MainActivity.viewPager.getCurrentItem() == 0){
                        MainActivity.dirPositions.put(MainActivity.currentItem, MainActivity.browser.getPosition());
                        MainActivity.browser.onFileDeleted(null);
                    } else if (MainActivity.viewPager.getCurrentItem() == 2) {
                        MainActivity.searchFragment.applyAdapter(false);
                    }
                }

                @Override
                public void onNegative() {
                }
            }.showDialog();
        } else if (status.equals(activity.getString(StringIds.openfile))) {
            // The dialog is dismissed first and then the file opens; if no file has been produced,
            // only the dismiss happens.
            close();
            // 파일 열기
            if (file != null)
                openInMainActivity(activity, file);
        } else if (status.equals(activity.getString(StringIds.closefile))) {
            close();
        } else {
            // produceFile blocks, so it runs off the UI thread. If it throws
            // IllegalArgumentException, file keeps its earlier value, which is null on a first
            // run.
            new Thread() {
                @Override
                public void run() {
                    try {
                        file = processor.produceFile(progressBar, statusText, deleteCheck);
                    } catch (IllegalArgumentException e) {
                    }
                    activity.runOnUiThread(new Runnable() {

                                               @Override
                                               public void run() {

                                                   // Back on the UI thread, the browser tab receives
                                                   // the file's name in
                                                   // FilesystemFragmentV21.pendingSelectName before the
                                                   // folder reloads. The search tab has its results
                                                   // reapplied.
                                                   if (MainActivity.viewPager.getCurrentItem() == 0){
                                                       if (file != null)
                                                           FilesystemFragmentV21.pendingSelectName = file.getName();
                                                       MainActivity.browser.onFileDeleted(null);
                                                   } else if (MainActivity.viewPager.getCurrentItem() == 2) {
                                                       MainActivity.searchFragment.applyAdapter(false);
                                                   }
                                               }
                                           }
                    );
                }
            }.start();
        }
    }

    public void setProcessor(ExportTask processor) {
        this.processor = processor;
    }

    /**
     * On an orientation-locked screen outside multi-window the dialog gets a 560dp width through
     * BrowserUtils.showSizedDialog; otherwise it gets a wrap-content width.
     */
    public void applySize()
    {
        if (isLargeScreen && !inMultiWindow) {
            BrowserUtils.showSizedDialog(dialog, activity, AppUtils.dpToPx(activity, 560));
        } else {

            BrowserUtils.showSizedDialog(dialog, activity, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
