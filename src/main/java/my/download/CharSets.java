/*
 * Holds the static helpers behind a file browser's item actions: long-press menus that dispatch to
 * delete, rename, move or copy, shortcut, sync, owner and structure views, and confirmation
 * dialogs that summarize a selection before handing it to a task dialog. Two long-running text
 * jobs stream a source file line by line through a StringBuilder, cut it at BreakIterator sentence
 * boundaries and write UTF-8 output. One regroups sentences onto lines of their own; the other
 * splits a file into numbered parts through a temporary UTF-8 copy. Shortcuts live in
 * MainActivity.favorites as newline-separated "name<TAB>path" entries that several methods
 * rewrite. The static initializer builds the shared character sets and the single spaceBuffer used
 * by normalizeSpaces.
 */
package my.download;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;
import app.storage.SafFile;
import app.storage.StorageFile;
import app.storage.StorageUris;
import app.storage.SafFile2;
import app.storage.UsbStorage;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

import com.daimajia.numberprogressbar.NumberProgressBar;
import my.onedrive.FtpRemoteFile;

public abstract class CharSets {
    public static final TreeSet fullWidthPunctuation = new TreeSet<>();
    static final TreeSet halfWidthEndMarks = new TreeSet<>();
    /**
     * Characters that, when they end a trimmed source line, force a newline before the next line's
     * text. They also let a sentence boundary absorb one following character in both sentence
     * writers.
     */
    private static final TreeSet lineBreakChars = new TreeSet<>();
    public static final TreeSet skipCharsPrimary = new TreeSet<>();
    public static final TreeSet skipCharsSecondary = new TreeSet<>();
    /**
     * Maps an opening quote character to its closing partner. It is filled in the static
     * initializer from the two parallel char arrays below and looked up with the first character
     * of the pending buffer to start quote tracking.
     */
    static final TreeMap quotePairs = new TreeMap<>();
    /**
     * Every closing character registered in quotePairs. A sentence whose last visible character is
     * in this set is treated as ending a quote.
     */
    static final TreeSet quoteClosers = new TreeSet<>();
    /**
     * Parallel with quoteCloserChars: entry i of each array forms one pair. The static initializer
     * indexes the closer array by the opener array's length, so a shorter closer array would fail
     * class initialization.
     */
    private static final char[] quoteOpenerChars = {};
    private static final char[] quoteCloserChars = {};
    /**
     * Single reusable buffer for normalizeSpaces. Every call clears and refills it, so calls must
     * not overlap across threads.
     */
    static StringBuilder spaceBuffer;

