/*
 * Describes a file on some storage that can be listed, read by byte range, written from a stream,
 * deleted and cached locally, with size and time values callers may set; it is also a Location
 * with a kind and name.
 */
package app.storage;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public interface StorageFile extends Location {
    InputStream openRange(long start, long length);
    boolean delete();
    StorageFile getParent2();
    String getAbsolutePath();
    String getMimeType();
    boolean isDirectory2();
    long getModified();
    int getSize2();
    void setModified(long time);
    void setSize(long size);
    void close();
    File getCacheFile(Context context);
    boolean write(InputStream inputStream) throws IOException;
    List listChildren(FileFilter2 filter);
    boolean exists();
    long size();

}
