package codec;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a ".met" text: each byte of the wrapped stream is combined with the next byte of the
 * key's stream.
 */
public class DecodingInputStream extends FilterInputStream {
	private final DecodingKey key;

	public DecodingInputStream(InputStream in, DecodingKey key) {
		super(in);
		this.key = key;
	}

	@Override
	public int read() throws IOException {
		int b = super.read();
		return b < 0 ? b : (b ^ key.next()) & 0xFF;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int n = super.read(b, off, len);
		for (int k = 0; k < n; k++) b[off + k] = (byte) (b[off + k] ^ key.next());
		return n;
	}

	@Override
	public long skip(long n) throws IOException {
		// Skipped bytes still use up the key stream.
		long done = 0;
		while (done < n && read() >= 0) done++;
		return done;
	}

	@Override
	public boolean markSupported() {
		return false;
	}
}
