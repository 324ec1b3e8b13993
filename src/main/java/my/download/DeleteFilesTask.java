/*
 * Confirms and deletes a list of StorageFile entries, with an optional progress bar and cancel
 * button. On the positive button a dialog layout is shown, the smaller one for fewer than two
 * files. Its show listener wires the views and starts an AsyncTask. The task checks or deletes
 * each entry, then clears bookmarks, read state and cached passwords for the cache copy of each
 * deleted one. onPostExecute reports failures by toast, updates the files or search page through
 * MainActivity's static state and dismisses the dialog.
 */
package my.download;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import app.storage.StorageFile;
import app.storage.StorageUris;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.daimajia.numberprogressbar.NumberProgressBar;
import my.dorvitra.RecentFiles;

class DeleteFilesTask extends MessageDialog
{
	final Activity activity;
	final boolean showProgress;
	final List<StorageFile> files;
	/**
	 * Runs on the negative button and at the end of onPositive; may be null.
	 */
	final Runnable onFinished;
	DeleteFilesTask(Activity ctx, CharSequence title, CharSequence msg, 
			Activity activity, boolean showProgress, List<StorageFile> files, Runnable onFinished)
	{
		super(ctx, title, msg);
		this.activity = activity;
		this.showProgress = showProgress;
		this.files = files;
		this.onFinished = onFinished;
	}

	@Override
	public void onNegative()
	{
		if (onFinished != null)
			onFinished.run();
	}

	@Override
	public void onPositive()
	{
		AppUtils.showDialogLayout(activity, new DialogInterface.OnShowListener() {

				@Override
				public void onShow(final DialogInterface dialog)
				{
					final Dialog d = (Dialog)dialog;
					final NumberProgressBar prog = (NumberProgressBar)d.findViewById(ViewIds.prog);
					final TextView txt = (TextView)d.findViewById(ViewIds.desc);
					final Button cnl = (Button)d.findViewById(ViewIds.cnl);
					// One-element array so the click listener and the background loop share the
					// cancel flag.
					final int[] cancel = new int[1];
					// Both lists are filled in doInBackground and read in onPostExecute, which
					// AsyncTask runs after the background work ends.
					final List<StorageFile> deleted = new ArrayList<>();
					final List<File> deletedFiles = new ArrayList<>();

					// Without showProgress the cancel button gets no listener, so the loop can't
					// be stopped, and onProgressUpdate leaves the views untouched.
					if (showProgress)
					{
						// Max is the full entry count, but skipped types never advance the bar.
						prog.setMax(files.size());
						cnl.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									cancel[0] = StorageHelper2.RESULT_CANCELLED;
								}
							});
					}

					(new AsyncTask<StorageFile, Integer, Integer>() {
							// Name of the last processed entry, written in the background and
							// shown by onProgressUpdate.
							String currentName = "";

							@Override
							protected Integer doInBackground(StorageFile[] loader) {
								// Counts processed entries only. With 5 entries of which one is
								// skipped, the bar ends at 4 of 5.
								int i = 0;
								for (StorageFile f : files)
								{
									// FTP (FLAG_W512) and local (ONE) folders are not deleted with
									// delete(). Each such entry counts as deleted if isDeletable says
									// so. Other types not above
									// FLAG_T16 are skipped without advancing the progress.
									if (f.type() == StorageUris.FLAG_W512 || f.type() == StorageUris.ONE)
									{
										if (ArchiveLoader.isDeletable(f))
										{
											deleted.add(f);
											// The cache copy is removed only when the entry counts
											// as deleted.
											AppUtils.deleteRecursively(f.getCacheFile(activity));
										}
										currentName = f.name();
										publishProgress(++i);
										// The cancel check follows the publish, so the current
										// entry is always finished before the loop stops.
										if (cancel[0] == StorageHelper2.RESULT_CANCELLED) break;
									}
									else if (f.type() > StorageUris.FLAG_T16)
									{
										if (f.delete())
										{
											deleted.add(f);
											AppUtils.deleteRecursively(f.getCacheFile(activity));
										}
										currentName = f.name();
										publishProgress(++i);
										if (cancel[0] == StorageHelper2.RESULT_CANCELLED) break;
									}
								}
								// drop the saved state kept for each deleted file
								SharedPreferences prefs = activity.getSharedPreferences("guelga-pref", Context.MODE_PRIVATE);
								// Each deleted entry's saved state is keyed by the absolute path
								// of its cache file.
								for (StorageFile f : deleted)
								{
									File temp = f.getCacheFile(activity);
									MainActivity.removeBookmarks(prefs, temp.getAbsolutePath(), f.isDirectory2());
									RecentFiles.removeReadState(temp.getAbsolutePath(), true);
									PasswordDialog.removeCachedPassword(Uri.fromFile(temp));
									deletedFiles.add(temp);
								}
								// RESULT_OK is returned even after a cancel; onPostExecute works
								// from the deleted list instead.
								return StorageHelper2.RESULT_OK;
							}

							@Override
							protected void onPostExecute(Integer result)
							{
								// Once the activity is destroyed, no toast, page update or
								// dismissal happens.
								if (activity.isDestroyed())
									return;
								// An empty deleted list gives the nothing-deleted toast and then
								// only the dismissal at the end.
								if (deleted.size() == 0)
									Toast.makeText(activity, StringIds.notdeleted, Toast.LENGTH_SHORT).show();
								else 
								{
									// The comparison is with the whole input, so skipped or
									// cancelled entries make the result partial. For example, 2
									// deleted of 3 gives this toast.
									if (deleted.size() != files.size())
										Toast.makeText(activity, StringIds.notdeleted2, Toast.LENGTH_SHORT).show();
									
									// The files page drops the deleted items from the browser
									// list, stores its position, dismisses, clears the selection,
									// refreshes and returns early.
									if (MainActivity.viewPager.getCurrentItem() == 0)
									{
										ArchiveLoader.removeItems(MainActivity.browser.getItems(), deleted);
										MainActivity.dirPositions.put(MainActivity.currentItem, MainActivity.browser.getPosition());
										AppUtils.dismissQuietly(d);
										MainActivity.browser.clearSelection();
										MainActivity.refreshActivePage();
										return;
									}
									else if (MainActivity.viewPager.getCurrentItem() == 2)
									{
										// The search results get the cache files, not the
										// StorageFile entries.
										MainActivity.searchFragment.removeFromResults(deletedFiles);
										MainActivity.searchFragment.buildDisplayList(true);
										MainActivity.searchFragment.updateList();
										// On this page only the flag is set; refreshActivePage
										// isn't called.
										MainActivity.filesDirty = true;
									}
								}
								// Reached for the search page, other pages and the nothing-deleted
								// case.
								AppUtils.dismissQuietly(d);
							}

							@Override
							protected void onProgressUpdate(Integer[] values) 
							{
								if (showProgress)
								{
									txt.setText(currentName);
									try
									{
										// An IllegalArgumentException here only skips this one
										// update.
										prog.setProgress(values[0]);
									} catch (IllegalArgumentException ignore) {}
								}
							}
						}).execute();
				}

			}, files.size() < 2 ? LayoutIds.deleting2 : LayoutIds.deleting);
		// Runs right after the dialog is requested, without waiting for the deletions to finish.
		if (onFinished != null)
			onFinished.run();
	}
}
