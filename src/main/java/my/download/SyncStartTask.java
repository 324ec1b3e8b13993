/*
 * Background step of AutosyncShowListener: passes the current Google Drive account name and the
 * chosen folder to updateBackupAccount. AutosyncTask then reads MainActivity.backupAccount.
 */
package my.download;

import app.storage.GoogleDriveHelper;

class SyncStartTask implements Runnable {
   final AutosyncShowListener owner;

   SyncStartTask(AutosyncShowListener owner) {
      this.owner = owner;
   }

   @Override
   public void run() {
      MainActivity.updateBackupAccount(this.owner.mainActivity, GoogleDriveHelper.currentAccountName(), this.owner.folderName);
   }
}
