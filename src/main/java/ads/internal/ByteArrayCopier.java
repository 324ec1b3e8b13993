/*
 * Returns a new array holding bytes[start, start + length); bad ranges throw.
 */
package ads.internal;

public final class ByteArrayCopier implements ByteArrayOps {
    @Override
    public final byte[] copy(byte[] bytes, int start, int length) {
        byte[] copy = new byte[length];

        System.arraycopy(bytes, start, copy, 0, length);

        return copy;
    }
}
