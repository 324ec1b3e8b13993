/*
 * Builds a dark-themed guide dialog with a title, message, image, action button, optional detail
 * box and optional don't-show-again checkbox. When MainActivity.adMode is 1 it also holds a banner
 * ad. Subclasses supply onConfirmed and onCancelled, and the dialog's dismiss listener calls the
 * first only when the action button closed it and the second for any other dismissal. The
 * constructors create the dialog but only updateLayout shows it. updateLayout also rebuilds the
 * dialog from the old one's saved arguments when the activity orientation has changed. Each
 * GuideDialog constructor rewrites the outer widget fields, and regaining focus restarts the
 * banner through startAd.
 */
package my.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import my.dorvitra.BrowserUtils;

public abstract class PermissionGuide
{
	/**
	 * Current dialog; updateLayout swaps it for a new instance on an orientation change, so
	 * dismissDialog and the other members always act on the newest one.
	 */
	GuideDialog guideDialog;
	/**
	 * Set only by the first constructor; the other two leave it 0, so their first updateLayout
	 * call rebuilds the dialog unless the reported orientation is also 0.
	 */
	int orientation;
	private Activity activity;
	/**
	 * Set to true only by the action button and read by the dismiss listener to choose
	 * onConfirmed; nothing here resets it to false.
	 */
	private boolean clicked;
	protected boolean adShown;
	/**
	 * Filled in by each GuideDialog constructor and read by updateLayout to pick the dialog width.
	 */
	private boolean inMultiWindow;
	private boolean inFreeform;

	// widgets
	private ViewGroup adContainer;
	/**
	 * Reassigned by every GuideDialog constructor, so it, actionView and adContainer always point
	 * at widgets of the newest dialog.
	 */
	CheckBox showAgainBox;
	View actionView;
	AdBannerController adHolder;

	public PermissionGuide(Activity a, int title, String msg, int image, int buttonText, int detail, boolean showAgainOption)
	{
		activity = a;
		orientation = a.getResources().getConfiguration().orientation;
		guideDialog = new GuideDialog(title, msg, image, buttonText, detail, showAgainOption);
	}

	public PermissionGuide(Activity a)
	{
		activity = a;
		// Uses a fixed title, button text and an image chosen by platform level, with no message,
		// no detail text and no checkbox.
		guideDialog = new GuideDialog(StringIds.writeperm, null, Build.VERSION.SDK_INT < 30 ? DrawableIds.perm_guide1 : DrawableIds.perm_guide2, StringIds.needperm, 0, false);
	}

	public PermissionGuide(Activity a, int detail)
	{
		activity = a;
		guideDialog = new GuideDialog(StringIds.writeperm, null, Build.VERSION.SDK_INT < 30 ? DrawableIds.perm_guide1 : DrawableIds.perm_guide2, StringIds.needperm, detail, false);
	}

	public abstract void onConfirmed();

	public abstract void onCancelled();

	public void dismissDialog()
	{
		// Dismisses the current dialog, which fires its dismiss listener and so onConfirmed or
		// onCancelled.
		AppUtils.dismissQuietly(guideDialog);
	}

	public void updateLayout()
	{
		int currentOrientation = activity.getResources().getConfiguration().orientation;
		if (currentOrientation != orientation)
		{
			// Clearing the listener first keeps this internal dismissal from calling onConfirmed
			// or onCancelled.
			guideDialog.setOnDismissListener(null);
			guideDialog.dismiss();
			orientation = currentOrientation;
			// The right-hand side reads the old dialog's saved arguments before the assignment
			// replaces it, so the new dialog gets the same content.
			guideDialog = new GuideDialog(guideDialog.titleRes, guideDialog.message, guideDialog.imageRes, guideDialog.buttonTextRes, guideDialog.detailRes, guideDialog.showAgainOption);
		}
		// A 610 dp width is used only when orientation is locked outside multi-window mode;
		// otherwise -2 is passed, the value of WRAP_CONTENT.
		if (inFreeform && !inMultiWindow)
			BrowserUtils.showSizedDialog(guideDialog, activity, AppUtils.dpToPx(activity, 610));
		else
			BrowserUtils.showSizedDialog(guideDialog, activity, -2);
	}

	public boolean shouldShowGuide()
	{
		// Only meaningful after a dialog has been built, since the constructor is what assigns
		// showAgainBox.
		return !showAgainBox.isChecked();
	}

	class GuideDialog extends AlertDialog
	{
		int titleRes;
		String message;
		int imageRes;
		int buttonTextRes;
		int detailRes;
		boolean showAgainOption;
		View contentView;

