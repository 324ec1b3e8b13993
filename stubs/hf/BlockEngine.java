// Stands in for the block engine of the cipher library under its minified name (see
// ff.BlockCipher): only its block size is known to the callers.
package hf;

public class BlockEngine {
    public int getBlockSize() {
        return 16;
    }
}
