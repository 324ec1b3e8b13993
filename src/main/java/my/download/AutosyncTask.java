/*
 * Runs after SyncStartTask finishes. It closes the waiting dialog and then chooses what to do from
 * MainActivity.backupAccount and the owner's mode. With no account it only shows a toast.
 * Otherwise mode picks between a backup confirmation, sync plus confirmation, or the
 * backup-or-restore prompt.
 */
package my.download;

import android.content.DialogInterface;
import android.widget.Toast;

class AutosyncTask implements Runnable {
   final DialogInterface dialogInterface;
   final AutosyncShowListener owner;

   AutosyncTask(AutosyncShowListener owner, DialogInterface dialogInterface) {
      this.owner = owner;
      this.dialogInterface = dialogInterface;
   }

   /**
    * Used only as the callback handed to syncOnStart in the mode above 1; the text joins two
    * string resources with a colon.
    */
   private void showAutosyncToast() {
      Toast.makeText(this.owner.mainActivity, this.owner.mainActivity.getString(R.string.autosync) + ":" + this.owner.mainActivity.getString(R.string.execute), Toast.LENGTH_SHORT).show();
   }

   @Override
   public void run() {
      // The waiting dialog is closed first, so any toast or prompt below is not hidden behind it.
      AppUtils.dismissQuietly(this.dialogInterface);
      // A null account means SyncStartTask found nothing to use, so no backup, sync or restore is
      // offered.
      if (MainActivity.backupAccount != null) {
         if (this.owner.mode == 1) {
            this.owner.mainActivity.showBackupConfirm(this.owner.mainActivity.getString(R.string.autosync_desc), true, true);
         } else if (this.owner.mode > 1) {
            // Starts sync and also shows the same confirmation as mode 1; the toast runs only when
            // syncOnStart invokes the callback.
            ActivityTracker.syncOnStart(true, this.owner.mainActivity, () -> {
               this.showAutosyncToast();
            });
            this.owner.mainActivity.showBackupConfirm(this.owner.mainActivity.getString(R.string.autosync_desc), true, true);
         } else {
            // Mode 0 or below either asks before backing up or, after the restore's sign-in, asks
            // to restore from that account.
            if (this.owner.backupFirst) {
               this.owner.mainActivity.showBackupConfirm(this.owner.mainActivity.getString(R.string.will_backup), true, false);
            } else {
               this.owner.mainActivity.confirmRemoteRestore();
            }

         }
      } else {
         Toast.makeText(this.owner.mainActivity, R.string.nobackupacc, Toast.LENGTH_SHORT).show();
      }
   }
}
