package my.dorvitra;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;
import android.widget.Button;
import android.widget.TextView;

import app.storage.SafFile;
import app.storage.StorageFile;
import app.storage.StorageUris;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import my.dorvitra.ext.NumberProgressBar;
import my.download.AppUtils;
import my.download.ColorResources;
import my.download.MainActivity;
import my.download.ProgressDialogs;
import my.download.StringIds;

/**
 * Downloads one source into target through tempFile. It uses up to three ranged parts in parallel,
 * or one stream that can resume a partial target. status[0] is shared with the cancel listeners.
 */
class FileUtils3_RangeDownloadTask extends AsyncTask {
   final Button cancelButton;
   final SafFile target;
   final StorageFile source;
   final Activity activity;
   final int[] status;
   final NumberProgressBar progressBar;
   final boolean forceRedownload;
   final boolean moveWhenDone;
   final long[] startTime;
   final File tempFile;
   final boolean modeA;
   final TextView statusView;
   final boolean modeB;
   final boolean modeC;
   final TextView progressText;
   final boolean keepScreenOn;
   final Runnable onDone;
   /**
    * Both are set in downloadEntry and read by the part workers and showProgress.
    */
   long totalBytes;
   int chunkCount;

   FileUtils3_RangeDownloadTask(SafFile target, int[] status, StorageFile source, Activity activity, NumberProgressBar progressBar, boolean forceRedownload, boolean moveWhenDone, long[] startTime, File tempFile, Button cancelButton, boolean modeA, TextView statusView, boolean modeB, boolean modeC, TextView progressText, boolean keepScreenOn, Runnable onDone) {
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

   protected Integer downloadEntry(StorageFile... entries) {
      File parentFile = this.target.getParentFile();
      if (!parentFile.exists() && !parentFile.mkdirs()) {
         this.status[0] = FileUtils3.STATUS_ERROR;
         return FileUtils3.STATUS_ERROR;
      }

      // A cancellation made before the transfer starts returns 0 without touching any file.
      if (this.status[0] == FileUtils3.STATUS_CANCELLED) {
         ProgressDialogs.dismissAll();
         return 0;
      }

      this.totalBytes = this.source.size();
      // Low 16 bits of getSize2, read after size(), report a failure to reach the source.
      if ((this.source.getSize2() & 0xffff) > 0) {
         if ((this.source.getSize2() & StorageUris.FLAG_NOT_FOUND) != 0) {
            this.status[0] = FileUtils3.STATUS_NOT_FOUND;
            return FileUtils3.STATUS_NOT_FOUND;
         }

         this.status[0] = FileUtils3.STATUS_ERROR;
         return FileUtils3.STATUS_ERROR;
      }

      this.activity.runOnUiThread(new Runnable() {
         @Override
         public void run() {
            progressBar.setMax((int)totalBytes);
         }
      });
      // Unless forceRedownload is set, a target matching the source in size and modification time
      // counts as done. Progress jumps to full and no bytes move.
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

      if (StorageHelper2.isSpecialType(this.source.type()) && (MainActivity.sessionFlags & 512) != 0) {
         // one part per started 8 MiB, at most 3 parts
         int parts = (int)(this.totalBytes / 8388608L);
         if (this.totalBytes % 8388608L > 0L) {
            parts++;
         }

         // For example, 20 MiB gives 3 parts, 10 MiB gives 2, and 8 MiB or less gives 1. An empty
         // source gives 0. Both 0 and 1 take the single-stream path.
         this.chunkCount = parts > 3 ? 3 : parts;
      } else {
         // If another task is pending on the same path, this waits up to 200 × 10 ms for the
         // target to appear.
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

            // pendingTasks is cleared after this one check, whether or not a path matched.
            FilesystemFragmentV21.pendingTasks = null;
         }

         this.chunkCount = 1;
      }

      try {
         // The status is checked again because a cancel may have arrived during the wait.
         if (this.status[0] == FileUtils3.STATUS_CANCELLED) {
            ProgressDialogs.dismissAll();
            return 0;
         }

         this.startTime[0] = SystemClock.uptimeMillis();
         if (this.chunkCount >= 2) {
            final RandomAccessFile raf = new RandomAccessFile(this.tempFile, "rw");
            // The pool has five threads for at most three parts.
            final ThreadPoolExecutor pool = FileUtils3.createExecutor(5, 5);
            this.activity.runOnUiThread(new FileUtils3_RangeDownloadTask_ChunkRunnable(this, pool, raf));
            final boolean[] chunks = new boolean[this.chunkCount];
            final long[] progressValue = new long[1];
            final long[] lastUpdate = new long[1];
            // chunkSize is rounded down, and the last part takes the remainder. For 20,971,520
            // bytes in 3 parts, the sizes are 6,990,506, 6,990,506 and 6,990,508.
            final long chunkSize = this.totalBytes / this.chunkCount;

            int chunk = 0;
            while (chunk < this.chunkCount) {
               final int chunkIndex = chunk;
               pool.submit(new Runnable() {
                  @Override
                  public void run() {
                     long length;
                     if (chunkIndex == chunkCount - 1) {
                        length = totalBytes - chunkIndex * chunkSize;
                     } else {
                        length = chunkSize;
                     }

                     long offset = chunkIndex * chunkSize;
                     InputStream in = null;

                     try {
                        in = source.openRange(offset, length);
                        if (in != null) {
                           byte[] buffer = new byte[131072];
                           int toRead = (int)Math.min(131072L, length);
                           long written = 0L;

                           while(true) {
                              int current = status[0];
                              if (current == FileUtils3.STATUS_CANCELLED || current == FileUtils3.STATUS_ERROR || toRead <= 0) {
                                 break;
                              }

                              int read = in.read(buffer, 0, toRead);
                              if (read <= 0) {
                                 break;
                              }

                              // All parts share one RandomAccessFile, so seek and write must
                              // happen under its lock. Otherwise another part could move the file
                              // pointer between the two calls.
                              synchronized (raf) {
                                 raf.seek(offset + written);
                                 raf.write(buffer, 0, read);
                              }

                              // The progressValue lock also guards lastUpdate. Updates are
                              // throttled to one per 100 ms across parts.
                              synchronized (progressValue) {
                                 progressValue[0] += (long)read;
                                 if (SystemClock.uptimeMillis() - lastUpdate[0] > 100L) {
                                    publishProgress(new Long[]{progressValue[0]});
                                    lastUpdate[0] = SystemClock.uptimeMillis();
                                 }
                              }

                              written += (long)read;
                              toRead = (int)Math.min(131072L, length - written);
                           }

                           int current = status[0];
                           if (current == FileUtils3.STATUS_CANCELLED || current == FileUtils3.STATUS_ERROR) {
                              return;
                           }

                           // STATUS_DONE here is what lets the finally block mark this part's
                           // slot.
                           if (current != FileUtils3.STATUS_CANCELLED) {
                              status[0] = FileUtils3.STATUS_DONE;
                           }
                        } else {
                           // A missing stream for any one part fails the whole download.
                           status[0] = FileUtils3.STATUS_ERROR;
                        }
                     } catch (Exception e) {
                        if (status[0] != FileUtils3.STATUS_CANCELLED) {
                           status[0] = FileUtils3.STATUS_ERROR;
                        }
                     } finally {
                        if (in != null) {
                           try {
                              in.close();
                           } catch (Exception ignored) {
                           }
                        }

                        // An error or cancellation in any part stops the other parts through
                        // shutdownNow.
                        int current = status[0];
                        if (current == FileUtils3.STATUS_ERROR || current == FileUtils3.STATUS_CANCELLED) {
                           if (!pool.isShutdown()) {
                              pool.shutdownNow();
                           }

                           return;
                        }

                        // mark this part as finished and stop the pool once all parts are
                        if (current == FileUtils3.STATUS_DONE) {
                           // Only the part that completes the set calls shutdown, which ends the
                           // awaitTermination below.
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
               // Submitting stops once a part has failed or the download was cancelled.
               int current = this.status[0];
               if (current == FileUtils3.STATUS_ERROR || current == FileUtils3.STATUS_CANCELLED) {
                  break;
               }

               chunk++;
            }

            // This waits for shutdown by the last part, a shutdownNow, or 30 minutes.
            pool.awaitTermination(30L, TimeUnit.MINUTES);
            raf.close();
         } else {
            long size = this.target.size();
            InputStream stream;
            // A target with bytes but modification time 0 is a partial left by an earlier cancel,
            // and the request resumes at its length. For example, 3,000,000 of 10,000,000 bytes
            // present asks for offset 3,000,000 and length 7,000,000.
            if (size > 0L && this.target.lastModified() == 0L) {
               stream = this.source.openRange(size, this.totalBytes - size);
            } else {
               stream = this.source.openRange(0L, -1L);
            }

            // An empty source returns here before any file is written. The finally block still
            // closes the source.
            if (this.totalBytes == 0L) {
               return 0;
            }

            if (stream != null) {
               RandomAccessFile file;
               // a partial target with no modification time is resumed
               if (size > 0L && this.target.lastModified() == 0L) {
                  // The partial target becomes tempFile, and the pointer is placed after the
                  // existing bytes so new data appends.
                  this.target.renameTo(this.tempFile);
                  file = new RandomAccessFile(this.tempFile, "rw");
                  file.skipBytes((int)size);
               } else {
                  file = new RandomAccessFile(this.tempFile, "rw");
               }

               this.activity.runOnUiThread(new FileUtils3_RangeDownloadTask_StreamRunnable(this, stream, file));
               byte[] buffer = new byte[131072];
               long lastPublish = 0L;

               // The loop ends on cancellation, end of stream, or when size reaches totalBytes.
               // size counts resumed bytes too, so progress starts from the partial length.
               while(this.status[0] != FileUtils3.STATUS_CANCELLED && size < this.totalBytes) {
                  int read = stream.read(buffer);
                  if (read <= 0) {
                     break;
                  }

                  size += (long)read;
                  if (SystemClock.uptimeMillis() - lastPublish > 100L) {
                     this.publishProgress(new Long[]{size});
                     lastPublish = SystemClock.uptimeMillis();
                  }

                  file.write(buffer, 0, read);
               }

               file.close();
               // Unless cancelled, a finished loop counts as done. A failed write-back below can
               // still turn it into an error.
               if (this.status[0] != FileUtils3.STATUS_CANCELLED) {
                  this.status[0] = FileUtils3.STATUS_DONE;
               }

               if (!this.source.write(stream)) {
                  if (this.status[0] != FileUtils3.STATUS_CANCELLED) {
                     this.status[0] = FileUtils3.STATUS_ERROR;
                  }
               }
            } else if (this.status[0] != FileUtils3.STATUS_CANCELLED) {
               if ((this.source.getSize2() & StorageUris.FLAG_NOT_FOUND) != 0) {
                  this.status[0] = FileUtils3.STATUS_NOT_FOUND;
                  return FileUtils3.STATUS_NOT_FOUND;
               }

               this.status[0] = FileUtils3.STATUS_ERROR;
            }
         }
      } catch (Exception e) {
         if (this.status[0] != FileUtils3.STATUS_CANCELLED) {
            this.status[0] = FileUtils3.STATUS_ERROR;
         }
      } finally {
         // The source is closed on every path, including the early returns above.
         this.source.close();
      }

      int result = this.status[0];
      if (result == FileUtils3.STATUS_ERROR) {
         this.tempFile.delete();
         return FileUtils3.STATUS_ERROR;
      } else if (result == FileUtils3.STATUS_CANCELLED) {
         // A cancel that arrives after every byte was written still keeps the complete file, with
         // the source's modification time.
         if (this.totalBytes == this.tempFile.length()) {
            if (this.target.exists()) {
               this.target.delete();
            }

            this.tempFile.renameTo(this.target);
            this.target.setLastModified(Math.max(0L, this.source.getModified()));
         } else if (this.chunkCount == 1 && this.tempFile.length() > 0L) {
            // keep the partial file so the download can be resumed
            this.tempFile.renameTo(this.target);
            // Modification time 0 is the marker that the resume check in downloadEntry looks for.
            this.target.setLastModified(0L);
         } else {
            this.tempFile.delete();
         }

         this.cancel(true);
         ProgressDialogs.dismissAll();
         return FileUtils3.STATUS_CANCELLED;
      } else {
         if (result == FileUtils3.STATUS_DONE) {
            // The target is replaced only after the whole transfer succeeded.
            if (this.target.exists()) {
               this.target.delete();
            }

            this.tempFile.renameTo(this.target);
            // The modification time is clamped to 0 because File.setLastModified rejects negative
            // values. A non-zero time also keeps the file from looking like a partial.
            this.target.setLastModified(Math.max(0L, this.source.getModified()));
            if (this.moveWhenDone) {
               FileUtils3.moveFilesTo(Collections.singletonList(this.target), parentFile, this.activity);
            }
         }

         return this.status[0];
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
               message = StringIds.downloading3;
            } else if (this.modeB) {
               message = StringIds.downloading4;
            } else if (this.modeC) {
               message = StringIds.downloading5;
            } else {
               message = StringIds.downloading2;
            }

            this.statusView.setText(message);
            // elapsed is at least 1 ms, so the speed division cannot be by zero. For example,
            // 4,000,000 bytes after 1000 ms shows 4,000,000 bytes/s.
            long elapsed = Math.max(1L, SystemClock.uptimeMillis() - this.startTime[0]);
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
   protected void onProgressUpdate(Object[] values) {
      this.showProgress((Long[])values);
   }
}
