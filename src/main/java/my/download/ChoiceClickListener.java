/*
 * Click handler for one row of a choice list: copies that row's string into the adapter's target
 * text view, then closes the dialog.
 */
package my.download;

import android.view.View;

class ChoiceClickListener implements View.OnClickListener {

	final int position;
	final ChoiceListAdapter adapter;

	ChoiceClickListener(ChoiceListAdapter adapter, int position)
	{
		this.adapter = adapter;
		this.position = position;
	}

	@Override
	public void onClick(View view)
	{
		adapter.target.setText(adapter.items[position]);
		AppUtils.dismissQuietly(adapter.dialog);
	}
}
