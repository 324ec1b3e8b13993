/*
 * Runs a batch of file copies or moves in the background. doInBackground calls copyFiles, which
 * hands each source and target pair to a CopyWorker on the given executor and waits for the pool.
 * In mode 3 it then deletes the collected directories, deepest first. Workers report bytes through
 * publishBytes, and showProgress draws them on the UI thread from the shared progressBytes
 * counters. The final code goes through onPostExecute or onCancelled to showResult, which shows a
 * message, dismisses dialogs and starts onDone. The one-slot resultCode is shared by reference, so
 * the caller or any worker can set a cancel or error code.
 */
package my.download;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;
import android.view.WindowManager;
import android.widget.TextView;

import app.storage.StorageFile;
import app.storage.StorageUris;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import com.daimajia.numberprogressbar.NumberProgressBar;

public class FileCopyTask extends AsyncTask
{
	final List items;
	final ArrayList targets;
	final ThreadPoolExecutor executor;
	/**
	 * Single slot read and written by this task, by the workers that reach it through this task,
	 * and by whoever passed it in.
	 */
	final int[] resultCode;
	/**
	 * The value 3 means move: it picks the move messages and makes copyFiles delete the collected
	 * directories afterwards.
	 */
	final int mode;
	final boolean overwrite;
	final Activity activity;
	final boolean isDownload;
	final TextView primaryText;
	final TextView secondaryText;
	final long totalBytes;
	/**
	 * When true, the progress bar counts KiB, so byte counts are divided by 1024 before being set.
	 */
	final boolean inKilobytes;
	final NumberProgressBar progressBar;
	final boolean keepScreenOn;
	final Runnable onDone;
	final long[] startTime = new long[1];
	/**
	 * Slot 0 is the bytes shown and fed to the bar, and slot 1 is the numerator of the speed. Both
	 * are read while holding the lock on this array.
	 */
	final long[] progressBytes = new long[2];
	/**
	 * Holds the last source of the three flagged types, so it is closed once after all workers are
	 * done rather than by each worker.
	 */
	final StorageFile[] lastItem = new StorageFile[1];
	
	FileCopyTask(List items, ArrayList targets, ThreadPoolExecutor executor, int[] resultCode, int mode, boolean overwrite, Activity activity, boolean isDownload, TextView primaryText, TextView secondaryText,
					long totalBytes, boolean inKilobytes, NumberProgressBar progressBar, boolean keepScreenOn, Runnable onDone)
	{
		this.items = items;
		this.targets = targets;
		this.executor = executor;
		this.resultCode = resultCode;
		this.mode = mode;
		this.overwrite = overwrite;
		this.activity = activity;
		this.isDownload = isDownload;
		this.primaryText = primaryText;
		this.secondaryText = secondaryText;
		this.totalBytes = totalBytes;
		this.inKilobytes = inKilobytes;
		this.progressBar = progressBar;
		this.keepScreenOn = keepScreenOn;
		this.onDone = onDone;
	}

