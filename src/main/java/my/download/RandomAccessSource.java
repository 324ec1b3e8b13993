/*
 * Declares a readable source with a long position (seek2, getPosition), three read overloads,
 * size, type and close.
 */
package my.download;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface RandomAccessSource {
    void seek2(long position) throws IOException;

    void close() throws IOException;

    long getPosition();

    int read() throws IOException;

    int read(ByteBuffer buffer);

    int read(byte[] cacheArea, int cacheOffset, int length) throws IOException;

    long size();

    int type();
}
