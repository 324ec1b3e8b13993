/*
 * Confirms and deletes a list of plain files. The runnable passed to AppUtils.showWaitingRunnable
 * deletes through AppUtils.deleteMarkedFileList, which returns the removed files, and posts the
 * rest to the UI thread. There, toasts report failures, the files or search page of a MainActivity
 * host is updated, and onFinished runs. onFinished also runs on the negative button.
 */
package my.download;

import android.app.Activity;
import android.widget.Toast;

import java.io.File;
import java.util.List;

class ListDeleteTask extends MessageDialog
{
	final Activity activity;
	final List<File> files;
	final Runnable onFinished;
	ListDeleteTask(Activity ctx, CharSequence title, CharSequence msg, 
		Activity activity, List<File> files, Runnable callback)
	{
		super(ctx, title, msg);
		this.activity = activity;
		this.files = files;
		this.onFinished = callback;
	}

	@Override
	public void onPositive()
	{
			AppUtils.showWaitingRunnable(activity, new Runnable() {

					@Override
					public void run()
					{
						// The returned list is what both the toast counts and removeItems or
						// removeFromResults use.
						final List<File> deleted = AppUtils.deleteMarkedFileList(files, activity);
						activity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									// Counts input files found in the deleted list. For example, 4
									// files with 3 found gives the partial toast.
									int size = 0;
									for (File f : files)
									{
										if (deleted.contains(f))
											++size;
									}
									if (size == 0)
										Toast.makeText(activity, StringIds.notdeleted, Toast.LENGTH_SHORT).show();
									else
									{
										if (size != files.size())
											Toast.makeText(activity, StringIds.notdeleted2, Toast.LENGTH_SHORT).show();
										MainActivity.filesDirty = true;
										MainActivity.filesDirty = true;
										// Page updates need a MainActivity host; otherwise only
										// the toasts and the flag take effect.
										if (activity instanceof MainActivity)
										{
											if (MainActivity.viewPager.getCurrentItem() == 0)
											{
												ArchiveLoader.removeItems(MainActivity.browser.getItems(), deleted);
												MainActivity.dirPositions.put(MainActivity.currentItem, MainActivity.browser.getPosition());
												MainActivity.browser.clearSelection();
												MainActivity.refreshActivePage();
											}
											else if (MainActivity.viewPager.getCurrentItem() == 2)
											{
												MainActivity.searchFragment.removeFromResults(deleted);
												MainActivity.searchFragment.buildDisplayList(true);
												MainActivity.searchFragment.updateList();
												// the selection ends, as on the files page
												((MainActivity) activity).clearClipboardState();
												MainActivity.refreshActivePage();
											}
										}
									}
									// Runs in every outcome, after any page update.
									if (onFinished != null)
	onFinished.run();
								}
							});
					}
				});
		
	}

	@Override
	public void onNegative()
	{
		// Keeps the callback contract when the user declines.
		if (onFinished != null)
			onFinished.run();
	}
	
}
