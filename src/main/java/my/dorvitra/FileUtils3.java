/*
 * Copies remote files into local folders under a progress dialog. OpenRunnable, ResolveRunnable
 * and SelectRunnable list a remote folder and choose what to fetch, by a neighbour rule, by saved
 * session bits or by asking the user. They hand the result to copySingle, which runs a
 * RangeDownloadTask for one file, or to copyInSequence and copyInParallel, which run a
 * CacheCopyTask over a list. Every task and worker reads and writes the caller's one-element
 * status array, through which cancel buttons, worker failures and completion reach each other; the
 * STATUS constants are its values. Folders whose copy finished are registered through moveFilesTo.
 */
package my.dorvitra;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import app.storage.FileFilter2;
import app.storage.SafFile;
import app.storage.StorageFile;
import app.storage.StorageUris;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import com.daimajia.numberprogressbar.NumberProgressBar;
import java.util.Comparator;
import my.download.ViewIds;
import my.download.AppUtils;
import my.download.ColorResources;
import my.download.MainActivity;
import my.download.ListDialog;
import my.download.MessageDialog;
import my.download.ProgressDialogs;
import my.download.StringIds;
import my.download.StorageHelper2;
import my.download.ArchiveLoader;
import my.download.BitmapUtils;

/**
 * Remote-image copy helpers: the copy tasks, the runnables that list, prompt and open, and the
 * statics they share (nested classes of one class).
 */
public class FileUtils3 {
   /**
    * Values of the shared status[0] of a copy. 2048 is also what OpenRunnable sets when every
    * sibling is cached already; the negative ones end a copy.
    */
   public static final int STATUS_DONE = 2048;
   /**
    * Set by the cancel buttons; error paths in the copy loops check for it before they set
    * STATUS_ERROR, so failures that a cancel causes, such as an interrupted wait, keep it.
    */
   public static final int STATUS_CANCELLED = -1;
   /**
    * Any worker that sees it stops reading at its next loop check; copyEntries and downloadEntry
    * then return it, and showResult shows cannotdownload2.
    */
   public static final int STATUS_ERROR = -2;
   /**
    * Chosen over STATUS_ERROR when the entry's getSize2 carries StorageUris.FLAG_NOT_FOUND;
    * showResult then shows notfound.
    */
   public static final int STATUS_NOT_FOUND = -5;
   /**
    * Set when a dialog update throws; showProgress makes no more updates once it is set, and a
    * showResult whose update threw goes on to close the dialogs without running onDone.
    */
   public static final int STATUS_UI_FAILED = -6;

   /** Folder entries by name, the order the prompts and the neighbour picks count in. */
   public static final Comparator ENTRY_ORDER = new Comparator() {
      @Override
      public int compare(Object a, Object b) {
         return AppUtils.compareNames(((StorageFile)a).name(), ((StorageFile)b).name());
      }
   };

   /** Every entry has a copy in dir with its size and modification time. */
   static boolean allCached(List entries, File dir) {
      for (Object item : entries) {
         StorageFile entry = (StorageFile)item;
         File file = new File(dir, entry.name());
         // Size and modification time must both match exactly: a local a.jpg of 1000 bytes dated T
         // passes only for an entry of size 1000 whose getModified() is T. CopyRunnable applies
         // the same test before it skips an entry, and it stamps each copy with getModified() so
         // the copy passes next time.
         if (!file.exists() || file.length() != entry.size() || file.lastModified() != entry.getModified()) {
            return false;
         }
      }
      // Also reached for an empty list, so OpenRunnable treats an empty folder listing as fully
      // cached.
      return true;
   }

   /** Deletes the image copies in dir whose file the remote folder no longer lists. */
   static void pruneFiles(List entries, File dir, Activity activity) {
      File[] files = dir.listFiles();
      // listFiles returns null when dir does not exist or is not a folder; then there is nothing
      // to prune.
      if (files == null) {
         return;
      }
      // Names of every listed remote entry, for a constant-time lookup per local file.
      java.util.HashSet names = new java.util.HashSet();
      for (Object item : entries) {
         names.add(((StorageFile)item).name());
      }
      for (File file : files) {
         // Only plain files with an image extension are deleted; subfolders, other files and
         // listed names stay. A local b.png goes when the listing holds only a.png and c.png.
         if (file.isFile() && AppUtils.isImageExtension(AppUtils.getExtension(file.getName())) && !names.contains(file.getName())) {
            file.delete();
         }
      }
   }

   /**
    * Records dir as a folder of downloaded copies (MainActivity.isQueued), so the image viewer
    * treats its files as such.
    */
   static void moveFilesTo(List files, File dir, Activity activity) {
      // An empty list records nothing, so a copy that collected no images leaves dir unregistered.
      if (files.isEmpty()) {
         return;
      }
      // Both copy tasks call this from doInBackground, so the check and the add run under the
      // list's own lock; isQueued keeps dir from being added twice.
      synchronized (MainActivity.cameraFolders) {
         if (!MainActivity.isQueued(dir)) {
            MainActivity.cameraFolders.add(dir);
         }
      }
   }

   /** moveFilesTo for images already in viewer order. */
   static void moveSortedFilesTo(ArrayList files, File dir, Activity activity) {
      // The files are passed on as given; only the caller's sort sets this apart from moveFilesTo.
      moveFilesTo(files, dir, activity);
   }

   /**
    * Downloads one remote entry into target under a progress dialog with a cancel button; onDone
    * runs once it is in place.
    */
   public static void copySingle(Activity activity, StorageFile entry, SafFile target, int[] status, Runnable onDone, boolean moveWhenDone) {
      Dialog dialog = ProgressDialogs.showGetReadyBottom(activity);
      // No dialog means nothing starts: status is left as it was and onDone never runs.
      if (dialog == null) {
         return;
      }
      // The task is built with keepScreenOn true, so its showResult clears this flag again.
      activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      // The download goes to a sibling temp file, such as photo.jpg.123456 for a target photo.jpg
      // at an uptime of 123456 ms, and replaces the target only once it is complete.
      File tempFile = new File(target.getAbsolutePath() + "." + SystemClock.uptimeMillis());
      // All three mode flags are false, so progress shows downloading2; forceRedownload is false,
      // so a target with the source's size and time is kept. The cancel button gets its listener
      // from ChunkRunnable or StreamRunnable once the transfer starts.
      RangeDownloadTask task = new RangeDownloadTask(target, status, entry, activity, (NumberProgressBar)dialog.findViewById(ViewIds.prog), false, moveWhenDone, new long[1], tempFile, (Button)dialog.findViewById(ViewIds.cnl), false, (TextView)dialog.findViewById(ViewIds.txt), false, false, (TextView)dialog.findViewById(ViewIds.desc), true, onDone);
      task.execute((Object[])new StorageFile[]{entry});
   }

   /** Copies entries into dir one at a time (mode 0: the opened image and its neighbours). */
   public static void copyInSequence(Activity activity, int[] status, long totalSize, List entries, File dir, Runnable onDone, int mode) {
      // Only mode 0 leaves the collected images unsorted; modes 1 and 2 sort them with
      // BitmapUtils.SORT_ORDER before moveSortedFilesTo.
      startCopy(activity, status, totalSize, entries, dir, onDone, ArchiveLoader.createExecutor(1, 1), mode == 0);
   }

   /** Copies entries into dir on several threads. */
   public static void copyInParallel(Activity activity, int[] status, long totalSize, List entries, File dir, Runnable onDone, boolean partial) {
      // partial becomes the unsorted flag, so ChoiceDialog's copy of this file and the ones after
      // it passes its images on in completion order.
      startCopy(activity, status, totalSize, entries, dir, onDone, ArchiveLoader.createExecutor(3, 3), partial);
   }

   private static void startCopy(Activity activity, final int[] status, long totalSize, List entries, File dir, Runnable onDone, final ThreadPoolExecutor executor, boolean unsorted) {
      // An empty list finishes at once: status becomes STATUS_DONE, open dialogs close and onDone
      // runs with no task, as for a SelectRunnable folder with no readable files.
      if (entries.isEmpty()) {
         status[0] = STATUS_DONE;
         ProgressDialogs.dismissAll();
         if (onDone != null) {
            onDone.run();
         }
         return;
      }
      Dialog dialog = ProgressDialogs.showGetReadyBottom(activity);
      // No dialog: the copy is not started and status stays as it was.
      if (dialog == null) {
         return;
      }
      activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      NumberProgressBar progressBar = (NumberProgressBar)dialog.findViewById(ViewIds.prog);
      // The bar counts bytes, so its maximum is the summed entry sizes; workers count entries that
      // are already cached toward it too.
      progressBar.setMax((int)totalSize);
      // Status turns STATUS_CANCELLED before shutdownNow, so workers that are still running see it
      // at their next loop check; shutdownNow interrupts them and lets the wait in copyEntries end
      // once they stop.
      dialog.findViewById(ViewIds.cnl).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            status[0] = STATUS_CANCELLED;
            executor.shutdownNow();
         }
      });
      // keepScreenOn is true here, so showResult clears the flag set just above; the dialog goes
      // in as the AsyncTask parameter.
      new CacheCopyTask(dir, status, entries, executor, unsorted, activity, false, (TextView)dialog.findViewById(ViewIds.txt), false, false, (TextView)dialog.findViewById(ViewIds.desc), totalSize, progressBar, true, onDone).execute((Object[])new Dialog[]{dialog});
   }

