/*
 * Each run copies the shared array's first element into the progress bar, reading it at run time.
 */
package my.download;

import com.daimajia.numberprogressbar.NumberProgressBar;

public class ProgressUpdater implements Runnable
{
	final NumberProgressBar progressBar;
	final int[] progressValue;
	
	ProgressUpdater(NumberProgressBar bar, int[] progressRef)
	{
		this.progressBar = bar;
		this.progressValue = progressRef;
	}

	@Override
	public void run()
	{
		progressBar.setProgress(progressValue[0]);
	}
}
