/*
 * A message dialog whose positive button sends the viewer to a stored position given by path, page
 * and offset. The activity passed as act decides the target, not the one the dialog is built on.
 * TextViewActivity, TextRecycleViewActivity and StyleRecycleViewActivity each get their own open
 * call, and any other activity type does nothing.
 */
package my.download;

import android.app.Activity;

class GoToFileDialog extends MessageDialog {
    final Activity activity;
    final String file;
    final String path;
    final int page, offset;

    GoToFileDialog(Activity activity, CharSequence title, CharSequence message, CharSequence ok, Activity act, String path, String file, int page, int offset) {
        super(activity, title, message, ok);
        this.activity = act;
        this.path = path;
        this.file = file;
        this.page = page;
        this.offset = offset;
    }

    @Override
    public void onPositive() {
        // Go to selected file.
        if (activity instanceof TextViewActivity) {
            final ReaderView textView = ((TextViewActivity) activity).textView;
            // When the text source reports position 4 for an epub, it is cast to ArchiveDocument.
            // The viewer then finishes, passing the entry file and the resolved local path joined
            // by a newline.
            if ("epub".equals(AppUtils.getExtension(path)) && textView.textSource.getPosition() == 4) {
                final String extractedFile = ActivityTracker.resolveLocalPath(activity, file);
                ImageViewActivity.rememberRecentFile(extractedFile, activity, false);
                textView.finishWithNextFile(textView.textSource.getUri(), ((ArchiveDocument) textView.textSource).getEntryFile(path) + "\n" + extractedFile);
            } else {
                textView.loadTextAt(path, page, offset, null, false, null);
            }
        } else if (activity instanceof TextRecycleViewActivity) {
            ((TextRecycleViewActivity) activity).openDocument(path, page, offset, null, false, null);
        } else if (activity instanceof StyleRecycleViewActivity) {
            ((StyleRecycleViewActivity) activity).openChapterPosition(path, page, offset, null, false, null);
        }
    }
}
