/*
 * Builds the slideshow dialog for a text reader activity. It has a speed seek bar, two rows that
 * start the slideshow (setting TextViewView.counter to 5 or 6), a row that opens a multi-choice
 * settings list, and an optional ad banner. Settings are bit fields in MainActivity.slideMode and
 * optionFlags, saved through MainActivity.saveSettings. Starting a show only sets fields on the
 * host TextViewActivity or TextRecycleViewActivity and dismisses the dialog, and the dismiss
 * listener then runs the host's wait routine in the background. The host must be one of those two
 * types, because the code casts to them.
 */
package my.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import my.dorvitra.BrowserUtils;

public class SlideSettingsPopup {

    private Dialog dialog;
    /**
     * Set in onCreate when fullscreenMode is 2; chooses the 200 or 2000 argument passed to the
     * host's wait routine on dismiss.
     */
    private boolean fullscreen;

    private Activity activity;
    private int position;
    /**
     * True when the host is a TextRecycleViewActivity, set in the SlideDialog constructor; it
     * decides which host fields jumpToPage and the dismiss listener use.
     */
    private boolean isRecycleMode;

    private SeekBar speedSeekBar;
    private TextView speedLabel,detailLabel;
    private View rowView;
    /**
     * Created lazily by startAd, then stopped and nulled on regained focus, in dismissAndReleaseAd
     * and in the dismiss listener.
     */
    private AdBannerController adView;
    private ViewGroup adContainer;

    /**
     * Both are read once at construction and together choose the 40 dp row height and the 560 dp
     * dialog width.
     */
    private boolean inMultiWindow;
    private boolean isTablet;

