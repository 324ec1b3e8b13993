package my.dorvitra;

import java.io.RandomAccessFile;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Posted to the UI thread to attach the cancel handler once the pool and the shared
 * RandomAccessFile exist.
 */
class FileUtils3_RangeDownloadTask_ChunkRunnable implements Runnable {
   final FileUtils3_RangeDownloadTask task;
   final ThreadPoolExecutor pool;
   final RandomAccessFile raf;

   FileUtils3_RangeDownloadTask_ChunkRunnable(FileUtils3_RangeDownloadTask task, ThreadPoolExecutor pool, RandomAccessFile raf) {
      this.task = task;
      this.pool = pool;
      this.raf = raf;
   }

   @Override
   public void run() {
      this.task.cancelButton.setOnClickListener(new FileUtils3_RangeDownloadTask_ChunkRunnable_CancelListener(this));
   }
}
