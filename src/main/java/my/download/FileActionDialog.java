/*
 * Turns the index picked in a per-file action list into one file operation. Index 6 opens the file
 * through MainActivity.openFileInternal, 5 reorganizes, 4 offers a divide dialog, 2 and 3 move, 1
 * renames, and any other index deletes. USB paths are refused with an OTG dialog when
 * UsbStorage.isNotFat() holds. Some external-storage paths first go through
 * CharSets.requestFolderAccess, whose listener carries out the operation once a folder is picked.
 * Bits in MainActivity.settingFlags decide whether index 6 prompts, and its prompt writes and
 * saves them.
 */
package my.download;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import app.storage.SafFile;
import app.storage.StorageFile;
import app.storage.UsbStorage;

import java.io.File;

/**
 * Keeps the file, its list position and its row view so every branch of onChosen can pass them on.
 */
class FileActionDialog extends ListDialog
{
	final File file;
	final MainActivity mainActivity;
	final View view;
	final int position;

	FileActionDialog(Activity activity, String title, String[] items, int selectedPosition, MainActivity mainActivity, File file,
					 int position, View view) {
		super(activity, title, items, selectedPosition);
		this.mainActivity = mainActivity;
		this.file = file;
		this.position = position;
		this.view = view;
	}


	@Override
	public void onChosen() {
		if (this.selectedPosition == 6) {
			// A remembered answer of the edit prompt decides the open mode without asking again
			if ((MainActivity.settingFlags & 524288) != 0) {
				// Bit 64 blocks the open and shows CharSets.showEditWarning instead, both here and
				// after a positive answer below.
				if ((MainActivity.settingFlags & 64) != 0) {
					CharSets.showEditWarning(this.mainActivity);
					return;
				}

				this.mainActivity.openFileInternal(this.file, null, false, false, 2, 4, false);
				return;
			}

			if ((MainActivity.settingFlags & 1048576) == 0) {
				new MessageDialog(this.mainActivity, this.mainActivity.getString(StringIds.edittext2), this.mainActivity.getString(StringIds.edittext3_desc), this.mainActivity.getString(StringIds.edittext), false, true, true, this.mainActivity.getString(StringIds.edittext4), false) {
					@Override
					public void onNegative() {
						// Acts only once the prompt is dismissed, then opens with mode 8194, the
						// same call made directly when bit 1048576 is already set.
						if (this.dismissed) {
							// The bit is recorded and saved only when isDoNotShowAgain() returns
							// false; onPositive does the same with bit 524288.
							if (!this.isDoNotShowAgain()) {
								MainActivity.settingFlags |= 1048576;
								MainActivity.saveSettings(FileActionDialog.this.mainActivity);
							}

							FileActionDialog.this.mainActivity.openFileInternal(FileActionDialog.this.file, null, false, false, 8194, 4, false);
						}
					}

					@Override
					public void onPositive() {
						if (!this.isDoNotShowAgain()) {
							MainActivity.settingFlags |= 524288;
							MainActivity.saveSettings(FileActionDialog.this.mainActivity);
						}

						if ((MainActivity.settingFlags & 64) != 0) {
							CharSets.showEditWarning(FileActionDialog.this.mainActivity);
						} else {
							FileActionDialog.this.mainActivity.openFileInternal(FileActionDialog.this.file, null, false, false, 2, 4, false);
						}
					}
				}.showDialog();
				return;
			} else {
				this.mainActivity.openFileInternal(this.file, null, false, false, 8194, 4, false);
				return;
			}
		} else {
			if (this.selectedPosition == 5) {
				StorageFile folder = null;
				// A USB path resolves its parent through UsbStorage.findDocument, other
				// external-storage paths wait for folder access, and the rest pass a null folder
				// to reorganizeSentences.
				if (UsbStorage.isUsbPath(this.file.getAbsolutePath())) {
					if (UsbStorage.isNotFat()) {
						UsbStorage.showOtgDialog(this.mainActivity, true);
						return;
					}

					folder = UsbStorage.findDocument(this.file.getParentFile(), false);
				} else if (StorageHelper2.isOnExternalStorage(this.file.getAbsolutePath())) {
					// The last argument of requestFolderAccess differs per action: 4 for
					// reorganize, 1 for rename, 0 for delete.
					CharSets.requestFolderAccess(this.mainActivity, this.file.getParentFile(), new MainActivity.FolderPickedListener() {
						@Override
						public void onFolderPicked(Uri uri) {
							File pickedFolder;
							// Above API 29 the folder comes from the granted tree URI, so it can
							// differ from the file's parent; older versions keep the parent.
							if (Build.VERSION.SDK_INT > 29) {
								pickedFolder = new File(StorageHelper2.treeUriToPath(uri));
							} else {
								pickedFolder = FileActionDialog.this.file.getParentFile();
							}

							CharSets.reorganizeSentences(FileActionDialog.this.mainActivity, FileActionDialog.this.file, SafFile.fromFile(pickedFolder, FileActionDialog.this.mainActivity));
						}
					}, this.position, 4);
					return;
				}

				CharSets.reorganizeSentences(this.mainActivity, this.file, folder);
				return;
			} else if (this.selectedPosition == 4) {
				String[] items = {this.mainActivity.getString(StringIds.divide2), this.mainActivity.getString(StringIds.divide5), this.mainActivity.getString(StringIds.divide10)};
				new DivideFileDialog(this, this.mainActivity, this.mainActivity.getString(StringIds.divide_file), items, -1).show();
				return;
			} else if (this.selectedPosition == 2) {
				// Indexes 2 and 3 share handleMoveClick with crossed codes: index 2 passes 3 and
				// index 3 passes 2.
				CharSets.handleMoveClick(this.mainActivity, this.file, this.position, 3, this.view);
				return;
			} else if (this.selectedPosition == 3) {
				CharSets.handleMoveClick(this.mainActivity, this.file, this.position, 2, this.view);
				return;
			} else if (this.selectedPosition == 1) {
				StorageFile target = null;
				// The rename target is a USB document from findDocument(file, true), a SafFile
				// wrapping the file on API 30+ or off external storage, or, on older external
				// storage, a SafFile built from the path after access is granted.
				if (UsbStorage.isUsbPath(this.file.getAbsolutePath())) {
					if (UsbStorage.isNotFat()) {
						UsbStorage.showOtgDialog(this.mainActivity, true);
						return;
					}

					target = UsbStorage.findDocument(this.file, true);
				} else if (Build.VERSION.SDK_INT >= 30 || !StorageHelper2.isOnExternalStorage(this.file.getAbsolutePath())) {
					target = new SafFile(this.file);
				} else {
					CharSets.requestFolderAccess(this.mainActivity, this.file, new MainActivity.FolderPickedListener() {
						@Override
						public void onFolderPicked(Uri uri) {
							StorageFile pickedTarget = SafFile.fromPath(FileActionDialog.this.file.getAbsolutePath(), FileActionDialog.this.mainActivity);
							CharSets.showRenameDialog(FileActionDialog.this.mainActivity, pickedTarget, FileActionDialog.this.file);
						}
					}, this.position, 1);
					return;
				}

				CharSets.showRenameDialog(this.mainActivity, target, this.file);
				return;
			} else {
				// Reached for index 0 and any index not handled above. A USB path on FAT goes
				// straight to handleDeleteClick, and only external storage below API 30 asks for
				// folder access first.
				if (UsbStorage.isUsbPath(this.file.getAbsolutePath())) {
					if (UsbStorage.isNotFat()) {
						UsbStorage.showOtgDialog(this.mainActivity, true);
						return;
					}
				} else if (Build.VERSION.SDK_INT < 30 && StorageHelper2.isOnExternalStorage(this.file.getAbsolutePath())) {
					CharSets.requestFolderAccess(this.mainActivity, this.file, new MainActivity.FolderPickedListener() {
						@Override
						public void onFolderPicked(Uri uri) {
							CharSets.handleDeleteClick(FileActionDialog.this.mainActivity, FileActionDialog.this.file, FileActionDialog.this.position, FileActionDialog.this.view, false);
						}
					}, this.position, 0);
					return;
				}

				CharSets.handleDeleteClick(this.mainActivity, this.file, this.position, this.view, false);
				return;
			}
		}
	}
}
