package my.dorvitra;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;
import android.widget.TextView;

import app.storage.StorageFile;
import app.storage.StorageUris;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import my.dorvitra.ext.NumberProgressBar;
import my.download.AppUtils;
import my.download.ColorResources;
import my.download.ProgressDialogs;
import my.download.StringIds;

/**
 * Copies a list of entries into dir through a shared executor. status[0] is shared with the
 * workers and the caller, and it is the only way cancel and error pass between them.
 */
class FileUtils3_CacheCopyTask extends AsyncTask {
   final File dir;
   final int[] status;
   final List entries;
   final ThreadPoolExecutor executor;
   final boolean unsorted;
   final Activity activity;
   final boolean modeA;
   final TextView statusView;
   final boolean modeB;
   final boolean modeC;
   final TextView progressText;
   final long totalSize;
   final NumberProgressBar progressBar;
   final boolean keepScreenOn;
   final Runnable onDone;
   final long[] startTime = new long[1];
   /**
    * totals[0] holds bytes done, including cache hits. totals[1] holds bytes transferred. Both are
    * read and written only while holding the totals lock.
    */
   final long[] totals = new long[2];

   FileUtils3_CacheCopyTask(File dir, int[] status, List entries, ThreadPoolExecutor executor, boolean unsorted, Activity activity, boolean modeA, TextView statusView, boolean modeB, boolean modeC, TextView progressText, long totalSize, NumberProgressBar progressBar, boolean keepScreenOn, Runnable onDone) {
      this.dir = dir;
      this.status = status;
      this.entries = entries;
      this.executor = executor;
      this.unsorted = unsorted;
      this.activity = activity;
      this.modeA = modeA;
      this.statusView = statusView;
      this.modeB = modeB;
      this.modeC = modeC;
      this.progressText = progressText;
      this.totalSize = totalSize;
      this.progressBar = progressBar;
      this.keepScreenOn = keepScreenOn;
      this.onDone = onDone;
   }

   // lets the copy workers report progress through this task
   void postProgress(Long... values) {
      this.publishProgress(values);
   }

