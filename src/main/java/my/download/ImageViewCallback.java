/*
 * Connects the delete and choice dialog to an ImageViewView, and each handler updates the view and
 * then clears its dialogShowing flag. A trash or delete request is handed to DeleteFileTask, which
 * runs under a waiting indicator and finishes the viewer itself.
 */
package my.download;

import android.app.Activity;
import android.net.Uri;

import java.io.File;

class ImageViewCallback extends FileDeleteDialog {

    @Override
    public void applyBoxChoice(final boolean alsoRecord) {
        // Both counters on the current entry are zeroed before the viewer finishes with its result
        // URI, with the deletion flag false.
        view.currentEntry.major = 0;
        view.currentEntry.minor = 0;
        view.finishWithResult(uri, false, false);
        view.dialogShowing = false;
    }

    @Override
    public void applyBothChoice(boolean alsoenter, boolean alsoRecord) {
        view.dialogShowing = false;
        // Reopens the first entry, then sets or clears bit 0x10 of viewerFlags to match alsoenter
        // and saves it. A slideshow with autoNext on starts only when the bit is set.
        view.openEntryAt(0, ImageViewView.mapPageSideAlt((byte) MainActivity.pageModePref));
        if (alsoenter) {
            MainActivity.viewerFlags |= 0x10;
            MainActivity.saveSettings(view.activity);
            view.activity.autoNext = true;
            view.startSlide();
        } else {
            MainActivity.viewerFlags &= ~0x10;
            MainActivity.saveSettings(view.activity);
        }
    }

    @Override
    public void onClosed(final boolean allowDelete) {
        if (allowDelete) {
            showDeleteOptions(view.activity, alternate);
        }
        view.dialogShowing = false;
    }

    @Override
    public void onDeleteFinished(boolean requestPermission) {
        // The parameter is stored as the view's deleted flag before the viewer finishes with
        // deletion true.
        view.deleted = requestPermission;
        view.finishWithResult(uri, true, false);
        view.dialogShowing = false;
    }

    @Override
    public void onTrashed(File f, boolean added) {
        AppUtils.showWaitingRunnable(view.activity, new DeleteFileTask(this, added, f));
        view.dialogShowing = false;
    }

    final ImageViewView view;
    final Uri uri;
    final boolean alternate;

    ImageViewCallback(final ImageViewView view, final Activity context, File file, boolean trashFirst, Uri resultUri, boolean alternateArrow) {
        super(context, file, trashFirst);
        this.view = view;
        this.uri = resultUri;
        this.alternate = alternateArrow;
    }
}
