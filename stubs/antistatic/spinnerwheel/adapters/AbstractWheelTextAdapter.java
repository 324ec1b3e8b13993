// Stand-in for the text adapter of the spinner wheel library (antistatic.spinnerwheel), which no
// package registry serves: items are texts shown in an item layout's text view.
package antistatic.spinnerwheel.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {
	protected Context context;
	private int itemResource;
	private int itemTextResource;
	private int textSize = 24;

	protected AbstractWheelTextAdapter(Context context) {
		this.context = context;
	}

	public void setItemResource(int itemResource) {
		this.itemResource = itemResource;
	}

	public void setItemTextResource(int itemTextResource) {
		this.itemTextResource = itemTextResource;
	}

	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}

	protected abstract CharSequence getItemText(int index);

	@Override
	public View getItem(int index, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = itemResource != 0 ? LayoutInflater.from(context).inflate(itemResource, parent, false) : new TextView(context);
		}
		TextView text = itemTextResource != 0 ? (TextView) view.findViewById(itemTextResource) : (TextView) view;
		if (text != null) {
			text.setText(getItemText(index));
			text.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		}
		return view;
	}
}
