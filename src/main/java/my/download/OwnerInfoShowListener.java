/*
 * Looks up a file's MIME type while a dialog is showing, then reports it in a new message dialog.
 * The first runnable given to AppUtils.runAsyncTask stores the type in the one-element array and
 * dismisses the shown dialog. The second runnable builds the message from that array.
 */
package my.download;

import android.app.Activity;
import android.content.DialogInterface;

import app.storage.StorageFile;

class OwnerInfoShowListener implements DialogInterface.OnShowListener
{
	final StorageFile file;
	final Activity activity;
	String[] strings;
	
	OwnerInfoShowListener(StorageFile file, Activity activity)
	{
		this.file = file;
		this.activity = activity;
		strings = new String[1];
	}
	
	@Override
	public void onShow(final DialogInterface shownDialog)
	{
		AppUtils.runAsyncTask(new Runnable() {

				@Override
				public void run()
				{
					strings[0] = file.getMimeType();
					AppUtils.dismissQuietly(shownDialog);
				}
			}, new Runnable() {

				@Override
				public void run()
				{
					// A null type picks the error text with {0} as the name; otherwise {0} is the
					// name and {1} the type.
					MessageDialog dialog = strings[0] == null 
						? new MessageDialog(activity, activity.getString(StringIds.showowner), activity.getString(StringIds.showowner_error).replace("{0}", file.name()), false, false) 
						: new MessageDialog(activity, activity.getString(StringIds.showowner), AppUtils.toStyledText(activity.getString(StringIds.showowner_desc).replace("{0}", file.name()).replace("{1}", strings[0])), false, false);
					dialog.showDialog();
				}
			}, activity);
	}

}