    /**
     * Offers a dialog that rewrites a text file with its sentences regrouped into a sibling named
     * by appendToBaseName with the reorganize2 label and no suffix. An empty source only raises a
     * toast. The work runs in the TrimWorker handed to the dialog, which returns the written File,
     * or null on stop or failure.
     */
    static void reorganizeSentences(MainActivity activity, File source, StorageFile folder) {
        // For a FLAG_U32 folder the size comes from the matching SafFile2 entry, and a missing
        // entry skips the check. Elsewhere only an existing zero-length file stops here, so a
        // missing file still goes on to the dialog.
        if (folder != null && folder.type() == StorageUris.FLAG_U32) {
            SafFile2 existing = ((SafFile2) folder).findEntry(false, source.getName());
            if (existing != null && existing.size() == 0L) {
                Toast.makeText(activity, StringIds.notext, Toast.LENGTH_SHORT).show();
                return;
            }
        } else if (source.exists() && source.length() == 0L) {
            Toast.makeText(activity, StringIds.notext, Toast.LENGTH_SHORT).show();
            return;
        }
        // Example: with a label text L, "notes.txt" becomes "notes-L.txt".
        String targetName = appendToBaseName(source.getName(), activity.getString(StringIds.reorganize2), "");
        // In multi-window mode the origin and destination names are left out and only the
        // description is shown.
        String message = activity.isInMultiWindowMode() ? activity.getString(StringIds.reorganize_file_desc)
                : activity.getString(StringIds.reorganize_file_desc) + "\n\n" + activity.getString(StringIds.origin) + " "
                + source.getName() + "\n" + activity.getString(StringIds.dest) + " " + targetName;
        TrimDialog trimDialog = new TrimDialog(activity, activity.getString(StringIds.sentence), AppUtils.toStyledText(message));
        trimDialog.setWorker(new TrimDialog.TrimWorker() {
            // Set by stop() and polled once per source line in execute, so a stop takes effect at
            // the next line read.
            boolean stopped;

            private void showCreateError(TrimDialog dialog, MainActivity mainActivity) {
                dialog.releaseAndDismiss();
                new MessageDialog(mainActivity, mainActivity.getString(StringIds.err), mainActivity.getString(StringIds.editguide3), false, false).showDialog();
            }

            @Override
            public File execute(NumberProgressBar progressBar, TextView statusView) {
                // Every UI change goes through runOnUiThread. The bar is reset to 0 of 100 before
                // any file is touched.
                try {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            statusView.setText(activity.getString(StringIds.pause));
                            progressBar.setProgress(0);
                            progressBar.setMax(100);
                        }
                    });
                    TextDocument document;
                    int totalSize;
                    SafFile2 outputUsbFile;
                    OutputStream stream;
                    File outputFile;
                    SafFile2 sourceUsbFile;
                    // There are three output routes. A FLAG_U32 folder reads and writes through
                    // SafFile2 entries and returns their cache file. A SAF folder writes through
                    // SafFile. A null folder writes a plain File beside the source. Only the first
                    // route leaves sourceUsbFile and outputUsbFile non-null, and that later
                    // decides deletion, flushing and media scanning.
                    if (folder != null) {
                        if (folder.type() == StorageUris.FLAG_U32) {
                            SafFile2 usbFolder = (SafFile2) folder;
                            sourceUsbFile = usbFolder.findEntry(false, source.getName());
                            document = new TextDocument(sourceUsbFile);
                            // size2() is clamped to Integer.MAX_VALUE, so the int cast cannot wrap
                            // a size above 2147483647 into a negative total.
                            totalSize = (int) Math.min(Integer.MAX_VALUE, document.size2());
                            // An earlier output with the target name is deleted before a child of
                            // that name is created.
                            SafFile2 oldTarget = usbFolder.findEntry(false, targetName);
                            if (oldTarget != null) {
                                oldTarget.delete();
                            }
                            outputUsbFile = usbFolder.createChild(false, targetName);
                            // A null child means creation failed. The dialog is released, an error
                            // is shown on the UI thread, and execute returns null without writing
                            // anything.
                            if (outputUsbFile == null) {
                                MainActivity mainActivity = activity;
                                mainActivity.runOnUiThread(() -> showCreateError(trimDialog, mainActivity));
                                return null;
                            }
                            // Output goes through a 262144-byte buffer, the size every writer in
                            // this file uses.
                            stream = new BufferedOutputStream(outputUsbFile.openOutputStream3(), 262144);
                            outputFile = outputUsbFile.getCacheFile(activity);
                        } else {
                            document = new TextDocument(source);
                            totalSize = (int) Math.min(Integer.MAX_VALUE, document.size2());
                            SafFile safTarget = ((SafFile) folder).child(targetName);
                            if (safTarget.exists()) {
                                safTarget.delete();
                            }
                            stream = new BufferedOutputStream(safTarget.openOutputStream2(), 262144);
                            outputFile = new File(safTarget.getAbsolutePath());
                            outputUsbFile = null;
                            sourceUsbFile = null;
                        }
                    } else {
                        document = new TextDocument(source);
                        // Plain files take the progress total straight from File.length() rather
                        // than from the document.
                        totalSize = (int) Math.min(Integer.MAX_VALUE, source.length());
                        outputFile = new File(source.getParentFile(), targetName);
                        stream = new BufferedOutputStream(new FileOutputStream(outputFile), 262144);
                        sourceUsbFile = null;
                        outputUsbFile = null;
                    }
                    document.select(null);
                    document.init();
                    // lastUpdate throttles progress posts to at most one per 100 ms of wall-clock
                    // time.
                    long lastUpdate = System.currentTimeMillis();
                    if (totalSize > 0) {
                        stream.write(new byte[]{});
                    }
                    ProgressUpdater progressUpdater = new ProgressUpdater();
                    progressUpdater.progressBar = progressBar;
                    progressUpdater.totalCount = totalSize;
                    BreakIterator sentenceInstance = BreakIterator.getSentenceInstance(AppUtils.getAppLocale());
                    StringBuilder builder = new StringBuilder();
                    // previousLine is the last normalized line, and blankLines counts the current
                    // run of empty lines. lineBreaks counts the newlines that end what was last
                    // written. quoteDepth and closingQuote track an open quote, and lastChar is
                    // the character before the previous boundary. first stays 1 until the first
                    // sentence is written, and written counts output bytes for progress.
                    String previousLine = null;
                    int blankLines = 0;
                    int lineBreaks = 0;
                    int quoteDepth = 0;
                    char closingQuote = '\0';
                    char lastChar = '\0';
                    int first = 1;
                    int written = 0;
                    while (true) {
                        String line = document.readLine();
                        if (line == null) {
                            break;
                        }
                        // On stop the output is flushed and closed and the document is closed.
                        // Only a SafFile2 output is deleted, so a SAF or plain output keeps the
                        // sentences written so far.
                        if (stopped) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    statusView.setText(activity.getString(StringIds.closefile));
                                }
                            });
                            stream.flush();
                            stream.close();
                            document.close();
                            if (outputUsbFile != null) {
                                outputUsbFile.delete();
                            }
                            return null;
                        }
                        String normalized = CharSets.normalizeSpaces(line);
                        // Within a run of empty lines at most two newlines reach the buffer:
                        // blankLines values 0 and 1 append one, values 2 and above append nothing.
                        if (normalized.length() == 0) {
                            if (blankLines < 2) {
                                builder.append('\n');
                            }
                            blankLines++;
                        } else {
                            // For a non-empty line, if the previous line, trimmed, ended with a
                            // lineBreakChars character, a newline goes in first and blankLines
                            // becomes 1. A single following empty line then adds just one more
                            // newline.
                            if (previousLine != null) {
                                String trimmed = previousLine.trim();
                                if (trimmed.length() > 0) {
                                    char lastOfLine = trimmed.charAt(trimmed.length() - 1);
                                    if (lineBreakChars.contains(lastOfLine)) {
                                        builder.append('\n');
                                        blankLines = 1;
                                    } else {
                                        blankLines = 0;
                                    }
                                } else {
                                    blankLines = 0;
                                }
                            } else {
                                blankLines = 0;
                            }
                            builder.append(normalized);
                            // Unless textFlags bit 0x400 is set, consecutive lines are joined by
                            // one space. With the bit set they run together with no separator.
                            if ((MainActivity.textFlags & 0x400) == 0) {
                                builder.append(' ');
                            }
                        }
                        // Drains every complete sentence from the front of the buffer. The
                        // iterator is handed the whole buffer again on each pass because the front
                        // was just deleted.
                        while (true) {
                            sentenceInstance.setText(builder.toString());
                            int next = sentenceInstance.next();
                            // A boundary at the buffer end means the last sentence may still
                            // continue on the next line, so it stays buffered. Example: buffer
                            // "One. Two " gives boundary 5, and "One. " is written. The rest, "Two
                            // ", has boundary 4, equal to its length, so it waits.
                            if (next <= 0 || next == builder.length()) {
                                break;
                            }
                            // Unless sentenceFlags bit 0x80000 is set, a lineBreakChars character
                            // right at the boundary joins this sentence, but only if at least one
                            // more character follows it.
                            if ((MainActivity.sentenceFlags & 0x80000) == 0) {
                                int afterNext = next + 1;
                                if (afterNext < builder.length() && lineBreakChars.contains(builder.charAt(next))) {
                                    next = afterNext;
                                }
                            }
                            char firstChar = builder.charAt(0);
                            // lastVisible skips trailing spaces, newlines and control characters.
                            // beforeBreak is the raw character just before the boundary and
                            // becomes lastChar for the next sentence.
                            char lastVisible = CharSets.prevNonSpaceChar(builder, next);
                            char beforeBreak = CharSets.prevChar(builder, next);
                            TreeSet closers = quoteClosers;
                            // A sentence not ending in a closer opens a quote when the buffer
                            // starts with a known opener and the sentence does not end in a
                            // newline, which sets quoteDepth to 1. Inside an open quote with
                            // textFlags bit 0x800 set, each such sentence raises the depth
                            // instead.
                            if (!closers.contains(lastVisible)) {
                                Character closer = (Character) quotePairs.get(firstChar);
                                if (closer != null && builder.charAt(next - 1) != '\n') {
                                    closingQuote = closer;
                                    quoteDepth = 1;
                                } else if (quoteDepth > 0 && (MainActivity.textFlags & 0x800) != 0) {
                                    quoteDepth++;
                                }
                            } else if (quoteDepth > 0) {
                                if (closingQuote == lastVisible) {
                                    if (next > 1 && closers.contains(builder.charAt(next - 2))) {
                                        next--;
                                    }
                                    quoteDepth = (MainActivity.textFlags & 0x800) != 0 ? 51 : 0;
                                    closingQuote = '\0';
                                } else if (quoteDepth > 0) {
                                    quoteDepth++;
                                }
                            }
                            String sentence = builder.substring(0, next);
                            // With sentenceFlags bit 0x1000, the first sentence and any sentence
                            // that follows exactly one newline is indented to two spaces. "Hi."
                            // becomes "  Hi.", " Hi." becomes "  Hi.", and two or more leading
                            // spaces are left alone.
                            if ((MainActivity.sentenceFlags & 0x1000) != 0 && (lineBreaks == 1 || first != 0)) {
                                if (sentence.charAt(0) != ' ') {
                                    sentence = "  " + sentence;
                                } else if (sentence.length() > 1 && sentence.charAt(1) != ' ') {
                                    sentence = " " + sentence;
                                }
                            }
                            byte[] bytes = sentence.getBytes(StandardCharsets.UTF_8);
                            // The sentence leaves the buffer before it is written, so the next
                            // pass of the iterator starts at the following text.
                            builder.delete(0, next);
                            // The first sentence is written as is. lineBreaks becomes 2 when it is
                            // a lone newline or ends with one, which suppresses the separator the
                            // next sentence would otherwise get.
                            if (first != 0) {
                                stream.write(bytes, 0, bytes.length);
                                written += bytes.length;
                                if (sentence.equals("\n") || CharSets.endsWithNewline(sentence)) {
                                    first = 0;
                                    lineBreaks = 2;
                                } else {
                                    first = 0;
                                    lineBreaks = 0;
                                }
                            } else if (lineBreaks < 2) {
                                if (sentence.charAt(0) != '\n' && quoteDepth < 2
                                        && ((MainActivity.sentenceFlags & 0x80000) == 0 || lastChar == '\n')) {
                                    stream.write(10);
                                    lineBreaks++;
                                    written++;
                                }
                                stream.write(bytes, 0, bytes.length);
                                lineBreaks = sentence.equals("\n") ? lineBreaks + 1 : CharSets.endsWithNewline(sentence) ? 1 : 0;
                                written += bytes.length;
                            } else if (sentence.charAt(0) == '\n') {
                                if (bytes.length > 1) {
                                    stream.write(bytes, 1, bytes.length - 1);
                                    written += bytes.length - 1;
                                    if (!CharSets.endsWithNewline(sentence)) {
                                        lineBreaks = 0;
                                    } else {
                                        lineBreaks = 1;
                                    }
                                }
                            } else {
                                stream.write(bytes, 0, bytes.length);
                                written += bytes.length;
                                if (CharSets.endsWithNewline(sentence)) {
                                    lineBreaks = 1;
                                } else {
                                    lineBreaks = 0;
                                }
                            }
                            // The 51 set on closing a quote lasts for exactly one written sentence
                            // and then resets to 0. A depth that climbs to 50 drops back to 1, so
                            // counting inside long quotes stays within 1 to 50.
                            if (quoteDepth > 50) {
                                quoteDepth = 0;
                            } else if (quoteDepth == 50) {
                                quoteDepth = 1;
                            }
                            long now = System.currentTimeMillis();
                            if (now - lastUpdate > 100L) {
                                progressUpdater.doneCount = written;
                                activity.runOnUiThread(progressUpdater);
                                lastUpdate = now;
                            }
                            lastChar = beforeBreak;
                        }
                        previousLine = normalized;
                    }
                    // Text left after the last line never reached a closing boundary. It is
                    // written as is, with no separator or indent.
                    if (builder.length() > 0) {
                        byte[] bytes = builder.toString().getBytes(StandardCharsets.UTF_8);
                        stream.write(bytes, 0, bytes.length);
                        progressUpdater.doneCount = written + bytes.length;
                        activity.runOnUiThread(progressUpdater);
                    }
                    stream.flush();
                    stream.close();
                    document.close();
                    // A SafFile2 output is flushed to its device. Any other output is passed to
                    // StorageHelper2.scanFiles by path.
                    if (outputUsbFile != null) {
                        outputUsbFile.flush();
                    } else {
                        StorageHelper2.scanFiles(activity, outputFile.getAbsolutePath());
                    }
                    // With textFlags bit 0x1000 set, the source is deleted after a successful
                    // write, through its SafFile2 entry when there is one.
                    if ((MainActivity.textFlags & 0x1000) != 0) {
                        if (sourceUsbFile != null) {
                            sourceUsbFile.delete();
                        } else {
                            source.delete();
                        }
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            statusView.setText(activity.getString(StringIds.openfile));
                            progressBar.setProgress(100);
                        }
                    });
                    // For the FLAG_U32 route this is the cache File from getCacheFile, not the
                    // device entry.
                    return outputFile;
                } catch (Exception e) {
                    // Any exception ends the job with the closefile status and a null result.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            statusView.setText(activity.getString(StringIds.closefile));
                        }
                    });
                    return null;
                }
            }

            @Override
            public void stop() {
                this.stopped = true;
            }
        });
        trimDialog.showDialog();
    }

    /**
     * Opens a waiting dialog whose OwnerInfoShowListener receives the storage file and the
     * activity.
     */
    static void showOwner(Activity activity, StorageFile storageFile) {
        AppUtils.showWaitingDialog(activity, new OwnerInfoShowListener(storageFile, activity));
    }

    /**
     * Offers a dialog that splits a text file into parts, named with two-digit suffixes 01, 02 and
     * so on. produceFile works in two phases: it first copies the source to a UTF-8 cache file. It
     * then copies that file line by line, opening the next part each time the byte count passes
     * the next multiple of the part size.
     */
    static void divideFile(MainActivity activity, File source, StorageFile folder, int parts) {
        if (folder != null && folder.type() == StorageUris.FLAG_U32) {
            SafFile2 existing = ((SafFile2) folder).findEntry(false, source.getName());
            if (existing != null && existing.size() == 0L) {
                Toast.makeText(activity, StringIds.notext, Toast.LENGTH_SHORT).show();
                return;
            }
        } else if (source.exists() && source.length() == 0L) {
            Toast.makeText(activity, StringIds.notext, Toast.LENGTH_SHORT).show();
            return;
        }
        File parentFile = source.getParentFile();
        // The first part ends in "01". Later parts are named in the splitting loop with the same
        // label.
        String targetName = appendToBaseName(source.getName(), activity.getString(StringIds.divide), "01");
        String message;
        if (activity.isInMultiWindowMode()) {
            message = activity.getString(StringIds.divide_file_desc);
        } else {
            message = activity.getString(StringIds.divide_file_desc) + "\n\n" + activity.getString(StringIds.origin) + " "
                    + source.getName() + "\n" + activity.getString(StringIds.dest) + " ";
            if (parts == 2) {
                // Names are spelled out only for 2, 5 and 10 parts. Any other count shows just the
                // first name.
                message = message + targetName + ",~02.txt";
            } else if (parts == 5) {
                message = message + targetName + ",~02.txt,...,~05.txt";
            } else if (parts == 10) {
                message = message + targetName + ",~02.txt,...,~10.txt";
            }
        }
        FileTaskDialog fileTaskDialog = new FileTaskDialog(activity, activity.getString(StringIds.divide_file), AppUtils.toStyledText(message));
        fileTaskDialog.setProcessor(new ExportTask() {
            // Polled only in the second, splitting loop, so a stop during the initial copy takes
            // effect once splitting starts.
            boolean stopped;

            private void showCreateError(FileTaskDialog dialog, MainActivity mainActivity) {
                dialog.close();
                new MessageDialog(mainActivity, mainActivity.getString(StringIds.err), mainActivity.getString(StringIds.editguide3), false, false).showDialog();
            }

            private void showPartError(FileTaskDialog dialog, MainActivity mainActivity) {
                dialog.close();
                new MessageDialog(mainActivity, mainActivity.getString(StringIds.err), mainActivity.getString(StringIds.editguide3), false, false).showDialog();
            }

            @Override
            public File produceFile(NumberProgressBar progressBar, TextView statusView, CheckBox deleteBox) {
                try {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            statusView.setText(activity.getString(StringIds.pause));
                            // The delete-source checkbox stays disabled while the job runs and is
                            // re-enabled on stop, on success and on an exception.
                            deleteBox.setEnabled(false);
                            progressBar.setProgress(0);
                            progressBar.setMax(100);
                        }
                    });
                    long lastUpdate = System.currentTimeMillis();
                    SafFile2 sourceUsbFile;
                    TextDocument document;
                    int totalSize;
                    OutputStream stream;
                    SafFile2 outputUsbFile;
                    File outputFile;
                    if (folder != null) {
                        if (folder.type() == StorageUris.FLAG_U32) {
                            SafFile2 usbFolder = (SafFile2) folder;
                            sourceUsbFile = usbFolder.findEntry(false, source.getName());
                            document = new TextDocument(sourceUsbFile);
                            totalSize = (int) Math.min(Integer.MAX_VALUE, document.size2());
                            SafFile2 oldTarget = usbFolder.findEntry(false, targetName);
                            if (oldTarget != null) {
                                oldTarget.delete();
                            }
                            outputUsbFile = usbFolder.createChild(false, targetName);
                            if (outputUsbFile == null) {
                                MainActivity mainActivity = activity;
                                mainActivity.runOnUiThread(() -> showCreateError(fileTaskDialog, mainActivity));
                                return null;
                            }
                            stream = new BufferedOutputStream(outputUsbFile.openOutputStream3(), 262144);
                            outputFile = outputUsbFile.getCacheFile(activity);
                        } else {
                            document = new TextDocument(source);
                            totalSize = (int) Math.min(Integer.MAX_VALUE, document.size2());
                            SafFile safTarget = ((SafFile) folder).child(targetName);
                            if (safTarget.exists()) {
                                safTarget.delete();
                            }
                            stream = new BufferedOutputStream(safTarget.openOutputStream2(), 262144);
                            outputFile = new File(safTarget.getAbsolutePath());
                            outputUsbFile = null;
                            sourceUsbFile = null;
                        }
                    } else {
                        document = new TextDocument(source);
                        totalSize = (int) Math.min(Integer.MAX_VALUE, source.length());
                        outputFile = new File(parentFile, targetName);
                        stream = new BufferedOutputStream(new FileOutputStream(outputFile), 262144);
                        outputUsbFile = null;
                        sourceUsbFile = null;
                    }
                    document.select(null);
                    document.init();
                    ProgressUpdater progressUpdater = new ProgressUpdater();
                    progressUpdater.progressBar = progressBar;
                    progressUpdater.totalCount = totalSize;
                    // The source is first copied as UTF-8 into a cache file, which is then split and
                    // deleted.
                    File tempFile = new File(activity.getCacheDir(), "." + SystemClock.uptimeMillis());
                    // The temp file sits in the app cache, named with a dot and the current uptime
                    // in milliseconds, and is deleted after splitting or on stop.
                    BufferedOutputStream tempStream = new BufferedOutputStream(new FileOutputStream(tempFile), 262144);
                    int firstLine = 1;
                    int copied = 0;
                    // Lines are rejoined with '\n' and no trailing newline. copied counts only
                    // line bytes, not separators, against a total taken from the source size, so
                    // progress in this phase is approximate.
                    while (true) {
                        String line = document.readLine();
                        if (line == null) {
                            break;
                        }
                        byte[] bytes = line.getBytes(StandardCharsets.UTF_8);
                        if (firstLine != 0) {
                            tempStream.write(bytes, 0, bytes.length);
                            firstLine = 0;
                        } else {
                            tempStream.write(10);
                            tempStream.write(bytes, 0, bytes.length);
                        }
                        copied += bytes.length;
                        long now = System.currentTimeMillis();
                        if (now - lastUpdate > 100L) {
                            progressUpdater.doneCount = copied;
                            activity.runOnUiThread(progressUpdater);
                            lastUpdate = now;
                        }
                    }
                    tempStream.flush();
                    tempStream.close();
                    // The part size is the temp copy's byte count divided evenly. Example: 1000
                    // bytes in 5 parts gives 200, so cuts come after the lines that reach 200,
                    // 400, 600 and 800 bytes. A parts value of 0 throws ArithmeticException, which
                    // the catch turns into a null result.
                    int tempSize = (int) Math.min(Integer.MAX_VALUE, tempFile.length());
                    int partSize = Math.min(Integer.MAX_VALUE, tempSize / parts);
                    TextDocument tempDocument = new TextDocument(tempFile);
                    // The copy was written in UTF-8, and that charset name is passed to select.
                    tempDocument.select("UTF-8");
                    tempDocument.init();
                    // Progress restarts from zero against the temp size for the splitting phase.
                    progressUpdater.totalCount = tempSize;
                    progressUpdater.doneCount = 0;
                    activity.runOnUiThread(progressUpdater);
                    int partEnd = partSize;
                    int written = 0;
                    int partIndex = 1;
                    firstLine = 1;
                    while (true) {
                        String line = tempDocument.readLine();
                        if (line == null) {
                            break;
                        }
                        // On stop the current part is closed, the temp copy removed and, on the
                        // FLAG_U32 route, the current part deleted. Parts finished earlier stay.
                        if (stopped) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    statusView.setText(activity.getString(StringIds.closefile));
                                    deleteBox.setEnabled(true);
                                }
                            });
                            stream.flush();
                            stream.close();
                            tempDocument.close();
                            tempFile.delete();
                            if (outputUsbFile != null) {
                                outputUsbFile.delete();
                            }
                            return null;
                        }
                        // The first line of each part is written without a leading newline. Later
                        // lines get '\n' first, and written counts that byte too.
                        byte[] bytes = line.getBytes(StandardCharsets.UTF_8);
                        if (firstLine != 0) {
                            stream.write(new byte[]{});
                            stream.write(bytes, 0, bytes.length);
                            written += bytes.length;
                            firstLine = 0;
                        } else {
                            stream.write(10);
                            stream.write(bytes, 0, bytes.length);
                            written += bytes.length + 1;
                        }
                        long now = System.currentTimeMillis();
                        if (now - lastUpdate > 100L) {
                            progressUpdater.doneCount = written;
                            activity.runOnUiThread(progressUpdater);
                            lastUpdate = now;
                        }
                        // Stops once written equals the temp size. Otherwise the loop ends when
                        // readLine returns null.
                        if (tempSize == written) {
                            break;
                        }
                        // A part is cut only at a line end, so it overshoots its boundary by up to
                        // one line. The '\n' between the two lines is not written to either part.
                        // The partIndex < parts test leaves the last part open for all remaining
                        // lines, so no more than parts files are made.
                        if (written >= partEnd && partIndex < parts) {
                            stream.flush();
                            stream.close();
                            if (outputUsbFile != null) {
                                outputUsbFile.flush();
                            } else {
                                StorageHelper2.scanFiles(activity, outputFile.getAbsolutePath());
                            }
                            // The boundary advances from its previous value, not from the actual
                            // cut. Example: with partSize 200 and the first cut at 230 bytes, the
                            // second part closes at 400.
                            partEnd += partSize;
                            partIndex++;
                            // Two-digit suffix: index 3 gives "03", index 10 gives "10".
                            String partName = CharSets.appendToBaseName(source.getName(), activity.getString(StringIds.divide),
                                    partIndex > 9 ? String.valueOf(partIndex) : "0" + partIndex);
                            if (folder != null) {
                                if (folder.type() == StorageUris.FLAG_U32) {
                                    SafFile2 usbFolder = (SafFile2) folder;
                                    SafFile2 oldPart = usbFolder.findEntry(false, partName);
                                    if (oldPart != null) {
                                        oldPart.delete();
                                    }
                                    outputUsbFile = usbFolder.createChild(false, partName);
                                    if (outputUsbFile == null) {
                                        MainActivity mainActivity = activity;
                                        mainActivity.runOnUiThread(() -> showPartError(fileTaskDialog, mainActivity));
                                        return null;
                                    }
                                    stream = new BufferedOutputStream(outputUsbFile.openOutputStream3(), 262144);
                                } else {
                                    SafFile safPart = ((SafFile) folder).child(partName);
                                    if (safPart.exists()) {
                                        safPart.delete();
                                    }
                                    stream = new BufferedOutputStream(safPart.openOutputStream2(), 262144);
                                }
                            } else {
                                // Only the plain-file route points outputFile at each new part.
                                outputFile = new File(parentFile, partName);
                                stream = new BufferedOutputStream(new FileOutputStream(outputFile), 262144);
                            }
                            firstLine = 1;
                        }
                    }
                    stream.flush();
                    stream.close();
                    tempDocument.close();
                    tempFile.delete();
                    if (outputUsbFile != null) {
                        outputUsbFile.flush();
                    } else {
                        StorageHelper2.scanFiles(activity, outputFile.getAbsolutePath());
                    }
                    // The checkbox is read only after every part is written, and a checked box
                    // deletes the source through its SafFile2 entry when there is one.
                    if (deleteBox.isChecked()) {
                        if (sourceUsbFile != null) {
                            sourceUsbFile.delete();
                        } else {
                            source.delete();
                        }
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            statusView.setText(activity.getString(StringIds.openfile));
                            deleteBox.setEnabled(true);
                            progressBar.setProgress(100);
                        }
                    });
                    // The returned File is the last part on the plain route. On the FLAG_U32 and
                    // SAF routes it is the File set before splitting began.
                    return outputFile;
                } catch (Exception e) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            statusView.setText(activity.getString(StringIds.closefile));
                            deleteBox.setEnabled(true);
                        }
                    });
                    return null;
                }
            }

            @Override
            public void stop() {
                this.stopped = true;
            }
        });
        fileTaskDialog.applySize();
    }

    static void syncServer(Activity activity, StorageFile storageFile, File file) {
        // Shows a SyncTask dialog for the file and its storage entry. The activity is passed both
        // as context and as a separate argument.
        new SyncTask(activity, activity.getString(StringIds.syncserver), activity.getString(StringIds.syncserver_desc), file, storageFile, activity).showDialog();
    }

    /**
     * Copies size and modification time from storageFile onto the first entry, listed by
     * ArchiveLoader.listFiles for file, whose name equals name. The match is cast to
     * FtpRemoteFile, so a match of any other type throws ClassCastException. No match, or an empty
     * list, leaves everything unchanged.
     */
    static void updateRemoteEntry(StorageFile storageFile, File file, String name, Activity activity) {
        List entries = ArchiveLoader.listFiles(file, activity);
        if (entries.isEmpty()) {
            return;
        }
        Iterator iterator = entries.iterator();
        while (iterator.hasNext()) {
            StorageFile entry = (StorageFile) iterator.next();
            if (entry.name().equals(name)) {
                FtpRemoteFile remoteFile = (FtpRemoteFile) entry;
                remoteFile.setSize(storageFile.size());
                remoteFile.setModified(storageFile.getModified());
                return;
            }
        }
    }

    static void showEditWarning(Activity activity) {
        // The negative button opens PrefActivity with the popup extra "dorvitra_textopt_arrange2",
        // but only when the dialog's dismissed field is true.
        new MessageDialog(activity, activity.getString(StringIds.warning), activity.getString(StringIds.edittext_warn), activity.getString(StringIds.ook), activity.getString(StringIds.settings)) {
            @Override
            public void onNegative() {
                if (dismissed) {
                    Intent intent = new Intent(activity, PrefActivity.class);
                    intent.putExtra("popup", "dorvitra_textopt_arrange2");
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    activity.startActivity(intent);
                }
            }
        }.showDialog();
    }

    static void requestFolderAccess(Activity activity, File file, MainActivity.FolderPickedListener folderPickedListener, int position, int mode) {
        // Wraps the listener in a FileCallback carrying the same file, position and mode, and lets
        // StorageHelper2.checkWritePermission decide when it runs.
        StorageHelper2.checkWritePermission(file, activity, mode, new FileCallback(folderPickedListener, activity, file, position, mode));
    }

    /**
     * Asks for a shortcut name, defaulting to the folder's name. The prompt shows
     * ArchiveLoader.getDisplayPath when that is not null, otherwise the absolute path.
     */
    static void addShortcut(MainActivity activity, File folder) {
        String displayPath = ArchiveLoader.getDisplayPath(activity, folder.getAbsolutePath());
        String shownPath = displayPath == null ? folder.getAbsolutePath() : displayPath;
        NameInputDialog3 dialog = new NameInputDialog3(activity, activity.getString(StringIds.shortcut_add2), activity.getString(StringIds.shortcut_add).replace("{0}", shownPath), null, null, activity.getString(StringIds.shortcut_name), folder.getName()) {
            @Override
            public void onNameResult(String name) {
                StringBuilder sb;
                if (MainActivity.favorites == null) {
                    sb = new StringBuilder();
                } else {
                    sb = new StringBuilder();
                    sb.append(MainActivity.favorites);
                    sb.append("\n");
                }
                // Example: favorites "Docs<TAB>/a" plus name "Pics" for folder /b becomes
                // "Docs<TAB>/a\nPics<TAB>/b". The settings are then saved and the browser
                // refreshed.
                MainActivity.favorites = sb.append(name).append("\t").append(folder.getAbsolutePath()).toString();
                MainActivity.saveSettings(activity);
                FileActionListener viewRefreshListener = MainActivity.browser;
                if (viewRefreshListener != null) {
                    viewRefreshListener.refresh();
                }
                Toast.makeText(activity, StringIds.shortcut_added, Toast.LENGTH_SHORT).show();
            }
        };
        dialog.setValidator(new NameInputDialog3.NameValidator() {
            @Override
            public boolean validate(TextView textView, String name) {
                // Rejects the gohome string and any name already used, comparing against the text
                // before each entry's first tab. A null name or null favorites passes. An entry
                // without a tab makes substring throw here.
                if (activity.getString(StringIds.gohome).equals(name)) {
                    textView.setText(StringIds.invalidname4);
                    return false;
                }
                if (MainActivity.favorites == null || name == null) {
                    return true;
                }
                for (String entry : MainActivity.favorites.split("\n")) {
                    if (name.equals(entry.substring(0, entry.indexOf('\t')))) {
                        textView.setText(StringIds.invalidname4);
                        return false;
                    }
                }
                return true;
            }
        });
        dialog.resizeDialog();
    }

    /**
     * Appends the same boxed value count times, and a count of 0 adds nothing. writeWrappedText
     * uses it to tag each buffered character with its source line.
     */
    static void repeatAddInteger(ArrayList list, int value, int count) {
        for (int i = 0; i < count; i++) {
            list.add(Integer.valueOf(value));
        }
    }

    public static void movefile(List positions, List files, int mode, MainActivity activity) {
        // Convenience form with no extra message line.
        movefile(positions, files, mode, activity, null);
    }

    /**
     * Builds the move or copy confirmation for the selection. Mode 3 uses the move strings and any
     * other mode the copy strings. An existing MainActivity.lastDest becomes a direct target
     * unless the job would move into the current directory or into any selected item or its
     * subtree, or copy into a selected item or its subtree.
     */
    static void movefile(List positions, List files, int mode, MainActivity activity, String extraMessage) {
        if (files.size() <= 0) {
            Toast.makeText(activity, StringIds.selectfile2, Toast.LENGTH_SHORT).show();
            return;
        }
        int fileCount = 0;
        int folderCount = 0;
        for (StorageFile storageFile : (List<StorageFile>) files) {
            if (storageFile.isDirectory2()) {
                folderCount++;
            } else {
                fileCount++;
            }
        }
        StorageFile target = null;
        String directLabel;
        if (MainActivity.lastDest != null) {
            File file = new File(MainActivity.lastDest);
            StorageFile targetFolder;
            // The destination is resolved as a document by UsbStorage for its paths, as a
            // SafFile.fromFile document for external storage, or as a SafFile over the plain path.
            if (UsbStorage.isUsbPath(MainActivity.lastDest)) {
                targetFolder = UsbStorage.findDocument(file, false);
            } else if (StorageHelper2.isOnExternalStorage(MainActivity.lastDest)) {
                targetFolder = SafFile.fromFile(file, activity);
            } else {
                targetFolder = new SafFile(file);
            }
            if (targetFolder != null && targetFolder.exists()) {
                if (mode == 3) {
                    if (file.equals(MainActivity.currentDir) || isInsideAny(files, file)) {
                        directLabel = null;
                    } else {
                        directLabel = activity.getString(StringIds.directmove);
                        target = targetFolder;
                    }
                } else if (isInsideAny(files, file)) {
                    directLabel = null;
                } else {
                    directLabel = activity.getString(StringIds.directcopy);
                    target = targetFolder;
                }
            } else {
                directLabel = null;
            }
        } else {
            target = null;
            directLabel = null;
        }
        String message;
        if (mode == 3) {
            message = activity.getString(StringIds.move3);
            if (target != null) {
                message = message + "\n" + activity.getString(StringIds.directmove_desc);
            }
        } else {
            message = activity.getString(StringIds.move);
            if (target != null) {
                message = message + "\n" + activity.getString(StringIds.directcopy_desc);
            }
        }
        String prefix = target != null ? activity.getString(StringIds.src) + " " : "";
        String details;
        // Summary line: a mix of files and folders fills move11's {0} and {1}, a single item shows
        // its name, and several of one kind show a count. Example: 3 files and 2 folders give
        // move11 with {0}=3 and {1}=2.
        if (folderCount > 0) {
            if (fileCount > 0) {
                details = prefix + activity.getString(StringIds.move11).replace("{0}", String.valueOf(fileCount)).replace("{1}", String.valueOf(folderCount));
            } else if (folderCount == 1) {
                details = prefix + ((StorageFile) files.get(0)).name();
            } else {
                details = prefix + activity.getString(StringIds.move10).replace("{1}", String.valueOf(folderCount));
            }
        } else if (fileCount != 1) {
            details = prefix + activity.getString(StringIds.move9).replace("{0}", String.valueOf(fileCount));
        } else {
            details = prefix + ((StorageFile) files.get(0)).name();
        }
        if (extraMessage != null) {
            details = details + "\n" + extraMessage;
        }
        // A FLAG_U32 destination is shown as a URI from pathToUsbUri, any other as its absolute
        // path.
        if (target != null) {
            if (target.type() == StorageUris.FLAG_U32) {
                details = details + "\n" + activity.getString(StringIds.dest2) + " " + UsbStorage.pathToUsbUri(target.getAbsolutePath());
            } else {
                details = details + "\n" + activity.getString(StringIds.dest2) + " " + target.getAbsolutePath();
            }
        }
        MessageDialog dialog = new MoveCopyTask(activity, activity.getString(mode == 3 ? StringIds.movefile6 : StringIds.movefile4),
                AppUtils.toStyledText(message + "\n\n" + details), activity.getString(mode == 3 ? StringIds.movefile5 : StringIds.movefile4), false,
                true, false, directLabel, false, files, mode, activity, positions, target);
        // When a direct target was found, the dialog's onNeutral is invoked before it is shown.
        if (directLabel != null) {
            dialog.onNeutral();
        }
        dialog.showDialog();
    }

    /**
     * Starts a move or copy of one item from page 0 of the view pager, which forwards to
     * MainActivity.browser, or page 2, which forwards to searchFragment. Any other page does
     * nothing.
     */
    static void handleMoveClick(MainActivity activity, File file, int position, int mode, View view) {
        int currentItem = MainActivity.viewPager.getCurrentItem();
        List positions;
        List files;
        MainActivity.FolderPickedListener listener;
        if (currentItem == 0) {
            // With actionFlags bit 4 set the click is handed to the browser instead.
            // firstPageBusy, which is not cleared here, blocks repeats.
            if ((MainActivity.actionFlags & 4) != 0) {
                if (!MainActivity.firstPageBusy) {
                    if (MainActivity.browser != null) {
                        MainActivity.firstPageBusy = true;
                        MainActivity.browser.onItemAction(position, view, mode);
                    }
                    return;
                }
                return;
            }
            // A path on external storage needs folder access first. movefile then runs from the
            // FolderPickedListener with a SafFile.fromFile for the same file, and this call
            // returns.
            if (!UsbStorage.isUsbPath(file.getAbsolutePath())) {
                if (StorageHelper2.isOnExternalStorage(file.getAbsolutePath())) {
                    listener = new MainActivity.FolderPickedListener() {
                        @Override
                        public void onFolderPicked(Uri uri) {
                            CharSets.movefile(Collections.singletonList(position), Collections.singletonList(SafFile.fromFile(file, activity)), mode, activity);
                        }
                    };
                    requestFolderAccess(activity, file, listener, position, mode);
                    return;
                }
                positions = Collections.singletonList(position);
                files = Collections.singletonList(new SafFile(file));
            } else {
                // For UsbStorage paths, an isNotFat() result of true shows the OTG dialog and
                // nothing is moved.
                if (UsbStorage.isNotFat()) {
                    UsbStorage.showOtgDialog(activity, true);
                    return;
                }
                positions = Collections.singletonList(position);
                files = Collections.singletonList(UsbStorage.findDocument(file, file.isFile()));
            }
        } else {
            if (currentItem != 2) {
                return;
            }
            // Same handoff as page 0, but to searchFragment, guarded by thirdPageBusy.
            if ((MainActivity.actionFlags & 4) != 0) {
                if (!MainActivity.thirdPageBusy && MainActivity.searchFragment != null) {
                    MainActivity.thirdPageBusy = true;
                    MainActivity.searchFragment.selectAndShow(file, mode);
                }
                return;
            }
            if (!UsbStorage.isUsbPath(file.getAbsolutePath())) {
                if (StorageHelper2.isOnExternalStorage(file.getAbsolutePath())) {
                    listener = new MainActivity.FolderPickedListener() {
                        @Override
                        public void onFolderPicked(Uri uri) {
                            CharSets.movefile(Collections.singletonList(position), Collections.singletonList(SafFile.fromFile(file, activity)), mode, activity);
                        }
                    };
                    requestFolderAccess(activity, file, listener, position, mode);
                    return;
                }
                positions = Collections.singletonList(position);
                files = Collections.singletonList(new SafFile(file));
            } else {
                if (UsbStorage.isNotFat()) {
                    UsbStorage.showOtgDialog(activity, true);
                    return;
                }
                positions = Collections.singletonList(position);
                files = Collections.singletonList(UsbStorage.findDocument(file, file.isFile()));
            }
        }
        movefile(positions, files, mode, activity);
    }

    /**
     * Works like movefile but builds a TransferConfirmDialog. lastDest becomes the direct target
     * whenever that path exists, with no check against the current directory or the selection. A
     * single selected file also enables the seventh constructor argument and gets the copythanopen
     * message, with its flag taken from fabFlags bit 0x40000.
     */
    static void showMoveConfirm(List positions, List files, MainActivity activity, int mode, Runnable runnable) {
        if (files.size() <= 0) {
            Toast.makeText(activity, StringIds.selectfile2, Toast.LENGTH_SHORT).show();
            return;
        }
        int fileCount = 0;
        int folderCount = 0;
        for (StorageFile storageFile : (List<StorageFile>) files) {
            if (storageFile.isDirectory2()) {
                folderCount++;
            } else {
                fileCount++;
            }
        }
        StorageFile target = null;
        String directLabel;
        if (MainActivity.lastDest != null) {
            File file = new File(MainActivity.lastDest);
            StorageFile targetFolder = UsbStorage.isUsbPath(MainActivity.lastDest) ? UsbStorage.findDocument(file, false)
                    : StorageHelper2.isOnExternalStorage(MainActivity.lastDest) ? SafFile.fromFile(file, activity) : new SafFile(file);
            if (file.exists()) {
                directLabel = activity.getString(mode == 3 ? StringIds.directmove : StringIds.directcopy);
                target = targetFolder;
            } else {
                directLabel = null;
            }
        } else {
            directLabel = null;
            target = null;
        }
        // Unlike movefile, the placeholders are replaced after the header and source prefix are
        // joined into the text.
        String details = activity.getString(mode == 3 ? StringIds.move3 : StringIds.move) + "\n\n";
        if (target != null) {
            details = details + activity.getString(StringIds.src) + " ";
        }
        String text;
        if (folderCount > 0) {
            if (fileCount > 0) {
                text = (details + activity.getString(StringIds.move11)).replace("{0}", String.valueOf(fileCount)).replace("{1}", String.valueOf(folderCount));
            } else if (folderCount == 1) {
                text = details + ((StorageFile) files.get(0)).name();
            } else {
                text = (details + activity.getString(StringIds.move10)).replace("{1}", String.valueOf(folderCount));
            }
        } else if (fileCount != 1) {
            text = (details + activity.getString(StringIds.move9)).replace("{0}", String.valueOf(fileCount));
        } else {
            text = details + ((StorageFile) files.get(0)).name();
        }
        if (target != null) {
            if (target.type() == StorageUris.FLAG_U32) {
                text = text + "\n" + activity.getString(StringIds.dest2) + " " + UsbStorage.pathToUsbUri(target.getAbsolutePath());
            } else {
                text = text + "\n" + activity.getString(StringIds.dest2) + " " + target.getAbsolutePath();
            }
        }
        // True only for exactly one item that is not a directory.
        boolean singleFile = files.size() == 1 && !((StorageFile) files.get(0)).isDirectory2();
        MessageDialog dialog = new TransferConfirmDialog(activity, activity.getString(mode == 3 ? StringIds.movefile5 : StringIds.movefile4), AppUtils.toStyledText(text),
                activity.getString(mode == 3 ? StringIds.movefile5 : StringIds.movefile4), false, true,
                directLabel != null && singleFile, directLabel, false, files, mode, activity, positions, target);
        if (directLabel != null) {
            dialog.onNeutral();
            if (singleFile) {
                dialog.setMessage(activity.getString(StringIds.copythanopen), (MainActivity.fabFlags & 0x40000) != 0);
            }
        }
        dialog.showDialog();
    }

    /**
     * Entry point for the long-press menus. With actionFlags bit 4 set the action goes to the
     * browser under the firstPageBusy guard. Otherwise showMoveConfirm runs for one StorageFile
     * from ArchiveLoader.getStorageFile, and mode 3 selects the move strings.
     */
    static void handleFileClick(MainActivity activity, File file, boolean isDirectory, int position, View view, int mode) {
        if ((MainActivity.actionFlags & 4) != 0) {
            if (MainActivity.firstPageBusy) {
                return;
            }
            if (MainActivity.browser != null) {
                MainActivity.firstPageBusy = true;
                MainActivity.browser.onItemAction(position, view, mode);
                return;
            }
            return;
        }
        showMoveConfirm(Collections.singletonList(position), Collections.singletonList(ArchiveLoader.getStorageFile(activity, file.getAbsolutePath(), isDirectory)), activity, mode, null);
    }

    /**
     * Replaces the code points 160, 8194, 8195 and 8201 with an ASCII space and copies every other
     * char unchanged. The result is a new String, so it outlives the next call that resets the
     * buffer.
     */
    static String normalizeSpaces(String text) {
        spaceBuffer.setLength(0);
        for (char ch : text.toCharArray()) {
            if (ch == 160 || ch == 8194 || ch == 8195 || ch == 8201) {
                spaceBuffer.append(' ');
            } else {
                spaceBuffer.append(ch);
            }
        }
        return spaceBuffer.toString();
    }

    /**
     * Rebuilds favorites without every entry whose name, the text before its first tab, equals
     * name, showing one toast per removed entry. Each kept entry is prefixed with '\n' and the
     * first one is then dropped. If nothing remains, favorites becomes null. Settings are saved
     * and the browser refreshed even when nothing matched. A null favorites does nothing.
     */
    static void deleteShortcut(String name, Context context) {
        String remaining;
        if (MainActivity.favorites != null) {
            StringBuilder sb = new StringBuilder();
            for (String entry : MainActivity.favorites.split("\n")) {
                String entryName = entry.substring(0, entry.indexOf('\t'));
                if (!name.equals(entryName)) {
                    sb.append("\n");
                    sb.append(entry);
                } else {
                    Toast.makeText(context, StringIds.shortcut_deleted, Toast.LENGTH_SHORT).show();
                }
            }
            if (sb.length() == 0) {
                remaining = null;
            } else {
                remaining = String.valueOf(sb.subSequence(1, sb.length()));
            }
            MainActivity.favorites = remaining;
            MainActivity.saveSettings(context);
            FileActionListener viewRefreshListener = MainActivity.browser;
            if (viewRefreshListener != null) {
                viewRefreshListener.refresh();
            }
        }
    }

    /**
     * Drops entries whose path, the second tab-separated field, starts with prefix. Example:
     * prefix "/a" removes "/a/b" and also "/ab". It neither saves settings nor refreshes, so the
     * change stays in memory until settings are saved. An entry without a tab throws
     * ArrayIndexOutOfBoundsException.
     */
    static void removeShortcutsWithPrefix(String prefix) {
        String remaining;
        if (MainActivity.favorites != null) {
            StringBuilder sb = new StringBuilder();
            for (String entry : MainActivity.favorites.split("\n")) {
                if (!entry.split("\t")[1].startsWith(prefix)) {
                    sb.append('\n');
                    sb.append(entry);
                }
            }
            if (sb.length() > 0) {
                remaining = sb.substring(1);
            } else {
                remaining = null;
            }
            MainActivity.favorites = remaining;
        }
    }

    /**
     * Confirms deletion of plain Files with a ListDeleteTask. Only a single file or a single
     * folder gets a detail line: its absolute path when showFullPath is set, otherwise its name.
     * An empty list shows the selectfile2 toast instead.
     */
    public static void deletefile(List files, Activity activity, boolean showFullPath, Runnable runnable) {
        if (files.size() <= 0) {
            Toast.makeText(activity, StringIds.selectfile2, Toast.LENGTH_SHORT).show();
            return;
        }
        int folderCount = 0;
        int fileCount = 0;
        for (File file : (List<File>) files) {
            if (file.isDirectory()) {
                folderCount++;
            } else {
                fileCount++;
            }
        }
        String detail = "";
        String message;
        if (folderCount > 0) {
            if (fileCount > 0) {
                message = activity.getString(StringIds.delete11).replace("{0}", String.valueOf(fileCount)).replace("{1}", String.valueOf(folderCount));
            } else if (folderCount == 1) {
                message = activity.getString(StringIds.delete3);
                detail = "\n\n" + (showFullPath ? ((File) files.get(0)).getAbsolutePath() : ((File) files.get(0)).getName());
            } else {
                message = activity.getString(StringIds.delete10).replace("{1}", String.valueOf(folderCount));
            }
        } else if (fileCount != 1) {
            message = activity.getString(StringIds.delete9).replace("{0}", String.valueOf(fileCount));
        } else {
            message = activity.getString(StringIds.delete);
            detail = "\n\n" + (showFullPath ? ((File) files.get(0)).getAbsolutePath() : ((File) files.get(0)).getName());
        }
        MessageDialog dialog = new ListDeleteTask(activity, activity.getString(StringIds.deletefile3), AppUtils.toStyledText(message + detail), activity, files, runnable);
        dialog.startBlinkAnimation();
        dialog.showDialog();
    }

    /**
     * Counts DocumentFile entries and the optional plain Files together, skipping nulls, for one
     * DeleteConfirmTask. The caller's name is the detail for a single item. An empty entries list
     * stops with a toast even when files has items.
     */
    static void deleteFiles(List entries, List files, String name, Activity activity) {
        int fileCount = 0;
        if (entries.size() <= 0) {
            Toast.makeText(activity, StringIds.selectfile2, Toast.LENGTH_SHORT).show();
            return;
        }
        int folderCount = 0;
        for (DocumentFile entry : (List<DocumentFile>) entries) {
            if (entry != null) {
                if (entry.isDirectory()) {
                    folderCount++;
                } else {
                    fileCount++;
                }
            }
        }
        if (files != null) {
            for (File file : (List<File>) files) {
                if (file != null) {
                    if (file.isDirectory()) {
                        folderCount++;
                    } else {
                        fileCount++;
                    }
                }
            }
        }
        String detail = "";
        String message;
        if (folderCount > 0) {
            if (fileCount > 0) {
                message = activity.getString(StringIds.delete11).replace("{0}", String.valueOf(fileCount)).replace("{1}", String.valueOf(folderCount));
            } else if (folderCount == 1) {
                message = activity.getString(StringIds.delete3);
                detail = "\n\n" + name;
            } else {
                message = activity.getString(StringIds.delete10).replace("{1}", String.valueOf(folderCount));
            }
        } else if (fileCount != 1) {
            message = activity.getString(StringIds.delete9).replace("{0}", String.valueOf(fileCount));
        } else {
            message = activity.getString(StringIds.delete);
            detail = "\n\n" + name;
        }
        MessageDialog dialog = new DeleteConfirmTask(activity, activity.getString(StringIds.deletefile3), AppUtils.toStyledText(message + detail), activity, entries, files);
        dialog.startBlinkAnimation();
        dialog.showDialog();
    }

    /**
     * Dispatches by pager page as handleMoveClick does, forwarding with mode 0 when actionFlags
     * bit 4 is set. Otherwise, on page 0 or 2, it confirms deletion of the one plain File.
     */
    static void handleDeleteClick(MainActivity activity, File file, int position, View view, boolean showFullPath) {
        int currentItem = MainActivity.viewPager.getCurrentItem();
        if (currentItem != 0) {
            if (currentItem != 2) {
                return;
            }
            if ((MainActivity.actionFlags & 4) != 0) {
                if (MainActivity.thirdPageBusy || MainActivity.searchFragment == null) {
                    return;
                }
                MainActivity.thirdPageBusy = true;
                MainActivity.searchFragment.selectAndShow(file, 0);
                return;
            }
        } else if ((MainActivity.actionFlags & 4) != 0) {
            if (MainActivity.firstPageBusy) {
                return;
            }
            if (MainActivity.browser != null) {
                MainActivity.firstPageBusy = true;
                MainActivity.browser.onItemAction(position, view, 0);
                return;
            }
            return;
        }
        deletefile(Collections.singletonList(file), activity, showFullPath, null);
    }

    /**
     * StorageFile form: the confirmation is a DeleteFilesTask, told whether more than one item is
     * selected.
     */
    public static void deleteFiles(List files, Activity activity, Runnable runnable) {
        if (files.size() <= 0) {
            Toast.makeText(activity, StringIds.selectfile2, Toast.LENGTH_SHORT).show();
            return;
        }
        int folderCount = 0;
        int fileCount = 0;
        for (StorageFile storageFile : (List<StorageFile>) files) {
            if (storageFile.isDirectory2()) {
                folderCount++;
            } else {
                fileCount++;
            }
        }
        String detail = "";
        String message;
        if (folderCount > 0) {
            if (fileCount > 0) {
                message = activity.getString(StringIds.delete11).replace("{0}", String.valueOf(fileCount)).replace("{1}", String.valueOf(folderCount));
            } else if (folderCount == 1) {
                message = activity.getString(StringIds.delete3);
                detail = "\n\n" + ((StorageFile) files.get(0)).name();
            } else {
                message = activity.getString(StringIds.delete10).replace("{1}", String.valueOf(folderCount));
            }
        } else if (fileCount != 1) {
            message = activity.getString(StringIds.delete9).replace("{0}", String.valueOf(fileCount));
        } else {
            message = activity.getString(StringIds.delete);
            detail = "\n\n" + ((StorageFile) files.get(0)).name();
        }
        boolean multiple = files.size() > 1;
        MessageDialog dialog = new DeleteFilesTask(activity, activity.getString(StringIds.deletefile3), AppUtils.toStyledText(message + detail), activity, multiple, files, runnable);
        dialog.startBlinkAnimation();
        dialog.showDialog();
    }

    /**
     * Used by the menus: forwards to the browser under actionFlags bit 4, otherwise confirms
     * deletion of the StorageFile for this path.
     */
    static void handleDeleteFile(MainActivity activity, File file, boolean directory, int position, View view) {
        if ((MainActivity.actionFlags & 4) != 0) {
            if (MainActivity.firstPageBusy) {
                return;
            }
            if (MainActivity.browser != null) {
                MainActivity.firstPageBusy = true;
                MainActivity.browser.onItemAction(position, view, 0);
                return;
            }
            return;
        }
        deleteFiles(Collections.singletonList(ArchiveLoader.getStorageFile(activity, file.getAbsolutePath(), directory)), activity, null);
    }

    /**
     * Needs a non-empty string. The sentence writers pass only text cut at a boundary above 0.
     */
    static boolean endsWithNewline(String text) {
        return text.charAt(text.length() - 1) == '\n';
    }

    // Last character above the space before the given index, or '\0'.
    static char prevNonSpaceChar(StringBuilder sb, int index) {
        // Example: in "Hi.  " from index 5 the scan skips both spaces and returns '.'. Every char
        // up to and including ' ', such as '\n' and tab, is skipped. A buffer of only such chars
        // gives '\0'.
        if (sb.length() > 0) {
            while (index > 0) {
                index--;
                char ch = sb.charAt(index);
                if (ch > ' ') {
                    return ch;
                }
            }
        }
        return '\0';
    }

    /**
     * Returns the raw character at index - 1, spaces and newlines included, or '\0' at index 0 or
     * on an empty buffer.
     */
    static char prevChar(StringBuilder sb, int index) {
        if (sb.length() > 0 && index > 0) {
            return sb.charAt(index - 1);
        }
        return '\0';
    }

    // Inserts "-" + label + suffix before the file extension.
    static String appendToBaseName(String fileName, String label, String suffix) {
        // 46 is '.', so the last dot starts the extension. Example: "a.b.txt" with label L and
        // suffix "01" gives "a.b-L01.txt". A name with no dot gives -1, and substring throws
        // StringIndexOutOfBoundsException.
        int dotIndex = fileName.lastIndexOf(46);
        StringBuilder sb = new StringBuilder();
        sb.append(fileName.substring(0, dotIndex));
        sb.append("-");
        sb.append(label);
        sb.append(suffix);
        sb.append(fileName.substring(dotIndex));
        return sb.toString();
    }

    /**
     * True when file is one of the items or lies below one. The appended "/" keeps "/a/bc" from
     * counting as inside "/a/b".
     */
    static boolean isInsideAny(List files, File file) {
        String absolutePath = file.getAbsolutePath();
        for (StorageFile storageFile : (List<StorageFile>) files) {
            if (absolutePath.equals(storageFile.getAbsolutePath()) || absolutePath.startsWith(storageFile.getAbsolutePath() + "/")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Chooses the long-press menu by storage type, UsbStorage.isNotFat, extension and directory
     * flag. Each ListDialog maps selectedPosition back to the order of its item array, so
     * reordering an array means reordering its branches.
     */
    public static void showFileMenu(MainActivity activity, StorageFile storageFile, File file, int position, View view) {
        String extension = AppUtils.getExtension(file.getName());
        // For FLAG_U32 storage with isNotFat() false, non-text files, empty extensions and folders
        // get delete, rename, movefile6 (mode 3) and movefile4 (mode 2). Archives get a fifth
        // structure entry. Other files get showTextFileMenu.
        if (storageFile.type() == StorageUris.FLAG_U32) {
            if (!UsbStorage.isNotFat()) {
                if (!AppUtils.isPlainTextExtension(extension) || "".equals(extension)) {
                    String[] items = storageFile.isDirectory2() ? new String[]{activity.getString(StringIds.delete_folder), activity.getString(StringIds.renamefile), activity.getString(StringIds.movefile6), activity.getString(StringIds.movefile4)} : AppUtils.isArchiveExtension(extension) ? new String[]{activity.getString(StringIds.deletefile), activity.getString(StringIds.renamefile), activity.getString(StringIds.movefile6), activity.getString(StringIds.movefile4), activity.getString(StringIds.showstructure)} : new String[]{activity.getString(StringIds.deletefile), activity.getString(StringIds.renamefile), activity.getString(StringIds.movefile6), activity.getString(StringIds.movefile4)};
                    new ListDialog(activity, activity.getString(StringIds.selectact), items, -1) {
                        @Override
                        public void onChosen() {
                            if (this.selectedPosition == 4) {
                                // The structure view starts StructureActivity with the file, its
                                // size and the decor view width, using request code 45.
                                Intent intent = new Intent(activity, StructureActivity.class);
                                intent.putExtra("file", file);
                                intent.putExtra("size", storageFile.size());
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                intent.putExtra("width", activity.getWindow().getDecorView().getWidth());
                                activity.startActivityForResult(intent, 45);
                                return;
                            }
                            if (this.selectedPosition == 3) {
                                CharSets.handleFileClick(activity, file, storageFile.isDirectory2(), position, view, 2);
                                return;
                            }
                            if (this.selectedPosition == 2) {
                                CharSets.handleFileClick(activity, file, storageFile.isDirectory2(), position, view, 3);
                            } else if (this.selectedPosition == 1) {
                                CharSets.showRenameDialog(activity, storageFile, file);
                            } else {
                                CharSets.handleDeleteFile(activity, file, storageFile.isDirectory2(), position, view);
                            }
                        }
                    }.show();
                    return;
                }
                showTextFileMenu(activity, file, position, view);
                return;
            }
            // With isNotFat() true only movefile4 (mode 2) is offered. Folders and plain files get
            // a one-button dialog; archives get a list with that action and the structure view.
            if (storageFile.isDirectory2()) {
                new MessageDialog(activity, activity.getString(StringIds.longclick), activity.getString(StringIds.usblongclick), activity.getString(StringIds.movefile4), false, true) {
                    @Override
                    public void onPositive() {
                        CharSets.handleFileClick(activity, file, true, position, view, 2);
                    }
                }.showDialog();
                return;
            }
            if (AppUtils.isArchiveExtension(extension)) {
                String[] items = {activity.getString(StringIds.movefile4), activity.getString(StringIds.showstructure)};
                new ListDialog(activity, activity.getString(StringIds.selectact), items, -1) {
                    @Override
                    public void onChosen() {
                        if (this.selectedPosition == 1) {
                            Intent intent = new Intent(activity, StructureActivity.class);
                            intent.putExtra("file", file);
                            intent.putExtra("size", storageFile.size());
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            intent.putExtra("width", activity.getWindow().getDecorView().getWidth());
                            activity.startActivityForResult(intent, 45);
                            return;
                        }
                        CharSets.handleFileClick(activity, file, false, position, view, 2);
                    }
                }.show();
                return;
            }
            new MessageDialog(activity, activity.getString(StringIds.longclick), activity.getString(StringIds.usblongclick), activity.getString(StringIds.movefile4), false, true) {
                @Override
                public void onPositive() {
                    CharSets.handleFileClick(activity, file, false, position, view, 2);
                }
            }.showDialog();
            return;
        }
        // On other storage, folders offer delete, movefile4, shortcut and sync.
        // StorageUris.isFlagSet on the type adds a fifth owner entry, so position 4 exists only
        // then.
        if (storageFile.isDirectory2()) {
            String[] items = StorageUris.isFlagSet(storageFile.type()) ? new String[]{activity.getString(StringIds.delete_folder), activity.getString(StringIds.movefile4), activity.getString(StringIds.shortcut_add2), activity.getString(StringIds.syncserver), activity.getString(StringIds.showowner)} : new String[]{activity.getString(StringIds.delete_folder), activity.getString(StringIds.movefile4), activity.getString(StringIds.shortcut_add2), activity.getString(StringIds.syncserver)};
            new ListDialog(activity, activity.getString(StringIds.selectact), items, -1) {
                @Override
                public void onChosen() {
                    if (this.selectedPosition == 4) {
                        CharSets.showOwner(activity, storageFile);
                        return;
                    }
                    if (this.selectedPosition == 3) {
                        CharSets.syncServer(activity, storageFile, file);
                        return;
                    }
                    if (this.selectedPosition == 2) {
                        CharSets.addShortcut(activity, file);
                        return;
                    }
                    if (this.selectedPosition == 1) {
                        CharSets.handleFileClick(activity, file, true, position, view, 2);
                    } else {
                        CharSets.handleDeleteFile(activity, file, storageFile.isDirectory2(), position, view);
                    }
                }
            }.show();
            return;
        }
        if (AppUtils.isArchiveExtension(extension)) {
            // Archives offer delete, movefile4, structure and sync, plus owner under the same flag
            // test.
            String[] items = StorageUris.isFlagSet(storageFile.type()) ? new String[]{activity.getString(StringIds.deletefile), activity.getString(StringIds.movefile4), activity.getString(StringIds.showstructure), activity.getString(StringIds.syncserver), activity.getString(StringIds.showowner)} : new String[]{activity.getString(StringIds.deletefile), activity.getString(StringIds.movefile4), activity.getString(StringIds.showstructure), activity.getString(StringIds.syncserver)};
            new ListDialog(activity, activity.getString(StringIds.selectact), items, -1) {
                @Override
                public void onChosen() {
                    if (this.selectedPosition == 4) {
                        CharSets.showOwner(activity, storageFile);
                        return;
                    }
                    if (this.selectedPosition == 3) {
                        CharSets.syncServer(activity, storageFile, file);
                        return;
                    }
                    if (this.selectedPosition == 2) {
                        Intent intent = new Intent(activity, StructureActivity.class);
                        intent.putExtra("file", file);
                        intent.putExtra("size", storageFile.size());
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        intent.putExtra("width", activity.getWindow().getDecorView().getWidth());
                        activity.startActivityForResult(intent, 45);
                        return;
                    }
                    if (this.selectedPosition == 1) {
                        CharSets.handleFileClick(activity, file, false, position, view, 2);
                    } else {
                        CharSets.handleDeleteFile(activity, file, storageFile.isDirectory2(), position, view);
                    }
                }
            }.show();
            return;
        }
        // Every other file gets delete, movefile4 and sync, plus owner at position 3 under the
        // flag test.
        String[] items = StorageUris.isFlagSet(storageFile.type()) ? new String[]{activity.getString(StringIds.deletefile), activity.getString(StringIds.movefile4), activity.getString(StringIds.syncserver), activity.getString(StringIds.showowner)} : new String[]{activity.getString(StringIds.deletefile), activity.getString(StringIds.movefile4), activity.getString(StringIds.syncserver)};
        new ListDialog(activity, activity.getString(StringIds.selectact), items, -1) {
            @Override
            public void onChosen() {
                if (this.selectedPosition == 3) {
                    CharSets.showOwner(activity, storageFile);
                    return;
                }
                if (this.selectedPosition == 2) {
                    CharSets.syncServer(activity, storageFile, file);
                } else if (this.selectedPosition == 1) {
                    CharSets.handleFileClick(activity, file, false, position, view, 2);
                } else {
                    CharSets.handleDeleteFile(activity, file, storageFile.isDirectory2(), position, view);
                }
            }
        }.show();
    }

    public static void showTextFileMenu(MainActivity activity, File file, int position, View view) {
        // Seven actions for a text file, handled by FileActionDialog together with the file,
        // position and view.
        String[] items = {activity.getString(StringIds.deletefile), activity.getString(StringIds.renamefile), activity.getString(StringIds.movefile6), activity.getString(StringIds.movefile4), activity.getString(StringIds.divide_file), activity.getString(StringIds.sentence), activity.getString(StringIds.edittext2)};
        new FileActionDialog(activity, activity.getString(StringIds.selectact), items, -1, activity, file, position, view).show();
    }

    /**
     * Removes count items from the front. writeWrappedText keeps lineNumbers as long as its
     * buffer, so count never exceeds the list size there.
     */
    static void removeFirstN(ArrayList list, int count) {
        for (int i = 0; i < count; i++) {
            list.remove(0);
        }
    }

    /**
     * Files get the extadding text appended to the message; folders get only the base description.
     */
    public static void showRenameDialog(Activity activity, StorageFile storageFile, File file) {
        boolean isDirectory = storageFile.isDirectory2();
        String message = activity.getString(StringIds.renamefile_desc);
        if (!isDirectory) {
            message = message + activity.getString(StringIds.extadding);
        }
        new RenameDialog(activity, activity.getString(StringIds.renamefile), message, file, storageFile, null, null, activity, storageFile, file, isDirectory).resizeDialog();
    }

    // Writes the text split into sentences; each output line starts with its source line number and a tab.
    static void writeWrappedText(BufferedReader reader, File file) throws IOException {
        // Applies the same regrouping rules as the worker in reorganizeSentences, reading from
        // reader, with no progress or stop handling. The reader is closed in finally on every
        // path, and an IOException from writing still propagates.
        try {
            OutputStream stream = new BufferedOutputStream(new FileOutputStream(file), 262144);
            BreakIterator sentenceInstance = BreakIterator.getSentenceInstance(AppUtils.getAppLocale());
            StringBuilder builder = new StringBuilder();
            ArrayList lineNumbers = new ArrayList<>();
            String previousLine = null;
            int first = 1;
            int lineNumber = 0;
            int quoteDepth = 0;
            int blankLines = 0;
            int lineBreaks = 0;
            char closingQuote = '\0';
            char lastChar = '\0';
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                // Line numbers start at 1 and count every line read, including empty ones.
                lineNumber++;
                String normalized = normalizeSpaces(line);
                if (normalized.length() == 0) {
                    if (blankLines < 2) {
                        builder.append("\n");
                        lineNumbers.add(Integer.valueOf(lineNumber));
                    }
                    blankLines++;
                } else {
                    if (previousLine != null) {
                        String trimmed = previousLine.trim();
                        if (trimmed.length() > 0) {
                            char lastOfLine = trimmed.charAt(trimmed.length() - 1);
                            if (lineBreakChars.contains(lastOfLine)) {
                                builder.append('\n');
                                lineNumbers.add(Integer.valueOf(lineNumber));
                                blankLines = 1;
                            } else {
                                blankLines = 0;
                            }
                        } else {
                            blankLines = 0;
                        }
                    } else {
                        blankLines = 0;
                    }
                    builder.append(normalized);
                    if ((MainActivity.textFlags & 0x400) == 0) {
                        builder.append(' ');
                        repeatAddInteger(lineNumbers, lineNumber, normalized.length() + 1);
                    } else {
                        repeatAddInteger(lineNumbers, lineNumber, normalized.length());
                    }
                }
                while (true) {
                    sentenceInstance.setText(builder.toString());
                    int next = sentenceInstance.next();
                    if (next <= 0 || next == builder.length()) {
                        break;
                    }
                    if ((MainActivity.sentenceFlags & 0x80000) == 0) {
                        int afterNext = next + 1;
                        if (afterNext < builder.length() && lineBreakChars.contains(builder.charAt(next))) {
                            next = afterNext;
                        }
                    }
                    char firstChar = builder.charAt(0);
                    char lastVisible = prevNonSpaceChar(builder, next);
                    char beforeBreak = prevChar(builder, next);
                    TreeSet closers = quoteClosers;
                    if (!closers.contains(lastVisible)) {
                        Character closer = (Character) quotePairs.get(firstChar);
                        if (closer != null && builder.charAt(next - 1) != '\n') {
                            closingQuote = closer;
                            quoteDepth = 1;
                        } else if (quoteDepth > 0 && (MainActivity.textFlags & 0x800) != 0) {
                            quoteDepth++;
                        }
                    } else if (quoteDepth > 0) {
                        if (closingQuote == lastVisible) {
                            if (next > 1 && closers.contains(builder.charAt(next - 2))) {
                                next--;
                            }
                            if ((MainActivity.textFlags & 0x800) != 0) {
                                quoteDepth = 51;
                            } else {
                                quoteDepth = 0;
                            }
                            closingQuote = '\0';
                        } else {
                            quoteDepth++;
                        }
                    }
                    // Taken before the sentence is removed, so it is the line where this sentence
                    // began.
                    int sourceLine = (Integer) lineNumbers.get(0);
                    String sentence = builder.substring(0, next);
                    if ((MainActivity.sentenceFlags & 0x1000) != 0 && (lineBreaks == 1 || first != 0)) {
                        if (sentence.charAt(0) != ' ') {
                            sentence = "  " + sentence;
                        } else if (sentence.length() > 1 && sentence.charAt(1) != ' ') {
                            sentence = " " + sentence;
                        }
                    }
                    Charset charset = StandardCharsets.UTF_8;
                    byte[] bytes = sentence.getBytes(charset);
                    builder.delete(0, next);
                    removeFirstN(lineNumbers, next);
                    // Each sentence written at the start of a line gets a "line<TAB>" prefix
                    // unless the quote depth is 2 or more. Continuation sentences of a quote
                    // therefore stay unnumbered on the same line.
                    if (first != 0) {
                        if (quoteDepth < 2) {
                            stream.write((sourceLine + "\t").getBytes(charset));
                        }
                        stream.write(bytes, 0, bytes.length);
                        if (!sentence.equals("\n") && !endsWithNewline(sentence)) {
                            lineBreaks = 0;
                        } else {
                            lineBreaks = 2;
                        }
                        first = 0;
                    } else if (lineBreaks < 2) {
                        // The separator newline and the number prefix are written together, so
                        // every sentence moved to a new line here gets its number.
                        if (quoteDepth < 2 && ((MainActivity.sentenceFlags & 0x80000) == 0 || lastChar == '\n')) {
                            stream.write(10);
                            lineBreaks++;
                            stream.write((sourceLine + "\t").getBytes(charset));
                        }
                        stream.write(bytes, 0, bytes.length);
                        if (sentence.equals("\n")) {
                            lineBreaks++;
                        } else if (!endsWithNewline(sentence)) {
                            // A sentence that just closed a quote (depth above 50) and had no
                            // separator before it is followed by a newline, so the next sentence
                            // starts on a fresh numbered line.
                            if (quoteDepth <= 50 || lineBreaks != 0) {
                                lineBreaks = 0;
                            } else {
                                stream.write(10);
                                lineBreaks = 1;
                            }
                        } else {
                            lineBreaks = 1;
                        }
                    } else if (sentence.charAt(0) == '\n') {
                        if (bytes.length > 1) {
                            if (quoteDepth < 2) {
                                stream.write((sourceLine + "\t").getBytes(charset));
                            }
                            stream.write(bytes, 1, bytes.length - 1);
                            if (!endsWithNewline(sentence)) {
                                lineBreaks = 0;
                            } else {
                                lineBreaks = 1;
                            }
                        }
                    } else {
                        if (quoteDepth < 2) {
                            stream.write((sourceLine + "\t").getBytes(charset));
                        }
                        stream.write(bytes, 0, bytes.length);
                        if (!endsWithNewline(sentence)) {
                            lineBreaks = 0;
                        } else {
                            lineBreaks = 1;
                        }
                    }
                    if (quoteDepth > 50) {
                        quoteDepth = 0;
                    } else if (quoteDepth == 50) {
                        quoteDepth = 1;
                    }
                    lastChar = beforeBreak;
                }
                previousLine = normalized;
            }
            // Leftover text is numbered like any sentence start and placed on a new line unless it
            // begins with one. lineNumbers is non-empty here because it matches the buffer length.
            if (builder.length() > 0) {
                if (quoteDepth < 2) {
                    if (builder.charAt(0) != '\n') {
                        stream.write(10);
                    }
                    stream.write((lineNumbers.get(0) + "\t").getBytes(StandardCharsets.UTF_8));
                }
                byte[] bytes = builder.toString().getBytes(StandardCharsets.UTF_8);
                stream.write(bytes, 0, bytes.length);
            }
            stream.flush();
            stream.close();
        } finally {
            try {
                reader.close();
            } catch (Exception ignored) {
            }
        }
    }

    static {
        // The sets are raw TreeSets and TreeMaps of Character. A char passed to contains or get is
        // boxed and compared by value, so lookups find these entries.
        Character[] allMarks = {'.', '?', '!', '"', '\'', '\u300e', '\u300f', '\u300c', '\u300d', '\u2025', ';',
                '\u3002', '\uff1f', '\uff01', '\uff1b', '\u201c', '\u201d', '\u2018', '\u2019', '\u275b', '\u275c',
                '\u275d', '\u275e', '\uff07', '\uff02', '(', ')', '{', '}', '[', ']', '\uff08', '\uff09', '\u300a',
                '\u300b', '\u3008', '\u3009', '\uff62', '\uff63', '\u3010', '\u3011', '\u3014', '\u3015', '\u3016',
                '\u3017', '\u3018', '\u3019', '\u301a', '\u301b', '\u2768', '\u2769', '\u276a', '\u276b', '\u276c',
                '\u276d', '\u276e', '\u276f', '\u2770', '\u2771', '\u2772', '\u2773', '\u2774', '\u2775', '\uff3b',
                '\uff3d', '\uff5b', '\uff5d', '\uff5f', '\uff60'};
        fullWidthPunctuation.addAll(Arrays.asList(allMarks));
        Character[] endMarks = {'.', '?', '!', ';', '\u3002', '\uff1f', '\uff01', '\uff1b'};
        halfWidthEndMarks.addAll(Arrays.asList(endMarks));
        skipCharsPrimary.addAll(Arrays.asList(new Character[]{}));
        Character[] closingMarks = {'.', '?', '!', '\u300f', '\u300d', '\u2025', ';', '\u3002', '\uff1f', '\uff01',
                '\uff1b', '\u201d', '\u2019', '\u275c', '\u275e', ')', '}', ']', '\uff09', '\u300b', '\u3009',
                '\uff63', '\u3011', '\u3015', '\u3017', '\u3019', '\u301b', '\u2769', '\u276b', '\u276d', '\u276f',
                '\u2771', '\u2773', '\u2775', '\uff3d', '\uff5d', '\uff60'};
        lineBreakChars.addAll(Arrays.asList(closingMarks));
        skipCharsSecondary.addAll(Arrays.asList(new Character[]{}));
        // Each opener maps to the closer at the same index, and every closer is also recorded in
        // quoteClosers.
        for (int i = 0; i < quoteOpenerChars.length; i++) {
            quotePairs.put(quoteOpenerChars[i], quoteCloserChars[i]);
            quoteClosers.add(quoteCloserChars[i]);
        }
        spaceBuffer = new StringBuilder();
    }

    // Shows the written share of the total byte count on the progress bar.
    static final class ProgressUpdater implements Runnable {
        /**
         * The worker sets these fields, and run reads them when it is posted through
         * runOnUiThread.
         */
        NumberProgressBar progressBar;
        int totalCount;
        int doneCount;

        @Override
        public void run() {
            int total = this.totalCount;
            // A zero total leaves the bar unchanged. The 100L makes the product a long: 30,000,000
            // done bytes times 100 would overflow an int, while 30,000,000 of 60,000,000 gives 50.
            // Any IllegalArgumentException from setProgress is ignored.
            if (total > 0) {
                try {
                    this.progressBar.setProgress((int) (doneCount * 100L / total));
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
    }
}
