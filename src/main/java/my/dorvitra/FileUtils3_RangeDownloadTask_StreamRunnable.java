package my.dorvitra;

import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Posted to the UI thread to attach the cancel handler once the stream and temp file are open.
 */
class FileUtils3_RangeDownloadTask_StreamRunnable implements Runnable {
   final FileUtils3_RangeDownloadTask task;
   final InputStream stream;
   final RandomAccessFile file;

   FileUtils3_RangeDownloadTask_StreamRunnable(FileUtils3_RangeDownloadTask task, InputStream stream, RandomAccessFile file) {
      this.task = task;
      this.stream = stream;
      this.file = file;
   }

   @Override
   public void run() {
      this.task.cancelButton.setOnClickListener(new FileUtils3_RangeDownloadTask_StreamRunnable_CancelListener(this));
   }
}
