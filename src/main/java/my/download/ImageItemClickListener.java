/*
 * Click handler for one image in the background grid, holding its adapter and position. It applies
 * the image directly or, when TextViewActivity.hasPagingOption() is true, routes through
 * ImageApplyConfirmDialog.
 */
package my.download;

import android.view.View;

class ImageItemClickListener implements View.OnClickListener{

    final ColorSetupActivity.ImageBackgroundAdapter adapter;
    final int index;

    ImageItemClickListener(ColorSetupActivity.ImageBackgroundAdapter adapter, int index) {
        this.adapter = adapter;
        this.index = index;
    }

    @Override
    public void onClick(View v) {
        if (TextViewActivity.hasPagingOption()) {
            // The dialog reads adapter and index back from this listener, so both must stay set.
            new ImageApplyConfirmDialog(this, adapter.activity,
                    adapter.activity.getString(StringIds.guide),
                    adapter.activity.getString(StringIds.imagebg_desc2),
                    adapter.activity.getString(StringIds.pageturning),
                    adapter.activity.getString(StringIds.pageturning2))
                    .showDialog();
        } else {
            adapter.applyImage(index);
        }
    }
}
