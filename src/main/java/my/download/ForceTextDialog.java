/*
 * Dialog whose positive action records the file and its archive entry as recent and sets the
 * calling viewer's close code to 2. It then finishes that viewer with RESULT_OK and extras
 * carrying force-textviewer, the file and opt 4096.
 */
package my.download;

import android.app.Activity;
import android.content.Intent;

class ForceTextDialog extends MessageDialog {
    final Activity activity;
    final String path;
    final String file;
    final String entry;

    ForceTextDialog(Activity activity, CharSequence title, CharSequence message, String path, Activity act, String file, String entry) {
        super(activity, title, message);
        this.activity = act;
        this.path = path;
        this.file = file;
        this.entry = entry;
    }

    @Override
    public void onPositive() {
        ImageViewActivity.rememberRecentFile(path, activity, false);
        ImageViewActivity.rememberRecentFile(ArchiveDocument.entryPath(file, entry, false), activity, false);
        // Only these two viewer types have such a field; any other activity finishes without one.
        if (activity instanceof TextViewActivity) ((TextViewActivity) activity).historyState = 2;
        else if (activity instanceof TextRecycleViewActivity) ((TextRecycleViewActivity) activity).closeResult = 2;
        Intent intent = new Intent();
        intent.putExtra("force-textviewer", true);
        intent.putExtra("file", file);
        intent.putExtra("opt", 4096);
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }
}
