/*
 * Runs the whole job as one Runnable: it sends a content source through
 * OneDriveUploader.uploadFile and saves the returned stream to outputFile, updating a
 * NumberProgressBar and a status dialog on the UI thread. The first five bytes of the result are
 * compared with magic. A match means file data, which is written out and size-checked; a mismatch
 * means an error document, whose text picks the message shown by FileErrorTask. One-element arrays
 * shared with the caller carry state: startTimes[0] holds the phase start, progressLabels[0] the
 * step label, and state[0] cancellation or completion. Every failure path deletes outputFile,
 * shuts down executor and posts an error task.
 */
package my.download;

import my.dorvitra.FileUtils3;
import android.app.Activity;
import android.os.SystemClock;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.ScheduledExecutorService;

import my.dorvitra.cloud.FileType;
import my.dorvitra.cloud.OneDriveUploader;
import com.daimajia.numberprogressbar.NumberProgressBar;
import my.dorvitra.BrowserUtils;

import content.ContentSource;

public class DownloadTask implements Runnable {
    final Activity activity;
    final long[] startTimes;
    final ContentSource source;
    final File outputFile;
    final ScheduledExecutorService executor;
    final TextView titleView;
    final Button closeButton;
    final TextView messageView;
    final Runnable onClose;
    final long totalLength;
    final NumberProgressBar progressBar;
    final String fileName;
    final String[] progressLabels;
    /**
     * state[0] is compared with FileUtils3.STATUS_CANCELLED to abort, and set to 1 once the file
     * is saved and its size verified.
     */
    final int[] state;
    /**
     * Expected first bytes of a valid result; Arrays.equals against a five-byte buffer can only
     * match if this array is exactly five bytes long.
     */
    final byte[] magic;
    final Runnable onSuccess;

