/*
 * Worker half of BackgroundTaskListener: reads the backup file with progress tracking and stores
 * the result on the listener for ProceedAfterShowTask.
 */
package my.download;

class ResultComputeTask implements Runnable {
   final BackgroundTaskListener listener;

   ResultComputeTask(BackgroundTaskListener listener) {
      this.listener = listener;
   }

   @Override
   public void run() {
      BackgroundTaskListener owner = this.listener;
      owner.result = ActivityTracker.readBackupFile(owner.mainActivity, this.listener.file, true, this.listener.progress, this.listener.mode);
   }
}
