/*
 * Dismisses the clicked dialog. When enabled is true and the activity is not finishing, it shows
 * the drag-direction guide, whose OK button gets a DragGuideOkListener holding this listener.
 */
package my.download;

import android.content.DialogInterface;

class DragGuideDialogListener implements DialogInterface.OnClickListener {
	final PrefActivity activity;
	final boolean enabled;
	final boolean showGuide;

	DragGuideDialogListener(PrefActivity activity, boolean enabled, boolean showGuide) {
		this.activity = activity;
		this.enabled = enabled;
		this.showGuide = showGuide;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		AppUtils.dismissQuietly(dialog);
		if(enabled && !activity.isFinishing()) {
			activity.createAlertBuilder()
				.setTitle(StringIds.dragdirect)
				.setMessage(StringIds.ani_paging_drag_guide)
				.setPositiveButton(StringIds.ook, new DragGuideOkListener(this))
				.show();
		}
	}
}
