/*
 * Builds a themed yes/no confirmation dialog with an optional detail button, a scrollable message,
 * an optional show-again checkbox and, when MainActivity.adMode is 1, an ad banner area. The inner
 * ConfirmAlertDialog inflates the layout and wires the buttons. Each click only records a flag and
 * dismisses; the dismiss listener then calls handleYes, handleNo or handleDismiss, so subclass
 * callbacks run once the dialog is dismissed. The ad controller is recreated each time the dialog
 * window gains focus and is stopped on dismissal. updateLayout applies the text scale and a height
 * chosen from the screen mode captured at construction.
 */
package my.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import my.dorvitra.BrowserUtils;

public abstract class ConfirmDialog {

	View yesButton;
	View detailButton;
	Dialog dialog;

	/**
	 * Set by a detail click. The dismiss listener does not test it, so that click ends in
	 * handleDismiss, where a subclass can read this flag.
	 */
	protected boolean detailSelected;

	/**
	 * Set by expandDetail; updateLayout uses it to pick the larger text scale for the detail
	 * label.
	 */
	protected boolean detailExpanded;

	private Activity activity;

	/**
	 * Both are captured once while the dialog is built, and updateLayout later reads them to
	 * choose the dialog height.
	 */
	private boolean multiWindow;
	private boolean compactScreen;
	private Display display;

	/**
	 * Recorded before dismissal so the dismiss listener can route to handleYes; it is tested
	 * before noSelected, so yes wins if both are set.
	 */
	private boolean yesSelected;

	private boolean noSelected;
	private TextView messageView;
	private TextView yesView;
	private TextView noView;
	private TextView detailView;

	/**
	 * Assigned inside the ConfirmAlertDialog constructor, so it is set only after this class's
	 * constructor has created the dialog.
	 */
	private CheckBox showAgainBox;

	/**
	 * Assigned only when adMode is 1. The ad field is created lazily by startAd, and it is stopped
	 * and cleared on dismissal and on each focus gain.
	 */
	private ViewGroup adContainer;
	AdBannerController ad;

