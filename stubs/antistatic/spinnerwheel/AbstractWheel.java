// Stand-in for the wheel view of the spinner wheel library (antistatic.spinnerwheel), which no
// package registry serves. It shows the current item of its adapter; a drag up or down, or a tap
// on the upper or lower half, moves one item.
package antistatic.spinnerwheel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import antistatic.spinnerwheel.adapters.WheelViewAdapter;

import java.util.ArrayList;
import java.util.List;

public class AbstractWheel extends FrameLayout {
	private WheelViewAdapter adapter;
	private int currentItem;
	private final List<OnWheelChangedListener> listeners = new ArrayList<OnWheelChangedListener>();
	private float downY;

	public AbstractWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setViewAdapter(WheelViewAdapter adapter) {
		this.adapter = adapter;
		refresh();
	}

	public WheelViewAdapter getViewAdapter() {
		return adapter;
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		if (adapter == null || adapter.getItemsCount() == 0) return;
		index = Math.max(0, Math.min(index, adapter.getItemsCount() - 1));
		if (index == currentItem && getChildCount() > 0) return;
		int old = currentItem;
		currentItem = index;
		refresh();
		for (OnWheelChangedListener l : new ArrayList<OnWheelChangedListener>(listeners)) l.onChanged(this, old, index);
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		listeners.add(listener);
	}

	public void removeChangingListener(OnWheelChangedListener listener) {
		listeners.remove(listener);
	}

	private void refresh() {
		View old = getChildCount() > 0 ? getChildAt(0) : null;
		removeAllViews();
		if (adapter != null && adapter.getItemsCount() > 0) {
			View item = adapter.getItem(Math.min(currentItem, adapter.getItemsCount() - 1), old, this);
			if (item != null) addView(item);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downY = event.getY();
			return true;
		}
		if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			float dy = event.getY() - downY;
			// Each gesture moves just one item in this stub, while the library's wheel scrolls and
			// flings across several items.
			if (Math.abs(dy) > 10) setCurrentItem(currentItem + (dy < 0 ? 1 : -1));
			else setCurrentItem(currentItem + (event.getY() > getHeight() / 2f ? 1 : -1));
			return true;
		}
		return super.onTouchEvent(event);
	}
}
