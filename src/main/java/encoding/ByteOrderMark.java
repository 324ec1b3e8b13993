package encoding;

import org.mozilla.universalchardet.CharsetListener;
import org.mozilla.universalchardet.UniversalDetector;

/**
 * Finds the charset of a text from its first bytes: a byte-order mark when there is one, else
 * juniversalchardet's guess. Also keeps the mark's bytes, so a saved file gets the same mark back.
 */
public class ByteOrderMark {
	private final UniversalDetector detector;
	private final byte[] head = new byte[4];
	private int headLength;

	public ByteOrderMark(CharsetListener listener) {
		detector = new UniversalDetector(listener);
	}

	/** Feeds more bytes to the detector; the first four are kept to measure the mark. */
	public void append(byte[] buf, int off, int len) {
		if (len <= 0) return;
		for (int i = 0; i < len && headLength < head.length; i++) head[headLength++] = buf[off + i];
		detector.handleData(buf, off, len);
	}

	/** True once the detector has settled, which a mark does at once. */
	public boolean isComplete() {
		return detector.isDone();
	}

	/** No more bytes come: the detector gives its best guess. */
	public void finish() {
		detector.dataEnd();
	}

	/** The detected charset's name, or null when none was found. */
	public String getCharsetName() {
		return detector.getDetectedCharset();
	}

	/** Length of the byte-order mark at the start, 0 when there is none. */
	public int getLength() {
		int b0 = headLength > 0 ? head[0] & 0xFF : -1;
		int b1 = headLength > 1 ? head[1] & 0xFF : -1;
		int b2 = headLength > 2 ? head[2] & 0xFF : -1;
		int b3 = headLength > 3 ? head[3] & 0xFF : -1;
		if (b0 == 0xEF && b1 == 0xBB && b2 == 0xBF) return 3;
		if ((b0 == 0x00 && b1 == 0x00 && b2 == 0xFE && b3 == 0xFF) || (b0 == 0xFF && b1 == 0xFE && b2 == 0x00 && b3 == 0x00)) return 4;
		if ((b0 == 0xFE && b1 == 0xFF) || (b0 == 0xFF && b1 == 0xFE)) return 2;
		return 0;
	}

	/** The bytes of the byte-order mark, empty when there is none. */
	public byte[] getContent() {
		byte[] mark = new byte[getLength()];
		System.arraycopy(head, 0, mark, 0, mark.length);
		return mark;
	}

	/** The mark written before text in the default charset (UTF-8). */
	public static byte[] defaultBytes() {
		return new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};
	}
}
