/*
 * Holds a static int table that is created during class initialization and whose first four slots
 * receive fixed values.
 */
package ads.internal;

public abstract class LookupTables {
    public static final int[] lookupTable;
    static {
        // The table length comes from an obfuscated constant expression.
        int mixed = BitMixer.mix(~1900553541 & 0x4db8228 | 0x402868d0, 0x71482545 & 0x44f3ca6c | 0x6a284dc5,
                -1735632017, 105645362);
        // Slots past index 3, if there are any, keep Java's default of zero; a length below four
        // would fail class initialization with ArrayIndexOutOfBoundsException.
        int[] table = new int[mixed ^ 1887658390 % 1402961682];
        table[0] = 1023545143;
        table[1] = 398190786;
        table[2] = 81963201;
        table[3] = 777139846;
        lookupTable = table;
    }
}
