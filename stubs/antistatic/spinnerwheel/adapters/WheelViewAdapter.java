// Stand-in for the adapter interface of the spinner wheel library (antistatic.spinnerwheel), which
// no package registry serves.
package antistatic.spinnerwheel.adapters;

import android.view.View;
import android.view.ViewGroup;

public interface WheelViewAdapter {
	int getItemsCount();

	View getItem(int index, View convertView, ViewGroup parent);
}
