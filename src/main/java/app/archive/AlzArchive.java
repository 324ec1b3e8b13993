/*
 * Reads an ALZ archive from a random-access source. The constructor checks the header, listEntries
 * walks the blocks once through readNextEntry and caches the resulting AlzEntry list, and
 * openStream, extract and extractAll turn an entry's stored offset and packed size into
 * decompressed bytes. Listing and extraction all move one shared read position on the source, so
 * each data read begins with a seek to the entry's offset. Multi-byte fields are read
 * little-endian through small reused buffers.
 */
package app.archive;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import my.download.AppUtils;
import my.dorvitra.BrowserUtils;
import my.download.RandomAccessSource;
import my.dorvitra.rar.RarEntry;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

public class AlzArchive implements ArchiveHandler {
    private String filePath;
    private long size;
    /**
     * Its position is the parse cursor: skipBytes, the read helpers and every stream from
     * openStream advance it.
     */
    private RandomAccessSource source;
    /**
     * Raw list of AlzEntry objects, null until the first listEntries call fills it.
     */
    ArrayList entries;

    /**
     * Scratch buffers shared by every readShort, readInt and readLong call, so those readers must
     * not run on two threads at once.
     */
    private final byte[] shortBuf = new byte[2];
    private final byte[] intBuf = new byte[4];
    private final byte[] longBuf = new byte[8];
    /**
     * One zero byte that openStream appends after raw deflate data.
     */
    private static final byte[] EMPTY_BYTE = new byte[1];
    private boolean sharedStorage;

    // Checks the "ALZ\1" magic and skips the rest of the file header
    public AlzArchive(RandomAccessSource source, String filePath, boolean sharedStorage) throws IOException {
        this.filePath = filePath;
        this.source = source;
        this.sharedStorage = sharedStorage;

        // Any magic other than the four expected bytes ends construction with a RuntimeException
        // before size is read.
        byte[] magic = new byte[4];
        source.read(magic, 0, 4);
        if (magic[0] != 'A' || magic[1] != 'L' || magic[2] != 'Z' || magic[3] != 1) {
            throw new RuntimeException();
        }
        size = source.size();
        // Leaves the cursor at offset 8, the same position listEntries seeks back to before it
        // scans blocks.
        skipBytes(4);
    }


    /**
     * Scans from the current position for the next file block and returns it with the cursor
     * already past its packed data, or returns null once the cursor reaches size. Blocks with the
     * three other accepted signatures are skipped by 8, 12 or 4 bytes after the signature and the
     * loop carries on; any other signature throws RuntimeException.
     */
    private AlzEntry readNextEntry() throws IOException {
        int skip;
        while (source.getPosition() < size) {
            int signature = readInt();
            if (signature == 0x015A4C42) {
                // File block: name length, datetime, attributes, sizes, name, data
                AlzEntry entry = new AlzEntry();
                int nameLen = readShort();
                skipBytes(1);
                int time = readInt();
                // The stored value is a packed DOS date and time, converted to Java milliseconds.
                entry.time = RarEntry.dosToJavaTime(time);
                int attr = source.read();
                skipBytes(1);

                // high nibble gives the width of the size fields, zero means a directory
                skip = (attr & 0xF0) / 16;
                if (skip != 0) {
                    entry.compressionType = source.read() & 0xFF;
                    skipBytes(5);

                    // The first set bit in the order 0x10, 0x20, 0x40, 0x80 decides the field
                    // width (1, 2, 4 or 8 bytes for each size); e.g. attr 0x21 reads two unsigned
                    // shorts and, because bit 1 is also set, marks the entry encrypted.
                    if ((attr & 0x10) != 0) {
                        entry.packedSize = source.read() & 0xFF;  //packedSize
                        skip = source.read() & 0xFF;  //size
                        entry.size = skip;
                    } else if ((attr & 0x20) != 0) {
                        entry.packedSize = readShort();  //packedSize
                        skip = readShort();    //size
                        entry.size = skip;
                    } else if ((attr & 0x40) != 0) {
                        // Masking keeps 4-byte sizes unsigned, so bytes FF FF FF FF give
                        // 4294967295 instead of -1.
                        entry.packedSize = readInt() & 0xFFFFFFFFL;  //packedSize
                        entry.size = readInt() & 0xFFFFFFFFL;  // size
                    } else if ((attr & 0x80) != 0) {
                        // 8-byte sizes are read as signed; a negative value is rejected by the
                        // range check below.
                        entry.packedSize = readLong();  //packedSize
                        entry.size = readLong();  //size
                    } else {
                        throw new RuntimeException();
                    }
                } else {
                    // Directories carry no compression type or sizes, so both sizes stay 0 and no
                    // data is skipped after the name.
                    entry.directory = true;
                }

                byte[] nameBytes = new byte[nameLen];
                source.read(nameBytes, 0, nameLen);
                // Names are decoded as CP949 when that charset is available, otherwise with the
                // platform default charset.
                try {
                    entry.entryName = new String(nameBytes, 0, nameLen, "CP949");
                } catch (Exception e) {
                    entry.entryName = new String(nameBytes, 0, nameLen);
                }

                if ((attr & 1) != 0) {
                    skipBytes(12);  // encryption header
                    entry.encrypted = true;
                }
                // Recorded after the name and any 12-byte encryption header; openStream seeks
                // here.
                entry.dataOffset = source.getPosition();

                // skipBytes takes an int, so packed sizes above Integer.MAX_VALUE are refused here
                // rather than truncated by the cast.
                if (entry.packedSize < 0 || entry.packedSize > Integer.MAX_VALUE || entry.size < 0) {
                    throw new RuntimeException();
                }
                skipBytes((int) entry.packedSize);
                return entry;
            } else if (signature == 0x015A4C41)
                skip = 8;
            else if (signature == 0x015A4C43) {
                skipBytes(12);
                continue;
            } else if (signature == 0x025A4C43)
                skip = 4;
            else {
                throw new RuntimeException();
            }
            skipBytes(skip);
        }
        return null;
    }

