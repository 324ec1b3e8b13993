/*
 * On confirm, records the pending operation and asks for tree access to the path; on cancel, it
 * reopens a guide only when adShown is set.
 */
package my.download;

import android.app.Activity;

/**
 * Guide shown before asking for tree access. Both outcomes clear MainActivity.actionDialog so it
 * stops pointing at this guide.
 */
class OpenDocumentTask extends PermissionGuide {

    final FileCallback owner;
    final String path;

    OpenDocumentTask(FileCallback owner, Activity activity, int stringId, String path) {
        super(activity, stringId);
        this.owner = owner;
        this.path = path;
    }

    @Override
    public void onCancelled() {
        MainActivity.actionDialog = null;
        if (adShown) {
            StorageHelper2.openGuide(owner.activity);
        }
    }

    @Override
    public void onConfirmed() {
        MainActivity.actionDialog = null;
        // The FileCallback's file, position, flags and listener are saved in
        // MainActivity.pendingDocument before requestTreeAccess is called with request code 42.
        MainActivity.pendingDocument = new MainActivity.FileOpenState(owner.file, owner.position, owner.flags);
        MainActivity.pendingDocument.extra = owner.listener;
        StorageHelper2.requestTreeAccess(owner.activity, StorageHelper2.pathToTreeUri(path), 42);
    }
}
