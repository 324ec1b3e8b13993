/*
 * Sends a freshly copied file back through ImageViewLauncher.startViewer as "file" and "archive"
 * extras on a new intent, along with the copy's lastFiles.
 */
package my.download;

import android.content.Intent;

class ImageLaunchRunnable implements Runnable {
	final OpenAfterCopyTask owner;

	ImageLaunchRunnable(OpenAfterCopyTask owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		Intent intent = new Intent();
		intent.putExtra("file", owner.file);
		intent.putExtra("archive", owner.archive);
		((ImageViewLauncher) owner.activity).startViewer(intent, false, owner.lastFiles);
	}
}