/**
 * AsyncTask that copies a list of remote entries into dir. copyEntries, in the background, queues
 * one CopyRunnable per entry on executor and waits for the pool to end. Workers report bytes
 * through postProgress, and showResult, on the UI thread, reports the outcome and runs onDone.
 */
static class CacheCopyTask extends AsyncTask {
   final File dir;
   final int[] status;
   final List entries;
   final ThreadPoolExecutor executor;
   final boolean unsorted;
   final Activity activity;
   /**
    * modeA, modeB and modeC pick the status text in showProgress; startCopy passes false for all
    * three, so the text is downloading2.
    */
   final boolean modeA;
   final TextView statusView;
   final boolean modeB;
   final boolean modeC;
   final TextView progressText;
   final long totalSize;
   final NumberProgressBar progressBar;
   final boolean keepScreenOn;
   final Runnable onDone;
   /**
    * Uptime when copying began, the base of the speed shown in showProgress.
    */
   final long[] startTime = new long[1];
   /**
    * totals[0] counts every byte accounted for, cached entries included, and feeds the bar;
    * totals[1] counts only bytes read from the remote and feeds the speed. Both, and the jobs'
    * shared lastUpdate, change only under this array's lock.
    */
   final long[] totals = new long[2];

   CacheCopyTask(File dir, int[] status, List entries, ThreadPoolExecutor executor, boolean unsorted, Activity activity, boolean modeA, TextView statusView, boolean modeB, boolean modeC, TextView progressText, long totalSize, NumberProgressBar progressBar, boolean keepScreenOn, Runnable onDone) {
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

   /**
    * Runs in doInBackground. It creates dir, queues the jobs, waits for them and closes a shared
    * entry; unless the copy failed or was cancelled, it registers dir and returns STATUS_DONE. The
    * status array is read between steps, so a cancel or a worker error stops further queueing.
    */
   protected Integer copyEntries(Dialog... dialogs) {
      // Without a target folder nothing can be copied, so the result is STATUS_ERROR at once.
      if (!this.dir.exists() && !this.dir.mkdirs()) {
         this.status[0] = FileUtils3.STATUS_ERROR;
         // The dismissal is posted to the main looper, since this code runs off the UI thread.
         new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
               ProgressDialogs.dismissAll();
            }
         }, 1000L);
         return FileUtils3.STATUS_ERROR;
      } else {
         // Image files that end up in dir, added by the workers in the order they finish.
         ArrayList images = new ArrayList<>();
         int[] remaining = new int[1];
         // Holds the last entry seen with a shared connection type; it is closed once, after the
         // wait, and not by the jobs.
         StorageFile[] sharedEntry = new StorageFile[1];
         // One slot per entry, indexed like entries; the last worker to set its slot finds every
         // slot true and shuts the pool down, which ends the wait below.
         boolean[] doneFlags = new boolean[this.entries.size()];
         long[] lastUpdate = new long[1];
         // The speed in showProgress is measured from here.
         this.startTime[0] = SystemClock.uptimeMillis();

         for(int i = 0; i < this.entries.size(); i++) {
            int current = this.status[0];
            // A cancel or error before this entry stops queueing; shutdown lets the jobs already
            // queued run while awaitTermination waits.
            if (current == FileUtils3.STATUS_CANCELLED || current == FileUtils3.STATUS_ERROR) {
               this.executor.shutdown();
               break;
            }

            StorageFile entry = (StorageFile)this.entries.get(i);
            // Any of the three shared types marks the entry to close after the wait; a later match
            // replaces an earlier one.
            if (entry.type() == StorageUris.TYPE_SHARED_CONNECTION || entry.type() == StorageUris.TYPE_SHARED_SESSION || entry.type() == StorageUris.TYPE_SHARED_CLIENT) {
               sharedEntry[0] = entry;
            }

            // Each job gets its own index i, which is its doneFlags slot.
            CacheCopyTask.CopyRunnable copyRunnable = new CacheCopyTask.CopyRunnable(this, entry, lastUpdate, images, remaining, doneFlags, i);
            this.executor.submit(copyRunnable);
            // The status is checked again after each submit, so an error from a running worker
            // stops queueing further entries, and the pool is shut down, as the entries left out
            // never flag themselves done.
            current = this.status[0];
            if (current == FileUtils3.STATUS_CANCELLED || current == FileUtils3.STATUS_ERROR) {
               this.executor.shutdown();
               break;
            }
         }

         try {
            // This waits until the last worker, or the loop when it stopped early, calls shutdown
            // and the submitted jobs end, a shutdownNow happens, or 30 minutes pass. An interrupt
            // counts as an error unless the task was cancelled.
            this.executor.awaitTermination(30L, TimeUnit.MINUTES);
         } catch (Exception e) {
            if (this.status[0] != FileUtils3.STATUS_CANCELLED) {
               this.status[0] = FileUtils3.STATUS_ERROR;
            }
         }

         // A last update with the final count, taken under the workers' lock, so the bar does not
         // stop at the last throttled value.
         synchronized (this.totals) {
            this.publishProgress(new Long[]{this.totals[0]});
         }

         StorageFile shared = sharedEntry[0];
         if (shared != null) {
            // Closed only after the wait above, not while jobs may still read from it.
            shared.close();
         }

         int result = this.status[0];
         // An error or not-found result skips registering dir; files that were already copied stay
         // in it, and showResult reports the failure.
         if (result == FileUtils3.STATUS_ERROR || result == FileUtils3.STATUS_NOT_FOUND) {
            return result;
         } else if (result == FileUtils3.STATUS_CANCELLED) {
            // cancel(true) makes AsyncTask deliver the result to onCancelled instead of
            // onPostExecute.
            this.cancel(true);
            ProgressDialogs.dismissAll();
            return FileUtils3.STATUS_CANCELLED;
         } else {
            // Unsorted lists go on in completion order; otherwise the images are sorted first.
            // Either way, a list with no images leaves dir unregistered.
            if (this.unsorted) {
               FileUtils3.moveFilesTo(images, this.dir, this.activity);
            } else {
               Collections.sort(images, BitmapUtils.SORT_ORDER);
               FileUtils3.moveSortedFilesTo(images, this.dir, this.activity);
            }

            // Any other status, including one that no job changed, ends as STATUS_DONE.
            this.status[0] = FileUtils3.STATUS_DONE;
            return this.status[0];
         }
      }
   }

   /**
    * Runs on the UI thread with the task's result. A finished copy shows downloadend and runs
    * onDone at once. A failure shows its message in the warning colour and runs onDone a second
    * later. A cancel, a destroyed activity or a detached status view only closes the dialogs.
    */
   protected void showResult(Integer result) {
      // Undoes the FLAG_KEEP_SCREEN_ON that startCopy set.
      if (this.keepScreenOn) {
         this.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }

      // A detached status view means its dialog is gone, so no text is written to it; onDone does
      // not run on this path.
      if (this.activity.isDestroyed() || result == FileUtils3.STATUS_CANCELLED || !this.statusView.isAttachedToWindow()) {
         ProgressDialogs.dismissAll();
      } else if (result != FileUtils3.STATUS_DONE) {
         try {
            int message;
            // notfound for STATUS_NOT_FOUND; cannotdownload2 for STATUS_ERROR and any other code.
            if (result == FileUtils3.STATUS_NOT_FOUND) {
               message = StringIds.notfound;
            } else {
               message = StringIds.cannotdownload2;
            }

            this.statusView.setText(message);
            this.statusView.setTextColor(this.activity.getResources().getColor(ColorResources.warn_text));
            // The message stays visible for a second before the dialogs close and onDone runs, so
            // the caller carries on even after a failure.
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
            // A failed view update still closes the dialogs below, but onDone is skipped.
            this.status[0] = FileUtils3.STATUS_UI_FAILED;
         }

         ProgressDialogs.dismissAll();
      } else {
         // Success: the text changes, the dialogs close and onDone runs right away.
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

   /**
    * Runs on the UI thread for each publishProgress, and stops updating once a view update has
    * failed.
    */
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
               // At least 1 ms, so an update right at the start cannot divide by zero.
               long elapsed = Math.max(1L, SystemClock.uptimeMillis() - this.startTime[0]);
               // With totals[1] = 1048576 after 2000 ms, the speed passed to formatBytes is
               // 1048576 * 1000 / 2000 = 524288 bytes per second; cached entries raise only
               // totals[0], so they never raise the speed.
               this.progressText.setText(AppUtils.formatBytes(this.totals[0]) + "/" + AppUtils.formatBytes(this.totalSize) + " (" + AppUtils.formatBytes(this.totals[1] * 1000L / elapsed) + "/s)");
               // The bar's maximum was set in startCopy from the same int cast of totalSize.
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

   // a cancelled task gets no onPostExecute; showResult lets the screen sleep again
   @Override
   protected void onCancelled(Object result) {
      this.showResult((Integer)result);
   }

   @Override
   protected void onProgressUpdate(Object[] values) {
      this.showProgress((Long[])values);
   }



/**
 * One copy job per entry of a CacheCopyTask. All jobs of one copyEntries call share
 * lastUpdate, collected, remaining and doneFlags, and each job writes only its own slot
 * doneFlags[index].
 */
static class CopyRunnable implements Runnable {
   private final CacheCopyTask task;
   private final StorageFile entry;
   private final long[] lastUpdate;
   private final ArrayList collected;
   private final int[] remaining;
   private final boolean[] doneFlags;
   /**
    * This job's slot in doneFlags, which is the entry's position in the task's list.
    */
   private final int index;

   CopyRunnable(CacheCopyTask task, StorageFile entry, long[] lastUpdate, ArrayList collected, int[] remaining, boolean[] doneFlags, int index) {
      this.task = task;
      this.entry = entry;
      this.lastUpdate = lastUpdate;
      this.collected = collected;
      this.remaining = remaining;
      this.doneFlags = doneFlags;
      this.index = index;
   }

   @Override
   public void run() {
      try {
         // A name that is not a single plain entry fails the whole copy with STATUS_ERROR, since
         // new File(dir, name) would not stay a file directly inside dir.
         if (!isPlainName(this.entry.name())) {
            if (this.task.status[0] != FileUtils3.STATUS_CANCELLED) {
               this.task.status[0] = FileUtils3.STATUS_ERROR;
            }
            return;
         }

         File file = new File(this.task.dir, this.entry.name());
         // A sibling temp file, such as a.jpg.98765, so a half-copied file never carries the final
         // name.
         File tempFile = new File(this.task.dir, this.entry.name() + "." + SystemClock.uptimeMillis());
         // The same test as allCached: a matching size and modification time count as already
         // copied.
         if (file.exists() && file.length() == this.entry.size() && file.lastModified() == this.entry.getModified()) {
            // Even then, error bits in the low 16 bits of getSize2 fail the copy, as not-found
            // when FLAG_NOT_FOUND is among them.
            if ((this.entry.getSize2() & 0xffff) > 0) {
               if ((this.entry.getSize2() & StorageUris.FLAG_NOT_FOUND) != 0) {
                  this.task.status[0] = FileUtils3.STATUS_NOT_FOUND;
               } else {
                  this.task.status[0] = FileUtils3.STATUS_ERROR;
               }
               return;
            }

            // already cached: only count it as progress
            synchronized (this.task.totals) {
               // The cached size still counts toward totals[0], so the bar can reach totalSize;
               // totals[1] stays as it is, since nothing was fetched.
               this.task.totals[0] += this.entry.size();
               // Progress is posted at most once per 100 ms across all jobs, because lastUpdate is
               // shared and read under the same lock.
               if (SystemClock.uptimeMillis() - this.lastUpdate[0] > 100L) {
                  this.task.postProgress(new Long[]{this.task.totals[0]});
                  this.lastUpdate[0] = SystemClock.uptimeMillis();
               }
            }

            // Only images join the collected list for moveFilesTo; other cached files are only
            // counted.
            if (AppUtils.isImageExtension(AppUtils.getExtension(this.entry.name()))) {
               this.collected.add(file);
            }
            return;
         }

         long size = this.entry.size();
         // A zero-size entry is not read; the else branch below only creates an empty file.
         if (size != 0L) {
            InputStream stream = null;
            FileOutputStream out = null;

            // copy into a temporary file, renamed once the copy succeeded
            try {
               stream = this.entry.openRange(0L, -1L);
               // No stream: the entry's FLAG_NOT_FOUND bit picks STATUS_NOT_FOUND over
               // STATUS_ERROR, unless the user already cancelled.
               if (stream == null) {
                  if (this.task.status[0] != FileUtils3.STATUS_CANCELLED) {
                     if ((this.entry.getSize2() & StorageUris.FLAG_NOT_FOUND) != 0) {
                        this.task.status[0] = FileUtils3.STATUS_NOT_FOUND;
                     } else {
                        this.task.status[0] = FileUtils3.STATUS_ERROR;
                     }
                  }
                  return;
               }

               out = new FileOutputStream(tempFile);
               byte[] buffer = new byte[131072];
               // Reads go in blocks of at most 128 KiB and never past size: for 300000 bytes they
               // ask for 131072, 131072 and 37856, then toRead is 0 and the loop ends.
               int toRead = (int)Math.min(131072L, size);
               int copied = 0;

               while(true) {
                  int current = this.task.status[0];
                  // Also stops when another job set an error or the user cancelled; the checks
                  // after the try then delete the short temp file.
                  if (current == FileUtils3.STATUS_CANCELLED || current == FileUtils3.STATUS_ERROR || toRead <= 0) {
                     break;
                  }

                  int read = stream.read(buffer, 0, toRead);
                  if (read <= 0) {
                     break;
                  }

                  copied += read;
                  out.write(buffer, 0, read);
                  // Both totals grow by the bytes just read, under the lock that the other jobs
                  // and showProgress use.
                  synchronized (this.task.totals) {
                     this.task.totals[0] += (long)read;
                     this.task.totals[1] += (long)read;
                     if (SystemClock.uptimeMillis() - this.lastUpdate[0] > 100L) {
                        this.task.postProgress(new Long[]{this.task.totals[0]});
                        this.lastUpdate[0] = SystemClock.uptimeMillis();
                     }
                  }

                  // The bytes still to come, capped at a block; it reaches 0 exactly when size
                  // bytes are in.
                  toRead = (int)Math.min(131072L, size - copied);
               }

               out.close();
            } catch (Exception e) {
               // On an I/O failure the temp file is closed and removed, and the copy fails unless
               // it was cancelled.
               if (out != null) {
                  try {
                     out.close();
                  } catch (Exception ignored) {
                  }
               }

               tempFile.delete();
               if (this.task.status[0] != FileUtils3.STATUS_CANCELLED) {
                  this.task.status[0] = FileUtils3.STATUS_ERROR;
               }
            } finally {
               // Runs after a normal copy and after a failure; the stream is closed here in both
               // cases.
               if (stream != null) {
                  try {
                     stream.close();
                     // A cancel discards the temp file and returns before any rename; the outer
                     // finally still marks the job done.
                     if (this.task.status[0] == FileUtils3.STATUS_CANCELLED) {
                        tempFile.delete();
                        return;
                     }

                     // When entry.write(stream) returns false, the temp file goes, status becomes
                     // STATUS_ERROR unless the user cancelled, and shutdownNow interrupts the
                     // other jobs.
                     if (!this.entry.write(stream)) {
                        tempFile.delete();
                        if (this.task.status[0] != FileUtils3.STATUS_CANCELLED) {
                           this.task.status[0] = FileUtils3.STATUS_ERROR;
                           if (!this.task.executor.isShutdown()) {
                              this.task.executor.shutdownNow();
                           }
                        }
                        return;
                     }
                  } catch (Exception ignored) {
                  }
               }
            }

            // Status is read again because any job may have failed meanwhile; in that case this
            // file is discarded, not renamed.
            int current = this.task.status[0];
            if (current != FileUtils3.STATUS_CANCELLED && current != FileUtils3.STATUS_ERROR) {
               tempFile.renameTo(file);
               // The remote time goes onto the file so the next allCached test matches; a negative
               // time becomes 0.
               file.setLastModified(Math.max(0L, this.entry.getModified()));
               if (AppUtils.isImageExtension(AppUtils.getExtension(this.entry.name()))) {
                  this.collected.add(file);
               }
            } else {
               tempFile.delete();
            }
         } else {
            try {
               // Empty entry: an empty file is created directly under the final name; a failure
               // here is ignored, and the file is not collected.
               new FileOutputStream(file).close();
            } catch (Exception ignored) {
            }
         }
      } finally {
         synchronized (this.remaining) {
            this.remaining[0]--;
         }

         // mark this entry as finished and stop the pool once all entries are
         synchronized (this.doneFlags) {
            // Only this job writes this slot, and the scan and shutdown run under the same lock,
            // so when every entry was queued exactly one job, the last to finish, sees every slot
            // true.
            this.doneFlags[this.index] = true;
            boolean allDone = true;
            for (boolean done : this.doneFlags) {
               allDone &= done;
            }

            // The isShutdown check skips a pool that the loop or a cancel already stopped.
            if (allDone && !this.task.executor.isShutdown()) {
               this.task.executor.shutdown();
            }
         }
      }
   }

   // a name that stays a single entry directly inside its folder
   private static boolean isPlainName(String name) {
      // Rejects null, empty, '.', '..' and any name holding '/' or the platform separator: 'a.jpg'
      // passes, 'x/a.jpg' and '..' fail.
      return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..")
            && name.indexOf('/') < 0 && name.indexOf(File.separatorChar) < 0;
   }

}

}

/**
 * Opens an image from a remote folder. It lists the folder's images and runs onDone at once when
 * all are cached in file, the local folder. Otherwise it hands the sorted list to PickRunnable on
 * the UI thread, which copies the entry and a few neighbours.
 */
public static class OpenRunnable implements Runnable {
   final StorageFile entry;
   final Activity activity;
   final File file;
   final int[] status;
   final Runnable onDone;
   /**
    * A negative offset adds the previous image to the copy as well as the next.
    */
   final int offset;
   /**
    * An optional second position in the sorted list whose image and neighbours are copied too; out
    * of range means the last image.
    */
   final Integer selectedIndex;

   public OpenRunnable(StorageFile entry, Activity activity, File file, int[] status, Runnable onDone, int offset, Integer selectedIndex) {
      this.entry = entry;
      this.activity = activity;
      this.file = file;
      this.status = status;
      this.onDone = onDone;
      this.offset = offset;
      this.selectedIndex = selectedIndex;
   }

   @Override
   public void run() {
      // The folder is listed through the entry's parent, keeping only files with an image
      // extension.
      final StorageFile parent = this.entry.getParent2();
      List children = parent.listChildren(new FileFilter2() {
         @Override
         public boolean accept(String name, boolean isDirectory, boolean isFile) {
            return isFile && AppUtils.isImageExtension(AppUtils.getExtension(name));
         }
      });
      // Error bits in the low 16 bits of the parent's getSize2 after the listing mean it failed;
      // the toast is shown on the UI thread.
      if ((parent.getSize2() & 0xffff) > 0) {
         ProgressDialogs.dismissAll();
         this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
               int message;
               // FLAG_NO_FILE wins over FLAG_NOT_FOUND; any other error bit means cannotconnect2.
               if ((parent.getSize2() & StorageUris.FLAG_NO_FILE) != 0) {
                  message = StringIds.nofile2;
               } else if ((parent.getSize2() & StorageUris.FLAG_NOT_FOUND) != 0) {
                  message = StringIds.cannotdownload2;
               } else {
                  message = StringIds.cannotconnect2;
               }

               Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
         });
      } else {
         if (FileUtils3.allCached(children, this.file)) {
            // The same value as STATUS_DONE; onDone then runs on this thread, not on the UI
            // thread.
            this.status[0] = 2048;
            this.onDone.run();
         } else {
            // Sorted first, so the index and the neighbours below follow ENTRY_ORDER.
            Collections.sort(children, FileUtils3.ENTRY_ORDER);
            // indexOf relies on StorageFile equality; it is -1 when the entry is not in the
            // listing, which PickRunnable reports as nofile2.
            int index = children.indexOf(this.entry);
            this.activity.runOnUiThread(new OpenRunnable.PickRunnable(this, index, children));
         }

      }
   }



