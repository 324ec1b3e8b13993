package my.dorvitra;

/**
 * Runs one second after a chunked cancel. Close failures are ignored because the temp file is
 * deleted anyway.
 */
class FileUtils3_RangeDownloadTask_ChunkRunnable_CancelListener_CancelRunnable implements Runnable {
   private final FileUtils3_RangeDownloadTask_ChunkRunnable_CancelListener listener;

   FileUtils3_RangeDownloadTask_ChunkRunnable_CancelListener_CancelRunnable(FileUtils3_RangeDownloadTask_ChunkRunnable_CancelListener listener) {
      this.listener = listener;
   }

   @Override
   public void run() {
      this.listener.owner.task.source.close();

      try {
         this.listener.owner.raf.close();
      } catch (Exception ignored) {
      }

      this.listener.owner.task.tempFile.delete();
   }
}
