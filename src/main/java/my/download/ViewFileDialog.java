/*
 * Confirm dialog offering to open a file synced from another device. Yes opens the file: in
 * MainActivity it opens at once; in other hosts the host's state field is set to 2, and then the
 * host is finished with a result intent built in the background. No only saves the record to the
 * recent files. A non-empty prefix selects the image viewer and an empty one the text viewer.
 */
package my.download;

import android.app.Activity;
import android.content.Intent;

import app.storage.StorageFile;
import app.storage.StorageUris;

import java.io.File;

class ViewFileDialog extends ConfirmDialog {
    final Activity host;
    final File file;
    final String record;
    final StorageFile storage;
    final String prefix;
    /**
     * A remote file (type above FLAG_U32) is first downloaded into the cache file. The result
     * intent then carries the file path, opt 4096 and the record as history for the caller.
     */
    private static void openInViewer(StorageFile storage, File file, String prefix, String record, Activity activity) {
        if (storage.type() > StorageUris.FLAG_U32) {
            ArchiveLoader.downloadToCache(file, storage, storage.size());
        }
        Intent resultIntent = new Intent();
        resultIntent.putExtra(prefix.length() > 0 ? "force-imageviewer" : "force-textviewer", true);
        resultIntent.putExtra("file", file.getAbsolutePath());
        resultIntent.putExtra("opt", 4096);
        resultIntent.putExtra("history", record);
        activity.setResult(Activity.RESULT_OK, resultIntent);
        activity.finish();
    }

    @Override
    public void handleNo() {
        ImageViewActivity.rememberRecentFile(record, host, false);
    }

    @Override
    public void handleYes() {
        // In MainActivity the file opens directly, with its file type ORed with 256 and mode 1 for
        // a prefixed record or mode 2 otherwise.
        if (host instanceof MainActivity) {
            ((MainActivity) host).openFileInternal(file, record, false, false, 256 | MainActivity.getFileType(storage.name()), (prefix.length() > 0) ? 1 : 2, false);
            return;
        } else if (host instanceof TextViewActivity) {
            ((TextViewActivity) host).historyState = 2;
        } else if (host instanceof ImageViewActivity) {
            ((ImageViewActivity) host).resumeState = 2;
        } else if (host instanceof ImageRecycleViewActivity) {
            ((ImageRecycleViewActivity) host).resumeState = 2;
        } else if (host instanceof ImageRecycleViewHorizontal) {
            ((ImageRecycleViewHorizontal) host).resumeState = 2;
        } else if (host instanceof TextRecycleViewActivity) {
            ((TextRecycleViewActivity) host).closeResult = 2;
        }
        AppUtils.runInBackground(() -> openInViewer(storage, file, prefix, record, host), host);
    }

    ViewFileDialog(Activity activity, CharSequence title, CharSequence message, CharSequence yes, CharSequence no, CharSequence detail, boolean showAgain, boolean detailHighlight, Activity mainActivity, File file, String record, StorageFile storage, String prefix) {
        super(activity, title, message, yes, no, detail, showAgain, detailHighlight);
        this.host = mainActivity;
        this.file = file;
        this.record = record;
        this.storage = storage;
        this.prefix = prefix;
    }
}
