/*
 * Dismisses the dialog on its button and, when the owning listener's showGuide flag is set,
 * follows up with the volume-way dialog.
 */
package my.download;

import android.content.DialogInterface;

class DragGuideOkListener implements DialogInterface.OnClickListener {
	private final DragGuideDialogListener owner;

	DragGuideOkListener(DragGuideDialogListener owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		AppUtils.dismissQuietly(dialog);
		if(owner.showGuide) {
			owner.activity.showVolumeWayDialog();
		}
	}
}
