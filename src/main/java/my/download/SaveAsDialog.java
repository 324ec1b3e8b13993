/*
 * Asks for a new file name for the replaced text, and keeps the source file, paginator and
 * replacement so that the chosen file can be written through SaveAsOnShowListener behind a waiting
 * dialog.
 */
package my.download;

import android.app.Activity;

import app.storage.StorageFile;

import java.io.File;

class SaveAsDialog extends NameInputDialog3 {
	final ReplaceTextActivity owner;
	final File targetFile;
	final TextPaginator paginator;
	final String replacement;

	SaveAsDialog(ReplaceTextActivity owner, Activity activity, String title, CharSequence label, File targetFile, StorageFile targetPath, String defaultFileName, String lastFileName, boolean folderMode, File file, TextPaginator paginator, String replacement) {
		super(activity, title, label, targetFile, targetPath, defaultFileName, lastFileName, folderMode);
		this.owner = owner;
		// Takes the file argument, not targetFile; saveReplaced later uses it as the source to
		// rewrite.
		this.targetFile = file;
		this.paginator = paginator;
		this.replacement = replacement;
	}

	@Override
	public void onFileResult(StorageFile file) {
		// 대기 dialog 를 띄우고 그 안에서 저장한다
		AppUtils.showWaitingDialog(owner, new SaveAsOnShowListener(this, file));
	}
}
