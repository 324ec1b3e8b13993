/*
 * Abstract two-button dialog that leaves the outcome to subclasses through onConfirm, onReject and
 * onClose, with an optional ad banner underneath. The constructor inflates the layout and wires
 * both buttons. Each click installs a fresh dismiss listener, so the last button pressed decides
 * what runs on dismissal. showPopup chooses between a sized dialog and a full-width window. Every
 * time the window regains focus, the banner controller is stopped and rebuilt. The adHelper field
 * is shared by the focus handler, startAd and both dismiss listeners, and is nulled whenever it is
 * stopped.
 */
package my.download;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import my.dorvitra.BrowserUtils;

public abstract class BaseDialog extends Dialog {
    /**
     * Current banner controller, or null; every path that stops it also clears it, so a later
     * focus change starts a new one.
     */
    AdBannerController adHelper;
    /**
     * Ad box height in pixels as returned by fitAdHeight; showPopup divides it by density.
     */
    private int adSlot;
    private MainActivity activity;
    private ViewGroup adBox;
    /**
     * Set by the second button and read only by its dismiss listener: closeRequested leads to
     * onClose, cancelRequested to onReject.
     */
    private boolean cancelRequested;
    private View bgOne;
    private TextView logView;
    private boolean closeRequested;

    public abstract void onClose();

    public abstract void onConfirm();

    public abstract void onReject();

    TextView getLogView() {
        return this.logView;
    }

    public void showPopup() {
        // adSlot divided by density gives dp. A slot of 90 dp or more, or a screen of 10 inches and
        // up (dirCount), takes the full-width path below.
        if (MainActivity.dirCount < 10 && !(this.adSlot / AdBannerController.density >= 90.0f)) {
            // Passed to showSizedDialog unchanged, unless the activity is in multi-window mode,
            // where a fixed 300 dp height replaces it.
            int height = -3;
            if (this.activity.isInMultiWindowMode()) {
                height = AppUtils.dpToPx(this.activity, 300.0f);
            }
            BrowserUtils.showSizedDialog(this, this.activity, height);
            return;
        }
        // Full-width path, e.g. an adSlot of 200 px at density 2.0 is 100 dp, which is at least
        // 90; the window spans the screen width, wraps its content height and has a transparent
        // background.
        show();
        Window window = getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawableResource(android.R.color.transparent);
    }

    public BaseDialog(MainActivity activity, int theme) {
        super(activity);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        this.activity = activity;
        setContentView(LayoutIds.questionactivity6);
        this.logView = (TextView) findViewById(ViewIds.log);
        this.bgOne = findViewById(ViewIds.bg3);
        TextView yesView = (TextView) findViewById(ViewIds.yes);
        this.bgOne.setBackgroundResource(AppUtils.getMainButtonRes());
        AppUtils.setTextColorAlt(yesView);
        // The click does not dismiss the dialog itself; whatever dismissal follows onConfirm runs
        // the listener installed just before, which only releases the ad helper.
        this.bgOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BaseDialog.this.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        if (BaseDialog.this.adHelper != null) {
                            BaseDialog.this.adHelper.stopRefresh();
                            BaseDialog.this.adHelper = null;
                        }
                    }
                });
                BaseDialog.this.onConfirm();
            }
        });
        View bgTwo = findViewById(ViewIds.bg5);
        // Decided once at construction: with the promo the second button shows est_close and leads
        // to onClose, otherwise it shows tempopt and leads to onReject.
        boolean showPromo = AppUtils.shouldShowPromo();
        TextView yesView2 = (TextView) bgTwo.findViewById(ViewIds.detail5);
        AppUtils.setTextColorByTheme(yesView2);
        yesView2.setText(showPromo ? StringIds.est_close : StringIds.tempopt);
        BrowserUtils.adjustTextScale16(yesView);
        BrowserUtils.adjustTextScale16(yesView2);
        bgTwo.setBackgroundResource(AppUtils.getMainButtonAltRes());
        bgTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag must be set before dismissQuietly, because the listener installed next
                // reads it when the dismissal happens.
                if (showPromo) {
                    BaseDialog.this.closeRequested = true;
                } else {
                    BaseDialog.this.cancelRequested = true;
                }
                BaseDialog.this.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // One of the two flags is always set just before this listener is
                        // installed, so the final branch calls only the no-op cancel() below.
                        if (BaseDialog.this.closeRequested) {
                            BaseDialog.this.onClose();
                        } else if (BaseDialog.this.cancelRequested) {
                            BaseDialog.this.onReject();
                        } else {
                            BaseDialog.this.cancel();
                        }
                        if (BaseDialog.this.adHelper != null) {
                            BaseDialog.this.adHelper.stopRefresh();
                            BaseDialog.this.adHelper = null;
                        }
                    }
                });
                AppUtils.dismissQuietly(BaseDialog.this);
            }
        });
        this.adBox = (ViewGroup) findViewById(ViewIds.adbox);
        // The ad box is shown only in ad mode 1, and adSlot is taken after that visibility change.
        if (MainActivity.adMode == 1) {
            this.adBox.setVisibility(View.VISIBLE);
        }
        this.adSlot = AdBannerController.fitAdHeight(this.adBox, activity);
    }

    /**
     * Empty override: Dialog routes touch-outside and cancel() through this method, so those
     * cancellations do not close the dialog, and closing goes through dismissQuietly instead.
     */
    @Override
    public void cancel() {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back dismisses directly because cancel() does nothing; the dismissal runs the listener
        // set by the last button click, if any.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AppUtils.dismissQuietly(this);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Each focus gain tears down the previous controller before startAd builds another, so
        // this class never keeps two banners refreshing.
        if (hasFocus) {
            this.bgOne.requestFocus();
            if (this.adHelper != null) {
                this.adHelper.stopRefresh();
                this.adHelper = null;
            }
            startAd();
        }
    }

    public void startAd() {
        // Only ad mode 1 creates a banner, sized by the adSlot from the constructor; otherwise
        // adHelper stays null.
        if (MainActivity.adMode == 1) {
            this.adHelper = AdBannerController.createFluidBanner(this.adBox, this.activity, this.adSlot);
            this.adHelper.reloadWithFinishFlag(true);
        }
    }
}