/**
 * On the UI thread, builds the list of entries to copy around the opened image, deletes stale
 * local images and starts a copy of the picks one at a time.
 */
static class PickRunnable implements Runnable {
   private final OpenRunnable opener;
   private final int index;
   private final List items;

   PickRunnable(OpenRunnable opener, int index, List items) {
      this.opener = opener;
      this.index = index;
      this.items = items;
   }

   @Override
   public void run() {
      if (this.index < 0) {
         ProgressDialogs.dismissAll();
         Toast.makeText(this.opener.activity, StringIds.nofile2, Toast.LENGTH_SHORT).show();
      } else {
         ArrayList picked = new ArrayList<>();
         // The opened image always goes first.
         StorageFile current = (StorageFile)this.items.get(this.index);
         picked.add(current);
         long size = current.size();
         // The next image is added under this test: with 5 images and index 2, 3 < 4 holds and
         // image 3 is picked.
         if (this.index + 1 < this.items.size() - 1) {
            StorageFile next = (StorageFile)this.items.get(this.index + 1);
            picked.add(next);
            size += next.size();
         }

         // A negative offset adds the previous image too; index 0 has none.
         if (this.opener.offset < 0 && this.index > 0) {
            StorageFile previous = (StorageFile)this.items.get(this.index - 1);
            picked.add(previous);
            size += previous.size();
         }

         // A selectedIndex adds a second group, built with the same rules.
         Integer selectedIndex = this.opener.selectedIndex;
         if (selectedIndex != null) {
            int selected = selectedIndex;
            // Out-of-range values fall back to the last image: with 5 images, 7 or -1 become 4.
            if (selected < 0 || selected >= this.items.size()) {
               selected = this.items.size() - 1;
            }

            StorageFile chosen = (StorageFile)this.items.get(selected);
            picked.add(chosen);
            size += chosen.size();
            if (selected + 1 < this.items.size() - 1) {
               StorageFile next = (StorageFile)this.items.get(selected + 1);
               picked.add(next);
               size += next.size();
            }

            if (this.opener.offset < 0 && selected > 0) {
               StorageFile previous = (StorageFile)this.items.get(selected - 1);
               picked.add(previous);
               size += previous.size();
            }
         }

         // Local images no longer in the remote listing are deleted first; the full listing, not
         // only the picks, counts as listed.
         FileUtils3.pruneFiles(this.items, this.opener.file, this.opener.activity);
         // Mode 0 copies in sequence and keeps the collected images unsorted; size is the sum of
         // the picked sizes, for the bar.
         FileUtils3.copyInSequence(this.opener.activity, this.opener.status, size, picked, this.opener.file, this.opener.onDone, 0);
      }

   }

}

}

