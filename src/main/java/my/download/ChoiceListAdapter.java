/*
 * Backs a choice dialog's list with a fixed string array. Each row is a text view as wide as the
 * target field, and tapping a row fills that field and dismisses the dialog through
 * ChoiceClickListener.
 */
package my.download;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class ChoiceListAdapter extends BaseAdapter {

	final String[] items;
	final LayoutInflater inflater;
	final TextView target;
	final Dialog dialog;

	public ChoiceListAdapter(String[] items, LayoutInflater inflater, TextView textView, Dialog dlgChoice)
	{
		this.items = items;
		this.inflater = inflater;
		this.target = textView;
		this.dialog = dlgChoice;
	}

	@Override
	public int getCount()
	{
		return items.length;
	}

	@Override
	public Object getItem(int position)
	{
		return items[position];
	}

	@Override
	public long getItemId(int position)
	{
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		TextView t;
		if(convertView == null) {
			t = (TextView)inflater.inflate(LayoutIds.myrow5, null);
			// The width is taken from the target field when a row is first inflated, and recycled
			// rows keep that width.
			t.setLayoutParams(new AbsListView.LayoutParams(target.getWidth(), AbsListView.LayoutParams.WRAP_CONTENT));
		} else {
			t = (TextView)convertView;
		}
		t.setText(items[position]);
		// A new listener is set on every bind because a recycled view still carries the listener
		// for the position it showed before.
		t.setOnClickListener(new ChoiceClickListener(this, position));
		return t;
	}
}
