/*
 * Shows a brightness dialog over an activity and reports the user's choice through shared settings
 * on MainActivity. The constructor reads the preset mode, builds the inner AlertDialog, which
 * fills the outer class's view fields, and attaches a dismiss listener; showDialog then sizes and
 * shows it. Button clicks go through selectPreset or applyAutoBrightness, which set selectedIndex
 * before closing, so the dismiss listener calls onCancelled only when the dialog closed with no
 * choice. A banner controller is recreated on each window focus gain and stopped when the dialog
 * closes.
 */
package my.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import my.dorvitra.BrowserUtils;

public abstract class BrightnessDialogBase
{
	/**
	 * A value of -1 means no button was chosen; the dismiss listener treats a still-negative value
	 * as a cancel.
	 */
	private int selectedIndex = -1;
	SeekBar brightnessSeek;
	Activity activity;
	View autoBox;
	View manualRow;
	Dialog dialog;
	TextView levelLabel;
	/**
	 * Time in milliseconds of the last showDialog, shared by all instances; it is reset to 0 on
	 * dismissal when the show-again box is unchecked, which makes shouldShowAd true again.
	 */
	static long lastShownTime;

	/**
	 * Stops the banner before dismissing so its refresh does not outlive the dialog; callers set
	 * selectedIndex first because dismissal runs the listener that checks it.
	 */
	private void closeDialog()
	{
		if (adManager != null)
		{
			adManager.stopRefresh();
			adManager = null;
		}

		AppUtils.dismissQuietly(dialog);
	}

	/**
	 * Set in the constructor when brightSet starts with "1,"; the inner dialog's constructor
	 * branches on it, so it must be set before that dialog is built.
	 */
	boolean autoMode;
	ViewGroup adContainer;
	AdBannerController adManager;
	CheckBox autoCheck;
	CheckBox showAgainCheck;
	boolean fullscreen;
	boolean narrow;
	boolean inMultiWindow;
	Display display;

	/**
	 * True once more than an hour (3,600,000 ms) has passed since the last show; shown at time t,
	 * it returns false at t plus 59 minutes and true at t plus 61 minutes.
	 */
	public static boolean shouldShowAd()
	{
		return (System.currentTimeMillis() - lastShownTime > 3600000L);
	}

	/** True while the reader follows the system brightness (bit 0x100 of the stored level). */
	public static boolean isAutoBrightness()
	{
		return (MainActivity.lastTab & 0x100) != 0;
	}