	protected Integer copyFiles(Dialog...params)
	{
		long[] available = new long[1];
		ArrayList newDirs = new ArrayList();
		// One flag per item index, shared with every worker along with available and newDirs.
		boolean[] copyFlags = new boolean[items.size()];
		StorageFile source;
		StorageFile target;
		startTime[0] = SystemClock.uptimeMillis();

		for (int i=0; i < items.size(); i++)
		{
			source = (StorageFile)items.get(i);
			// Items and targets are paired by index, so targets must be at least as long as items.
			target = (StorageFile)targets.get(i);

			if (source.type() == StorageUris.FLAG_V256 ||
				source.type() == StorageUris.FLAG_W512 ||
				source.type() == StorageUris.FLAG_A8192)
			{
				lastItem[0] = source;
			}

			// Only queues the work; the copy runs on the pool thread while this loop goes on.
			executor.execute(new CopyWorker(this, source, target,
					available, newDirs, copyFlags, i));

			// A cancel seen between submissions stops queuing the remaining items and returns at
			// once, without waiting for queued workers or closing lastItem.
			if (resultCode[0] == StorageHelper2.RESULT_CANCELLED)
			{
				return resultCode[0];
			}
		}

		try
		{
			// Waits at most 30 minutes. If the wait throws, the code becomes ERR_DELETE_FAILED
			// unless a cancel was already recorded.
			executor.awaitTermination(30, TimeUnit.MINUTES);
		}
		catch (Exception e)
		{
			if (resultCode[0] != StorageHelper2.RESULT_CANCELLED)
			{
				resultCode[0] = StorageHelper2.ERR_DELETE_FAILED;
			}
		}

		synchronized (progressBytes)
		{
			// Publishes the final byte count once the wait is over.
			publishProgress(new Long[]{progressBytes[0]});
		}

		StorageFile item = lastItem[0];

		if (item != null)
		{
			item.close();
		}

		if (resultCode[0] == StorageHelper2.ERR_DELETE_FAILED)
		{
			return StorageHelper2.ERR_DELETE_FAILED;
		}
		else if (resultCode[0] == StorageHelper2.RESULT_CANCELLED)
		{
			cancel(true);
			ProgressDialogs.dismissAll();

			return StorageHelper2.RESULT_CANCELLED;
		}

		ArrayList nonempty;

		synchronized (newDirs)
		{
			// Copied under the lock so the list can be sorted and walked while no worker is adding
			// to it.
			nonempty = (ArrayList)newDirs.clone();
		}

		if (mode == 3 && nonempty.size() > 0)
		{
			// Deepest paths first, so children are removed before their parents
			nonempty.sort(new Comparator<StorageFile>()
			{
				public int compareDepth(StorageFile p1, StorageFile p2)
				{
					// Depth is the number of "/"-separated parts. For "/a/b/c" that is 4 and for
					// "/a/b" it is 3, so compare("/a/b/c", "/a/b") gives 3 - 4 = -1 and the deeper
					// path sorts first.
					return p2.getAbsolutePath().split("/").length -
							p1.getAbsolutePath().split("/").length;
				}

				@Override
				public int compare(StorageFile file1, StorageFile file2)
				{
					return compareDepth(file1, file2);
				}
			});

			for (StorageFile children : (ArrayList<StorageFile>)nonempty)
			{
				// The first directory that still has children or fails to delete ends the loop
				// with ERR_MOVE_FAILED, and the directories after it are left in place.
				if (children.listChildren(null).size() > 0
						|| !children.delete())
				{
					return resultCode[0] = StorageHelper2.ERR_MOVE_FAILED;
				}
			}
		}

		// Only these three worker codes are kept; any other code left at this point is replaced by
		// RESULT_OK.
		if (resultCode[0] == StorageHelper2.ERR_NOT_FOUND || resultCode[0] == StorageHelper2.ERR_NO_PERMISSION
				|| resultCode[0] == StorageHelper2.ERR_ALREADY_EXISTS)
		{
			return resultCode[0];
		}

		return resultCode[0] = StorageHelper2.RESULT_OK;
	}

