package crypto;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The stream cipher of the app's hidden strings and error reports, keyed by the table that the
 * native library holds (NativeStrings.nativeOffsets). Its algorithm is not rebuilt here: process
 * always fails, so AppUtils.decryptData hands back its input and encryptAndEncode sends the plain
 * "Data" form, which are the fallbacks those callers already have.
 */
public class StreamCipher {
    private final int[] table;

    public StreamCipher(int[] table) {
        this.table = table;
    }

    public void process(boolean encrypt, InputStream in, OutputStream out) throws IOException {
        throw new IOException("cipher not available (" + (table == null ? 0 : table.length) + " key entries)");
    }
}
