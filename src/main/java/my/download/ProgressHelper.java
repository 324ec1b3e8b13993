package my.download;

import com.daimajia.numberprogressbar.NumberProgressBar;

/**
 * Progress of a copy shown on a bar whose maximum is 100.
 */
class ProgressHelper {
	/**
	 * Posted to the UI thread after each chunk; it reads doneCount when run, so the bar shows the
	 * latest count. A total of 0 shows 0%.
	 */
	static class ProgressState implements Runnable {
		NumberProgressBar progressBar;
		int totalCount;
		int doneCount;

		@Override
		public void run() {
			progressBar.setProgress(totalCount > 0 ? (int) (doneCount * 100L / totalCount) : 0);
		}
	}
}
