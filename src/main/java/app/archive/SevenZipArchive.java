/*
 * Reads a little-endian archive of tagged header blocks through one shared RandomAccessSource.
 * listEntries walks the tags from offset 0 and caches one AlzEntry for each named data block,
 * recording where that block's packed bytes start. extract seeks back to that offset and wraps the
 * packed bytes in a bounded stream. It then decodes them as stored, deflate, BZip2 or LZMA data
 * into the caller's stream. extractAll writes every listed entry into a cache folder and posts
 * throttled percentage updates to a TextView on the UI thread; every read moves the single source
 * position.
 */
package app.archive;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import my.download.RandomAccessSource;
import my.download.AppUtils;
import my.dorvitra.BrowserUtils;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

public class SevenZipArchive implements ArchiveHandler {
    // Extra dummy byte appended to deflate data, required by an Inflater in nowrap mode
    private static final byte[] oneByte = new byte[1];
    /**
     * Filled by the first listEntries call and returned unchanged after that; null means the
     * archive has not been listed yet.
     */
    ArrayList entries;
    private String path;
    private RandomAccessSource source;
    /**
     * Captured once in the constructor; readNextEntry stops once fewer than five bytes remain past
     * the current position.
     */
    private long size;
    /**
     * Passed with path to BrowserUtils.getCacheFile to choose the folder that extractAll and
     * getOutputFile use.
     */
    private boolean external;
    /**
     * Scratch buffers shared by every readInt16/32/64 call, so each value is decoded before the
     * next read of the same width overwrites it.
     */
    private final byte[] shortBuf = new byte[2];
    private final byte[] intBuf = new byte[4];
    private final byte[] longBuf = new byte[8];

    /**
     * path also serves as the value of getFile and toString.
     */
    public SevenZipArchive(RandomAccessSource source, String path, boolean external) {
        this.path = path;
        this.source = source;
        this.external = external;
        this.size = source.size();
    }

    /**
     * Consumes ten bytes: a 16-bit value that must be 256, then two 32-bit values. Returns true
     * only when the first is non-zero and the second is zero; a mismatch returns false at once,
     * leaving the position partway through.
     */
    private boolean checkSignature() throws IOException {
        if (readInt16() != 256) {
            return false;
        }
        if (readInt32() == 0) {
            return false;
        }
        return readInt32() == 0;
    }