    /**
     * Callers mask the signed result when they need an unsigned value.
     */
    private int readInt() throws IOException {
        source.read(intBuf, 0, 4);
        return ByteBuffer.wrap(intBuf).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    private long readLong() throws IOException {
        source.read(longBuf, 0, 8);
        return ByteBuffer.wrap(longBuf).order(ByteOrder.LITTLE_ENDIAN).getLong();
    }

    private int readShort() throws IOException {
        source.read(shortBuf, 0, 2);
        // The mask undoes the sign extension of getShort, so bytes FF FF give 65535, not -1.
        return ByteBuffer.wrap(shortBuf).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xFFFF;
    }

    private void skipBytes(int nBytes) throws IOException {
        source.seek2(source.getPosition() + nBytes);
    }

    @Override
    public List listEntries() {
        // Parsing happens only on the first call; later calls return the same cached list.
        if (entries == null) {
            entries = new ArrayList();

            try {
                // Seeking to 8 restarts at the first block wherever earlier reads left the cursor.
                source.seek2(8);    // skip the file header

                AlzEntry entry;
                // An IOException ends this loop and keeps the entries read so far.
                while ((entry = readNextEntry()) != null) {
                    entry.method = getCompressionName(entry);
                    entry.format = "ALZ";
                    entries.add(entry);
                }
            } catch (IOException e) {
            }
        }
        return entries;
    }


    @Override
    public File getOutputFile(AlzEntry entry, Context context) {
        // Same directory and sanitized name that extractAll uses, so this is where extractAll
        // writes the entry.
        return new File(BrowserUtils.getCacheFile(filePath, sharedStorage, context), AppUtils.sanitizeFileName(entry.getName()));
    }

    @Override
    public void close() {
        try {
            if (source != null) {
                source.close();
            }
        } catch (Exception e) {
        }
    }


    @Override
    public String getCompressionName(AlzEntry entry) {
        int type = entry.compressionType;
        // Codes match the cases in openStream (0 stored, 2 deflate, 1 BZip2); any other code shows
        // "(unknown)" here, and openStream throws for it.
        return type == 0 ? "Stored" : type == 2 ? "Deflated" : type == 1 ? "BZip2" : "(unknown)";
    }


    private static void updateProgress(TextView textView, String msg, long[] progress, long[] max) {
        // Whole percent of bytes done, e.g. 512 of 2048 gives 25; a zero total shows 100 instead
        // of dividing by zero.
        long percent = max[0] > 0 ? progress[0] * 100 / max[0] : 100;
        textView.setText(msg + percent + "%");
    }

    @Override
    public void extractAll(List entries, Activity activity, String msgPfx, TextView textView) throws IOException {
        // An empty list returns before the cache directory is created.
        if (entries.size() == 0) return;
        File extractionTarget = BrowserUtils.getCacheFile(filePath, sharedStorage, activity);
        if (!extractionTarget.exists()) {
            extractionTarget.mkdirs();
        }
        long total[] = new long[1];

        // Entries must be AlzEntry instances for the cast in the next loop; sizes are summed first
        // so the percentage has a fixed denominator.
        for (Iterator<ArchiveEntry> iterator = (Iterator<ArchiveEntry>) entries.iterator(); iterator.hasNext(); ) {
            ArchiveEntry entry = iterator.next();
            total[0] += entry.getSize();
        }
        // One-element arrays let the lambda read values that the loop keeps changing.
        long progress[] = new long[1];
        String prefix = msgPfx + "(" + AppUtils.formatBytes(total[0]) + ") - ";
        Runnable runUpdate = () -> updateProgress(textView, prefix, progress, total);

        long start = SystemClock.uptimeMillis();
        for (Iterator<ArchiveEntry> iterator = (Iterator<ArchiveEntry>) entries.iterator(); iterator.hasNext(); ) {
            ArchiveEntry entry = iterator.next();
            File outFile = new File(extractionTarget, AppUtils.sanitizeFileName(entry.getName()));
            // skip files already extracted with the same size
            if (!outFile.exists() || entry.getSize() != outFile.length()) {
                // Comparing against the uncompressed size means a partly written file from an
                // earlier run is extracted again.
                FileOutputStream outputStream = new FileOutputStream(outFile);

                try {
                    extract((AlzEntry) entry, outputStream, null);
                    outputStream.flush();
                } finally {
                    outputStream.close();
                }
            }
            // Skipped files count toward progress too, so the percentage still reaches 100.
            progress[0] += entry.getSize();

            if (textView != null) {
                long now = SystemClock.uptimeMillis();
                long sleep = 10 - (now - start);    // at most one UI update per 10 milliseconds
                // E.g. if 3 ms passed since the last update, the thread sleeps 7 ms; a file that
                // took longer than 10 ms causes no sleep.
                if (sleep > 0) {
                    try {
                        Thread.sleep(sleep);
                    } catch (Exception e) {
                    }
                }
                // The update runs later on the UI thread and reads progress then, so it can show a
                // value newer than at posting time.
                activity.runOnUiThread(runUpdate);
                start = SystemClock.uptimeMillis();
            }
        }
        if (textView != null) {
            try {
                Thread.sleep(100);  // give the last UI update time to run
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void extract(AlzEntry entry, OutputStream outputStream, ProgressListener progressListener) throws IOException {
        // Opened before the try, so if openStream throws, the caller's output stream is left open.
        InputStream inputStream = openStream(entry);
        byte[] buffer = new byte[1024];
        int read;
        try {
            // Copies in 1 KiB chunks until read returns -1 or 0, reporting each chunk's byte count
            // to the listener.
            while ((read = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, read);
                if (progressListener != null) {
                    progressListener.onProgress(read);
                }
            }
        } finally {
            inputStream.close();
        }
        outputStream.flush();
        // The caller's stream is closed here, so one OutputStream serves only one entry.
        outputStream.close();
    }

    @Override
    public String getFile() {
        return filePath;
    }

    @Override
    public int getType() {
        // Type code 5, the same value AlzEntry.getType returns.
        return 5;
    }

    @Override
    public boolean init(String path) {
        return false;
    }

    /**
     * The lock covers only the seek and stream setup; later reads from the returned stream move
     * the same shared cursor, so reading another entry or listing in between would shift where
     * this stream reads.
     */
    public InputStream openStream(AlzEntry entry) throws IOException {
        InputStream result;

        synchronized (source) {
            source.seek2(entry.dataOffset);
            // E.g. dataOffset 100 and packedSize 50 give end 150.
            long end = entry.dataOffset + entry.packedSize;
            // stream limited to the packed data of this entry
            InputStream src = new InputStream() {

                @Override
                public int available() {
                    try {
                        return (int) Math.max(0, end - source.getPosition());
                    } catch (Exception e) {
                        return 0;
                    }
                }

                @Override
                public int read() throws IOException {
                    if (source.getPosition() < end)
                        return source.read();
                    return -1;
                }

                @Override
                public long skip(long num) throws IOException {
                    // Skips no further than end; once the cursor reaches end nothing is skipped
                    // and 0 is returned.
                    int skip = (int) Math.min(num, end - source.getPosition());
                    if (skip > 0) {
                        skipBytes(skip);
                        return skip;
                    }
                    return 0;
                }

                @Override
                public int read(byte[] bytes, int offset, int count) throws IOException {
                    // Requests are clipped to the bytes left, e.g. asking for 1024 at position 140
                    // with end 150 reads only 10; at or past end it returns -1.
                    if (source.getPosition() + count > end)
                        count = (int) (end - source.getPosition());
                    return count > 0 ? source.read(bytes, offset, count) : -1;
                }
            };
            switch (entry.compressionType) {
                case 0:
                    result = src;
                    break;
                case 2:
                    // raw deflate data; one extra byte is appended for the nowrap Inflater
                    Inflater inflater = new Inflater(true);
                    result = new InflaterInputStream(new SequenceInputStream(src, new ByteArrayInputStream(EMPTY_BYTE)), inflater, 1024) {
                        @Override
                        public void close() throws IOException {
                            try {
                                super.close();
                            } finally {
                                inflater.end();
                            }
                        }
                    };
                    break;
                case 1:
                    // The buffer is at most 32768 bytes and no larger than the packed size for
                    // small entries.
                    result = new BZip2CompressorInputStream(new BufferedInputStream(src, (int) Math.min(32768L, entry.packedSize)));
                    break;

                default:
                    throw new RuntimeException();
            }
            return result;
        }
    }

    @Override
    public String toString() {
        return filePath;
    }
}
