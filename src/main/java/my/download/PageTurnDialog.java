/*
 * Confirmation dialog shown before an image background is applied. Both buttons can apply the
 * tapped tile through its listener's adapter, and the positive one also sets bit 0x100 in
 * MainActivity.recentFileFlags.
 */
package my.download;

import android.app.Activity;

class PageTurnDialog extends MessageDialog {
	final BackgroundClickListener clickListener;

	@Override
	public void onNegative() {
		if(dismissed) {
			clickListener.adapter.applyImageBackground(clickListener.index);
			TextViewActivity.migrateSettingsBits();
		}
	}

	@Override
	public void onPositive() {
		clickListener.adapter.applyImageBackground(clickListener.index);
		MainActivity.recentFileFlags |= 0x100;
	}

	PageTurnDialog(BackgroundClickListener clickListener, Activity activity, CharSequence title, CharSequence msg, CharSequence yesButton, CharSequence noButton) {
		super(activity, title, msg, yesButton, noButton);
		this.clickListener = clickListener;
	}
}