    /**
     * Feeds successive 32-bit tags into parseHeaderProperty, which fills this one fresh entry
     * until a data block ends it. Returns null when the source runs out first, which listEntries
     * takes as the end of the list.
     */
    private AlzEntry readNextEntry() throws IOException {
        AlzEntry entry = new AlzEntry();
        while (this.source.getPosition() + 4 < this.size) {
            int headerProperty = readInt32();
            boolean stop = parseHeaderProperty(headerProperty, entry);
            if (stop) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Shows msg plus processed*100/total as a whole percent, or 100 when total is zero so nothing
     * divides by zero; e.g. 300 of 1200 bytes shows msg + "25%".
     */
    private static void updateProgress(TextView progressText, String msg, final long[] processed, final long[] total) {
        progressText.setText(msg + (total[0] == 0 ? 100 : (processed[0] * 100) / total[0]) + "%");
    }

    // Reads one header block; returns true once the entry's data block has been reached
    private boolean parseHeaderProperty(int property, AlzEntry entry) throws IOException {
        // Name block: one skipped byte, a 16-bit length, then that many bytes decoded as UTF-8,
        // with the platform charset as a fallback if decoding throws; listEntries keeps only
        // entries that received a name.
        if (property == 176525740) {
            skipBytes(1);
            int nameLen = readInt16();
            byte[] name = new byte[nameLen];
            this.source.read(name, 0, nameLen);
            try {
                entry.entryName = new String(name, 0, nameLen, StandardCharsets.UTF_8);
            } catch (Exception e) {
                entry.entryName = new String(name, 0, nameLen);
            }
            return false;
        }
        // Tags are matched by exact value, and each branch consumes a fixed or length-prefixed
        // byte count so the next readInt32 lands on the following tag; an unmatched tag throws
        // RuntimeException.
        if (property != 45419539) {
            // This tag is followed by the same ten bytes checkSignature validates; a failed check
            // aborts the whole listing.
            if (property == 1095190341) {
                if (!checkSignature()) {
                    throw new RuntimeException();
                }
                return false;
            }
            if (property != 176525539) {
                if (property != 147932943) {
                    if (property != 747017483) {
                        if (property != 518595301) {
                            if (property != 122041095) {
                                if (property != 80098930) {
                                    if (property != 620077666) {
                                        if (property != 619028576) {
                                            if (property != 149062178) {
                                                throw new RuntimeException();
                                            }
                                        } else {
                                            skipBytes(3);
                                        }
                                    } else {
                                        skipBytes(11);
                                    }
                                } else {
                                    throw new RuntimeException();
                                }
                            } else {
                                // Length-prefixed block: one byte, a 16-bit length, then that many
                                // payload bytes, all skipped.
                                skipBytes(1);
                                int len = readInt16();
                                skipBytes(len);
                            }
                        } else {
                            // Three skipped bytes, a 32-bit field in which 262144 marks a
                            // directory, then 16 skipped bytes: 23 bytes after the tag.
                            skipBytes(3);
                            int isDirectory = readInt32();
                            if (isDirectory == 262144) {
                                entry.directory = true;
                            }
                            skipBytes(16);
                        }
                    } else {
                        // Three skipped bytes, a 64-bit timestamp, then one flag byte in which 128
                        // marks a directory.
                        skipBytes(3);
                        long time = readInt64();
                        // Windows FILETIME (100 ns units since 1601) to Unix milliseconds
                        entry.time = ((time / 10000000) - 11644473600L) * 1000;
                        if ((this.source.read() & 255) == 128) {
                            entry.directory = true;
                        }
                    }
                } else {
                    // A kind byte selects 16, 20 or 28 further bytes for kinds 0, 1 or 2, and any
                    // other kind throws; the entry is only flagged as encrypted.
                    skipBytes(3);
                    int encolen = this.source.read() & 255;
                    if (encolen == 0) {
                        skipBytes(16);
                    } else if (encolen == 1) {
                        skipBytes(20);
                    } else {
                        if (encolen != 2) {
                            throw new RuntimeException();
                        }
                        skipBytes(28);
                    }
                    entry.encrypted = true;
                }
                return false;
            }
            // This tag carries twelve bytes that are skipped unread.
            skipBytes(12);
        } else {
            // Data block: compression type byte, one skipped byte, unpacked and packed sizes as
            // 32-bit values, eight skipped bytes, then the packed data. Its start is saved and the
            // data skipped so the next entry's tags follow; returning true ends readNextEntry.
            entry.compressionType = this.source.read() & 255;
            skipBytes(1);
            entry.size = readInt32();
            entry.packedSize = readInt32();
            skipBytes(8);
            entry.dataOffset = this.source.getPosition();
            skipBytes((int) entry.packedSize);
            return true;
        }
        return false;
    }

    /**
     * Seeks the shared source to the entry's data and returns a view that stops at dataOffset +
     * packedSize. It reads from the source's live position, so nothing else may move the source
     * while it is used; e.g. offset 100 and packed size 50 stop reads at 150.
     */
    private InputStream openEntryStream(final AlzEntry entry) throws IOException {
        this.source.seek2(entry.dataOffset);
        final long end = entry.dataOffset + entry.packedSize;
        return new InputStream() {
            @Override // java.io.InputStream
            public int available() {
                try {
                    // Bytes left before end, clamped at zero; any failure reading the position
                    // reports 0.
                    return (int) Math.max(0L, end - SevenZipArchive.this.source.getPosition());
                } catch (Exception e) {
                    return 0;
                }
            }

            @Override // java.io.InputStream
            public int read() throws IOException {
                // Returns -1 at end without touching the source, so the decoders cannot read into
                // the next entry's headers.
                if (SevenZipArchive.this.source.getPosition() >= end) {
                    return -1;
                }
                return SevenZipArchive.this.source.read();
            }

            @Override // java.io.InputStream
            public long skip(long n) throws IOException {
                // n is cut to the bytes left before end; a zero or negative amount skips nothing
                // and reports 0.
                int skip = (int) Math.min(n, end - SevenZipArchive.this.source.getPosition());
                if (skip > 0) {
                    SevenZipArchive.this.skipBytes(skip);
                    return skip;
                }
                return 0L;
            }

            @Override // java.io.InputStream
            public int read(byte[] buffer, int offset, int length) throws IOException {
                // Requests past end are shortened; e.g. at position 140 with end 150, a 1024-byte
                // read asks the source for 10. A length of zero or less, including a zero-length
                // request, reports -1.
                if (SevenZipArchive.this.source.getPosition() + length > end) {
                    length = (int) (end - SevenZipArchive.this.source.getPosition());
                }
                if (length <= 0) {
                    return -1;
                }
                return SevenZipArchive.this.source.read(buffer, offset, length);
            }
        };
    }

    /**
     * Four bytes as a little-endian signed int; e.g. bytes 00 01 00 00 give 256.
     */
    private int readInt32() throws IOException {
        this.source.read(this.intBuf, 0, 4);
        ByteBuffer buf = ByteBuffer.wrap(this.intBuf).order(ByteOrder.LITTLE_ENDIAN);
        return buf.getInt();
    }

    /**
     * Eight bytes as a little-endian signed long, as the timestamp branch needs.
     */
    private long readInt64() throws IOException {
        this.source.read(this.longBuf, 0, 8);
        ByteBuffer buf = ByteBuffer.wrap(this.longBuf).order(ByteOrder.LITTLE_ENDIAN);
        return buf.getLong();
    }

    /**
     * Signed result, so bytes 00 01 give 256 and FF FF give -1.
     */
    private int readInt16() throws IOException {
        this.source.read(this.shortBuf, 0, 2);
        ByteBuffer buf = ByteBuffer.wrap(this.shortBuf).order(ByteOrder.LITTLE_ENDIAN);
        return buf.getShort();
    }

    /**
     * Moves relative to the current position by seeking rather than reading.
     */
    private void skipBytes(int n) throws IOException {
        RandomAccessSource randomAccessSource = this.source;
        randomAccessSource.seek2(randomAccessSource.getPosition() + n);
    }

    @Override // app.archive.ArchiveHandler
    public void close() {
        try {
            RandomAccessSource randomAccessSource = this.source;
            if (randomAccessSource != null) {
                randomAccessSource.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Holds the source's lock for the whole decode, so concurrent extract calls on one handler
     * take turns on the shared position. Types 0, 1, 2 and 4 are decoded; any other type,
     * including 3, throws RuntimeException. out is flushed and closed here on success.
     */
    @Override // app.archive.ArchiveHandler
    public void extract(AlzEntry entry, OutputStream out, ArchiveHandler.ProgressListener listener) throws IOException {
        synchronized (this.source) {
            InputStream in = openEntryStream(entry);
            if (entry.compressionType == 1) {
                // nowrap mode expects raw deflate data with no zlib header or checksum.
                final Inflater inflater = new Inflater(true);
                byte[] readBuf = new byte[1024];
                // The override ends the Inflater even if closing the stream throws, releasing its
                // native memory.
                InputStream inflaterIn = new InflaterInputStream(new SequenceInputStream(in, new ByteArrayInputStream(oneByte)), inflater, readBuf.length) {
                    @Override // java.util.zip.InflaterInputStream, java.io.FilterInputStream, java.io.InputStream, java.io.Closeable, java.lang.AutoCloseable
                    public void close() throws IOException {
                        try {
                            super.close();
                        } finally {
                            inflater.end();
                        }
                    }
                };
                try {
                    while (true) {
                        // Copies until read returns 0 or -1, reporting each chunk's length to the
                        // listener when one is given.
                        int read = inflaterIn.read(readBuf);
                        int len = read;
                        if (read > 0) {
                            out.write(readBuf, 0, len);
                            if (listener != null) {
                                listener.onProgress(len);
                            }
                        } else {
                            out.flush();
                            break;
                        }
                    }
                } finally {
                    inflaterIn.close();
                }
            } else if (entry.compressionType == 2) {
                // BZip2CompressorInputStream reads the BZh stream header from the entry's first
                // packed bytes itself.
                InputStream bzipIn = new BZip2CompressorInputStream(in);
                byte[] readBuf = new byte[1024];
                while (true) {
                    int read = bzipIn.read(readBuf);
                    int len = read;
                    if (read > 0) {
                        out.write(readBuf, 0, len);
                        if (listener != null) {
                            listener.onProgress(len);
                        }
                    } else {
                        out.flush();
                        break;
                    }
                }
            } else if (entry.compressionType == 4) {
                // Nine header bytes come first; bytes 2 and 3 must be 5 and 0, and the decoder's
                // properties start at index 4. decode is asked for exactly entry.size bytes, and
                // progress is reported once with that total.
                byte[] header = new byte[9];
                in.read(header);
                if (header[2] != 5 || header[3] != 0) {
                    throw new RuntimeException();
                }
                lzma.LzmaDecoder decoder = new lzma.LzmaDecoder();
                if (!decoder.setProperties(header, 4)) {
                    throw new RuntimeException();
                }
                if (!decoder.decode(in, out, entry.size)) {
                    throw new RuntimeException();
                }
                if (listener != null) {
                    listener.onProgress((int) entry.size);
                }
                out.flush();
            } else if (entry.compressionType == 0) {
                // Stored data is copied unchanged, ending where the bounded entry stream ends.
                byte[] readBuf = new byte[1024];
                while (true) {
                    int read = in.read(readBuf);
                    int len = read;
                    if (read > 0) {
                        out.write(readBuf, 0, len);
                        if (listener != null) {
                            listener.onProgress(len);
                        }
                    } else {
                        out.flush();
                        break;
                    }
                }
            } else {
                throw new RuntimeException();
            }
            // Reached only when decoding succeeds; a throw leaves out open for the caller to
            // close.
            out.close();
        }
    }

    /**
     * Sums getSize over all entries for the label, then writes each entry under its sanitized name
     * in the cache folder. extract is given no listener; progress advances by each entry's size
     * whether or not the file was rewritten.
     */
    @Override // app.archive.ArchiveHandler
    public void extractAll(List entries, final Activity activity, String progressLabel, final TextView progressText) throws IOException {
        File outputFolder = BrowserUtils.getCacheFile(this.path, this.external, activity);
        if (!outputFolder.exists()) {
            outputFolder.mkdirs();
        }
        // One-element arrays act as counters that the Runnable reads when it later runs on the UI
        // thread.
        final long[] total = {0};
        Iterator it = entries.iterator();
        while (it.hasNext()) {
            ArchiveEntry entry = (ArchiveEntry) it.next();
            total[0] = total[0] + entry.getSize();
        }
        final long[] processed = {0};
        // Built once, so every update shows the same label and formatted total before the percent.
        final String msg = progressLabel + "(" + AppUtils.formatBytes(total[0]) + ") - ";
        Runnable update = new Runnable() {
            @Override // java.lang.Runnable
            public final void run() {
                updateProgress(progressText, msg, processed, total);
            }
        };
        long last = SystemClock.uptimeMillis();
        Iterator iterator = entries.iterator();
        while (iterator.hasNext()) {
            ArchiveEntry alzEntry = (ArchiveEntry) iterator.next();
            File file = new File(outputFolder, AppUtils.sanitizeFileName(alzEntry.getName()));
            // A file that exists with exactly the entry's size counts as already extracted and is
            // left untouched.
            if (!file.exists() || alzEntry.getSize() != file.length()) {
                FileOutputStream os = new FileOutputStream(file);
                try {
                    extract((AlzEntry) alzEntry, os, null);
                    os.flush();
                } finally {
                    os.close();
                }
            }
            processed[0] = processed[0] + alzEntry.getSize();
            if (progressText != null) {
                // Pads each step to at least 10 ms after the previous post before calling
                // runOnUiThread; e.g. an entry finished in 3 ms waits 7 ms.
                long justnow = SystemClock.uptimeMillis() - last;
                long r = 10 - justnow;
                if (r > 0) {
                    try {
                        Thread.sleep(r);
                    } catch (Exception e) {
                    }
                }
                activity.runOnUiThread(update);
                last = SystemClock.uptimeMillis();
            }
        }
        // The last update has been posted before this 100 ms pause, so it has had that time to run
        // when extractAll returns.
        if (progressText != null) {
            try {
                Thread.sleep(100L);
            } catch (Exception e2) {
            }
        }
    }

    /**
     * The label is stored as entry.method by listEntries; type 3 has a label here but no decoder
     * in extract.
     */
    @Override // app.archive.ArchiveHandler
    public String getCompressionName(AlzEntry entry) {
        if (entry.compressionType == 0) {
            return "Stored";
        }
        if (entry.compressionType == 1) {
            return "Deflated";
        }
        if (entry.compressionType == 2) {
            return "BZip2";
        }
        if (entry.compressionType == 3) {
            return "AZO";
        }
        if (entry.compressionType == 4) {
            return "LZMA";
        }
        return "(unknown)";
    }

    @Override // app.archive.ArchiveHandler
    public String getFile() {
        return this.path;
    }

    /**
     * Resolves to the same path extractAll writes to for this entry.
     */
    @Override // app.archive.ArchiveHandler
    public File getOutputFile(AlzEntry entry, Context context) {
        File output = BrowserUtils.getCacheFile(this.path, this.external, context);
        return new File(output, AppUtils.sanitizeFileName(entry.getName()));
    }

    @Override // app.archive.ArchiveHandler
    public int getType() {
        return 4;
    }

    /**
     * Accepts no password and returns false for any argument.
     */
    @Override // app.archive.ArchiveHandler
    public boolean init(String password) {
        return false;
    }

    /**
     * Parses only on the first call; later calls return the cached list. A leading 32-bit value
     * equal to the checked tag must pass checkSignature, and one more 32-bit value is skipped
     * before the tag loop. An IOException keeps the entries found so far; each kept entry gets its
     * method label and format "EGG".
     */
    @Override // app.archive.ArchiveHandler
    public List listEntries() {
        if (this.entries == null) {
            this.entries = new ArrayList();
            try {
                this.source.seek2(0L);
                int signature = readInt32();
                if (signature == 1095190341 && !checkSignature()) {
                    throw new RuntimeException();
                }
                readInt32();
                while (true) {
                    AlzEntry entry = readNextEntry();
                    if (entry == null) {
                        break;
                    }
                    if (entry.entryName != null) {
                        entry.method = getCompressionName(entry);
                        entry.format = "EGG";
                        this.entries.add(entry);
                    }
                }
            } catch (IOException e) {
            }
        }
        return this.entries;
    }

    /**
     * Shows the archive path, the same value as getFile.
     */
    @Override // java.lang.Object
    public String toString() {
        return this.path;
    }
}
