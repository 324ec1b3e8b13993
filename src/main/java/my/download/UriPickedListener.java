/*
 * Listens for a picked folder. The Uri is not used; the pick calls transferIndexed with true and
 * the map and index held by the import task's callback.
 */
package my.download;

import android.net.Uri;

class UriPickedListener implements MainActivity.FolderPickedListener {
   final ImportTask importTask;

   UriPickedListener(ImportTask importTask) {
      this.importTask = importTask;
   }

   @Override
   public void onFolderPicked(Uri uri) {
      this.importTask.callback.activity.transferIndexed(true, this.importTask.callback.map, this.importTask.callback.index);
   }
}