/**
 * AsyncTask that downloads source into target through tempFile. Special-type sources, while
 * session bit 512 is set, are fetched in up to three parts written at their offsets; others come
 * as one stream, which can resume a partial target. The result is renamed into place and reported
 * by showResult.
 */
static class RangeDownloadTask extends AsyncTask {
   final Button cancelButton;
   final SafFile target;
   final StorageFile source;
   final Activity activity;
   final int[] status;
   final NumberProgressBar progressBar;
   /**
    * When false, a target with the source's size and modification time is kept without
    * downloading.
    */
   final boolean forceRedownload;
   /**
    * When true, the target's folder is registered through moveFilesTo after a download that
    * finished or was skipped.
    */
   final boolean moveWhenDone;
   /**
    * One-element array, so showProgress on the UI thread reads the start time that the background
    * sets.
    */
   final long[] startTime;
   /**
    * Receives the bytes; renamed to target on success, kept as a partial target on some cancels,
    * deleted otherwise.
    */
   final File tempFile;
   final boolean modeA;
   final TextView statusView;
   final boolean modeB;
   final boolean modeC;
   final TextView progressText;
   final boolean keepScreenOn;
   final Runnable onDone;
   /**
    * The expected byte count, from source.size(); it is the bar's maximum and the stop point of
    * the single-stream loop.
    */
   long totalBytes;
   /**
    * The number of parts, 1 for a single stream; it also decides which files a cancel may keep.
    */
   int chunkCount;

   RangeDownloadTask(SafFile target, int[] status, StorageFile source, Activity activity, NumberProgressBar progressBar, boolean forceRedownload, boolean moveWhenDone, long[] startTime, File tempFile, Button cancelButton, boolean modeA, TextView statusView, boolean modeB, boolean modeC, TextView progressText, boolean keepScreenOn, Runnable onDone) {
      this.target = target;
      this.status = status;
      this.source = source;
      this.activity = activity;
      this.progressBar = progressBar;
      this.forceRedownload = forceRedownload;
      this.moveWhenDone = moveWhenDone;
      this.startTime = startTime;
      this.tempFile = tempFile;
      this.cancelButton = cancelButton;
      this.modeA = modeA;
      this.statusView = statusView;
      this.modeB = modeB;
      this.modeC = modeC;
      this.progressText = progressText;
      this.keepScreenOn = keepScreenOn;
      this.onDone = onDone;
   }

