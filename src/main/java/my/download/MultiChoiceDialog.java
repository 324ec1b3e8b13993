/*
 * Shows a dark-themed alert dialog with a checkbox list of items that is backed by the caller's
 * checked array, which row clicks and checkbox taps update in place. The confirm view sets a flag
 * and dismisses the dialog. The dismiss listener stops any ad banner, then calls onConfirm with
 * the array if confirmed and onCancelled otherwise. The nested dialog builds the whole layout in
 * its constructor, and on each focus gain it caps the list height and restarts the banner when ad
 * mode is 1. Callers construct the dialog and then call show.
 */
package my.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import my.dorvitra.BrowserUtils;

public abstract class MultiChoiceDialog implements AdapterView.OnItemClickListener
{
	AdBannerController adBanner;
	private View confirmView;
	private TextView titleView;
	private ListView listView;
	private ViewGroup adContainer;
	private boolean confirmed;
	private boolean isLargeScreen;
	private boolean inMultiWindow;
	private Activity activity;
	/**
	 * Shared with the caller and indexed by list position. getView reads checked[position] for
	 * every item, so checked must be at least as long as items.
	 */
	private boolean[] checked;
	private String[] items;
	private Dialog dialog;

	public MultiChoiceDialog(Activity activity, String title, String[] items, boolean[] checked)
	{
		this.activity = activity;
		this.items = items;
		this.checked = checked;
		// Created last because the dialog's constructor uses activity and the adapter it builds
		// uses items.
		dialog = new ChoiceAlertDialog(title);
	}

	public void show()
	{
		int width;
		// Both flags are set in the dialog's constructor, so they are ready here. The width is a
		// fixed 560dp only on a large screen outside multi-window; otherwise it wraps content.
		if (isLargeScreen && !inMultiWindow)
			width = AppUtils.dpToPx(activity, 560.0F);
		else width = ViewGroup.LayoutParams.WRAP_CONTENT;
		BrowserUtils.showSizedDialog(dialog, activity, width);
	}

	public abstract void onConfirm(boolean[] checked);

	public void onCancelled()
	{
	}

	/**
	 * Does nothing unless ad mode is 1. The banner is created once, in the container found by the
	 * dialog's constructor.
	 */
	public void startAd()
	{
		if (MainActivity.adMode == 1)
		{
			if (adBanner == null)
				adBanner = AdBannerController.getInstance(activity, adContainer, true);
			adBanner.flushPending();
		}
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id)
	{
		// The tag is the holder that getView set. The click flips the box and writes the new state
		// into checked at the same position.
		ChoiceRowHolder holder = (ChoiceRowHolder)view.getTag();
		boolean b = holder.checkBox.isChecked();
		CheckBox checkBox = holder.checkBox;
		if (b)
		{
			checkBox.setChecked(false);
			checked[position] = false;
		}
		else
		{
			checkBox.setChecked(true);
			checked[position] = true;
		}
	}

	class ChoiceAlertDialog extends AlertDialog
	{
		View dialogView;

