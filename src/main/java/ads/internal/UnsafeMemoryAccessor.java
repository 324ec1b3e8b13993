/*
 * Reads and writes primitive values at raw object offsets through UnsafeMemory helpers. Byte and
 * boolean access takes a big- or little-endian path chosen by UnsafeMemory.BIG_ENDIAN. Floats and
 * doubles are converted to their int or long bit patterns, then stored or loaded through the int
 * and long accessors.
 */
package ads.internal;

import ads_mobile_sdk.UnsafeAccessor;
import ads_mobile_sdk.UnsafeMemory;

import sun.misc.Unsafe;

public final class UnsafeMemoryAccessor extends UnsafeAccessor {
    public UnsafeMemoryAccessor(Unsafe unsafe) {
        super(unsafe);
    }

    @Override
    public final void putByte(Object object, long offset, byte value) {
        if (UnsafeMemory.BIG_ENDIAN) {
            UnsafeMemory.putByteBigEndian(object, offset, value);
        } else {
            UnsafeMemory.putByteLittleEndian(object, offset, value);
        }
    }

    @Override
    public final byte getByte(Object object, long offset) {
        if (UnsafeMemory.BIG_ENDIAN) {
            return UnsafeMemory.getByteBigEndian(object, offset);
        }
        // Little-endian: read the aligned int and pick the byte at the offset.
        int shift = (((int) offset) & 3) << 3;
        // For example, offset 13 gives a shift of (13 & 3) << 3 = 8 and an aligned offset of 12,
        // so bits 8 to 15 of that int are returned.
        long alignedOffset = ~3L & offset;
        int value = UnsafeMemory.ACCESSOR.getInt(object, alignedOffset);
        // The unsigned shift and the mask isolate one byte, and the cast makes it signed, so a
        // stored 0xFF reads as -1.
        return (byte) (value >>> shift & 255);
    }

    @Override
    public final double getDouble(Object object, long offset) {
        long bits = getLong(object, offset);
        // Reinterprets the stored long bits as a double without any numeric conversion.
        return Double.longBitsToDouble(bits);
    }

    @Override
    public final float getFloat(Object object, long offset) {
        int bits = getInt(object, offset);
        return Float.intBitsToFloat(bits);
    }

    @Override
    public final void putDouble(Object object, long offset, double value) {
        // doubleToLongBits collapses every NaN into one canonical bit pattern, so a NaN payload is
        // not preserved.
        long bits = Double.doubleToLongBits(value);
        putLong(object, offset, bits);
    }

    @Override
    public final boolean isAvailable() {
        // Defers entirely to UnsafeAccessor.
        return super.isAvailable();
    }

    @Override
    public final void putFloat(Object object, long offset, float value) {
        // floatToIntBits likewise collapses every NaN into one canonical bit pattern.
        int bits = Float.floatToIntBits(value);
        putInt(object, offset, bits);
    }

    @Override
    public final void putBoolean(Object object, long offset, boolean value) {
        // true is stored as byte 1 and false as byte 0.
        byte byteValue = (byte) (value ? 1 : 0);
        if (UnsafeMemory.BIG_ENDIAN) {
            UnsafeMemory.putByteBigEndian(object, offset, byteValue);
        } else {
            UnsafeMemory.putByteLittleEndian(object, offset, byteValue);
        }
    }

    @Override
    public final boolean getBoolean(Object object, long offset) {
        if (UnsafeMemory.BIG_ENDIAN) {
            if (UnsafeMemory.getByteBigEndian(object, offset) != 0) {
                return true;
            }
            return false;
        }
        int shift = (((int) offset) & 3) << 3;
        long alignedOffset = ~3L & offset;
        int value = UnsafeMemory.ACCESSOR.getInt(object, alignedOffset);
        // Uses the same aligned-int read as getByte; any nonzero byte counts as true, so a stored
        // 2 also reads as true.
        if ((value >>> shift & 255) != 0) {
            return true;
        }
        return false;
    }
}
