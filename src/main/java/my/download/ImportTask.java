package my.download;

import android.app.Activity;

import java.io.File;

/**
 * Guide shown before a folder import; on confirm it stores the import arguments and asks for tree
 * access to the path in label.
 */
class ImportTask extends PermissionGuide {
  final ImportCallback callback;
  final String label;

  // Clears the pending task and opens the guide when flagged.
  @Override
  public void onCancelled() {
    MainActivity.actionDialog = null;
    if (adShown) StorageHelper2.openGuide(callback.activity);
  }

  // Stores the pending request and asks for access to the folder.
  @Override
  public void onConfirmed() {
    MainActivity.actionDialog = null;
    // The entry must map an Integer key to a File value, or these casts throw ClassCastException.
    MainActivity.pendingDocument = new MainActivity.FileOpenState(
        (File) callback.entry.getValue(), (Integer) callback.entry.getKey(), callback.index
    );
    MainActivity.pendingDocument.extra = new UriPickedListener(this);
    // The pending task is already cleared, so only pendingRequest survives until the access result
    // arrives.
    StorageHelper2.requestTreeAccess(callback.activity, StorageHelper2.pathToTreeUri(label), 42);
  }

  ImportTask(ImportCallback callback, Activity activity, int messageId, String label) {
    super(activity, messageId);
    this.callback = callback;
    this.label = label;
  }
}
