/*
 * A Runnable that dismisses the progress dialog and reports a problem with a storage file. It uses
 * the given StorageFile, or resolves one from fsPath when none was given. It then shows either a
 * no-file toast or a zip-error dialog naming the file. The dialog receives this object, so the
 * stored flags and name travel with it.
 */
package my.download;

import android.widget.Toast;

import app.storage.StorageFile;
import app.storage.StorageUris;

import java.io.File;

class ZipCheck implements Runnable {
	final MainActivity mainActivity;
	final StorageFile st;
	final File fsPath;
	final boolean isBookmark;
	final String name;
	final boolean rename;
	final int keepLocation;
	final boolean isFolder;
	ZipCheck(MainActivity ma, StorageFile s, File f, boolean isBook, String n, boolean rename, int loc, boolean isFolder) {
		mainActivity = ma;
		st = s;
		fsPath = f;
		isBookmark = isBook;
		name = n;
		this.rename = rename;
		keepLocation = loc;
		this.isFolder = isFolder;
	}
	
	@Override
	public void run() {
		ProgressDialogs.dismissProgress();
		// st wins when set; fsPath is read only when st is null, so one of the two must be
		// non-null.
		StorageFile st2 = st == null
				? ArchiveLoader.getStorageFile(mainActivity, fsPath.getAbsolutePath(), false)
				: st;

		// Types at or below FLAG_T16 get the no-file toast; any larger type gets the zip-error
		// dialog.
		if (st2.type() <= StorageUris.FLAG_T16) {
			Toast.makeText(mainActivity, mainActivity.getString(R.string.nofile), Toast.LENGTH_LONG).show();
		} else {
			// The file name follows the error text after a blank line, and the whole message is
			// passed through toStyledText before display.
			CharSequence m = AppUtils.toStyledText(mainActivity.getString(R.string.invalidzip2) + "\n\n" + st2.name());
			new FolderOpenDialog(this, mainActivity, mainActivity.getString(R.string.ziperror), m, st2).showDialog();
		}
	}

}
