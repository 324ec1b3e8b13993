/*
 * Starts automatic sync once its waiting dialog is shown. SyncStartTask records the current Drive
 * account and folder, then AutosyncTask closes the dialog and acts on mode and backupFirst.
 */
package my.download;

import android.content.DialogInterface;

class AutosyncShowListener implements DialogInterface.OnShowListener {
   final boolean backupFirst;
   final String folderName;
   final MainActivity mainActivity;
   /**
    * Read by AutosyncTask: 1 asks to back up, above 1 also starts sync, 0 or below depends on
    * backupFirst.
    */
   final int mode;

   AutosyncShowListener(MainActivity act, String name, int mode, boolean backupFirst) {
      this.mainActivity = act;
      this.folderName = name;
      this.mode = mode;
      this.backupFirst = backupFirst;
   }

   @Override
   public void onShow(DialogInterface dialog) {
      AppUtils.runAsyncTask(new SyncStartTask(this), new AutosyncTask(this, dialog), this.mainActivity);
   }
}
