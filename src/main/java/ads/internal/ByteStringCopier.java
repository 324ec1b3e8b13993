/*
 * Reads single bytes from ImmutableBytes values and copies slices out of them; each slice gets its
 * own new array, so it shares no storage with the source.
 */
package ads.internal;

import ads_mobile_sdk.ImmutableBytes;

public final class ByteStringCopier implements ByteOps {
    @Override
    public final byte byteAt(ImmutableBytes byteString, int index) {
        return byteString.byteAt(index);
    }

    @Override
    public final ImmutableBytes slice(ImmutableBytes byteString, int start, int end) {
        // Requires 0 <= start <= end <= length; e.g. slice(b, 2, 5) on eight bytes copies indexes
        // 2 to 4 into a three-byte array, and start == end gives an empty one.
        if (start < 0 || start > end || end > byteString.bytes.length) {
            throw new IndexOutOfBoundsException();
        }

        int newSize = end - start;
        byte[] copy;
        if (newSize == 0) {
            copy = new byte[0];
        } else {
            copy = new byte[newSize];
            System.arraycopy(byteString.bytes, start, copy, 0, newSize);
        }

        return new ImmutableBytes(copy);
    }

    @Override
    public final ByteOps newInstance() {
        return new ByteStringCopier();
    }
}