   /**
    * Runs in doInBackground. It checks the source, skips an identical target, picks parts or a
    * single stream, downloads, then settles tempFile by the final status. It returns a status
    * code, or 0 for a zero-byte source or a cancel before the start.
    */
   protected Integer downloadEntry(StorageFile... entries) {
      File parentFile = this.target.getParentFile();
      // The target's folder must exist or be creatable.
      if (!parentFile.exists() && !parentFile.mkdirs()) {
         this.status[0] = FileUtils3.STATUS_ERROR;
         return FileUtils3.STATUS_ERROR;
      }

      // Already cancelled before the start: nothing is opened, and 0 matches none of the status
      // codes.
      if (this.status[0] == FileUtils3.STATUS_CANCELLED) {
         ProgressDialogs.dismissAll();
         return 0;
      }

      this.totalBytes = this.source.size();
      // Error bits left in the low 16 bits of getSize2 end the download before any file is
      // touched.
      if ((this.source.getSize2() & 0xffff) > 0) {
         if ((this.source.getSize2() & StorageUris.FLAG_NOT_FOUND) != 0) {
            this.status[0] = FileUtils3.STATUS_NOT_FOUND;
            return FileUtils3.STATUS_NOT_FOUND;
         }

         this.status[0] = FileUtils3.STATUS_ERROR;
         return FileUtils3.STATUS_ERROR;
      }

      // The bar belongs to the UI thread, so its maximum is set there.
      this.activity.runOnUiThread(new Runnable() {
         @Override
         public void run() {
            progressBar.setMax((int)totalBytes);
         }
      });
      // A target with the same size and modification time counts as done: full progress is shown
      // and no bytes are fetched, unless forceRedownload is set.
      if (!this.forceRedownload && this.target.exists() && this.target.size() == this.totalBytes && this.source.getModified() == this.target.getModified()) {
         this.publishProgress(new Long[]{this.totalBytes});
         if (this.moveWhenDone) {
            FileUtils3.moveFilesTo(Collections.singletonList(this.target), parentFile, this.activity);
         }

         this.status[0] = FileUtils3.STATUS_DONE;
         return this.status[0];
      } else if ((this.source.getSize2() & 0xffff) > 0) {
         this.status[0] = FileUtils3.STATUS_ERROR;
         return FileUtils3.STATUS_ERROR;
      }

      // Parts are used only for special source types and only while session bit 512 is set, the
      // same bit that picks copyInParallel in the prompts.
      if (StorageHelper2.isSpecialType(this.source.type()) && (MainActivity.sessionFlags & 512) != 0) {
         // one part per started 8 MiB, at most 3 parts
         int parts = (int)(this.totalBytes / 8388608L);
         if (this.totalBytes % 8388608L > 0L) {
            parts++;
         }

         // Worked: 20 MiB (20971520 bytes) is 2 whole 8 MiB units plus a remainder, so 3 parts; 30
         // MiB gives 4, capped at 3; 5 MiB gives 1 part, which takes the single-stream path below.
         this.chunkCount = parts > 3 ? 3 : parts;
      } else {
         // When one of FilesystemFragmentV21's pending tasks has this source's path, the download
         // waits for it first.
         if (FilesystemFragmentV21.pendingTasks != null) {
            String path = this.source.getAbsolutePath();
            for (StorageFile pending : (ArrayList<StorageFile>)FilesystemFragmentV21.pendingTasks) {
               if (pending.getAbsolutePath().equals(path)) {
                  // give the pending task up to two seconds to create the target
                  for (int attempt = 0; attempt < 200; attempt++) {
                     AppUtils.sleepQuietly(10L);
                     if (this.target.exists()) {
                        break;
                     }
                  }
                  break;
               }
            }

            // The list is cleared after the check, so only the first download after it was set
            // waits.
            FilesystemFragmentV21.pendingTasks = null;
         }

         // All other sources come as one stream.
         this.chunkCount = 1;
      }

      try {
         // A cancel may have arrived during the wait for a pending task.
         if (this.status[0] == FileUtils3.STATUS_CANCELLED) {
            ProgressDialogs.dismissAll();
            return 0;
         }

         // The speed in showProgress is measured from here.
         this.startTime[0] = SystemClock.uptimeMillis();
         // Parts path; 0 or 1 parts take the single-stream path.
         if (this.chunkCount >= 2) {
            // One file handle shared by all parts; each part writes at its own offset.
            final RandomAccessFile raf = new RandomAccessFile(this.tempFile, "rw");
            final ThreadPoolExecutor pool = ArchiveLoader.createExecutor(5, 5);
            // Installs the cancel listener on the UI thread; it needs both this pool and raf.
            this.activity.runOnUiThread(new RangeDownloadTask.ChunkRunnable(this, pool, raf));
            // One slot per part; the last part to finish sees every slot true and shuts the pool
            // down.
            final boolean[] chunks = new boolean[this.chunkCount];
            final long[] progressValue = new long[1];
            final long[] lastUpdate = new long[1];
            // Every part but the last gets totalBytes / chunkCount bytes: for 20971520 bytes in 3
            // parts that is 6990506, and the last part takes 20971520 - 2 * 6990506 = 6990508.
            final long chunkSize = this.totalBytes / this.chunkCount;

            int chunk = 0;
            while (chunk < this.chunkCount) {
               final int chunkIndex = chunk;
               pool.submit(new Runnable() {
                  @Override
                  public void run() {
                     long length;
                     // The last part also takes the remainder of the division, so the parts cover
                     // every byte exactly once.
                     if (chunkIndex == chunkCount - 1) {
                        length = totalBytes - chunkIndex * chunkSize;
                     } else {
                        length = chunkSize;
                     }

                     // Part k starts at k * chunkSize: 0, 6990506 and 13981012 in the example
                     // above.
                     long offset = chunkIndex * chunkSize;
                     InputStream in = null;

                     try {
                        in = source.openRange(offset, length);
                        // A null stream fails the whole download, in the else branch below.
                        if (in != null) {
                           byte[] buffer = new byte[131072];
                           int toRead = (int)Math.min(131072L, length);
                           long written = 0L;

                           while(true) {
                              int current = status[0];
                              // Each part stops at its next block once any part has failed or the
                              // user has cancelled.
                              if (current == FileUtils3.STATUS_CANCELLED || current == FileUtils3.STATUS_ERROR || toRead <= 0) {
                                 break;
                              }

                              int read = in.read(buffer, 0, toRead);
                              if (read <= 0) {
                                 break;
                              }

                              // seek and write must happen together, as the parts share one file
                              // pointer; without the lock, one part's bytes could land at another
                              // part's offset.
                              synchronized (raf) {
                                 raf.seek(offset + written);
                                 raf.write(buffer, 0, read);
                              }

                              // One running total for all parts, posted at most once per 100 ms.
                              synchronized (progressValue) {
                                 progressValue[0] += (long)read;
                                 if (SystemClock.uptimeMillis() - lastUpdate[0] > 100L) {
                                    publishProgress(new Long[]{progressValue[0]});
                                    lastUpdate[0] = SystemClock.uptimeMillis();
                                 }
                              }

                              written += (long)read;
                              // The bytes left in this part, capped at a block; 0 ends its loop.
                              toRead = (int)Math.min(131072L, length - written);
                           }

                           // A part that stopped for a failure or a cancel returns through the
                           // finally, which stops the pool.
                           int current = status[0];
                           if (current == FileUtils3.STATUS_CANCELLED || current == FileUtils3.STATUS_ERROR) {
                              return;
                           }

                           // STATUS_DONE here is what lets the finally block mark this part's
                           // slot. It is set under the status lock, as the parts' errors are, so
                           // that it never replaces an error another part set meanwhile.
                           synchronized (status) {
                              if (status[0] != FileUtils3.STATUS_CANCELLED && status[0] != FileUtils3.STATUS_ERROR) {
                                 status[0] = FileUtils3.STATUS_DONE;
                              }
                           }
                        } else {
                           // No stream for this part fails the whole download.
                           synchronized (status) {
                              status[0] = FileUtils3.STATUS_ERROR;
                           }
                        }
                     } catch (Exception e) {
                        // An exception fails the download unless the user cancelled; a cancel
                        // interrupts the parts and later closes raf.
                        synchronized (status) {
                           if (status[0] != FileUtils3.STATUS_CANCELLED) {
                              status[0] = FileUtils3.STATUS_ERROR;
                           }
                        }
                     } finally {
                        if (in != null) {
                           try {
                              in.close();
                           } catch (Exception ignored) {
                           }
                        }

                        // Any failure or cancel stops every other part with shutdownNow, which
                        // also lets the pool wait below end.
                        int current = status[0];
                        if (current == FileUtils3.STATUS_ERROR || current == FileUtils3.STATUS_CANCELLED) {
                           if (!pool.isShutdown()) {
                              pool.shutdownNow();
                           }

                           return;
                        }

                        // mark this part as finished and stop the pool once all parts are
                        if (current == FileUtils3.STATUS_DONE) {
                           // Slot and scan run under one lock, so only the last part to finish
                           // sees every slot true.
                           synchronized (chunks) {
                              chunks[chunkIndex] = true;
                              boolean allDone = true;
                              for (boolean done : chunks) {
                                 allDone &= done;
                              }

                              if (allDone && !pool.isShutdown()) {
                                 pool.shutdown();
                              }
                           }
                        }
                     }

                     try {
                        Thread.sleep(100L);
                     } catch (Exception ignored) {
                     }

                  }
               });
               // No more parts are queued once one has failed or the user has cancelled.
               int current = this.status[0];
               if (current == FileUtils3.STATUS_ERROR || current == FileUtils3.STATUS_CANCELLED) {
                  break;
               }

               chunk++;
            }

            // Returns once the pool has ended, through the last part's shutdown or a shutdownNow,
            // or after 30 minutes.
            pool.awaitTermination(30L, TimeUnit.MINUTES);
            // Parts write only through raf, so closing it here ends the writes before tempFile is
            // renamed.
            raf.close();
         } else {
            // Bytes already in the target; a nonzero size with a zero lastModified marks a partial
            // download kept by an earlier cancel.
            long size = this.target.size();
            InputStream stream;
            // Resume: with totalBytes 1000 and a 400-byte partial target, the range starting at
            // 400 with length 600 is requested.
            if (size > 0L && this.target.lastModified() == 0L) {
               stream = this.source.openRange(size, this.totalBytes - size);
            } else {
               stream = this.source.openRange(0L, -1L);
            }

            // A zero-byte source returns 0 here; the finally below still closes source.
            if (this.totalBytes == 0L) {
               return 0;
            }

            if (stream != null) {
               RandomAccessFile file;
               // a partial target with no modification time is resumed
               if (size > 0L && this.target.lastModified() == 0L) {
                  // The partial target becomes the temp file, and writing goes on after its
                  // existing bytes.
                  this.target.renameTo(this.tempFile);
                  file = new RandomAccessFile(this.tempFile, "rw");
                  // Writing continues at offset size, at byte 400 in the example above.
                  file.skipBytes((int)size);
               } else {
                  file = new RandomAccessFile(this.tempFile, "rw");
               }

               // Installs the cancel listener on the UI thread; it closes this stream and file.
               this.activity.runOnUiThread(new RangeDownloadTask.StreamRunnable(this, stream, file));
               byte[] buffer = new byte[131072];
               long lastPublish = 0L;

               // Runs until the user cancels, totalBytes are in, or the stream ends; size counts
               // the resumed bytes too, so the bar starts at the partial length.
               while(this.status[0] != FileUtils3.STATUS_CANCELLED && size < this.totalBytes) {
                  int read = stream.read(buffer);
                  if (read <= 0) {
                     break;
                  }

                  size += (long)read;
                  // Progress is posted at most once per 100 ms.
                  if (SystemClock.uptimeMillis() - lastPublish > 100L) {
                     this.publishProgress(new Long[]{size});
                     lastPublish = SystemClock.uptimeMillis();
                  }

                  file.write(buffer, 0, read);
               }

               file.close();
               // STATUS_DONE set here stays unless source.write(stream) then returns false.
               if (this.status[0] != FileUtils3.STATUS_CANCELLED) {
                  this.status[0] = FileUtils3.STATUS_DONE;
               }

               if (!this.source.write(stream)) {
                  if (this.status[0] != FileUtils3.STATUS_CANCELLED) {
                     this.status[0] = FileUtils3.STATUS_ERROR;
                  }
               }
            } else if (this.status[0] != FileUtils3.STATUS_CANCELLED) {
               // No stream: FLAG_NOT_FOUND returns STATUS_NOT_FOUND at once; other failures fall
               // through with STATUS_ERROR, and the temp file is deleted below.
               if ((this.source.getSize2() & StorageUris.FLAG_NOT_FOUND) != 0) {
                  this.status[0] = FileUtils3.STATUS_NOT_FOUND;
                  return FileUtils3.STATUS_NOT_FOUND;
               }

               this.status[0] = FileUtils3.STATUS_ERROR;
            }
         }
      } catch (Exception e) {
         // An exception fails the download unless the user cancelled.
         if (this.status[0] != FileUtils3.STATUS_CANCELLED) {
            this.status[0] = FileUtils3.STATUS_ERROR;
         }
      } finally {
         // source is closed on every path out of the try, returns included.
         this.source.close();
      }

      int result = this.status[0];
      // A failed download leaves no temp file, and a target from before is untouched.
      if (result == FileUtils3.STATUS_ERROR) {
         this.tempFile.delete();
         return FileUtils3.STATUS_ERROR;
      } else if (result == FileUtils3.STATUS_CANCELLED) {
         // A cancel that arrives after every byte of a single stream was written still keeps the
         // complete file, with the source's modification time. Parts written at their offsets
         // give the file its full length before the earlier parts are in, so those are not kept.
         if (this.chunkCount == 1 && this.totalBytes == this.tempFile.length()) {
            if (this.target.exists()) {
               this.target.delete();
            }

            this.tempFile.renameTo(this.target);
            this.target.setLastModified(Math.max(0L, this.source.getModified()));
         } else if (this.chunkCount == 1 && this.tempFile.length() > 0L) {
            // keep the partial file so the download can be resumed
            this.tempFile.renameTo(this.target);
            // A zero modification time is what the resume test above looks for, so the next
            // download continues from these bytes.
            this.target.setLastModified(0L);
         } else {
            this.tempFile.delete();
         }

         // cancel(true) routes the result to onCancelled.
         this.cancel(true);
         ProgressDialogs.dismissAll();
         return FileUtils3.STATUS_CANCELLED;
      } else {
         // Only STATUS_DONE replaces the target; STATUS_NOT_FOUND and any other code are returned
         // as they are.
         if (result == FileUtils3.STATUS_DONE) {
            // An old target is removed first, so the rename can take its place.
            if (this.target.exists()) {
               this.target.delete();
            }

            this.tempFile.renameTo(this.target);
            // The source's time goes on the target, so the identical-target test passes next time;
            // a negative time becomes 0.
            this.target.setLastModified(Math.max(0L, this.source.getModified()));
            // Every copySingle call in this class passes true, so its downloads register the
            // target's folder.
            if (this.moveWhenDone) {
               FileUtils3.moveFilesTo(Collections.singletonList(this.target), parentFile, this.activity);
            }
         }

         return this.status[0];
      }
   }

