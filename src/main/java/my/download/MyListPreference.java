/*
 * A single-choice ListPreference with a compact row: only the container of the title stays
 * visible, with the title at 18sp. Its dialog puts a help button in the negative slot, which opens
 * helpUrl when one is set, and a cancel button in the neutral slot. It adds an ad box for premium
 * level 1.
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
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;
import my.dorvitra.BrowserUtils;

public class MyListPreference extends ListPreference {
	String helpUrl;
	public void openDialog() {
		super.showDialog(null);
	}
	public MyListPreference(Context ctx) {
		// A null attribute set means helpUrl stays null, so the info button only dismisses.
		super(ctx, null);
	}
	public MyListPreference(Context ctx, AttributeSet attr) {
		super(ctx, attr);
		// Read from the res-auto namespace as "helpurl"; if the attribute is absent, the value is
		// null.
		helpUrl = attr.getAttributeValue("http://schemas.android.com/apk/res-auto", "helpurl");
	}
	@Override
	protected View onCreateView(ViewGroup parent) {
		final LinearLayout root = (LinearLayout) super.onCreateView(parent);
		final View widget = root.findViewById(android.R.id.title);
		((TextView) widget).setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		// Each top-level child is compared with the title's parent, and every other child is set
		// to GONE.
		ViewParent vp = widget.getParent();
		for (int k = 0; k < root.getChildCount(); k++) {
			View child = root.getChildAt(k);
			if (vp == child) {
				;
			} else {
				child.setVisibility(View.GONE);
			}
		}
		return root;
	}
	
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		// Super runs first, so the buttons set below replace whatever it placed in the negative
		// and neutral slots.
		super.onPrepareDialogBuilder(builder);
		builder.setNegativeButton(R.string.info, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AppUtils.dismissQuietly(dialog);
				if (helpUrl != null) {
					BrowserUtils.openUrl(getContext(), helpUrl);
				}
			}
		});
		// Cancel sits in the neutral slot; it dismisses without choosing, so the stored value is
		// unchanged.
		builder.setNeutralButton(R.string.cnl, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AppUtils.dismissQuietly(dialog);
				
			}
		});
		// The ad view is added only when premiumLevel is exactly 1 and the context is an Activity.
		boolean isPremium = MainActivity.premiumLevel == 1;
		if (isPremium) {
			Context ctx = getContext();
			if (ctx instanceof Activity) {
				builder.setView(BrowserUtils.createAdBox((Activity)ctx));
			}
		}
	}
}
