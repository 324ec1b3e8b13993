package my.dorvitra;

import android.os.Handler;
import android.view.View;
import my.download.StringIds;

/**
 * Cancel for chunked downloads. It sets the status first, so each part stops at its next loop
 * check.
 */
class FileUtils3_RangeDownloadTask_ChunkRunnable_CancelListener implements View.OnClickListener {
   final FileUtils3_RangeDownloadTask_ChunkRunnable owner;

   FileUtils3_RangeDownloadTask_ChunkRunnable_CancelListener(FileUtils3_RangeDownloadTask_ChunkRunnable owner) {
      this.owner = owner;
   }

   @Override
   public void onClick(View view) {
      this.owner.task.status[0] = FileUtils3.STATUS_CANCELLED;
      this.owner.task.cancelButton.setEnabled(false);
      this.owner.task.cancelButton.setText(StringIds.cnling);
      this.owner.pool.shutdownNow();
      // Cleanup is delayed one second so interrupted parts can leave their writes before the file
      // is closed.
      new Handler().postDelayed(new FileUtils3_RangeDownloadTask_ChunkRunnable_CancelListener_CancelRunnable(this), 1000L);
   }
}
