/*
 * Confirms and then syncs a local File with a StorageFile, reporting the outcome by toast. Folders
 * go through ArchiveLoader.syncDirectory and single files through FileUtils3.copySingle. Each
 * fills a one-element result array that its callback reads.
 */
package my.download;

import android.app.Activity;
import android.widget.Toast;

import app.storage.SafFile;
import app.storage.StorageFile;
import app.storage.StorageUris;

import java.io.File;
import my.dorvitra.FileUtils3;

class SyncTask extends MessageDialog
{
	final File file;
	final StorageFile sf;
	final Activity activity;
	SyncTask(Activity ctx, CharSequence title, CharSequence msg, 
			 File file, StorageFile sf, Activity activity)
	{
		super(ctx, title, msg);
		this.file = file;
		this.sf = sf;
		this.activity = activity;
	}

	@Override
	public void onPositive()
	{
		// The local file picks the branch. Sources of type FLAG_T16 or below do nothing and show
		// no toast in either branch.
		if (file.isDirectory())
		{
			if (sf.type() > StorageUris.FLAG_T16)
			{
				final int[] result = new int[1];
				ArchiveLoader.syncDirectory(activity, sf, file, result,
											new Runnable() {

												@Override
												public void run() 
												{
													// a cancelled sync shows nothing
													if (result[0] == FileUtils3.STATUS_DONE)
														Toast.makeText(activity, StringIds.syncserver_ok, Toast.LENGTH_SHORT).show();
													else if (result[0] != FileUtils3.STATUS_CANCELLED)
														Toast.makeText(activity, StringIds.syncserver_fail, Toast.LENGTH_SHORT).show();
												}
											});
			}
		}
		else if (sf.type() > StorageUris.FLAG_T16)
		{
			final int[] result = new int[1];
			FileUtils3.copySingle(activity, sf, new SafFile(file), result, new Runnable() {

					@Override
					public void run() 
					{
						// Progress dialogs are closed before any toast.
						ProgressDialogs.dismissAll();
						final String name = file.getName();
						// Only image extensions update the remote entry, using the file's parent
						// folder and name.
						if (AppUtils.isImageExtension(AppUtils.getExtension(name)))
							CharSets.updateRemoteEntry(sf, file.getParentFile(), name, activity);
						if (result[0] == FileUtils3.STATUS_DONE)
							Toast.makeText(activity, StringIds.syncserver_ok, Toast.LENGTH_SHORT).show();
						else if (result[0] != FileUtils3.STATUS_CANCELLED)
							Toast.makeText(activity, StringIds.syncserver_fail, Toast.LENGTH_SHORT).show();
					}
				}, false);
		}
	}

}
