/*
 * Passes a copied file to TextViewLauncher.loadFileAsync as "file" and "archive" extras on a new
 * intent, together with the copy's lastFiles.
 */
package my.download;

import android.content.Intent;

class TextLaunchRunnable implements Runnable {
	final OpenAfterCopyTask owner;

	TextLaunchRunnable(OpenAfterCopyTask owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		Intent oldIntent = new Intent();
		oldIntent.putExtra("file", owner.file);
		oldIntent.putExtra("archive", owner.archive);
		((TextViewLauncher) owner.activity).loadFileAsync(oldIntent, owner.lastFiles);
	}
}
