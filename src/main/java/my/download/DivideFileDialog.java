/*
 * Splits a file using one of three options chosen from a list. The target folder passed to
 * CharSets.divideFile depends on where the file lives: a USB document, a folder granted through
 * the storage-access picker, or none.
 */
package my.download;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;

import app.storage.SafFile;
import app.storage.UsbStorage;

import java.io.File;

class DivideFileDialog extends ListDialog 
{
	final FileActionDialog ref;
	DivideFileDialog(FileActionDialog ref, Activity ctx, String title, String[] array, int idx)
	{
		super(ctx, title, array, idx);
		this.ref = ref;
	}

	@Override
	public void onChosen()
	{
		// Rows map to request codes: row 2 gives 10, row 1 gives 5, and row 0 or any other row
		// gives 2.
		int requestCode = 2;
		if (selectedPosition == 2)
			requestCode = 10;
		else if (selectedPosition == 1)
			requestCode = 5;
		if (UsbStorage.isUsbPath(ref.file.getAbsolutePath()))
		{
			// When isNotFat is true, the OTG dialog is shown and the file is not split.
			if (UsbStorage.isNotFat())
			{
				UsbStorage.showOtgDialog(ref.mainActivity, true);
				return;
			}
			else 
			{
				CharSets.divideFile(ref.mainActivity, ref.file, 
								  UsbStorage.findDocument(ref.file.getParentFile(), 
															   false), 
								  requestCode);
			}
		}
		else if (StorageHelper2.isOnExternalStorage(ref.file.getAbsolutePath()))
		{
			// The anonymous listener below can only capture effectively final locals, so it needs
			// this copy.
			final int code = requestCode;
			CharSets.requestFolderAccess(ref.mainActivity, ref.file.getParentFile(), 
				new MainActivity.FolderPickedListener() {

					@Override
					public void onFolderPicked(Uri uri)
					{
						// Above API 29 the folder comes from the picked tree URI; otherwise the
						// file's parent folder is used.
						File f = Build.VERSION.SDK_INT > 29 
							? new File(StorageHelper2.treeUriToPath(uri)) : ref.file.getParentFile();
						CharSets.divideFile(ref.mainActivity, ref.file, 
											  SafFile.fromFile(f, ref.mainActivity), 
											  code);
					}
				}, ref.position, 4);
		}
		else
		{
			CharSets.divideFile(ref.mainActivity, ref.file, 
							  null, requestCode);
		}
	}

}
