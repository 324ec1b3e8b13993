/*
 * A plain Preference whose row shows only the container of its title, with the title enlarged to
 * 18sp.
 */
package my.download;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MyPreference extends Preference {
	public MyPreference(Context context) {
		super(context);
	}

	public MyPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MyPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		final LinearLayout root = (LinearLayout) super.onCreateView(parent);
		final View widget = root.findViewById(android.R.id.title);
		((TextView) widget).setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		// Every direct child of the row other than the title's parent is set to GONE. Anything
		// inside those children, such as a summary or icon, disappears with them.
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
}
