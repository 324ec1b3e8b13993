/*
 * Declares the contract for an open book. It has a lifecycle of init and close. It navigates like
 * a cursor with next, previous, select and position getters. It reads by line or as bytes and
 * answers size, title, charset and progress queries. The nested BookEntry offers a stream, a
 * length and backing files.
 */
package my.download;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public interface BookSource {
    void close();

    boolean exists(String path);

    float scale(float v);

    String getCharset();

    PageSource.ImageItem getFontStyle();

    List getEntries();

    List getFiles();

    void init() throws IOException;

    int getLineCount();

    String getName();

    int getProgress();

    Uri getUri();

    boolean hasEntry(String name);

    long size2();

    String readLine();

    boolean previous();

    boolean next();

    void select(String name);

    int getPosition();

    String getTitle();

    int getIndex();

    byte[] readBytes();

    public interface BookEntry {
        int length();

        String name();

        InputStream get();

        File getCacheFile();

        File getFile();
    }
}