		public ChoiceAlertDialog(String title)
		{
			super(activity, AlertDialog.THEME_HOLO_DARK);
			setCancelable(true);
			dialogView = View.inflate(activity, LayoutIds.mydialog_layout, null);
			setView(dialogView);
			dialogView.findViewById(ViewIds.titleDivider).setBackgroundColor(AppUtils.getBackgroundColor());
			titleView = (TextView)dialogView.findViewById(ViewIds.alertTitle);
			titleView.setTextColor(AppUtils.getOtherColor());
			ViewGroup mainviewgroup = (ViewGroup)dialogView.findViewById(ViewIds.customPanel);
			View view = View.inflate(activity, LayoutIds.questionactivity8, null);
			mainviewgroup.addView(view);
			titleView.setText(title);
			confirmView = view.findViewById(ViewIds.bg3);
			confirmView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						// Set before dismissing so the dismiss listener can tell a confirm from
						// any other dismissal, such as a cancel.
						confirmed = true;
						AppUtils.dismissQuietly(dialog);
					}
				});
			confirmView.setBackgroundResource(AppUtils.getMainButtonRes());
			AppUtils.setTextColorAlt((TextView)confirmView.findViewById(ViewIds.yes));
			listView = (ListView)view.findViewById(ViewIds.mylist);
			listView.setOnItemClickListener(MultiChoiceDialog.this);
			listView.setAdapter(new ChoiceAdapter(activity));
			if (MainActivity.adMode == 1)
			{
				// Stays null unless ad mode is 1; the later uses of it check the same mode.
				adContainer = (ViewGroup)view.findViewById(ViewIds.adbox);
				adContainer.setVisibility(View.VISIBLE);
			}
			setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					@Override
					public void onDismiss(DialogInterface dialog)
					{
						// Stops and drops the banner before reporting the result, whichever way
						// the dialog closed.
						if (adBanner != null)
						{
							adBanner.stopRefresh();
							adBanner = null;
						}
						if (confirmed)
							onConfirm(checked);
						else onCancelled();
					}
				});
			isLargeScreen = BrowserUtils.isOrientationLocked(activity);
			inMultiWindow = activity.isInMultiWindowMode();
			// compact title and button rows
			if (isLargeScreen || inMultiWindow)
			{
				// The title row and the confirm row both get the same 40dp height.
				int height = AppUtils.dpToPx(activity, 40.0F);
				ViewGroup.LayoutParams params = titleView.getLayoutParams();
				params.height = height;
				titleView.setLayoutParams(params);
				params = confirmView.getLayoutParams();
				params.height = height;
				confirmView.setLayoutParams(params);
			}
		}

		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			if (MainActivity.fullscreenMode == 2)
			{
				// In fullscreen mode 2 the dialog window is made not focusable and copies the
				// activity's system UI visibility flags onto its own decor view.
				dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
				dialog.getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
			}
		}

		@Override
		public void onWindowFocusChanged(boolean hasFocus)
		{
			if (hasFocus)
			{
				// limit the list so the whole dialog fits in 80% of the screen height
				int height = (int)(activity.getWindowManager().getDefaultDisplay().getHeight() * 0.80f);
				// Example: a 2000px display gives 1600, and a 100px title plus a 120px button
				// leave 1380. A 150px ad box brings that to 1230, and a taller list is resized to
				// 1230 while keeping its width.
				height -= titleView.getHeight() + confirmView.getHeight();
				if (MainActivity.adMode == 1)
					height -= adContainer.getHeight();
				if (listView.getHeight() > height)
					listView.setLayoutParams(new LinearLayout.LayoutParams(listView.getWidth(), height));
				// Discards any earlier banner so that each focus gain starts a fresh one through
				// startAd.
				if (adBanner != null)
				{
					adBanner.stopRefresh();
					adBanner = null;
				}
				startAd();
			}
		}
	}

	public class ChoiceAdapter extends ArrayAdapter
	{
		LayoutInflater inflater;

		public ChoiceAdapter(Context context)
		{
			super(context, 0, items);
			inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(final int position, View rowView, ViewGroup parent)
		{
			CheckBox checkBox;
			TextView label;
			if (rowView == null)
			{
				// The layout is chosen only when a row is inflated; recycled rows keep the layout
				// they were first built with.
				if (activity.isInMultiWindowMode())
					rowView = (ViewGroup)inflater.inflate(LayoutIds.myrow2_min, null);
				else rowView = (ViewGroup)inflater.inflate(LayoutIds.myrow2, null);
				checkBox = (CheckBox)rowView.findViewById(ViewIds.chk);
				label = (TextView)rowView.findViewById(ViewIds.lbl);
				AppUtils.applyTextTheme(label);
				checkBox.setButtonTintList(label.getTextColors());
				ChoiceRowHolder holder = new ChoiceRowHolder(label, checkBox);
				rowView.setTag(holder);
			}
			else
			{
				ChoiceRowHolder holder = (ChoiceRowHolder)((LinearLayout)rowView).getTag();
				checkBox = holder.checkBox;
				label = holder.label;
			}
			// Example: flags 0x0105 masked with 0xff00 give 0x0100, which equals 256, so the _w
			// selector is used.
			rowView.setBackgroundResource((MainActivity.themeFlags & 0xff00) == 256 ? DrawableIds.dialog_list_selector_w: DrawableIds.dialog_list_selector);
			label.setText((CharSequence)getItem(position));
			checkBox.setChecked(checked[position]);
			final CheckBox checkBoxRef = checkBox;
			// Replaced on every bind so that a recycled checkbox writes to its current position,
			// not the one it first showed.
			checkBox.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						if (checkBoxRef.isChecked())
							checked[position] = true;
						else checked[position] = false;
					}
				});
			return rowView;
		}
	}

	/**
	 * Kept as the row view's tag so that rebinding and item clicks reach the label and checkbox
	 * without looking them up again.
	 */
	static class ChoiceRowHolder
	{
		TextView label;
		CheckBox checkBox;

		ChoiceRowHolder(TextView label, CheckBox checkBox)
		{
			this.label = label;
			this.checkBox = checkBox;
		}
	}
}