	protected void showResult(Integer resId)
	{
		Handler handler;
		
		// The keep-screen-on flag is cleared before anything else, whatever the outcome.
		if (keepScreenOn)
		{
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		// If the activity or view is gone, only the dialogs are dismissed and onDone is not run.
		if (activity.isDestroyed() || !primaryText.isAttachedToWindow())
		{
			ProgressDialogs.dismissAll();
			return;
		}
		
		if (resId == StorageHelper2.RESULT_CANCELLED)
		{
			ProgressDialogs.dismissAll();

			if (onDone != null)
			{
				(new Thread(onDone)).start();
			}
		}
		else if (resId == StorageHelper2.RESULT_OK)
		{
			try
			{
				(isDownload ? primaryText : secondaryText).setText(isDownload ? StringIds.downloadend:
						mode == 3 ? StringIds.moveend: StringIds.copyend);
			
				// onDone runs on a new plain thread, not on the UI thread.
				if (onDone != null)
				{
					(new Thread(onDone)).start();
				}

				ProgressDialogs.dismissAll();
			}
			catch (Exception e)
			{
				// Setting ERR_UI_UPDATE also makes later showProgress calls return early.
				resultCode[0] = StorageHelper2.ERR_UI_UPDATE;
				ProgressDialogs.dismissAll();
			}
		}
		else
		{
			try
			{
				// Maps each known error code to its message, and any other code falls through to
				// the generic err text.
				primaryText.setText(resId == StorageHelper2.ERR_NOT_FOUND ?
						StringIds.notfound: resId == StorageHelper2.ERR_NO_PERMISSION ?
						StringIds.noperm: resId == StorageHelper2.ERR_ALREADY_EXISTS ?
						StringIds.sameexist4: resId == StorageHelper2.ERR_MOVE_FAILED ? 
						StringIds.movefail: StringIds.err);
				
				primaryText.setTextColor(activity.getResources().getColor(ColorResources.warn_text));
				(handler = new Handler()).postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						ProgressDialogs.dismissAll();

						if (onDone != null)
						{
							(new Thread(onDone)).start();
						}
					}
				}, 1000);
			}
			catch (Exception e)
			{
				resultCode[0] = StorageHelper2.ERR_UI_UPDATE;
				ProgressDialogs.dismissAll();
			}
		}
	}

	protected void showProgress(Long...values)
	{
		// After one failed UI update, later progress calls do nothing.
		if (resultCode[0] == StorageHelper2.ERR_UI_UPDATE)
		{
			return;
		}
		
		try
		{
			primaryText.setText(isDownload ? StringIds.downloading:
					mode == 3 ? StringIds.moving: StringIds.copying);
			
			synchronized (progressBytes)
			{
				// Speed is progressBytes[1] * 1000 divided by elapsed ms. For example, 5,000,000
				// bytes after 2,000 ms shows 2,500,000 per second, and max(1, ...) avoids dividing
				// by zero at 0 ms. The values argument is not read here.
				secondaryText.setText(AppUtils.formatBytes(progressBytes[0]) + "/" +
						AppUtils.formatBytes(totalBytes) + " (" + AppUtils.formatBytes(
							(progressBytes[1] * 1000) / Math.max(1, SystemClock.uptimeMillis() - startTime[0])) + "/s)");
				
				// For example, 10,485,760 bytes gives 10,240 in KiB mode; the result is cast to
				// int.
				progressBar.setProgress((int)(inKilobytes ? progressBytes[0] / 1024: progressBytes[0]));
			}
		}
		catch (Exception e)
		{
			resultCode[0] = StorageHelper2.ERR_UI_UPDATE;
		}
	}

	// CopyWorker publishes through here; publishProgress is protected in AsyncTask.
	void publishBytes(Long... values)
	{
		// Casting to Object[] passes the array as the varargs array itself instead of wrapping it
		// as one element.
		publishProgress((Object[]) values);
	}

	@Override
	protected Object doInBackground(Object[] params)
	{
		// The cast checks the array's runtime type, so execute must be handed an array created as
		// Dialog[].
		return copyFiles((Dialog[])params);
	}

	@Override
	protected void onPostExecute(Object result)
	{
		showResult((Integer)result);
	}

	@Override
	protected void onCancelled(Object result)
	{
		// A cancelled task still gets the code returned by doInBackground and takes the same path
		// as a normal finish.
		showResult((Integer)result);
	}

	@Override
	protected void onProgressUpdate(Object[] values)
	{
		// publishBytes and copyFiles both send Long[] arrays, which this cast relies on.
		showProgress((Long[])values);
	}
}
