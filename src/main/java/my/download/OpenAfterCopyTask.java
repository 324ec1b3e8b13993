/*
 * Runs on the UI thread once a copy into the cache has finished. It hides the progress bar and the
 * button, shows the please-wait text, and hands the copied file to the launcher that started the
 * copy. A TextViewLauncher gets a TextLaunchRunnable and an ImageViewLauncher an
 * ImageLaunchRunnable, both reading this task's fields; any other activity gets nothing.
 */
package my.download;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;

import com.daimajia.numberprogressbar.NumberProgressBar;

class OpenAfterCopyTask implements Runnable {

	final NumberProgressBar bar;
	final Button button;
	final TextView view;
	final Activity activity;
	final File file;
	final boolean archive;
	final String[] lastFiles;

	OpenAfterCopyTask(NumberProgressBar bar, Button button, TextView view, Activity activity, File file, boolean archive, String[] lastFiles) {
		this.bar = bar;
		this.button = button;
		this.view = view;
		this.activity = activity;
		this.file = file;
		this.archive = archive;
		this.lastFiles = lastFiles;
	}

	@Override
	public void run() {
		bar.setVisibility(View.INVISIBLE);
		button.setVisibility(View.INVISIBLE);
		view.setText(
				R.string.please);

		// hand the copied file to the launcher that started the copy
		if (activity instanceof TextViewLauncher) {
			activity.runOnUiThread(new TextLaunchRunnable(this));
		} else if (activity instanceof ImageViewLauncher) {
			activity.runOnUiThread(new ImageLaunchRunnable(this));
		}
	}
}