	/**
	 * Weight 2 gives the detail button a larger share of its LinearLayout row, and the cast
	 * assumes that parent type. The text size changes only on the next updateLayout.
	 */
	public void expandDetail() {
		if(detailButton != null) {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)detailButton.getLayoutParams();
			params.weight = 2.0f;
			detailButton.setLayoutParams(params);
			detailExpanded = true;
		}
	}

	public void onDetailClicked() {
		detailSelected = true;
		AppUtils.dismissQuietly(dialog);
	}

	public void setShowAgainOption(String text, boolean checked) {
		showAgainBox.setText(text);
		showAgainBox.setChecked(checked);
	}

	/**
	 * Inverted: a checked box means the dialog should not be shown again.
	 */
	public boolean shouldShowAgain() {
		return !showAgainBox.isChecked();
	}

	public void onYesClicked() {
		yesSelected = true;
		AppUtils.dismissQuietly(dialog);
	}

	public void onNoClicked() {
		noSelected = true;
		AppUtils.dismissQuietly(dialog);
	}

	/**
	 * activity must be stored first, because the inner dialog's constructor reads it for its super
	 * call and for inflation.
	 */
	public ConfirmDialog(Activity activity, CharSequence title, CharSequence message, CharSequence yes, CharSequence no, CharSequence detail, boolean showAgain, boolean detailHighlight) {
		this.activity = activity;
		this.dialog = new ConfirmAlertDialog(title, message, yes, no, detail, showAgain, detailHighlight);
		if(showAgain) {
			showAgainBox.setVisibility(View.VISIBLE);
		}
	}

	public abstract void handleYes();

	public abstract void handleNo();

	public void handleDismiss() {
	}

	public Dialog getDialog() {
		return dialog;
	}

	/**
	 * Reuses an existing controller and creates one only when none exists; adContainer is set
	 * under the same adMode test.
	 */
	public void startAd() {
		if(MainActivity.adMode == 1) {
			if(ad == null) {
				ad = AdBannerController.getInstance(activity, adContainer, true);
			}
			ad.flushPending();
		}
	}

	class ConfirmAlertDialog extends AlertDialog {

		View dialogView;

		ConfirmAlertDialog(CharSequence title, CharSequence message, CharSequence yes, CharSequence no, CharSequence detail, boolean showAgain, boolean detailHighlight) {
			super(activity, AlertDialog.THEME_HOLO_DARK);

			// A cancel also dismisses, so it reaches handleDismiss whenever no button flag has
			// been set.
			setCancelable(true);
			dialogView = View.inflate(activity, LayoutIds.mydialog_layout, null);
			setView(dialogView);

			View v = dialogView.findViewById(ViewIds.titleDivider);
			v.setBackgroundColor(AppUtils.getBackgroundColor());

			TextView tv = (TextView)dialogView.findViewById(ViewIds.alertTitle);
			tv.setTextColor(AppUtils.getOtherColor());

			ViewGroup custom = (ViewGroup)dialogView.findViewById(ViewIds.customPanel);
			View alt = View.inflate(activity, LayoutIds.questionactivity9, null);

			custom.addView(alt);

			// Stored in the outer field and used by the line-count calculation below.
			display = activity.getWindowManager().getDefaultDisplay();

			messageView = (TextView)alt.findViewById(ViewIds.desc);
			messageView.setFocusable(false);
			if(title != null) {
				tv.setText(title);
			} else {
				tv.setVisibility(View.GONE);
			}

			showAgainBox = (CheckBox)alt.findViewById(ViewIds.showagain);
			if(showAgain) {
				showAgainBox.setVisibility(View.VISIBLE);
				BrowserUtils.adjustTextScale16(showAgainBox);
			}

			messageView.setText(message);
			int buttonHeight = 0;
			if(MainActivity.adMode == 1) { // ad
				buttonHeight = AppUtils.dpToPx(activity, 50.0f);
			}
			// Example: with a 1920-pixel display and dpToPx giving 348, 150 and 54 for 116, 50 and
			// 18, (1536 − 348 − 150) / 54 truncates to 19 lines; without the ad term it is 22, and
			// Math.min then caps it at 20.
			int lines = (int)((display.getHeight() * 0.8f - AppUtils.dpToPx(activity, 116.0f) - buttonHeight) / AppUtils.dpToPx(activity, 18.0f));
			messageView.setMaxLines(Math.min(20, lines));
			// LinkMovementMethod makes links in the message clickable and lets the text scroll
			// within its line limit.
			messageView.setMovementMethod(LinkMovementMethod.getInstance());
			// bg3, bg4 and bg5 are the clickable yes, no and detail backgrounds; yesView and
			// noView are their labels.
			yesButton = alt.findViewById(ViewIds.bg3);
			View bg4 = alt.findViewById(ViewIds.bg4);
			detailButton = alt.findViewById(ViewIds.bg5);
			yesView = (TextView)alt.findViewById(ViewIds.yes);
			noView = (TextView)alt.findViewById(ViewIds.no);

			yesView.setTextColor(AppUtils.getAccentAltColor());
			noView.setTextColor(AppUtils.getAccentAltColor());

			if(yes != null) {
				yesView.setText(yes);
			}
			if(no != null) {
				noView.setText(no);
			}

			// Without detail text, detailView stays null and the detail label is left as inflated.
			if(detail != null) {
				detailView = (TextView)alt.findViewById(ViewIds.detail5);
				detailView.setText(detail);
				if(detailHighlight) {
					detailButton.setBackgroundResource(AppUtils.getMainButtonAltRes());
					AppUtils.setTextColorByTheme(detailView);
				} else {
					AppUtils.applyTextTheme(detailView);
				}
			}

			yesButton.setBackgroundResource(AppUtils.getMainButtonRes());
			bg4.setBackgroundResource(AppUtils.getMainButtonRes());

			AppUtils.setTextColorAlt(yesView);
			AppUtils.setTextColorAlt(noView);

			yesButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onYesClicked();
				}
			});

			bg4.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onNoClicked();
				}
			});

			detailButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onDetailClicked();
				}
			});

			if(MainActivity.adMode == 1) {
				adContainer = (ViewGroup)alt.findViewById(ViewIds.adbox);
				adContainer.setVisibility(View.VISIBLE);
			}

			BrowserUtils.adjustTextScale16(yesView);
			BrowserUtils.adjustTextScale16(noView);

			// Yes is tested before no, and any other dismissal, including back or cancel, goes to
			// handleDismiss; the ad is then stopped and dropped.
			setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					if(yesSelected) {
						handleYes();
					} else if(noSelected) {
						handleNo();
					} else {
						handleDismiss();
					}
					if(ad != null) {
						ad.stopRefresh();
						ad = null;
					}
				}
			});

			// Sampled only once, so a later multi-window or orientation-lock change is not seen by
			// updateLayout.
			ConfirmDialog.this.multiWindow = activity.isInMultiWindowMode();
			ConfirmDialog.this.compactScreen = BrowserUtils.isOrientationLocked(activity);
			// In either mode, the title and the three buttons are forced to the dpToPx height for
			// 40.
			if(multiWindow || compactScreen) {
				int h = AppUtils.dpToPx(activity, 40.0f);

				ViewGroup.LayoutParams params = tv.getLayoutParams();
				params.height = h;
				tv.setLayoutParams(params);

				params = yesButton.getLayoutParams();
				params.height = h;
				yesButton.setLayoutParams(params);

				params = bg4.getLayoutParams();
				params.height = h;
				bg4.setLayoutParams(params);

				params = detailButton.getLayoutParams();
				params.height = h;
				detailButton.setLayoutParams(params);
			}
		}

		/**
		 * On each focus gain, the previous ad controller is stopped and cleared, so startAd
		 * obtains a fresh one through getInstance and flushes it.
		 */
		private void handleWindowFocusChanged(boolean hasWindowFocus) {
			if(hasWindowFocus) {
				yesButton.requestFocus();
				if(ad != null) {
					ad.stopRefresh();
					ad = null;
				}
				startAd();
			}
		}

		/**
		 * Back is consumed and turned into a plain dismissal, so no flag is set and handleDismiss
		 * runs.
		 */
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			if(keyCode == KeyEvent.KEYCODE_BACK) {
				AppUtils.dismissQuietly(this);
				return true;
			}
			return super.onKeyDown(keyCode, event);
		}

		@Override
		public void onWindowFocusChanged(boolean hasFocus) {
			handleWindowFocusChanged(hasFocus);
		}

		/**
		 * getDialog resolves to the outer ConfirmDialog method and returns this same dialog. In
		 * fullscreenMode 2, the window stops taking input focus and copies the activity's system
		 * UI visibility flags.
		 */
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			if(MainActivity.fullscreenMode == 2) {
				getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				                                 WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
				getDialog().getWindow().getDecorView()
				    .setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
			}
		}
	}

	/**
	 * Height: WRAP_CONTENT unless compactScreen is true and multiWindow false; for example, a
	 * locked single-window screen gets the dpToPx height for 560.
	 */
	public void updateLayout() {
		if(detailExpanded) {
			BrowserUtils.adjustTextScale16(detailView);
		} else {
			BrowserUtils.adjustTextScale6(detailView);
		}

		if(!compactScreen || multiWindow) {
			BrowserUtils.showSizedDialog(dialog, activity, WindowManager.LayoutParams.WRAP_CONTENT);
		} else {
			BrowserUtils.showSizedDialog(dialog, activity, AppUtils.dpToPx(activity, 560.0f));
		}
	}
}
