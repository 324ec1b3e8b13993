// Stand-in for the numeric adapter of the spinner wheel library (antistatic.spinnerwheel), which
// no package registry serves: the numbers min to max, formatted.
package antistatic.spinnerwheel.adapters;

import android.content.Context;

public class NumericWheelAdapter extends AbstractWheelTextAdapter {
	private final int min, max;
	private final String format;

	public NumericWheelAdapter(Context context, int min, int max, String format) {
		super(context);
		this.min = min;
		this.max = max;
		this.format = format;
	}

	@Override
	public int getItemsCount() {
		return max - min + 1;
	}

	@Override
	protected CharSequence getItemText(int index) {
		int value = min + index;
		return format != null ? String.format(format, value) : Integer.toString(value);
	}
}
