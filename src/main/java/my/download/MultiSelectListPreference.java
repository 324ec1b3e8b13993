/*
 * Stores several selections in one ListPreference string, with the chosen entry values joined by
 * "|". The checked array mirrors the entry values index by index. syncChecked rebuilds it from the
 * stored value whenever the entries or the value change, and again before the dialog is built. The
 * dialog's checkboxes toggle that array in place. On a positive close, the checked values are
 * joined and saved if the change listener accepts them. The row view shows only the title's
 * container, in a larger font.
 */
package my.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import my.dorvitra.BrowserUtils;

public class MultiSelectListPreference extends ListPreference {
	public static interface Listener {
	}
	private boolean[] checked;
	String helpUrl;
	String okLabel;
	/**
	 * Null or empty input gives an empty array. Otherwise the string is split on a literal pipe,
	 * escaped because split takes a regex, so "a|b" gives [a, b]. String.split drops trailing
	 * empty fields but keeps inner ones, so "a||b" gives [a, "", b].
	 */
	public static String[] splitValues(final String encodedValues) {
		String[] ret = encodedValues == null || encodedValues.length() == 0 ? new String[0] : encodedValues.split("\\|");
		return ret;
	}

	/**
	 * Inverse of splitValues: ("a","b","c") gives "a|b|c", with no separator after the last value.
	 * Zero values give "". A value that itself contains a pipe reads back as several items.
	 */
	public static String joinValues(CharSequence... values) {
		StringBuilder val = new StringBuilder();
		for (int k = 0; k < values.length; k++) {
			val.append(values[k]);
			if (k < values.length - 1) {
				val.append("|");
			}
		}
		return val.toString();
	}

	public MultiSelectListPreference(final Context ctx) {
		super(ctx);
		// Built without attributes, so helpUrl stays null and the label is the combined OK /
		// next-settings text.
		this.okLabel = ctx.getString(R.string.ook) + " / " + ctx.getString(R.string.nextsettings);
	}
	
	/**
	 * Sizes checked to the current entry values and marks each entry whose value occurs in the
	 * stored string. A null value leaves every entry unchecked. The indices must match the
	 * entries, because the dialog and onDialogClosed both index checked by entry position.
	 */
	private void syncChecked() {
		CharSequence[] all = getEntryValues();
		checked = new boolean[all.length];
		String strVal = getValue();
		if (strVal != null) {
			final Set<String> vals = new HashSet<String>(Arrays.asList(splitValues(strVal)));
			for (int k = 0; k < all.length; k++) {
				checked[k] = vals.contains(all[k]);
			}
		}
	}
	public void openDialog() {
		super.showDialog(null);
	}
	public MultiSelectListPreference(final Context ctx, final AttributeSet attr) {
		super(ctx, attr);
		// Both attributes come from the app's res-auto namespace. An "ok2" of exactly "ok" gives a
		// plain OK label; any other value, or none, gives the combined label.
		this.helpUrl = attr.getAttributeValue("http://schemas.android.com/apk/res-auto", "helpurl2");
		this.okLabel = attr.getAttributeValue("http://schemas.android.com/apk/res-auto", "ok2");
		if ("ok".equals (this.okLabel)) {
			this.okLabel = ctx.getString(R.string.ook);
		} else {
			this.okLabel = ctx.getString(R.string.ook) + " / " + ctx.getString(R.string.nextsettings);
		}
	}
	@Override
	protected View onCreateView(final ViewGroup parent) {
		// Enlarges the title to 18sp and hides every top-level child of the row except the one
		// that holds the title.
		final LinearLayout root = (LinearLayout) super.onCreateView(parent);
		final View widget = root.findViewById(android.R.id.title);
		((TextView) widget).setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		for (int k = 0; k < root.getChildCount(); k++) {
			if (widget.getParent() == root.getChildAt(k)) {
				;
			} else {
				root.getChildAt(k).setVisibility(View.GONE);
			}
		}
		return root;
	}

	@Override
	protected void onDialogClosed(final boolean positiveResult) {
		// On cancel or dismiss nothing is saved, and any toggles left in checked are overwritten
		// by the next syncChecked.
		if (positiveResult) {
			final CharSequence[] values = getEntryValues();
			final List<CharSequence> newValues = new ArrayList<CharSequence>();
			for (int k = 0; k < values.length; k++) {
				if (checked[k]) {
					newValues.add(values[k]);
				}
			}
			CharSequence[] sa = newValues.toArray(new CharSequence[newValues.size()]);
			final String value = joinValues(sa);
			// When the listener rejects the joined value, the stored value stays as it was.
			if (callChangeListener(value)) {
				setValue(value); // will call syncChecked again after setting the value.
			}
		}
	}

	@Override
	protected void onPrepareDialogBuilder(final AlertDialog.Builder builder) {
		// The default cancel button is removed, leaving OK and the neutral info button.
		builder.setNegativeButton(null, null);
		// Resynced first because the builder receives this same array and the click listener below
		// writes into it.
		syncChecked();
		Context ctx = getContext();
		builder.setMultiChoiceItems(getEntries(), checked, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				checked[which] = isChecked;
			}
		});
		builder.setPositiveButton(okLabel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Records a positive click on the preference, so the dismissal that follows
				// reports a positive result to onDialogClosed.
				MultiSelectListPreference.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
				AppUtils.dismissQuietly(dialog);
			}
		});
		builder.setNeutralButton(R.string.info , new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AppUtils.dismissQuietly(dialog);
				if (helpUrl != null) {
					BrowserUtils.openUrl(getContext(), helpUrl);
				}
			}
		});
		// The ad box becomes the dialog view only when premiumLevel is exactly 1 and the context
		// is an Activity.
		boolean isPremium = MainActivity.premiumLevel == 1;
		if (isPremium && ctx instanceof Activity) {
			builder.setView(BrowserUtils.createAdBox((Activity) ctx));
		}
	}
	@Override
	public void setEntries(CharSequence[] entries) {
		super.setEntries(entries);
		syncChecked();
	}
	@Override
	public void setValue(String value) {
		super.setValue(value);
		syncChecked();
	}
}
