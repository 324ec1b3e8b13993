/*
 * Copies or moves one source entry to one target as a task that runs on the thread pool of a
 * FileCopyTask. A directory source only gets its target directory created, adds one unit of
 * progress and, in move mode, is added to a shared list. A file source is streamed into the target
 * in 128 KiB chunks. Workers share the owner's progressBytes counters and its resultCode[0]
 * status, plus the lastPublish time, movedItems list and finished flags passed in. Each worker
 * sets its own finished slot on exit, and the last one to finish shuts the pool down.
 */
package my.download;

import android.os.SystemClock;

import app.storage.SafFile;
import app.storage.SafFile2;
import app.storage.StorageFile;
import app.storage.StorageUris;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

class CopyWorker implements Runnable {
    private final FileCopyTask owner;
    private final StorageFile source;
    private final StorageFile target;
    /**
     * Single-slot holder for the uptime of the last progress publish, shared by all workers so the
     * 100 ms throttle applies across the whole task.
     */
    private final long[] lastPublish;
    private final ArrayList movedItems;
    /**
     * One flag per worker, and index selects this worker's slot; the array itself is the lock for
     * reading and writing it.
     */
    private final boolean[] finished;
    private final int index;

    CopyWorker(
            FileCopyTask owner,
            StorageFile source,
            StorageFile target,
            long[] lastPublish,
            ArrayList movedItems,
            boolean[] finished,
            int index
    ) {
        this.owner = owner;
        this.source = source;
        this.target = target;
        this.lastPublish = lastPublish;
        this.movedItems = movedItems;
        this.finished = finished;
        this.index = index;
    }