    // Speed lives in bits 8..15 of MainActivity.slideMode; the 0x8000 option switches to smooth-slide speed.
    private void updateSpeedUI() {
        speedSeekBar.setOnSeekBarChangeListener(null); // the refresh below leaves the speed as set
        // Smooth mode: a stored byte of 30 shows 30*2/100 = 0.6 with progress (30-10)/10 = 2, and
        // the listener maps progress 2 back to (2+1)*10 = 30, so stored values are multiples of 10
        // from 10 to 200.
        if ((MainActivity.optionFlags & 0x8000)!=0) {
            speedLabel.setText(activity.getString(R.string.speed_suffix).replace("{0}",
                    String.valueOf(((MainActivity.slideMode >> 8) & 0xFF) * 2/100f)));
            speedSeekBar.setMax(19);
            speedSeekBar.setProgress((((MainActivity.slideMode >> 8) & 0xFF) - 10) / 10);
        } else {
            // Character mode: progress 0..190 maps to a stored byte of 10..200, labelled byte*20
            // followed by the chars string; for example, progress 40 stores 50 and shows 1000.
            speedSeekBar.setMax(190);
            speedSeekBar.setProgress(((MainActivity.slideMode >> 8) & 0xFF) - 10);
            speedLabel.setText(((MainActivity.slideMode >> 8) & 0xFF) * 20+ activity.getString(R.string.chars));
        }
        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if ((MainActivity.optionFlags & 0x8000)!=0) {
                    progress++;
                    // Clearing 0xFF00 first leaves the other slideMode bits untouched.
                    MainActivity.slideMode &= ~(0xFF00);
                    MainActivity.slideMode |= progress * 10 << 8;
                    speedLabel.setText(activity.getString(R.string.speed_suffix).replace("{0}",
                            String.valueOf(progress * 20 / 100f)));
                } else {
                    progress += 10;
                    MainActivity.slideMode &= ~(0xFF00);
                    MainActivity.slideMode |= progress << 8;
                    speedLabel.setText((progress * 20)+ activity.getString(R.string.chars));
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Settings are saved only when the drag ends, not on every step.
                MainActivity.saveSettings(activity);
            }
        });
    }

    /**
     * Stops and drops the banner first, so the dismiss listener that follows finds adView already
     * null.
     */
    private void dismissAndReleaseAd(){
        if (adView != null) {
            adView.stopRefresh();
            adView = null;
        }
        AppUtils.dismissQuietly(dialog);
    }

    /**
     * Items map to the slideFlags low byte, slideFlags bit 24 (set when the page animation is off),
     * optionFlags 0x8000 and optionFlags 0x10000. Unchecking the first clears the whole byte;
     * checking it sets bit 0 only when the byte is zero.
     */
    void showSettingsChooser(){
        final Activity r=activity;
        String []items={r.getString(R.string.showslidemsg2),r.getString(R.string.ani),
            r.getString(R.string.smoothslide),r.getString(R.string.adjustspeed)};
        boolean []checkedItems={(MainActivity.slideMode & 0xFF)>0,(MainActivity.slideMode & 0x1000000)==0,
                (MainActivity.optionFlags & 0x8000)!=0,(MainActivity.optionFlags & 0x10000)!=0};
        new MultiChoiceDialog(r,r.getString(R.string.slide)+" "+r.getString(R.string.settings),items,checkedItems){
            @Override
            public void onConfirm(boolean[] checked) {
                MainActivity.slideMode = checked[0] ? ((MainActivity.slideMode & 0xFF) == 0 ? MainActivity.slideMode | 1 : MainActivity.slideMode) : MainActivity.slideMode & ~(0xFF);
                MainActivity.slideMode = checked[1] ? MainActivity.slideMode & ~(0x1000000) : MainActivity.slideMode | 0x1000000;
                MainActivity.optionFlags = checked[3] ? MainActivity.optionFlags | 0x10000 : MainActivity.optionFlags & ~(0x10000);
                if (checked[2]) {
                    MainActivity.optionFlags |= 0x8000;
                    // Turning smooth slide on in the non-recycle host saves at once and offers the
                    // preferences screen. The return skips the shared save and refresh below, so
                    // onNegative refreshes the speed UI itself.
                    if(!isRecycleMode) {
                        final Activity activity = SlideSettingsPopup.this.activity;
                        MainActivity.saveSettings(activity);
                        new MessageDialog(activity, activity.getString(R.string.smoothslide),
                                activity.getString(R.string.smoothslide2), activity.getString(R.string.showsetting),
                                activity.getString(R.string.noo)) {
                            @Override
                            public void onPositive() {
                                // Dismissing rather than hiding lets the dismiss listener release
                                // the banner before the preferences screen opens.
                                AppUtils.dismissQuietly(SlideSettingsPopup.this.dialog);
                                Intent intent = new Intent(activity, PrefActivity.class);
                                intent.putExtra("popup", "dorvitra_ani");
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                        Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                activity.startActivity(intent);
                            }
                            @Override public void onNegative() {
                                updateSpeedUI();
                                resizeDialog();
                            }
                        }.showDialog();
                        return;
                    }
                } else {
                    MainActivity.optionFlags &= ~(0x8000);
                }
                MainActivity.saveSettings(r);
                updateSpeedUI();resizeDialog();
            }
            // The slide dialog was hidden before the chooser opened, and cancelling still passes
            // it to resizeDialog.
            @Override public void onCancelled() { resizeDialog();}
        }.show();
    }

    /**
     * Inflates the shared dialog frame and the slideshow body, then assigns the outer view fields;
     * updateSpeedUI and the row handlers depend on those fields, which start null.
     */
    class SlideDialog extends AlertDialog{
        View root;
        public SlideDialog(final int position, int descId) {
            super(activity, 2);
            setCancelable(true);
            setView(root = View.inflate(activity,R.layout.mydialog_layout,null));
            root.findViewById(R.id.titleDivider).setBackgroundColor(AppUtils.getBackgroundColor());
            TextView title = (TextView) root.findViewById(R.id.alertTitle);
            title.setTextColor(AppUtils.getOtherColor());
            title.setText(R.string.slide);
            ViewGroup vg = (ViewGroup) root.findViewById(R.id.customPanel);
            View v = View.inflate(activity, R.layout.slideshow_dialog, null);
            vg.addView(v);
            final TextView desc = (TextView) v.findViewById(R.id.desc);
            // {0} in the description becomes the 1-based page, so position 4 shows 5.
            desc.setText(AppUtils.toStyledText(activity.getString(descId)
                    .replace("{0}", String.valueOf(position + 1))));
            speedSeekBar = (SeekBar) v.findViewById(R.id.sb1);
            speedLabel = (TextView) v.findViewById(R.id.lvl1);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) speedLabel.getLayoutParams();
            params.width = AppUtils.dpToPx(activity, 60f);
            speedLabel.setLayoutParams(params);
            rowView = v.findViewById(R.id.bg3);
            detailLabel =v.findViewById(R.id.detail3);
            rowView.setBackgroundResource(AppUtils.getMainButtonRes());
            AppUtils.setTextColorAlt(detailLabel);
            BrowserUtils.adjustTextScale16(detailLabel);
            // counter is reset here, and the clicked row sets it to 5 or 6 before jumpToPage.
            TextViewView.counter=0;
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { TextViewView.counter=5;jumpToPage(); }
            });
            final View v2 =  v.findViewById(R.id.bg4);
            TextView detailLabel2 = (TextView)v2.findViewById(R.id.detail4);
            final boolean fromMain;
            if(activity instanceof TextRecycleViewActivity) {
                isRecycleMode=true;
                fromMain=((TextRecycleViewActivity)activity).fromMain;
            }else{
                fromMain=((TextViewActivity)activity).fromMain;
            }
            // (featureFlags & ~0xFFFF00) is negative exactly when bit 31 is set, so the row is
            // hidden when the host did not come from main or that bit is on.
            if(!fromMain || (MainActivity.featureFlags & ~0xFFFF00)<0){
                v2.setVisibility(View.GONE);
            }else{
                v2.setBackgroundResource(AppUtils.getMainButtonRes());
                AppUtils.setTextColorAlt(detailLabel2);
                BrowserUtils.adjustTextScale16(detailLabel2);
                v2.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) { TextViewView.counter=6;jumpToPage(); }
                });
            }
            final View rowView2 = v.findViewById(R.id.bg5);
            TextView detailLabel3 = (TextView)rowView2.findViewById(R.id.detail5);
            AppUtils.setTextColorAlt(detailLabel3);
            BrowserUtils.adjustTextScale16(detailLabel3);
            rowView2.setBackgroundResource(AppUtils.getMainButtonAltRes());
            rowView2.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // hide, not dismiss, so the dismiss listener starts nothing and the dialog can
                    // come back after the chooser.
                    dialog.hide();showSettingsChooser();
                }
            });
            // Needs speedSeekBar and speedLabel, which were assigned above.
            updateSpeedUI();
            // adContainer stays null unless adMode is 1, and startAd checks it, so in other modes
            // no banner is created.
            if(MainActivity.adMode==1){
                adContainer = (ViewGroup) v.findViewById(R.id.adbox);
                adContainer.setVisibility(View.VISIBLE);
            }

            inMultiWindow = activity.isInMultiWindowMode();
            isTablet = BrowserUtils.isOrientationLocked(activity);

            // Tablet or multi-window layouts shrink the title and all three rows to 40 dp.
            if (isTablet || inMultiWindow) {
                int dp = AppUtils.dpToPx(activity, 40f);
                ViewGroup.LayoutParams lp = title.getLayoutParams();
                lp.height = dp;
                title.setLayoutParams(lp);
                ViewGroup.LayoutParams lp3 = rowView.getLayoutParams();
                lp3.height = dp;
                rowView.setLayoutParams(lp3);
                ViewGroup.LayoutParams lp4 = v2.getLayoutParams();
                lp4.height = dp;
                v2.setLayoutParams(lp4);
                ViewGroup.LayoutParams lp5 = rowView2.getLayoutParams();
                lp5.height = dp;
                rowView2.setLayoutParams(lp5);
            }
        }
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            fullscreen=MainActivity.fullscreenMode==2;
            // In fullscreen mode 2 the window is made non-focusable and copies the activity's
            // system UI visibility; this uses the outer dialog field, which is assigned by the
            // time onCreate runs.
            if(fullscreen){
                dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                dialog.getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
            }
        }
        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            // Each time focus returns, the old banner is stopped and a new one is requested
            // through startAd.
            if (hasFocus) {
                rowView.requestFocus();
                if (adView != null) {
                    adView.stopRefresh();
                    adView = null;
                }
                startAd();
            }
        }

    }

    public void resizeDialog() {
        // Width is 560 dp only on a tablet outside multi-window; otherwise -2, the value of
        // WRAP_CONTENT, is passed.
        BrowserUtils.showSizedDialog(dialog,activity, isTablet&&!inMultiWindow ? AppUtils.dpToPx(activity,560f):-2);
    }

    /**
     * In the non-recycle host with smooth slide on, the dialog is hidden and a message offers the
     * preferences screen; otherwise the host's start fields are set and the dismiss at the end
     * lets the dismiss listener begin the wait.
     */
    public void jumpToPage() {
            if(!isRecycleMode){
                if ((MainActivity.optionFlags & 0x8000)!=0) {
                    dialog.hide();
                    final Activity activity = SlideSettingsPopup.this.activity;
                    new MessageDialog(activity, activity.getString(R.string.smoothslide),
                            activity.getString(R.string.smoothslide2), activity.getString(R.string.showsetting),
                            activity.getString(R.string.noo)) {
                        @Override
                        public void onPositive() {
                            Intent intent = new Intent(activity, PrefActivity.class);
                            intent.putExtra("popup", "dorvitra_ani");
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                    Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            activity.startActivity(intent);
                            dismissAndReleaseAd();
                        }
                        @Override
                        public void onNegative() {
                            // The negative choice requests the slideshow only when the inherited
                            // dismissed flag is true, and it dismisses the popup in both cases.
                            if (dismissed) {
                                ((TextViewActivity) activity).slideShow = true;
                                ((TextViewActivity) activity).slideStartPage = SlideSettingsPopup.this.position;
                            }
                            dismissAndReleaseAd();
                        }
                    }.showDialog();
                    return;
                } else {
                    ((TextViewActivity) activity).slideShow = true;
                    ((TextViewActivity) activity).slideStartPage = position;
                }
            }else {
                ((TextRecycleViewActivity) activity).autoScrollEnabled = true;
                ((TextRecycleViewActivity) activity).lastPageIndex = position;
                // A stopped show's page timer waits for setupSlideshow, which starts from the page shown.
                ((TextRecycleViewActivity) activity).autoScroll = false;
            }
            dismissAndReleaseAd();
    }

    /**
     * The banner is created once until released, and flushPending is called on every call.
     */
    public void startAd() {
        if (MainActivity.adMode == 1 && adContainer != null) {
            if (adView == null)
                adView = AdBannerController.getInstance(activity, adContainer,true);
            adView.flushPending();
        }
    }

    /**
     * The dialog field is assigned only after SlideDialog's constructor returns, so code in that
     * constructor must not use it; its onCreate and click handlers run later.
     */
    public SlideSettingsPopup(final Activity activity, final int position, int descId) {
        this.activity = activity;
        this.position = position;
        dialog=new SlideDialog(this.position,descId);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // After releasing the banner, the host's wait routine runs in the background only
                // if a show was requested, through slideShow for TextViewActivity or
                // autoScrollEnabled for TextRecycleViewActivity, with 200 in fullscreen and 2000
                // otherwise.
                if (adView != null) {
                    adView.stopRefresh();
                    adView = null;
                }
                final Activity r;
                Runnable task;
                if(!isRecycleMode){
                    final TextViewActivity k=(TextViewActivity) SlideSettingsPopup.this.activity;
                    r=k;
                    if(!k.slideShow)return;
                    task = new Runnable() { public void run() {k.waitForSlideStart(fullscreen?200:2000); } };
                }else{
                    final TextRecycleViewActivity k=(TextRecycleViewActivity)activity;
                    r=k;
                    if(!k.autoScrollEnabled)return;
                    task = new Runnable() { public void run() {k.waitAndRetry(fullscreen?200:2000); } };
                }
                AppUtils.runInBackground(task,r);
            }
        });
    }

}