   /**
    * Same outcome handling as CacheCopyTask.showResult: a cancel, a destroyed activity or a
    * detached view only closes the dialogs; a failure shows its message and runs onDone after a
    * second; success runs onDone at once.
    */
   protected void showResult(Integer result) {
      if (this.keepScreenOn) {
         this.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }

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

   /**
    * values[0] is the byte count: the running total of the parts, or for a resumed stream one that
    * includes the earlier bytes. copySingle passes false for all three mode flags, so the text is
    * downloading2.
    */
   protected void showProgress(Long... values) {
      if (this.status[0] != FileUtils3.STATUS_UI_FAILED) {
         try {
            int message;
            if (this.modeA) {
               message = StringIds.downloading3;
            } else if (this.modeB) {
               message = StringIds.downloading4;
            } else if (this.modeC) {
               message = StringIds.downloading5;
            } else {
               message = StringIds.downloading2;
            }

            this.statusView.setText(message);
            long elapsed = Math.max(1L, SystemClock.uptimeMillis() - this.startTime[0]);
            // Worked: 3145728 bytes after 1500 ms give a speed of 3145728 * 1000 / 1500 = 2097152
            // bytes per second.
            this.progressText.setText(AppUtils.formatBytes(values[0].longValue()) + "/" + AppUtils.formatBytes(this.totalBytes) + " (" + AppUtils.formatBytes(values[0].longValue() * 1000L / elapsed) + "/s)");
            this.progressBar.setProgress(values[0].intValue());
         } catch (Exception e) {
            this.status[0] = FileUtils3.STATUS_UI_FAILED;
         }
      }

   }

   @Override
   protected Object doInBackground(Object[] params) {
      return this.downloadEntry((StorageFile[])params);
   }

   @Override
   protected void onPostExecute(Object result) {
      this.showResult((Integer)result);
   }

   @Override
   protected void onCancelled(Object result) {
      this.showResult((Integer)result);
   }

   @Override
   protected void onProgressUpdate(Object[] values) {
      this.showProgress((Long[])values);
   }



/**
 * Posted to the UI thread by the parts path, to give the cancel button a listener that can stop
 * this pool and close raf.
 */
static class ChunkRunnable implements Runnable {
   final RangeDownloadTask task;
   final ThreadPoolExecutor pool;
   final RandomAccessFile raf;

   ChunkRunnable(RangeDownloadTask task, ThreadPoolExecutor pool, RandomAccessFile raf) {
      this.task = task;
      this.pool = pool;
      this.raf = raf;
   }

   @Override
   public void run() {
      this.task.cancelButton.setOnClickListener(new RangeDownloadTask.ChunkRunnable.CancelListener(this));
   }



/**
 * Cancel for a parts download: sets STATUS_CANCELLED, disables the button, interrupts all parts
 * with shutdownNow, and a second later closes source and raf and deletes tempFile.
 */
static class CancelListener implements View.OnClickListener {
   final RangeDownloadTask.ChunkRunnable owner;

   CancelListener(RangeDownloadTask.ChunkRunnable owner) {
      this.owner = owner;
   }

   @Override
   public void onClick(View view) {
      this.owner.task.status[0] = FileUtils3.STATUS_CANCELLED;
      // Disabled so repeated clicks queue no more cleanups; the label shows cnling meanwhile.
      this.owner.task.cancelButton.setEnabled(false);
      this.owner.task.cancelButton.setText(StringIds.cnling);
      // shutdownNow interrupts the running parts and lets the pool wait in downloadEntry end once
      // they stop.
      this.owner.pool.shutdownNow();
      // The cleanup waits a second, so parts still inside a block can see the status first.
      new Handler().postDelayed(new RangeDownloadTask.ChunkRunnable.CancelListener.CancelRunnable(this), 1000L);
   }



/**
 * The delayed half of a parts cancel.
 */
static class CancelRunnable implements Runnable {
   private final RangeDownloadTask.ChunkRunnable.CancelListener listener;

   CancelRunnable(RangeDownloadTask.ChunkRunnable.CancelListener listener) {
      this.listener = listener;
   }

   @Override
   public void run() {
      this.listener.owner.task.source.close();

      try {
         this.listener.owner.raf.close();
      } catch (Exception ignored) {
      }

      // Partial parts are never kept; the cancel branch of downloadEntry also keeps nothing when
      // chunkCount is above 1.
      this.listener.owner.task.tempFile.delete();
   }

}

}

}



/**
 * Posted to the UI thread by the single-stream path, to give the cancel button a listener that can
 * close this stream and file.
 */
static class StreamRunnable implements Runnable {
   final RangeDownloadTask task;
   final InputStream stream;
   final RandomAccessFile file;

   StreamRunnable(RangeDownloadTask task, InputStream stream, RandomAccessFile file) {
      this.task = task;
      this.stream = stream;
      this.file = file;
   }

   @Override
   public void run() {
      this.task.cancelButton.setOnClickListener(new RangeDownloadTask.StreamRunnable.CancelListener(this));
   }



/**
 * Cancel for a single stream: sets STATUS_CANCELLED at once and cleans up a second later; there is
 * no pool to stop.
 */
static class CancelListener implements View.OnClickListener {
   final RangeDownloadTask.StreamRunnable owner;

   CancelListener(RangeDownloadTask.StreamRunnable owner) {
      this.owner = owner;
   }

   @Override
   public void onClick(View view) {
      this.owner.task.status[0] = FileUtils3.STATUS_CANCELLED;
      this.owner.task.cancelButton.setEnabled(false);
      this.owner.task.cancelButton.setText(StringIds.cnling);
      // The delay lets the download loop see STATUS_CANCELLED and reach the cancel branch of
      // downloadEntry first.
      new Handler().postDelayed(new RangeDownloadTask.StreamRunnable.CancelListener.CancelRunnable(this), 1000L);
   }



static class CancelRunnable implements Runnable {
   private final RangeDownloadTask.StreamRunnable.CancelListener listener;

   CancelRunnable(RangeDownloadTask.StreamRunnable.CancelListener listener) {
      this.listener = listener;
   }

   @Override
   public void run() {
      try {
         // A read that fails after this close lands in the catch of downloadEntry, which keeps
         // STATUS_CANCELLED.
         this.listener.owner.stream.close();
      } catch (Exception ignored) {
      }

      this.listener.owner.task.source.close();

      try {
         this.listener.owner.file.close();
      } catch (Exception ignored) {
      }

      // If downloadEntry already renamed tempFile to target, this delete finds nothing and the
      // partial target stays.
      this.listener.owner.task.tempFile.delete();
      ProgressDialogs.dismissAll();
   }

}

}

}

}

/**
 * Handles a tap on a remote image whose neighbours may be wanted: lists the parent folder's
 * images, sorts them and lets ShowRunnable, on the UI thread, choose between one file and the
 * whole folder.
 */
static class ResolveRunnable implements Runnable {
   final StorageFile entry;
   final Activity activity;
   /**
    * The local file for the tapped entry; its parent folder receives whole-folder copies.
    */
   final File file;
   final int[] status;
   final Runnable onDone;
   /**
    * When true, the whole folder is copied without asking, as with session bit 4.
    */
   final boolean skipPrompt;

