/*
 * Finds the ZIP end-of-central-directory record. It reads the tail of the file into a
 * little-endian buffer and scans backwards for the record signature with a matching comment
 * length. It returns the record as a slice together with its absolute file offset, or null if
 * there is none.
 */
package ads.internal;

import android.util.Pair;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class ZipEndRecordLocator {
  public static Pair findEndOfCentralDirectory(RandomAccessFile randomAccessFile, int maxCommentSize) throws IOException {
    // The ZIP comment length is a 16-bit field, so only 0 to 65535 is accepted.
    if (maxCommentSize < 0 || maxCommentSize > 65535) {
      throw new IllegalArgumentException("maxCommentSize: " + maxCommentSize);
    }
    long jLength = randomAccessFile.length();
    // 22 bytes is the fixed record size without a comment, so shorter files cannot hold one.
    if (jLength < 22) {
      return null;
    }
    // The buffer holds the last 22 + min(maxCommentSize, length - 22) bytes. For example, a
    // 100-byte file with max 65535 gives a 100-byte buffer read from offset 0.
    ByteBuffer byteBufferAllocate = ByteBuffer.allocate(((int) Math.min(maxCommentSize, jLength - 22)) + 22);
    ByteOrder byteOrder = ByteOrder.LITTLE_ENDIAN;
    byteBufferAllocate.order(byteOrder);
    long jCapacity = jLength - byteBufferAllocate.capacity();
    randomAccessFile.seek(jCapacity);
    randomAccessFile.readFully(byteBufferAllocate.array(), byteBufferAllocate.arrayOffset(), byteBufferAllocate.capacity());
    if (byteBufferAllocate.order() != byteOrder) {
      throw new IllegalArgumentException("ByteBuffer byte order must be little endian");
    }
    int iCapacity = byteBufferAllocate.capacity();
    int iMin = -1;
    if (iCapacity >= 22) {
      int iMin2 = Math.min(iCapacity - 22, 65535);
      // The loop scans from the latest possible record start backwards, and i2 is the assumed
      // comment length. With capacity 100, i2=0 checks index 78, then i2=1 checks index 77, and so
      // on.
      for (int i2 = 0; i2 <= iMin2; i2++) {
        int i3 = (iCapacity - 22) - i2;
        // End of central directory signature with a comment length matching the scanned distance
        if (byteBufferAllocate.getInt(i3) == 101010256 && (byteBufferAllocate.getShort(i3 + 20) & 65535) == i2) {
          iMin = i3;
          break;
        }
      }
    }
    if (iMin == -1) {
      return null;
    }
    ((Buffer) byteBufferAllocate).position(iMin);
    // The slice runs from the record to the end of the buffer, comment included, and shares the
    // buffer's bytes.
    ByteBuffer byteBufferSlice = byteBufferAllocate.slice();
    byteBufferSlice.order(ByteOrder.LITTLE_ENDIAN);
    // The offset is absolute: the file position of the buffer plus the record index. For example,
    // 0 + 78 = 78.
    return Pair.create(byteBufferSlice, Long.valueOf(jCapacity + iMin));
  }
}