    @Override
    public void run() {
        try {
            // One buffer per run call, so no two workers share a read buffer.
            byte[] buffer = new byte[128 * 1024];

            boolean isTree = source.isDirectory2();
            if (isTree) {
                // Only targets of type StorageUris.ONE get their directories created here; other
                // types need no call for a directory source.
                if (target.type() == StorageUris.ONE && !SafFile.createDirectories((SafFile) target)) {
                    owner.resultCode[0] = StorageHelper2.ERR_NO_PERMISSION;
                    return;
                }
                //100ms 冷却更新
                synchronized (owner.progressBytes) {
                    owner.progressBytes[0] += 1L;
                    // Example: if lastPublish is 1000 and the uptime is now 1050, nothing is
                    // published; at 1101 the total is published and 1101 is stored.
                    if (SystemClock.uptimeMillis() - lastPublish[0] > 100) {
                        owner.publishBytes(owner.progressBytes[0]);
                        lastPublish[0] = SystemClock.uptimeMillis();
                    }
                }
                //模式 3：移动
                if (owner.mode == 3) {
                    synchronized (movedItems) {
                        movedItems.add(source);
                    }
                }
                // A cancel set by another worker is checked only after the progress and move-list
                // updates above.
                if (owner.resultCode[0] == StorageHelper2.RESULT_CANCELLED) {
                    return;
                }
            } else {
                // A file cannot replace an existing directory, so this is reported as
                // ERR_ALREADY_EXISTS rather than overwritten.
                if (target.exists() && target.isDirectory2()) {
                    owner.resultCode[0] = StorageHelper2.ERR_ALREADY_EXISTS;
                    return;
                }
                StorageFile targetParent2 = target.getParent2();
                if (targetParent2.type() == StorageUris.ONE && !SafFile.createDirectories((SafFile) targetParent2)) {
                    owner.resultCode[0] = StorageHelper2.ERR_NO_PERMISSION;
                    return;
                }
                long size = source.getSize2();
                if (target.exists()) {
                    if (owner.overwrite) {
                        target.delete();
                        // For FLAG_U32 targets the deleted entry is created again under its parent
                        // with the same name before writing; a null child means ERR_NO_PERMISSION.
                        if (target.type() == StorageUris.FLAG_U32 && ((SafFile2) target.getParent2()).createChild(false, target.name()) == null) {
                            owner.resultCode[0] = StorageHelper2.ERR_NO_PERMISSION;
                            return;
                        }
                    } else {
                        //100ms 冷却更新
                        synchronized (owner.progressBytes) {
                            // A skipped file still counts its full size toward progressBytes[0],
                            // so the total can reach the expected sum. progressBytes[1] is left
                            // unchanged because it counts only bytes actually copied.
                            owner.progressBytes[0] += size;
                            if (SystemClock.uptimeMillis() - lastPublish[0] > 100) {
                                owner.publishBytes(owner.progressBytes[0]);
                                lastPublish[0] = SystemClock.uptimeMillis();
                            }
                        }
                        return;
                    }
                }
                // An empty source just gets an empty target by opening and closing an output
                // stream, and any error here is ignored. For a FLAG_U32 target an empty source
                // still goes through the stream path below.
                if (size == 0 && target.type() != StorageUris.FLAG_U32) {
                    try {
                        ((SafFile) target).openOutputStream2().close();
                    } catch (Exception ex) {
                    }
                } else {
                    InputStream in = null;
                    OutputStream out = null;
                    try {
                        in = source.openRange(0, -1);
                        if (in != null) {
                            out = StorageHelper2.openOutputStream(target);
                            if (out == null) {
                                owner.resultCode[0] = StorageHelper2.ERR_NO_PERMISSION;
                                return;
                            }
                            int readLen = 0;
                            int len;
                            // The loop ends on cancel, when readLen reaches size, or when read
                            // returns zero or less. Example: a 307200-byte file is read as 131072,
                            // 131072 and 45056 bytes.
                            while (owner.resultCode[0] != StorageHelper2.RESULT_CANCELLED && readLen < size) {
                                len = in.read(buffer);
                                if (len > 0) {
                                    readLen += len;
                                    synchronized (owner.progressBytes) {
                                        owner.progressBytes[0] += len;
                                        owner.progressBytes[1] += len;
                                        //100ms 冷却更新
                                        if (SystemClock.uptimeMillis() - lastPublish[0] > 100) {
                                            owner.publishBytes(owner.progressBytes[0]);
                                            lastPublish[0] = SystemClock.uptimeMillis();
                                        }
                                    }
                                    // Progress is counted before the chunk is written, so a
                                    // failing write leaves the counters ahead of the target.
                                    out.write(buffer, 0, len);
                                } else {
                                    break;
                                }
                            }
                            out.close();
                        } else {
                            //源文件无法打开
                            if (target.delete()) {
                                // The result depends on whether the size value has any
                                // StorageUris.FLAG_MIN_VALUE bits set. The checks here and below
                                // keep a cancellation from being replaced by an error code.
                                if ((source.getSize2() & StorageUris.FLAG_MIN_VALUE) != 0) {
                                    if (owner.resultCode[0] != StorageHelper2.RESULT_CANCELLED) {
                                        owner.resultCode[0] = StorageHelper2.ERR_NOT_FOUND;
                                    }
                                } else {
                                    if (owner.resultCode[0] != StorageHelper2.RESULT_CANCELLED) {
                                        owner.resultCode[0] = StorageHelper2.ERR_DELETE_FAILED;
                                    }
                                }
                            } else {
                                if (owner.resultCode[0] != StorageHelper2.RESULT_CANCELLED) {
                                    owner.resultCode[0] = StorageHelper2.ERR_NO_PERMISSION;
                                }
                            }
                            return;
                        }
                    } catch (Exception ex) {
                        // Any read or write error closes the output, removes the partial target
                        // and reports ERR_DELETE_FAILED unless the task is already cancelled.
                        if (out != null) {
                            try {
                                out.close();
                            } catch (Exception closeEx) {
                            }
                        }
                        target.delete();
                        if (owner.resultCode[0] != StorageHelper2.RESULT_CANCELLED) {
                            owner.resultCode[0] = StorageHelper2.ERR_DELETE_FAILED;
                        }
                        return;
                    } finally {
                        try {
                            // This runs on every exit from the try once a source stream was
                            // opened. That includes the early return when the output could not be
                            // opened.
                            if (in != null) {
                                in.close();
                                source.close();
                                // On cancel, shutdownNow stops the whole pool, which interrupts
                                // the other workers too.
                                if (owner.resultCode[0] == StorageHelper2.RESULT_CANCELLED) {
                                    target.delete();
                                    if (!owner.executor.isShutdown()) {
                                        owner.executor.shutdownNow();
                                    }
                                    return;
                                } else {
                                    // When source.write returns false, the target is discarded and
                                    // the pool is stopped. Otherwise a FLAG_U32 target is flushed,
                                    // and any other target path is passed to a media scan.
                                    // Exceptions in this cleanup are swallowed.
                                    if (!source.write(in)) {
                                        target.delete();
                                        if (owner.resultCode[0] != StorageHelper2.RESULT_CANCELLED) {
                                            owner.resultCode[0] = StorageHelper2.ERR_DELETE_FAILED;
                                        }
                                        if (!owner.executor.isShutdown()) {
                                            owner.executor.shutdownNow();
                                        }
                                        return;
                                    } else {
                                        if (target.type() == StorageUris.FLAG_U32) {
                                            ((SafFile2) target).flush();
                                        } else {
                                            StorageHelper2.scanFiles(owner.activity, target.getAbsolutePath());
                                        }
                                    }
                                }
                            }
                        } catch (Exception ex) {
                        }
                    }
                }
                // Cancellation can arrive after the copy loop ends, so the finished target is
                // still removed.
                if (owner.resultCode[0] == StorageHelper2.RESULT_CANCELLED) {
                    target.delete();
                    return;
                }
                // In move mode a file source is deleted only after its copy completed. Directory
                // sources are collected in movedItems instead.
                if (owner.mode == 3) {
                    if (!source.delete()) {
                        if (owner.resultCode[0] != StorageHelper2.RESULT_CANCELLED) {
                            owner.resultCode[0] = StorageHelper2.ERR_DELETE_FAILED;
                        }
                        return;
                    }
                }
            }
        } finally {
            // Example: with flags [true, false, true], no shutdown happens; the worker for slot 1
            // makes every flag true and calls shutdown. Unlike shutdownNow, shutdown lets tasks
            // that are already submitted finish.
            synchronized (finished) {
                finished[index] = true;
                boolean allFinished = true;
                for (boolean fin : finished) {
                    allFinished &= fin;
                }
                if (allFinished) {
                    if (!owner.executor.isShutdown()) {
                        owner.executor.shutdown();
                    }
                }
            }
        }
    }
}