   ResolveRunnable(StorageFile entry, Activity activity, File file, int[] status, Runnable onDone, boolean skipPrompt) {
      this.entry = entry;
      this.activity = activity;
      this.file = file;
      this.status = status;
      this.onDone = onDone;
      this.skipPrompt = skipPrompt;
   }

   @Override
   public void run() {
      final StorageFile parent = this.entry.getParent2();
      List children = parent.listChildren(new FileFilter2() {
         @Override
         public boolean accept(String name, boolean isDirectory, boolean isFile) {
            return isFile && AppUtils.isImageExtension(AppUtils.getExtension(name));
         }
      });
      // A listing with error bits is reported by a toast, with the same choice of message as in
      // OpenRunnable.
      if ((parent.getSize2() & 0xffff) > 0) {
         ProgressDialogs.dismissAll();
         this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
               int message;
               if ((parent.getSize2() & StorageUris.FLAG_NO_FILE) != 0) {
                  message = StringIds.nofile2;
               } else if ((parent.getSize2() & StorageUris.FLAG_NOT_FOUND) != 0) {
                  message = StringIds.cannotdownload2;
               } else {
                  message = StringIds.cannotconnect2;
               }

               Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
         });
      } else {
         // Sorted so index follows ENTRY_ORDER, which ChoiceDialog's subList counts from.
         Collections.sort(children, FileUtils3.ENTRY_ORDER);
         int index = children.indexOf(this.entry);
         this.activity.runOnUiThread(new ResolveRunnable.ShowRunnable(this, children, index));
      }

   }



/**
 * Decides what to copy from the saved session bits: bit 4 or skipPrompt copies all, bit 2 copies
 * only the tapped file, and neither leads to a prompt.
 */
static class ShowRunnable implements Runnable {
   final ResolveRunnable resolver;
   final List items;
   final int index;

   ShowRunnable(ResolveRunnable resolver, List items, int index) {
      this.resolver = resolver;
      this.items = items;
      this.index = index;
   }

   @Override
   public void run() {
      // A single image is copied alone, with no prompt.
      if (this.items.size() == 1) {
         Activity activity = this.resolver.activity;
         StorageFile entry = this.resolver.entry;
         SafFile target = new SafFile(this.resolver.file);
         FileUtils3.copySingle(activity, entry, target, this.resolver.status, this.resolver.onDone, true);
      } else if (this.index >= 0) {
         int flags = MainActivity.sessionFlags;
         // Bit 4 wins over bit 2; both can be set, as DownloadAllDialog.onNegative sets both.
         if ((flags & 4) != 0 || this.resolver.skipPrompt) {
            // The bar's maximum is the sum of all listed sizes.
            long total = 0L;
            for (StorageFile item : (List<StorageFile>)this.items) {
               total += item.size();
            }

            if ((MainActivity.sessionFlags & 512) != 0) {
               FileUtils3.copyInParallel(this.resolver.activity, this.resolver.status, total, this.items, this.resolver.file.getParentFile(), this.resolver.onDone, false);
            } else {
               // Mode 1 copies one at a time and sorts the images before registering.
               FileUtils3.copyInSequence(this.resolver.activity, this.resolver.status, total, this.items, this.resolver.file.getParentFile(), this.resolver.onDone, 1);
            }

            return;
         }

         if ((flags & 2) != 0) {
            Activity activity = this.resolver.activity;
            StorageFile entry = this.resolver.entry;
            SafFile target = new SafFile(this.resolver.file);
            FileUtils3.copySingle(activity, entry, target, this.resolver.status, this.resolver.onDone, true);
         } else {
            // Closes the progress dialog before the prompt appears.
            ProgressDialogs.dismissAll();
            Activity activity = this.resolver.activity;
            // The first image of the folder gets the two-button prompt whose answer is saved; any
            // other image gets the three-way choice, which is not saved.
            if (this.index == 0) {
               ResolveRunnable.ShowRunnable.DownloadAllDialog dialog = new ResolveRunnable.ShowRunnable.DownloadAllDialog(this, activity, activity.getString(StringIds.downloadall), activity.getString(StringIds.downloadall_desc), activity.getString(StringIds.thisfile), false, true, true, activity.getString(StringIds.allfile), false);
               dialog.onNeutral();
               dialog.showDialog();
            } else {
               (new ResolveRunnable.ShowRunnable.ChoiceDialog(this, activity, activity.getString(StringIds.downloadall), new String[]{activity.getString(StringIds.thisfile), activity.getString(StringIds.allfile), activity.getString(StringIds.thisfilenext)}, 0)).show();
            }
         }
      } else {
         ProgressDialogs.dismissAll();
         // The tapped entry is not in the listing.
         Toast.makeText(this.resolver.activity, StringIds.nofile2, Toast.LENGTH_SHORT).show();
      }

   }



/**
 * Three-way choice: 0 this file, 1 all files, 2 this file and the ones after it.
 */
static class ChoiceDialog extends ListDialog {
   final ResolveRunnable.ShowRunnable showRunnable;

