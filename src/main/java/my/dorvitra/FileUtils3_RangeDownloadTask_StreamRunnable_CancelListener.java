package my.dorvitra;

import android.os.Handler;
import android.view.View;
import my.download.StringIds;

/**
 * A single-stream download has no pool to stop. The status flag ends the copy loop, and cleanup
 * runs one second later.
 */
class FileUtils3_RangeDownloadTask_StreamRunnable_CancelListener implements View.OnClickListener {
   final FileUtils3_RangeDownloadTask_StreamRunnable owner;

   FileUtils3_RangeDownloadTask_StreamRunnable_CancelListener(FileUtils3_RangeDownloadTask_StreamRunnable owner) {
      this.owner = owner;
   }

   @Override
   public void onClick(View view) {
      this.owner.task.status[0] = FileUtils3.STATUS_CANCELLED;
      this.owner.task.cancelButton.setEnabled(false);
      this.owner.task.cancelButton.setText(StringIds.cnling);
      new Handler().postDelayed(new FileUtils3_RangeDownloadTask_StreamRunnable_CancelListener_CancelRunnable(this), 1000L);
   }
}
