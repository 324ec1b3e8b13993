/*
 * Source that feeds a byte range, given by offset and length, into several MessageDigests at once
 * and reports its total size.
 */
package ads.internal;

import java.io.IOException;
import java.security.MessageDigest;

public interface DigestSource {
    void updateDigests(MessageDigest[] digests, long offset, int length) throws IOException;

    long size();
}
