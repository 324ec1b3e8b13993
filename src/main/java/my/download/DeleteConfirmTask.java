/*
 * Confirms and then deletes a mixed set of document-tree entries and plain files. On the positive
 * button a waiting dialog is shown. When it appears, AppUtils.runAsyncTask gets two runnables: the
 * first deletes everything and counts successes, and the second dismisses the dialog, reports full
 * or partial failure by toast and, for a MainActivity host, updates the page on screen.
 */
package my.download;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.util.List;

class DeleteConfirmTask extends MessageDialog
{
	final Activity activity;
	final List<DocumentFile> entries;
	final List<File> files;
	DeleteConfirmTask(Activity ctx, CharSequence title, CharSequence msg, Activity activity, List<DocumentFile> entries, List<File> files)
	{
		super(ctx, title, msg);
		this.activity = activity;
		this.entries = entries;
		this.files = files;
	}

	@Override
	public void onPositive()
	{
		AppUtils.showWaitingDialog(activity, new DialogInterface.OnShowListener() {

			// Shared by both runnables: the deleting one raises it and the finishing one reads it.
			int count = 0;

			@Override
			public void onShow(final DialogInterface dialog) 
			{
				AppUtils.runAsyncTask(new Runnable() {

					@Override
					public void run() {
						for (DocumentFile entry : entries)
						{
							// Null entries and entries whose delete() returns false leave the
							// count unchanged.
							if (entry != null && entry.delete())
								++count;
						}
						if (files != null)
						{
							for (File f : files)
							{
								if (f.delete())
									++count;
							}
						}
					}
					
				}, new Runnable() {

					@Override
					public void run() {
						AppUtils.dismissQuietly(dialog);
						// The total covers both lists. For example, 3 entries and 2 files with a
						// count of 4 give the partial toast, a count of 0 gives the
						// nothing-deleted toast, and a count of 5 gives none.
						if (count == 0)
							Toast.makeText(activity, StringIds.notdeleted, Toast.LENGTH_SHORT).show();
						else if (count != entries.size() + (files != null ? files.size() : 0))
							Toast.makeText(activity, StringIds.notdeleted2, Toast.LENGTH_SHORT).show();
						// Only pages 0 and 2 lead to refreshActivePage; any other page returns
						// first.
						if (activity instanceof MainActivity)
						{
							if (MainActivity.viewPager.getCurrentItem() == 0)
							{
								// The browser position is stored under the current folder key
								// before the selection is cleared.
								MainActivity.dirPositions.put(MainActivity.currentItem, MainActivity.browser.getPosition());
								MainActivity.browser.clearSelection();
							}
							else if (MainActivity.viewPager.getCurrentItem() == 2)
							{
								MainActivity.searchFragment.buildDisplayList(true);
								MainActivity.searchFragment.updateList();
								// the selection ends, as on the files page
								((MainActivity) activity).clearClipboardState();
							}
							else return;
							MainActivity.refreshActivePage();
						}
					}
				}, activity);
			}
		});
	}
}
