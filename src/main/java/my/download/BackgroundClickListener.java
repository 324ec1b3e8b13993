/*
 * Handles a tap on one image-background tile. If TextViewActivity reports a paging option, it
 * opens a PageTurnDialog whose buttons apply the tile; otherwise it applies the tile's background
 * at once.
 */
package my.download;

import android.view.View;

class BackgroundClickListener implements View.OnClickListener {
	
	final ColorSetupActivity3.BackgroundImageAdapter adapter;
	final int index;

	BackgroundClickListener(ColorSetupActivity3.BackgroundImageAdapter adapter, int index) {
		super();
		this.adapter = adapter;
		this.index = index;
	}

	@Override
	public void onClick(View v) {
		if(TextViewActivity.hasPagingOption()) {
			new PageTurnDialog(this, adapter.owner,
				adapter.owner.getString(StringIds.guide),
				adapter.owner.getString(StringIds.imagebg_desc2),
				adapter.owner.getString(StringIds.pageturning),
				adapter.owner.getString(StringIds.pageturning2)
			).showDialog();
		} else {
			adapter.applyImageBackground(index);
		}
	}

}