	/**
	 * Wires the manual slider: the checkbox starts from bit 0x100 of MainActivity.lastTab, and
	 * both the box and the slider push changes through SeekbarPreference, passing the box state so
	 * the level is applied in the matching mode.
	 */
	private void setupAutoBrightness()
	{
		autoCheck.setChecked((MainActivity.lastTab & 0x100) != 0);

		autoCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Replaces the stored level with the current screen brightness scaled by 100, so
				// 0.45 becomes 45, before applying the new mode.
				MainActivity.lastTab = (int)(AppUtils.getScreenBrightnessLevel(activity) * 100f);
				SeekbarPreference.applyBrightness(activity, brightnessSeek, levelLabel, isChecked);
			}
		});

		// Applies the initial state once so the slider and label match the checkbox before any
		// user change.
		SeekbarPreference.applyBrightness(activity, brightnessSeek, levelLabel, autoCheck.isChecked());

		brightnessSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				SeekbarPreference.setBrightness(activity, levelLabel, progress, autoCheck.isChecked());
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}
		});
	}

	/**
	 * Records the choice first. In preset mode it reads the comma-separated entry at index from
	 * brightSet, applies it to the activity window and stores it in lastTab; for example,
	 * brightSet "1,30,80" with index 2 gives 80. An index past the end of the list, or a
	 * non-numeric entry, throws. Settings are saved in both modes before closing.
	 */
	public void selectPreset(int index)
	{
		selectedIndex = index;

		if (autoMode)
		{
			final String p = MainActivity.brightSet.split(",")[index];
			final int b = Integer.parseInt(p);
			AppUtils.applyWindowBrightness(activity.getWindow(), b);
			MainActivity.lastTab = b;
		}

		MainActivity.saveSettings(activity);
		closeDialog();
	}

	/**
	 * Marks the choice as 0 so the dismissal is not reported as a cancel. It then opens
	 * BrightnessSettings seeded with the slider's progress; the slider still exists in preset mode
	 * even though it is hidden there.
	 */
	public void applyAutoBrightness()
	{
		selectedIndex = 0;
		closeDialog();
		new BrightnessSettings(activity, brightnessSeek.getProgress()).show();
	}

	/**
	 * On a finishing activity the dialog is dismissed instead of shown. Otherwise the width is 560
	 * dp only when narrow is set and the activity is not in multi-window mode, and wrap-content in
	 * every other case; the recorded show time feeds shouldShowAd.
	 */
	public void showDialog()
	{
		if (activity.isFinishing())
			AppUtils.dismissQuietly(dialog);
		else
		{
			BrowserUtils.showSizedDialog(dialog, activity, narrow && !inMultiWindow ?
				AppUtils.dpToPx(activity, 560f) : ViewGroup.LayoutParams.WRAP_CONTENT);
			lastShownTime = System.currentTimeMillis();
		}
	}

	public boolean isShowAgainChecked()
	{
		return showAgainCheck.isChecked();
	}

	/**
	 * Builds the dialog content and stores its views in the outer class fields, so those fields
	 * are usable only after the outer constructor has created this dialog.
	 */
	class BrightnessDialog extends AlertDialog
	{
		View dialogView;

		public BrightnessDialog()
		{
			super(activity, AlertDialog.THEME_HOLO_DARK);
			setCancelable(true);
			setView(dialogView = View.inflate(activity, LayoutIds.mydialog_layout, null));
			dialogView.findViewById(ViewIds.titleDivider).setBackgroundColor(AppUtils.getBackgroundColor());
			final TextView title = (TextView)dialogView.findViewById(ViewIds.alertTitle);
			title.setTextColor(AppUtils.getOtherColor());
			title.setText(StringIds.bright);

			final ViewGroup panel = (ViewGroup)dialogView.findViewById(ViewIds.customPanel);
			final View contents = View.inflate(activity, LayoutIds.brightness, null);
			panel.addView(contents);

			autoBox = contents.findViewById(ViewIds.sb);
			brightnessSeek = (SeekBar)contents.findViewById(ViewIds.sb1);
			manualRow = contents.findViewById(ViewIds.bg3);
			final TextView detail = (TextView)manualRow.findViewById(ViewIds.detail3);
			final View device = contents.findViewById(ViewIds.bg4);
			final View cancel = contents.findViewById(ViewIds.bg5);
			final LinearLayout.LayoutParams lp;
			
			showAgainCheck = (CheckBox)contents.findViewById(ViewIds.showagain);
			BrowserUtils.adjustTextScale16(showAgainCheck);
			
			// Bit 0x10 of dialogFlags pre-checks the show-again box.
			if ((MainActivity.dialogFlags & 0x10) != 0)
				showAgainCheck.setChecked(true);
			
			// In manual mode the slider and auto checkbox are live, and the cancel row gets weight
			// 2. Preset mode hides them, gives the description a minimum height and shows the
			// device row, which selects preset 2.
			if (!autoMode)
			{
				levelLabel = (TextView)autoBox.findViewById(ViewIds.lvl1);
				autoCheck = (CheckBox)autoBox.findViewById(ViewIds.auto);
				setupAutoBrightness();
				lp = (LinearLayout.LayoutParams)cancel.getLayoutParams();
				lp.weight = 2f;
				cancel.setLayoutParams(lp);
			}
			else
			{
				final TextView desc = (TextView)contents.findViewById(ViewIds.desc);
				desc.setMinHeight(AppUtils.dpToPx(activity, 100f));
				autoBox.setVisibility(View.GONE);
				brightnessSeek.setVisibility(View.GONE);
				detail.setText(StringIds.daytime);
				device.setVisibility(View.VISIBLE);
				device.setBackgroundResource(AppUtils.getMainButtonRes());
				TextView tv = (TextView)device.findViewById(ViewIds.detail4);
				AppUtils.setTextColorAlt(tv);
				BrowserUtils.adjustTextScale16(tv);

				device.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						selectPreset(2);
					}
				});
			}

			final TextView detail5 = (TextView)cancel.findViewById(ViewIds.detail5);
			BrowserUtils.adjustTextScale4(detail5);
			manualRow.setBackgroundResource(AppUtils.getMainButtonRes());
			cancel.setBackgroundResource(AppUtils.getMainButtonAltRes());
			AppUtils.setTextColorAlt(detail);
			AppUtils.setTextColorByTheme(detail5);

			// The manual row picks preset 1, and the cancel row hands off to BrightnessSettings.
			manualRow.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					selectPreset(1);
				}
			});

			cancel.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					applyAutoBrightness();
				}
			});

			BrowserUtils.adjustTextScale16(detail);
			BrowserUtils.adjustTextScale16(detail5);

			// adContainer is looked up only in ad mode 1; startAd uses it under the same
			// condition.
			if (MainActivity.adMode == 1)
			{
				adContainer = (ViewGroup)contents.findViewById(ViewIds.adbox);
				adContainer.setVisibility(View.VISIBLE);
			}
			
			narrow = BrowserUtils.isOrientationLocked(activity);
			inMultiWindow = activity.isInMultiWindowMode();
			
			// showDialog also reads narrow and inMultiWindow later to choose the width; here they
			// shrink the title and the three rows to 40 dp.
			if (narrow || inMultiWindow)
			{
				final int buttonHeight = AppUtils.dpToPx(activity, 40f);

				ViewGroup.LayoutParams lp2 = title.getLayoutParams();
				lp2.height = buttonHeight;
				title.setLayoutParams(lp2);

				lp2 = manualRow.getLayoutParams();
				lp2.height = buttonHeight;
				manualRow.setLayoutParams(lp2);

				lp2 = device.getLayoutParams();
				lp2.height = buttonHeight;
				device.setLayoutParams(lp2);

				lp2 = cancel.getLayoutParams();
				lp2.height = buttonHeight;
				cancel.setLayoutParams(lp2);
			}
		}

		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			// Uses the outer dialog field, which refers to this same dialog once the outer
			// constructor has assigned it. In fullscreen mode 2 the window is made non-focusable
			// and given the activity's system UI flags, so both windows share one bar visibility.
			fullscreen = (MainActivity.fullscreenMode == 2);

			if (fullscreen)
			{
				dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
				dialog.getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
			}
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event)
		{
			// Back dismisses directly and consumes the key; the dismiss listener then reports a
			// cancel if nothing was chosen.
			if (keyCode == KeyEvent.KEYCODE_BACK)
			{
				AppUtils.dismissQuietly(this);
				return true;
			}
			else
				return super.onKeyDown(keyCode, event);
		}

		@Override
		public void onWindowFocusChanged(boolean hasFocus)
		{
			// Each focus gain moves focus to the manual row and replaces any running banner
			// controller with a fresh start.
			if (hasFocus)
			{
				manualRow.requestFocus();
				
				if (adManager != null)
				{
					adManager.stopRefresh();
					adManager = null;
				}
				
				startAd();
			}
		}
	}

	/**
	 * Order matters: autoMode and display are set before the dialog is built, because the dialog's
	 * constructor reads autoMode.
	 */
	public BrightnessDialogBase(Activity act)
	{
		activity = act;
		autoMode = MainActivity.brightSet != null && MainActivity.brightSet.startsWith("1,");
		display = activity.getWindowManager().getDefaultDisplay();
		dialog = new BrightnessDialog();

		// Runs on every dismissal, including the back key. It stops the banner, clears
		// lastShownTime unless show-again is checked, and calls onCancelled only when no button
		// set selectedIndex.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialogInterface)
			{				
				if (adManager != null)
				{
					adManager.stopRefresh();
					adManager = null;
				}
				
				if (!showAgainCheck.isChecked())
					lastShownTime = 0;
				
				if (selectedIndex < 0)
				{
					onCancelled();
				}
			}
		});
	}

	/**
	 * Called by the dismiss listener when the dialog closes without a choice.
	 */
	public abstract void onCancelled();

	/**
	 * Only in ad mode 1: reuses the current controller or obtains one for adContainer, then
	 * flushes pending work.
	 */
	public void startAd()
	{
		if (MainActivity.adMode == 1)
		{
			if (adManager == null)
				adManager = AdBannerController.getInstance(activity, adContainer, true);

			adManager.flushPending();
		}
	}
}
