package my.dorvitra;

import my.download.ProgressDialogs;

/**
 * Delayed cleanup for a single-stream download. The stream is closed first so a blocked read
 * returns, then the source and file are closed and the temp file is deleted.
 */
class FileUtils3_RangeDownloadTask_StreamRunnable_CancelListener_CancelRunnable implements Runnable {
   private final FileUtils3_RangeDownloadTask_StreamRunnable_CancelListener listener;

   FileUtils3_RangeDownloadTask_StreamRunnable_CancelListener_CancelRunnable(FileUtils3_RangeDownloadTask_StreamRunnable_CancelListener listener) {
      this.listener = listener;
   }

   @Override
   public void run() {
      try {
         this.listener.owner.stream.close();
      } catch (Exception ignored) {
      }

      this.listener.owner.task.source.close();

      try {
         this.listener.owner.file.close();
      } catch (Exception ignored) {
      }

      this.listener.owner.task.tempFile.delete();
      ProgressDialogs.dismissAll();
   }
}
