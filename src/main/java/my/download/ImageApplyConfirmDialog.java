/*
 * Dialog shown before an image background is applied when the reader has a paging option. Both
 * buttons can apply the image at listener.index, each with its own follow-up step.
 */
package my.download;

import android.app.Activity;

class ImageApplyConfirmDialog extends MessageDialog {

    final ImageItemClickListener listener;

    @Override
    public void onNegative() {
        // Cancel applies the image only when dismissed is set, then calls
        // TextViewActivity.migrateSettingsBits.
        if (dismissed)
        {
            listener.adapter.applyImage(listener.index);
            TextViewActivity.migrateSettingsBits();
        }
    }

    @Override
    public void onPositive() {
        // Confirm applies the image, sets bit 0x100 of recentFileFlags and updates the font size
        // for the mode.
        listener.adapter.applyImage(listener.index);
        MainActivity.recentFileFlags |= (1 << 8);
        TextViewActivity.instance.textView.updateFontSizeByMode();
    }

    ImageApplyConfirmDialog(ImageItemClickListener listener,
                                   Activity context,
                                   CharSequence title,
                                   CharSequence desc,
                                   CharSequence positive,
                                   CharSequence negative) {
        super(context, title, desc, positive, negative);
        this.listener = listener;
    }
}
