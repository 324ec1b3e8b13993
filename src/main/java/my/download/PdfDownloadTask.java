/*
 * Downloads one item of a OneDrive-backed file on an executor thread and writes it to a local file
 * only if it begins with the PDF signature. It reports the outcome on the UI thread. The caller
 * shares single-element arrays with the task: status[0] lets the caller cancel and is set to 1 on
 * success, startTimes[0] records the start, and stages[0] receives a stage label. Every exit shuts
 * down the executor and clears the keep-screen-on flag. A failed signature or size check, or any
 * exception, deletes the target.
 */
package my.download;

import android.app.Activity;
import android.os.SystemClock;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import app.storage.StorageFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.ScheduledExecutorService;

import com.daimajia.numberprogressbar.NumberProgressBar;

import my.onedrive.OneDriveFile;

import org.apache.commons.compress.utils.IOUtils;

import content.ContentSource;
import my.dorvitra.FileUtils3;

public class PdfDownloadTask implements Runnable {

	/**
	 * Compared with FileUtils3.STATUS_CANCELLED before and after the copy; set to 1 once the file
	 * is complete.
	 */
	final int[] status;

	final NumberProgressBar progressBar;
	final StorageFile source;
	final File target;
	final int index;
	final long[] startTimes;
	final String[] stages;
	final Activity activity;
	final ScheduledExecutorService executor;
	final Runnable onSuccess;
	final Runnable onDone;
	final TextView titleView;
	final TextView subtitleView;
	final Button actionButton;

	public PdfDownloadTask(long[] startTimes, int[] status, Activity activity, Runnable onDone, ScheduledExecutorService executor, StorageFile source, int index, NumberProgressBar progressBar, String[] stages, File target, TextView titleView, TextView subtitleView, Button actionButton, Runnable onSuccess)
	{
		this.startTimes = startTimes;
		this.status = status;
		this.activity = activity;
		this.onDone = onDone;
		this.executor = executor;
		this.source = source;
		this.index = index;
		this.progressBar = progressBar;
		this.stages = stages;
		this.target = target;
		this.titleView = titleView;
		this.subtitleView = subtitleView;
		this.actionButton = actionButton;
		this.onSuccess = onSuccess;
	}

	private static void initProgressBar(NumberProgressBar progressBar, ContentSource contentSource)
	{
		progressBar.setProgress(0);
		// A size of 0 or less counts as unknown and sets the max to Integer.MAX_VALUE, so 1 MB
		// written then shows as far under 1 percent.
		progressBar.setMax(contentSource.getSize() > 0 ? (int) contentSource.getSize() : Integer.MAX_VALUE);
	}

	@Override
	public void run()
	{
		startTimes[0] = SystemClock.uptimeMillis();

		// set when the written file does not match the expected size
		boolean incomplete = false;
		try {
			// Cancelled, or the activity is going away: stop without opening the source.
			if(status[0] == FileUtils3.STATUS_CANCELLED || activity.isDestroyed() || activity.isFinishing()) {
				onDone.run();
				executor.shutdownNow();
				activity.runOnUiThread(new ClearKeepScreenOnTask(activity));
				return;
			}
			// The cast requires a OneDriveFile; any other StorageFile throws, and the outer catch
			// turns that into a load error.
			ContentSource contentSource = ((OneDriveFile)source).createSource(index);
			final InputStream srcInput = contentSource.getInputStream();
			// Posted to the UI thread because views may only be changed there.
			activity.runOnUiThread(() -> initProgressBar(progressBar, contentSource));
			try {
				byte[] header = new byte[5];
				// Data shorter than 5 bytes fails the check below, so that data goes to
				// the error branch.
				int n = IOUtils.readFully(srcInput, header);
				stages[0] = "2/2";
				// PDF magic "%PDF-"
				final byte[] pdf = new byte[]{ '%', 'P', 'D', 'F', '-' };
				if(n >= header.length && Arrays.equals(header, pdf)) {
					target.getParentFile().mkdirs();
					FileOutputStream fos = new FileOutputStream(target);
					try {
						// Starts at 5 because the header has already been written. It is held in
						// an array so the anonymous Runnable can read the running count.
						int[] written = new int[] { 5 };
						fos.write(header);
						byte[] buf = new byte[8192];
						Runnable refresh = new Runnable() {
							@Override
							public void run()
							{
								progressBar.setProgress(written[0]);
							}
						};
						for(; ; ) {
							n = srcInput.read(buf);
							if(n <= 0)
								break;
							fos.write(buf, 0, n);
							written[0] += n;
							// refresh reads written[0] when it runs, so it may show a later count than this
							// chunk's.
							activity.runOnUiThread(refresh);
						}
					}
					finally {
						fos.close();
					}
					// Cancellation is checked again after the copy; a cancelled download skips the
					// size check and keeps the file.
					if(status[0] == FileUtils3.STATUS_CANCELLED || activity.isDestroyed() || activity.isFinishing()) {
						onDone.run();
						executor.shutdownNow();
					} else if(contentSource.getSize() <= 0 || target.length() == contentSource.getSize()) {
						status[0] = 1;
						if(onSuccess != null) {
							activity.runOnUiThread(onSuccess);
						}
						executor.shutdownNow();
						onDone.run();
					} else {
						incomplete = true;
					}
				} else {
					String error;
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// n can be below 5 for short data, so only the header bytes actually read are
					// kept.
					baos.write(header, 0, n);
					IOUtils.copy(srcInput, baos, 8192);
					executor.shutdownNow();
					String reply = new String(baos.toByteArray());
					// Known error codes in the reply text map to specific messages; anything else
					// gets the generic load error.
					if(reply.indexOf("\"fileEncrypted\"") > 0) {
						error = activity.getString(StringIds.pdferror);
					} else if(reply.indexOf("\"InputFormatNotSupported\"") > 0) {
						error = activity.getString(StringIds.decompress_err).replace("{0}", AppUtils.getExtension(source.name()));
					} else {
						error = activity.getString(StringIds.cannotload);
					}
					target.delete();
					activity.runOnUiThread(new ErrorTask2(this, error));
				}
			}
			finally {
				if(srcInput != null)
					srcInput.close();
			}
		}
		catch(Throwable e) {
			activity.runOnUiThread(new ClearKeepScreenOnTask(activity));
			executor.shutdownNow();
			target.delete();
			activity.runOnUiThread(new LoadErrorTask2(this));
			return;
		}
		// Handled after the try so both streams are already closed when the file is deleted.
		if(incomplete) {
			activity.runOnUiThread(new ClearKeepScreenOnTask(activity));
			executor.shutdownNow();
			target.delete();
			activity.runOnUiThread(new LoadErrorTask2(this));
			return;
		}
		// Reached after success, a rejected header or a cancel after the copy.
		activity.runOnUiThread(new ClearKeepScreenOnTask(activity));
	}

	/**
	 * Posted to the UI thread because the window flags belong to it.
	 */
	static private class ClearKeepScreenOnTask implements Runnable {

		final Activity activity;

		ClearKeepScreenOnTask(Activity activity)
		{
			this.activity = activity;
		}

		@Override
		public void run()
		{
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
}
