package my.dorvitra;

import android.os.SystemClock;

import app.storage.StorageFile;
import app.storage.StorageUris;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import my.download.AppUtils;

/**
 * One copy job per entry of a FileUtils3_CacheCopyTask. All jobs of one copyEntries call share
 * lastUpdate, collected, remaining and doneFlags, and each job writes only its own slot
 * doneFlags[index].
 */
class FileUtils3_CacheCopyTask_CopyRunnable implements Runnable {
   private final FileUtils3_CacheCopyTask task;
   private final StorageFile entry;
   private final long[] lastUpdate;
   private final ArrayList collected;
   private final int[] remaining;
   private final boolean[] doneFlags;
   private final int index;

   FileUtils3_CacheCopyTask_CopyRunnable(FileUtils3_CacheCopyTask task, StorageFile entry, long[] lastUpdate, ArrayList collected, int[] remaining, boolean[] doneFlags, int index) {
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
         // A name holding a separator, "." or ".." would resolve outside task.dir, so the whole
         // task is marked failed instead of copying. A cancellation already recorded is kept.
         if (!isPlainName(this.entry.name())) {
            if (this.task.status[0] != FileUtils3.STATUS_CANCELLED) {
               this.task.status[0] = FileUtils3.STATUS_ERROR;
            }
            return;
         }

         File file = new File(this.task.dir, this.entry.name());
         File tempFile = new File(this.task.dir, this.entry.name() + "." + SystemClock.uptimeMillis());
         // Equal length and modification time count as already cached. The setLastModified after a
         // finished copy is what lets a later run match here.
         if (file.exists() && file.length() == this.entry.size() && file.lastModified() == this.entry.getModified()) {
            // Any of the low 16 bits of getSize2 reports a failure on the source, even when a
            // cached copy matches.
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
               this.task.totals[0] += this.entry.size();
               // Progress posts are throttled to one per 100 ms across all jobs. lastUpdate is
               // guarded by the totals lock, like the totals themselves.
               if (SystemClock.uptimeMillis() - this.lastUpdate[0] > 100L) {
                  this.task.postProgress(new Long[]{this.task.totals[0]});
                  this.lastUpdate[0] = SystemClock.uptimeMillis();
               }
            }

            if (AppUtils.isImageExtension(AppUtils.getExtension(this.entry.name()))) {
               this.collected.add(file);
            }
            return;
         }

         long size = this.entry.size();
         if (size != 0L) {
            InputStream stream = null;
            FileOutputStream out = null;

            // copy into a temporary file, renamed once the copy succeeded
            try {
               // Offset 0 with length -1 requests the whole entry.
               stream = this.entry.openRange(0L, -1L);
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
               // A read never exceeds the buffer or the bytes still owed. For example, size 300000
               // reads 131072, then 131072, then 37856, and then toRead becomes 0 and the loop
               // stops.
               int toRead = (int)Math.min(131072L, size);
               int copied = 0;

               while(true) {
                  int current = this.task.status[0];
                  if (current == FileUtils3.STATUS_CANCELLED || current == FileUtils3.STATUS_ERROR || toRead <= 0) {
                     break;
                  }

                  int read = stream.read(buffer, 0, toRead);
                  if (read <= 0) {
                     break;
                  }

                  copied += read;
                  out.write(buffer, 0, read);
                  synchronized (this.task.totals) {
                     this.task.totals[0] += (long)read;
                     // totals[0] counts cached and copied bytes. totals[1] counts only bytes
                     // actually transferred, so the speed shown ignores cache hits.
                     this.task.totals[1] += (long)read;
                     if (SystemClock.uptimeMillis() - this.lastUpdate[0] > 100L) {
                        this.task.postProgress(new Long[]{this.task.totals[0]});
                        this.lastUpdate[0] = SystemClock.uptimeMillis();
                     }
                  }

                  toRead = (int)Math.min(131072L, size - copied);
               }

               out.close();
            } catch (Exception e) {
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
               if (stream != null) {
                  try {
                     stream.close();
                     // A cancellation noticed after closing drops the temp file and skips the
                     // rename.
                     if (this.task.status[0] == FileUtils3.STATUS_CANCELLED) {
                        tempFile.delete();
                        return;
                     }

                     // If write-back fails, the whole pool is stopped at once, so entries still
                     // queued never run.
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

            // file is replaced only when the task is neither cancelled nor failed. Otherwise the
            // temp file is removed.
            int current = this.task.status[0];
            if (current != FileUtils3.STATUS_CANCELLED && current != FileUtils3.STATUS_ERROR) {
               tempFile.renameTo(file);
               // The modification time is clamped to 0 because File.setLastModified rejects
               // negative values.
               file.setLastModified(Math.max(0L, this.entry.getModified()));
               if (AppUtils.isImageExtension(AppUtils.getExtension(this.entry.name()))) {
                  this.collected.add(file);
               }
            } else {
               tempFile.delete();
            }
         } else {
            try {
               // A zero-length entry becomes an empty file written directly, with no temp file.
               new FileOutputStream(file).close();
            } catch (Exception ignored) {
            }
         }
      } finally {
         // This runs on every path, including the early returns, so each submitted job is counted
         // down and flagged.
         synchronized (this.remaining) {
            this.remaining[0]--;
         }

         // mark this entry as finished and stop the pool once all entries are
         synchronized (this.doneFlags) {
            this.doneFlags[this.index] = true;
            boolean allDone = true;
            for (boolean done : this.doneFlags) {
               allDone &= done;
            }

            // Only the job that completes the set calls shutdown, which lets awaitTermination in
            // copyEntries return.
            if (allDone && !this.task.executor.isShutdown()) {
               this.task.executor.shutdown();
            }
         }
      }
   }

   // a name that stays a single entry directly inside its folder
   private static boolean isPlainName(String name) {
      return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..")
            && name.indexOf('/') < 0 && name.indexOf(File.separatorChar) < 0;
   }
}
