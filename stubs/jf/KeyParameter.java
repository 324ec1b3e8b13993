// Stands in for the key holder of the cipher library under its minified name (see ff.BlockCipher).
package jf;

public class KeyParameter {
    private final byte[] key;

    public KeyParameter(byte[] key) {
        this.key = key;
    }

    public byte[] getKey() {
        return key;
    }
}