   ChoiceDialog(ResolveRunnable.ShowRunnable showRunnable, Activity activity, String title, String[] choices, int selected) {
      super(activity, title, choices, selected);
      this.showRunnable = showRunnable;
   }

   @Override
   public void onChosen() {
      int position = this.selectedPosition;
      ResolveRunnable resolver = this.showRunnable.resolver;
      // With 6 images and index 2, subList(2, 6) copies images 2 to 5.
      if (position == 2) {
         List items = this.showRunnable.items;
         List remainingItems = items.subList(this.showRunnable.index, items.size());
         long total = 0L;
         for (StorageFile item : (List<StorageFile>)remainingItems) {
            total += item.size();
         }

         if ((MainActivity.sessionFlags & 512) != 0) {
            // Passes partial as true, so the images stay in completion order.
            FileUtils3.copyInParallel(resolver.activity, resolver.status, total, remainingItems, resolver.file.getParentFile(), resolver.onDone, true);
         } else {
            FileUtils3.copyInSequence(resolver.activity, resolver.status, total, remainingItems, resolver.file.getParentFile(), resolver.onDone, 2);
         }
      } else if (position == 1) {
         long total = 0L;
         for (StorageFile item : (List<StorageFile>)this.showRunnable.items) {
            total += item.size();
         }

         if ((MainActivity.sessionFlags & 512) != 0) {
            FileUtils3.copyInParallel(resolver.activity, resolver.status, total, this.showRunnable.items, resolver.file.getParentFile(), resolver.onDone, false);
         } else {
            FileUtils3.copyInSequence(resolver.activity, resolver.status, total, this.showRunnable.items, resolver.file.getParentFile(), resolver.onDone, 1);
         }
      } else {
         // Any other position, the default 0 included, copies only the tapped file.
         FileUtils3.copySingle(resolver.activity, resolver.entry, new SafFile(resolver.file), resolver.status, resolver.onDone, true);
      }

   }

}



/**
 * Two-button prompt for the first image: the positive button copies this file, the negative one
 * copies all files. Unless isDoNotShowAgain() returns true, the answer is saved in sessionFlags
 * for ShowRunnable's next run.
 */
static class DownloadAllDialog extends MessageDialog {
   final ResolveRunnable.ShowRunnable showRunnable;

   DownloadAllDialog(ResolveRunnable.ShowRunnable showRunnable, Activity activity, CharSequence title, CharSequence message, CharSequence positiveLabel, boolean firstFlag, boolean secondFlag, boolean thirdFlag, CharSequence negativeLabel, boolean lastFlag) {
      super(activity, title, message, positiveLabel, firstFlag, secondFlag, thirdFlag, negativeLabel, lastFlag);
      this.showRunnable = showRunnable;
   }

   @Override
   public void onNegative() {
      // Acts only when the inherited dismissed flag is set.
      if (this.dismissed) {
         if (!this.isDoNotShowAgain()) {
            // Sets bits 2 and 4 and clears bit 1024 (-1025 is ~1024); with bit 4 set, ShowRunnable
            // later copies all without asking.
            MainActivity.sessionFlags |= 2;
            MainActivity.sessionFlags |= 4;
            MainActivity.sessionFlags &= -1025;
            MainActivity.saveSettings(this.showRunnable.resolver.activity);
         }

         // The bar's maximum is the sum of all listed sizes.
         long total = 0L;
         for (StorageFile item : (List<StorageFile>)this.showRunnable.items) {
            total += item.size();
         }

         ResolveRunnable resolver = this.showRunnable.resolver;
         if ((MainActivity.sessionFlags & 512) != 0) {
            FileUtils3.copyInParallel(resolver.activity, resolver.status, total, this.showRunnable.items, resolver.file.getParentFile(), resolver.onDone, false);
         } else {
            FileUtils3.copyInSequence(resolver.activity, resolver.status, total, this.showRunnable.items, resolver.file.getParentFile(), resolver.onDone, 1);
         }
      }

   }

   @Override
   public void onPositive() {
      if (!this.isDoNotShowAgain()) {
         // Sets bit 2 and clears bits 4 and 1024 (-5 is ~4, -1029 is ~1028); with bit 4 clear and
         // bit 2 set, ShowRunnable later copies only the tapped file.
         MainActivity.sessionFlags |= 2;
         MainActivity.sessionFlags &= -5;
         MainActivity.sessionFlags &= -1029;
         MainActivity.saveSettings(this.showRunnable.resolver.activity);
      }

      ResolveRunnable resolver = this.showRunnable.resolver;
      Activity activity = resolver.activity;
      StorageFile entry = resolver.entry;
      SafFile target = new SafFile(resolver.file);
      FileUtils3.copySingle(activity, entry, target, resolver.status, resolver.onDone, true);
   }

}

}

}

/**
 * Copies a remote folder's readable files into the local folder file: lists entry's own files,
 * sums their sizes and lets ShowRunnable start the copy on the UI thread.
 */
static class SelectRunnable implements Runnable {
   final StorageFile entry;
   final Activity activity;
   final File file;
   final int[] status;
   final Runnable onDone;

   SelectRunnable(StorageFile entry, Activity activity, File file, int[] status, Runnable onDone) {
      this.entry = entry;
      this.activity = activity;
      this.file = file;
      this.status = status;
      this.onDone = onDone;
   }

   @Override
   public void run() {
      // Only files whose extension AppUtils.isReadableType accepts; subfolders are left out.
      List children = this.entry.listChildren(new FileFilter2() {
         @Override
         public boolean accept(String name, boolean isDirectory, boolean isFile) {
            return isFile && AppUtils.isReadableType(AppUtils.getExtension(name));
         }
      });
      long total = 0L;
      for (StorageFile child : (List<StorageFile>)children) {
         total += child.size();
      }

      this.activity.runOnUiThread(new SelectRunnable.ShowRunnable(this, children, total));
   }



/**
 * One file goes through copySingle into file/name; more than one, or none, go through the list
 * copy, which for none finishes at once and runs onDone.
 */
static class ShowRunnable implements Runnable {
   private final SelectRunnable selector;
   private final List items;
   private final long totalSize;

   ShowRunnable(SelectRunnable selector, List items, long totalSize) {
      this.selector = selector;
      this.items = items;
      this.totalSize = totalSize;
   }

   @Override
   public void run() {
      if (this.items.size() == 1) {
         StorageFile only = (StorageFile)this.items.get(0);
         Activity activity = this.selector.activity;
         // The remote name is joined onto the local folder, so a name that is not a single plain
         // entry is refused with cannotdownload2.
         if (!isPlainName(only.name())) {
            ProgressDialogs.dismissAll();
            Toast.makeText(activity, StringIds.cannotdownload2, Toast.LENGTH_SHORT).show();
            return;
         }
         SafFile target = new SafFile(new File(this.selector.file, only.name()));
         FileUtils3.copySingle(activity, only, target, this.selector.status, this.selector.onDone, true);
      } else if ((MainActivity.sessionFlags & 512) != 0) {
         FileUtils3.copyInParallel(this.selector.activity, this.selector.status, this.totalSize, this.items, this.selector.file, this.selector.onDone, false);
      } else {
         FileUtils3.copyInSequence(this.selector.activity, this.selector.status, this.totalSize, this.items, this.selector.file, this.selector.onDone, 1);
      }

   }

   // a name that stays a single entry directly inside its folder
   private static boolean isPlainName(String name) {
      // 'a.txt' passes; '..', '' and 'sub/a.txt' fail.
      return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..")
            && name.indexOf('/') < 0 && name.indexOf(File.separatorChar) < 0;
   }

}

}
}