    /**
     * Runs on the UI thread before the output phase. A size of zero or less falls back to
     * Integer.MAX_VALUE, and a known size is cast to int.
     */
    private static void resetProgress(NumberProgressBar bar, ContentSource heavyLoadResult) {
        bar.setProgress(0);
        int max;
        if (heavyLoadResult.getSize() > 0) {
            max = (int) heavyLoadResult.getSize();
        } else max = Integer.MAX_VALUE;
        bar.setMax(max);
    }
    /**
     * Posted from run()'s finally block, so the keep-screen-on flag is cleared on every outcome.
     */
    private static void clearKeepScreenOn(Activity activity) {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    public DownloadTask(Activity activity, long[] startTimes, ContentSource source, File outputFile, ScheduledExecutorService executor, TextView titleView,
        Button closeButton, TextView messageView, Runnable onClose, long totalLength, NumberProgressBar progressBar, String fileName, String[] progressLabels,
        int[] state, byte[] magic, Runnable onSuccess) {
        this.activity = activity;
        this.startTimes = startTimes;
        this.source = source;
        this.outputFile = outputFile;
        this.executor = executor;
        this.titleView = titleView;
        this.closeButton = closeButton;
        this.messageView = messageView;
        this.onClose = onClose;
        this.totalLength = totalLength;
        this.progressBar = progressBar;
        this.fileName = fileName;
        this.progressLabels = progressLabels;
        this.state = state;
        this.magic = magic;
        this.onSuccess = onSuccess;
    }
    @Override
    public void run() {
        // set on an exception or when the written file has the wrong size
        boolean loadFailed = false;
        try {
            OneDriveUploader heavyLoadWorker = new OneDriveUploader(activity);
            // Marks the start of the first phase; onProgress resets it and moves the label to the
            // next step when uploadFile calls it.
            startTimes[0] = SystemClock.uptimeMillis();
            InputStream inputStream = source.getInputStream();
            // A null stream means the source has nothing to read: the partial output is removed
            // and the missing-file error is shown.
            if (inputStream == null) {
                outputFile.delete();
                executor.shutdownNow();
                activity.runOnUiThread(new FileMissingErrorTask(this));
            } else {
                // Wraps the input so reads are counted; loadedTask copies that count into
                // progressBar whenever the stream calls its listener.
                BrowserUtils.ProgressInputStream progressStream = new BrowserUtils.ProgressInputStream(activity, inputStream, (int) totalLength);
                Runnable loadedTask = new Runnable() {
                    public void run() {
                        progressBar.setProgress(progressStream.getBytesRead());
                    }
                };
                progressStream.setOnReadListener(loadedTask);

                Runnable onProgress = new Runnable() {
                    public void run() {
                        progressLabels[0] = "2/3";
                        startTimes[0] = SystemClock.uptimeMillis();
                    }
                };

                // The returned ContentSource holds the result stream and its size; later checks
                // treat a size of zero or less as unknown.
                ContentSource heavyLoadResult = heavyLoadWorker.uploadFile(progressStream, totalLength, FileType.fromName(fileName), activity, onProgress);
                // Checked again after the upload, so a cancelled task or closing activity stops
                // before any write; the result stream is closed and onClose runs.
                if (state[0] == FileUtils3.STATUS_CANCELLED || activity.isDestroyed() || activity.isFinishing()) {
                    heavyLoadResult.getInputStream().close();
                    onClose.run();
                    executor.shutdownNow();
                    return;
                }

                activity.runOnUiThread(()->resetProgress(progressBar, heavyLoadResult));

                // From here inputStream is the result stream, which the inner finally closes.
                inputStream = heavyLoadResult.getInputStream();

                try {
                    // Up to 5 bytes are read before the check, so only a stream shorter than 5 bytes is
                    // treated as an error response.
                    byte[] buffer = new byte[5];
                    int ret = org.apache.commons.compress.utils.IOUtils.readFully(inputStream, buffer);
                    progressLabels[0] = "3/3";

                    // On a match, the five bytes already read are written first and loadedSize
                    // starts at 5, so the bar counts them.
                    if (ret >= 5 && java.util.Arrays.equals(buffer, magic)) {
                        outputFile.getParentFile().mkdirs();
                        FileOutputStream fos = new FileOutputStream(outputFile);
                        try {
                        int[] loadedSize = {5};
                        fos.write(buffer);
                        buffer = new byte[8192];
                        Runnable onOutLoaded = new Runnable() {
                            public void run() {
                                progressBar.setProgress(loadedSize[0]);
                            }
                        };
                        // Each chunk posts onOutLoaded, which reads loadedSize[0] only when it
                        // runs, so the bar shows the latest total rather than every step.
                        while ((ret = inputStream.read(buffer)) > 0) {
                            fos.write(buffer, 0, ret);
                            loadedSize[0] += ret;
                            activity.runOnUiThread(onOutLoaded);
                        }
                        } finally {
                            fos.close();
                        }
                        // Cancellation is checked again after writing; a cancelled or closing run
                        // skips the size check and just closes.
                        if (state[0] != FileUtils3.STATUS_CANCELLED && !activity.isDestroyed() && !activity.isFinishing()) {
                            // Success requires the written length to equal the reported result
                            // size when that size is known, and state[0] = 1 marks completion.
                            if (heavyLoadResult.getSize() <= 0 || outputFile.length() == heavyLoadResult.getSize()) {
                                state[0] = 1;
                                if (onSuccess != null) {
                                    onSuccess.run();
                                }
                                executor.shutdownNow();
                                onClose.run();
                            } else {
                                // Example: a result size of 1000 with a file length of 998 is a
                                // mismatch, so the failure path below deletes the file and shows
                                // the error.
                                loadFailed = true;
                            }
                        } else {
                            onClose.run();
                            executor.shutdownNow();
                        }
                    } else {
                        // the response is an error document instead of the file
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // ret may be under 5 for a short stream, or 5 with the wrong bytes; either
                        // way, the bytes read so far are kept in front of the rest of the text.
                        baos.write(buffer, 0, ret);
                        org.apache.commons.compress.utils.IOUtils.copy(inputStream, baos, 8192);
                        executor.shutdownNow();
                        // Decoded with the platform default charset. The key tests use indexOf >
                        // 0, so a key that starts at position 0 does not count as a match.
                        String msg = new String(baos.toByteArray());
                        String errorMessage;
                        if (msg.indexOf("\"fileEncrypted\"") > 0) {
                            errorMessage = activity.getString(StringIds.pdferror);
                        } else if (msg.indexOf("\"InputFormatNotSupported\"") > 0) {
                            errorMessage = activity.getString(StringIds.decompress_err).replace("{0}", fileName);
                        } else {
                            errorMessage = activity.getString(StringIds.cannotload);
                        }
                        outputFile.delete();
                        activity.runOnUiThread(new FileErrorTask(this, errorMessage));
                    }
                } finally {
                    inputStream.close();
                }
            }
        } catch (Throwable e) {
            loadFailed = true;
        } finally {
            activity.runOnUiThread(() -> clearKeepScreenOn(activity));
        }
        // Placed after the finally so this failure path also covers the size mismatch, which sets
        // loadFailed without throwing.
        if (loadFailed) {
            outputFile.delete();
            executor.shutdownNow();
            activity.runOnUiThread(new LoadErrorTask(this));
        }
    }
}
