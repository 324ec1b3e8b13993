// Stands in for the block cipher library under its minified name (a BouncyCastle-style buffered
// block cipher over an engine, keyed by a KeyParameter), which BrowserUtils.StringCipher uses with
// the keys that the native library holds (NativeStrings.nativeBlobs). The cipher is not rebuilt:
// init always fails, so the backup values that StringCipher seals or opens fail as they do
// without keys.
package ff;

import hf.BlockEngine;
import jf.KeyParameter;

public class BlockCipher {
    private final BlockEngine engine;

    public BlockCipher(BlockEngine engine) {
        this.engine = engine;
    }

    public void init(boolean encrypt, KeyParameter key) {
        throw new IllegalStateException("cipher not available (" + (key.getKey() == null ? 0 : key.getKey().length) + " key bytes)");
    }

    public int getBlockSize() {
        return engine.getBlockSize();
    }

    public int processBytes(byte[] in, int inOff, int len, byte[] out, int outOff) {
        throw new IllegalStateException("cipher not available");
    }
}
