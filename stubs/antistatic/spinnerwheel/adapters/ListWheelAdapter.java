// Stand-in for the list adapter of the spinner wheel library (antistatic.spinnerwheel), which no
// package registry serves: the items are read live from a list that may grow.
package antistatic.spinnerwheel.adapters;

import android.content.Context;

import java.util.List;

public class ListWheelAdapter extends AbstractWheelTextAdapter {
	private final List items;

	public ListWheelAdapter(Context context, List items) {
		super(context);
		this.items = items;
	}

	@Override
	public int getItemsCount() {
		return items.size();
	}

	@Override
	protected CharSequence getItemText(int index) {
		Object item = items.get(index);
		return item == null ? "" : item.toString();
	}
}
