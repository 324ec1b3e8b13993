/*
 * Declares what callers can do with an opened archive, plus two factories that choose the
 * implementation by type string: "alz" gives AlzArchive, "egg" gives SevenZipArchive, and anything
 * else throws IOException. open wraps a plain file in a FileSource and uses its absolute path as
 * the name. create passes a SAF channel and a caller-given name straight to the same constructors.
 */
package app.archive;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import app.storage.SafFileChannel;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import my.download.FileHandle;
import my.download.FileSource;

public interface ArchiveHandler extends FileHandle {
    List listEntries();

    File getOutputFile(AlzEntry entry, Context context);

    String getCompressionName(AlzEntry entry);

    void extractAll(List entries, Activity activity, String message, TextView textView) throws IOException;

    void extract(AlzEntry alzEntry, OutputStream outputStream, ProgressListener progressListener) throws IOException;

    /**
     * AlzArchive.extract calls this once per chunk written, with that chunk's byte count rather
     * than a running total.
     */
    interface ProgressListener {
        void onProgress(int nBytes);
    }

    static ArchiveHandler open(File input, String type, boolean sharedStorage) throws IOException {
        ArchiveHandler entry;
        // The type match is case-sensitive, so "ALZ" falls through to the IOException.
        if (type.equals("alz")) {
            entry = new AlzArchive(new FileSource(input), input.getAbsolutePath(), sharedStorage);
        } else {
            if (!type.equals("egg")) {
                throw new IOException();
            }
            entry = new SevenZipArchive(new FileSource(input), input.getAbsolutePath(), sharedStorage);
        }
        return entry;
    }

    static ArchiveHandler create(SafFileChannel datasource, String fileName, String type, boolean sharedStorage) throws IOException {
        ArchiveHandler handler;
        if (type.equals("alz")) {
            handler = new AlzArchive(datasource, fileName, sharedStorage);
        } else {
            if (!type.equals("egg")) {
                throw new IOException();
            }
            handler = new SevenZipArchive(datasource, fileName, sharedStorage);
        }
        return handler;
    }
}
