/*
 * A SwitchPreference with fixed ON/OFF labels and a compact row: the title is enlarged to 18sp and
 * some row children are hidden. Unlike the other preference rows, it keeps any child that is the
 * title's parent or a Switch, and any group that holds a Switch or text somewhere inside. Only
 * groups with neither are hidden.
 */
package my.download;

import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

public class MySwitch extends SwitchPreference  {

	public MySwitch(Context context) {
		super(context);
		setLabels();
	}

	public MySwitch(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setLabels();
	}
	
	/**
	 * Searches depth-first, from the last child to the first, and returns true at the first Switch
	 * or TextView found at any depth. Empty groups give false.
	 */
	private boolean hasSwitchOrText(ViewGroup vg) {
		for (int k = vg.getChildCount() - 1; k >= 0; k--) {
			View child = vg.getChildAt(k);
			if (child instanceof Switch) {
				return true;
			} else if (child instanceof TextView) {
				return true;
			} else if (child instanceof ViewGroup) {
				if (hasSwitchOrText((ViewGroup)child)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Fixed English labels, applied by every constructor so each creation path gets them.
	 */
	private void setLabels() {
		setSwitchTextOff("OFF");
		setSwitchTextOn("ON");
	}
	@Override
	protected View onCreateView(ViewGroup parent) {
		final LinearLayout root = (LinearLayout) super.onCreateView(parent);
		final View widget = root.findViewById(android.R.id.title);
		((TextView) widget).setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		ViewParent vp = widget.getParent();
		for (int k = 0; k < root.getChildCount(); k++) {
			View child = root.getChildAt(k);
			// Plain views that are neither the title's parent nor a ViewGroup are left visible;
			// only ViewGroups without a Switch or text are set to GONE.
			if (vp == child || child instanceof Switch) {
				;
			} else if (child instanceof ViewGroup) {
				if (!hasSwitchOrText((ViewGroup) child)) {
					child.setVisibility(View.GONE);
				}
			}
		}
		return root;
	}
	public MySwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLabels();
	}

}
