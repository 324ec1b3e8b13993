/*
 * Shows the restore result. When a common target directory is known, confirming hands it back as
 * the "dir" extra of a RESULT_OK result and closes the activity; with a null directory, confirming
 * does nothing here.
 */
package my.download;

import android.app.Activity;
import android.content.Intent;

class ReturnDirDialog extends MessageDialog
{
	final RecyclerBinActivity owner;
	final String targetDir;
	
	ReturnDirDialog(RecyclerBinActivity owner, Activity activity, CharSequence title, CharSequence message, CharSequence okBtnLabel,
		boolean hideOkBtn, boolean use2Btns, boolean canceldWhenTouch, CharSequence cancelLabel, boolean noAddMenu, String targetDir)
	{
		super(activity, title, message, okBtnLabel, hideOkBtn, use2Btns, canceldWhenTouch, cancelLabel, noAddMenu);
		this.owner = owner;
		this.targetDir = targetDir;
	}

	@Override
	public void onPositive()
	{
		if (this.targetDir != null)
		{
			Intent result = new Intent();
			result.putExtra("dir", this.targetDir);
			this.owner.setResult(Activity.RESULT_OK, result);
			this.owner.finish();
		}
	}
}
