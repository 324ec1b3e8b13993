/*
 * Boxes a long in vf3 and hands it to wg3.a, or writes a long to output.a as variable-length
 * bytes.
 */
package ads.internal;

import ads_mobile_sdk.vf3;
import ads_mobile_sdk.vg3;
import ads_mobile_sdk.wg3;

import java.io.IOException;

public final class VarintWriter {
    public static wg3 wrapLongValue(long longValue) {
        return wg3.a(new vf3(longValue));
    }

    // Writes the value as a base-128 varint, optionally zig-zag encoded first.
    public static void writeVarint(long value, vg3 output, boolean zigZag) throws IOException {
        long[] longArray = new long[]{2000490107L, 1476547902L, 1834034217L, 268849430L, 1839467528L, 4368198174L,
                449620248L, 1652701270L, 1629190168L};
        long first = longArray[0];
        long mask = (~first & longArray[1] | longArray[2]) + (first & longArray[3] | longArray[4]) - longArray[5]
                + longArray[6] ^ longArray[7] % longArray[8];
        int shift = BitMixer.mix(~1725868784 & 0x172600ca | 0x2c185527, 0x66deaaf0 & 0x532e08dd | 0x40d83f37,
                2097482120, 23637094) ^ 1550046828 % 184366026;
        if (zigZag) {
            // Zig-zag maps signed to small unsigned values, so -1 becomes 1 and 1 becomes 2.
            value = (value + value) ^ value >> 63;
        }
        int count = 1;

        while (true) {
            long low = value & mask;
            // The unsigned shift lets negative input run out of bits and end the loop.
            value >>>= 7;
            boolean more = !(value == 0L && count >= 0);
            int bits = (int) low;
            // Bit 128 marks that more bytes follow; the final byte goes out without it and ends
            // the method.
            if (more) {
                bits = (bits | 128) << shift >> shift;
            }
            byte out = (byte) bits;
            int position = output.b;
            output.a.write(out);
            if (!more) {
                return;
            }
            count++;
        }

    }
}
