package my.download;

import android.app.Activity;

/**
 * Guide shown before a move; on confirm it stores the move arguments and asks for tree access to
 * the path in label.
 */
class RetryTask extends PermissionGuide {
  final ListCallback callback;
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
    // A move has no map entry, so -1 stands in for the entry key and the callback's folder for the
    // file.
    MainActivity.pendingDocument = new MainActivity.FileOpenState(callback.folder, -1, callback.position);
    MainActivity.pendingDocument.extra = new ResultListener(this);
    StorageHelper2.requestTreeAccess(callback.activity, StorageHelper2.pathToTreeUri(label), 42);
  }

  RetryTask(ListCallback callback, Activity activity, int messageId, String label) {
    super(activity, messageId);
    this.callback = callback;
    this.label = label;
  }
}