   protected Integer copyEntries(Dialog... dialogs) {
      // If dir cannot be created, no copy starts and the dialogs close after one second.
      if (!this.dir.exists() && !this.dir.mkdirs()) {
         this.status[0] = FileUtils3.STATUS_ERROR;
         new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
               ProgressDialogs.dismissAll();
            }
         }, 1000L);
         return FileUtils3.STATUS_ERROR;
      } else {
         ArrayList images = new ArrayList<>();
         int[] remaining = new int[1];
         StorageFile[] sharedEntry = new StorageFile[1];
         // Each job gets one slot, indexed by its position in entries.
         boolean[] doneFlags = new boolean[this.entries.size()];
         long[] lastUpdate = new long[1];
         this.startTime[0] = SystemClock.uptimeMillis();

         for(int i = 0; i < this.entries.size(); i++) {
            int current = this.status[0];
            if (current == FileUtils3.STATUS_CANCELLED || current == FileUtils3.STATUS_ERROR) {
               break;
            }

            StorageFile entry = (StorageFile)this.entries.get(i);
            // The last shared-type entry is remembered so its connection is closed once, after
            // every worker has finished, not once per file.
            if (entry.type() == StorageUris.TYPE_SHARED_CONNECTION || entry.type() == StorageUris.TYPE_SHARED_SESSION || entry.type() == StorageUris.TYPE_SHARED_CLIENT) {
               sharedEntry[0] = entry;
            }

            FileUtils3_CacheCopyTask_CopyRunnable copyRunnable = new FileUtils3_CacheCopyTask_CopyRunnable(this, entry, lastUpdate, images, remaining, doneFlags, i);
            this.executor.submit(copyRunnable);
            // The status is checked again after each submit, so an error from a running worker
            // stops queueing further entries.
            current = this.status[0];
            if (current == FileUtils3.STATUS_CANCELLED || current == FileUtils3.STATUS_ERROR) {
               break;
            }
         }

         try {
            // This waits until the last worker calls shutdown, a shutdownNow happens, or 30
            // minutes pass. An interrupt counts as an error unless the task was cancelled.
            this.executor.awaitTermination(30L, TimeUnit.MINUTES);
         } catch (Exception e) {
            if (this.status[0] != FileUtils3.STATUS_CANCELLED) {
               this.status[0] = FileUtils3.STATUS_ERROR;
            }
         }

         synchronized (this.totals) {
            // A final unthrottled publish makes the shown total exact even if the last update was
            // skipped by the 100 ms limit.
            this.publishProgress(new Long[]{this.totals[0]});
         }

         StorageFile shared = sharedEntry[0];
         if (shared != null) {
            shared.close();
         }

         int result = this.status[0];
         if (result == FileUtils3.STATUS_ERROR) {
            return FileUtils3.STATUS_ERROR;
         } else if (result == FileUtils3.STATUS_CANCELLED) {
            this.cancel(true);
            ProgressDialogs.dismissAll();
            return FileUtils3.STATUS_CANCELLED;
         } else {
            // Only the collected image files are moved. Without sorting, their order is the order
            // in which workers finished.
            if (this.unsorted) {
               FileUtils3.moveFilesTo(images, this.dir, this.activity);
            } else {
               Collections.sort(images, BitmapUtils.SORT_ORDER);
               FileUtils3.moveSortedFilesTo(images, this.dir, this.activity);
            }

            this.status[0] = FileUtils3.STATUS_DONE;
            return this.status[0];
         }
      }
   }

   protected void showResult(Integer result) {
      if (this.keepScreenOn) {
         this.activity.getWindow().clearFlags(128);
      }

      // A destroyed activity, a cancellation or a detached status view only closes the dialogs,
      // and onDone is not run.
      if (this.activity.isDestroyed() || result == FileUtils3.STATUS_CANCELLED || !this.statusView.isAttachedToWindow()) {
         ProgressDialogs.dismissAll();
      } else if (result != FileUtils3.STATUS_DONE) {
         try {
            int message;
            if (result == FileUtils3.STATUS_NOT_FOUND) {
               message = StringIds.notfound;
            } else {
               message = StringIds.cannotdownload2;
            }

            this.statusView.setText(message);
            this.statusView.setTextColor(this.activity.getResources().getColor(ColorResources.warn_text));
            // The error text stays visible for one second before the dialogs close and onDone
            // runs.
            new Handler().postDelayed(new Runnable() {
               @Override
               public void run() {
                  ProgressDialogs.dismissAll();
                  Runnable callback = onDone;
                  if (callback != null) {
                     callback.run();
                  }

               }
            }, 1000L);
            return;
         } catch (Exception e) {
            // After any UI exception, STATUS_UI_FAILED keeps showProgress from touching the views
            // again.
            this.status[0] = FileUtils3.STATUS_UI_FAILED;
         }

         ProgressDialogs.dismissAll();
      } else {
         try {
            this.progressText.setText(StringIds.downloadend);
            ProgressDialogs.dismissAll();
            Runnable callback = this.onDone;
            if (callback != null) {
               callback.run();
            }

            return;
         } catch (Exception e) {
            this.status[0] = FileUtils3.STATUS_UI_FAILED;
         }

         ProgressDialogs.dismissAll();
      }
   }

   protected void showProgress(Long... values) {
      if (this.status[0] != FileUtils3.STATUS_UI_FAILED) {
         try {
            int message;
            if (this.modeA) {
               message = StringIds.downloading7;
            } else if (this.modeB) {
               message = StringIds.downloading6;
            } else if (this.modeC) {
               message = StringIds.downloading3;
            } else {
               message = StringIds.downloading2;
            }

            this.statusView.setText(message);
            synchronized (this.totals) {
               // elapsed is at least 1 ms, so the division cannot be by zero. For example,
               // 5,000,000 bytes transferred in 2000 ms shows 2,500,000 bytes/s.
               long elapsed = Math.max(1L, SystemClock.uptimeMillis() - this.startTime[0]);
               this.progressText.setText(AppUtils.formatBytes(this.totals[0]) + "/" + AppUtils.formatBytes(this.totalSize) + " (" + AppUtils.formatBytes(this.totals[1] * 1000L / elapsed) + "/s)");
               this.progressBar.setProgress((int)this.totals[0]);
            }
         } catch (Exception e) {
            this.status[0] = FileUtils3.STATUS_UI_FAILED;
         }
      }

   }

   @Override
   protected Object doInBackground(Object[] params) {
      return this.copyEntries((Dialog[])params);
   }

   @Override
   protected void onPostExecute(Object result) {
      this.showResult((Integer)result);
   }

   @Override
   protected void onProgressUpdate(Object[] values) {
      this.showProgress((Long[])values);
   }
}