		GuideDialog(int title, String msg, int image, int button, int detail, boolean showAgain)
		{
			super(activity, AlertDialog.THEME_HOLO_DARK);
			setCancelable(true);
			titleRes = title;
			message = msg;
			imageRes = image;
			buttonTextRes = button;
			detailRes = detail;
			showAgainOption = showAgain;

			contentView = View.inflate(activity, LayoutIds.mydialog_layout, null);
			setView(contentView);
			contentView.findViewById(ViewIds.titleDivider).setBackgroundColor(AppUtils.getBackgroundColor());
			// find title
			TextView titleText = (TextView) contentView.findViewById(ViewIds.alertTitle);
			titleText.setTextColor(AppUtils.getOtherColor());
			titleText.setText(title);

			ViewGroup container = (ViewGroup) contentView.findViewById(ViewIds.customPanel);
			View customView = View.inflate(activity, LayoutIds.questionactivity7, null);
			container.addView(customView);// body

			// find description
			TextView desc = (TextView) customView.findViewById(ViewIds.desc);
			// With no message on API 29 or lower the description keeps the text from the layout.
			if (msg != null)
				desc.setText(msg);
			else if (Build.VERSION.SDK_INT > 29)
				desc.setText(StringIds.guide_needperm3);
			desc.setFocusable(false);

			// find image
			ImageView img = (ImageView) customView.findViewById(ViewIds.img);
			if (image != 0)
				img.setImageResource(image);
			img.setFocusable(false);

			// setup action button
			actionView = customView.findViewById(ViewIds.bg3);
			View detailBox = customView.findViewById(ViewIds.bg5);
			actionView.setBackgroundResource(AppUtils.getMainButtonRes());
			TextView actionText = customView.findViewById(ViewIds.yes);
			AppUtils.setTextColorAlt(actionText);
			actionText.setText(button);
			// setup detail box
			if (detail == -1)
				detailBox.setVisibility(View.GONE);
			else if (detail != 0)
			{
				TextView detailDesc = (TextView) customView.findViewById(ViewIds.detail5);
				detailDesc.setText(detail);
				BrowserUtils.adjustTextScale16(detailDesc);
				AppUtils.applyTextTheme(detailDesc);
			}
			// handled OK
			actionView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					clicked = true;
					AppUtils.dismissQuietly(GuideDialog.this);
				}
			});
			// handled negative
			detailBox.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					AppUtils.dismissQuietly(GuideDialog.this);
				}
			});
			// setup check box
			showAgainBox = (CheckBox) customView.findViewById(ViewIds.showagain);
			if (showAgain)
			{
				showAgainBox.setVisibility(View.VISIBLE);
				BrowserUtils.adjustTextScale16(showAgainBox);
			}
			// setup banner ad
			if (MainActivity.adMode == 1)
			{
				adContainer = (ViewGroup) customView.findViewById(ViewIds.adbox);
				adContainer.setVisibility(View.VISIBLE);
			}
			BrowserUtils.adjustTextScale16(actionText);
			// Stopping and dropping the ad holder here lets the next startAd create a fresh one.
			setOnDismissListener(new OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialogInterface)
				{
					if (clicked)
						onConfirmed();
					else
						onCancelled();
					if (adHolder != null)
					{
						adHolder.stopRefresh();
						adHolder = null;
					}
				}
			});
			inMultiWindow = activity.isInMultiWindowMode();
			inFreeform = BrowserUtils.isOrientationLocked(activity);
			// Title, action button and detail box are cut to 40 dp tall when the window is shared
			// or orientation-locked.
			if (inMultiWindow || inFreeform)
			{
				// reducing title and button heights
				int h = AppUtils.dpToPx(activity, 40);
				ViewGroup.LayoutParams p1 = titleText.getLayoutParams();
				p1.height = h;
				titleText.setLayoutParams(p1);
				ViewGroup.LayoutParams p2 = actionView.getLayoutParams();
				p2.height = h;
				actionView.setLayoutParams(p2);
				ViewGroup.LayoutParams p3 = detailBox.getLayoutParams();
				p3.height = h;
				detailBox.setLayoutParams(p3);
			}
		}

		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			if (MainActivity.fullscreenMode == 2)
			{
				// Only when MainActivity.fullscreenMode is 2: the window takes no focus and copies the
				// activity's system UI visibility flags.
				guideDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
				guideDialog.getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
			}
		}

		@Override
		public void onWindowFocusChanged(boolean hasFocus)
		{
			if (hasFocus)
			{
				// Each time focus returns, the old banner holder is stopped and startAd builds a
				// new one for the current adContainer.
				actionView.requestFocus();// reset focus to default
				if (adHolder != null)
				{
					adHolder.stopRefresh();
					adHolder = null;
				}
				startAd();
			}
		}
	}

	public void startAd()
	{
		// With adMode other than 1 no holder is made; otherwise it is created once per lifetime of
		// a holder and flushPending runs on every call.
		if (MainActivity.adMode == 1)
		{
			if (adHolder == null)
			{
				adHolder = AdBannerController.getInstance(activity, adContainer, true);
			}
			adHolder.flushPending();
		}
	}
}
