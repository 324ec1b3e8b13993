/*
 * Permission guide that PathPickerCallback.onNeedAccess creates with the path that needs tree
 * access. Both outcomes first clear the global actionDialog. Confirming stores the pending action
 * and requests access, and cancelling may open the storage guide.
 */
package my.dorvitra;

import android.app.Activity;
import my.download.MainActivity;
import my.download.PermissionGuide;
import my.download.StorageHelper2;

class FolderPickerTask extends PermissionGuide {
    final PathPickerCallback callback;
    final String path;

    FolderPickerTask(PathPickerCallback p, Activity r, int i1, String s) {
        super(r, i1);
        callback = p;
        path = s;
    }

    @Override
    public void onCancelled() {
        MainActivity.actionDialog = null;
        // On cancel, the storage guide opens only when the inherited adShown flag is set.
        if(adShown) {
            StorageHelper2.openGuide(callback.fragment.activity);
        }
    }

    @Override
    public void onConfirmed() {
        MainActivity.actionDialog = null;
        PathPickerCallback owner;
        // The callback's file, position and action are saved in MainActivity.pendingDocument
        // before the tree access request is sent with request code 42.
        MainActivity.pendingDocument = new MainActivity.FileOpenState((owner = callback).file, owner.position, owner.action);
        StorageHelper2.requestTreeAccess(callback.fragment.activity, StorageHelper2.pathToTreeUri(path), 42);
    }
}
