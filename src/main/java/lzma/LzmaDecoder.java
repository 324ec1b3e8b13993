package lzma;

import java.io.InputStream;
import java.io.OutputStream;

import org.tukaani.xz.LZMAInputStream;

/**
 * Raw LZMA decoder over org.tukaani xz: setProperties takes the 5-byte properties (lc/lp/pb byte
 * and dictionary size), decode unpacks size bytes from in to out.
 */
public class LzmaDecoder {
	private byte propsByte;
	private int dictSize;

	public boolean setProperties(byte[] props, int offset) {
		if (props.length < offset + 5) return false;
		propsByte = props[offset];
		dictSize = (props[offset + 1] & 0xff) | (props[offset + 2] & 0xff) << 8 | (props[offset + 3] & 0xff) << 16 | (props[offset + 4] & 0xff) << 24;
		return (propsByte & 0xff) < 9 * 5 * 5;
	}

	public boolean decode(InputStream in, OutputStream out, long size) {
		try {
			LZMAInputStream lzma = new LZMAInputStream(in, size, propsByte, dictSize);
			byte[] buf = new byte[8192];
			long left = size;
			while (left > 0) {
				int n = lzma.read(buf, 0, (int) Math.min(buf.length, left));
				if (n < 0) return false;
				out.write(buf, 0, n);
				left -= n;
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
