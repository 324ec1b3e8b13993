/*
 * Presents one book entry as line-by-line text. select fixes the charset, from the caller or by
 * BOM detection, and must run before init. init then opens the entry, skips the BOM and reads
 * either directly or through a wrapped copy in the cache file. readLine advances lineNumber for
 * getProgress, and close recycles pooled buffers.
 */
package my.download;

import android.net.Uri;

import encoding.ByteOrderMark;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.SoftReference;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

public class TextFileSource implements BookSource {

	private String charset;
	private BufferedReader reader;
	/**
	 * status is -1 after a fallback to the locale charset, 0 when a detected BOM charset was
	 * accepted and 1 when the caller chose one; getIndex returns it.
	 */
	private int status, skipCount = 0;
	BookSource.BookEntry source;
	InputStream stream;
	File cacheFile;
	int lineNumber;
	private int length;
	byte[] data;

	@Override
	public boolean next() {
		return false;
	}

	@Override
	public boolean previous() {
		return false;
	}

	/**
	 * A missing stream, an unknown charset or an IOException each fall back to the locale charset.
	 * Only an accepted BOM sets skipCount, so fallback reads keep the first bytes.
	 */
	private void detectCharset() {
		try {
			InputStream dd = source.get();
			if (dd == null) {
				status = -1;
				charset = AppUtils.getCharsetForLocale();
				return;
			}
			ByteOrderMark bom = TextDocument.detectEncoding(dd);
			charset = bom.getCharsetName();
			if (charset == null || !TextViewView.charsets.contains(charset)) {
				status = -1;
				charset = AppUtils.getCharsetForLocale();
			} else {
				status = 0;
				skipCount = bom.getLength();
			}
			// Detected content is kept for readBytes even when its charset was rejected.
			data = bom.getContent();
		} catch (IOException ex) {
			status = -1;
			charset = AppUtils.getCharsetForLocale();
		}
	}

	public TextFileSource(BookSource.BookEntry dataSource) {
		source = dataSource;
		length = dataSource.length();
		cacheFile = dataSource.getCacheFile();
	}

	@Override
	public void select(String entry) {
		if (entry != null) {
			charset = entry;
			status = 1;
		} else {
			detectCharset();
		}
	}

	@Override
	public void close() {
		if (reader != null) {
			try {
				reader.close();
			} catch (IOException t1) {

			}
			reader = null;
			// The exposed buffer returns to the shared pool as a soft reference so it can be
			// reused.
			if (stream instanceof ExposedByteStream)BitmapUtils.bufferPool.add(new SoftReference(((ExposedByteStream)stream).getBuffer()));
			stream = null;
		}
	}

	@Override
	public String readLine() {
        try {
            if (reader == null)return null;
            String line;
            if ((line = reader.readLine()) == null) {
                close();
                return null;
            } else {
                // For example, "12\thello" with lineNumber 10 sets lineNumber to 12 and returns
                // "hello". A line with no leading number, an unparsable number or a number below
                // lineNumber is returned whole.
                if (cacheFile != null) {
                    // Cached lines are stored as "<line number>\t<text>"
                    int index = line.indexOf('\t');
                    if (index > 0) {
                        try {
                            int number = Integer.parseInt(line.substring(0, index));
                            if (number >= lineNumber) {
                                lineNumber = number;
                                if (index == line.length() - 1)return "";
                                return line.substring(index + 1);
                            }
                        } catch (Exception oops) {

                        }
                    }
                } else {
                    lineNumber += 1;
                }
                return line;
            }
        } catch (IOException e) {
            // Callers get the IOException unchecked, though readLine declares none.
            throw sneakyThrow(e);
        }
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	@Override
	public boolean hasEntry(String entry) {
		return false;
	}

	@Override
	public List getEntries() {
		return null;
	}

	@Override
	public void init() throws IOException {

		close();
		lineNumber = 0;
		stream = source.get();
		if (stream == null)return;
		if (skipCount > 0)stream.skip(skipCount);
		if (cacheFile != null) {
			// charset must already be set by select; the cache copy is then read back as UTF-8.
			CharSets.writeWrappedText(new BufferedReader(new InputStreamReader(stream, charset)), cacheFile);
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(cacheFile), StandardCharsets.UTF_8));
		} else {
			reader = new BufferedReader(new InputStreamReader(stream, charset));
		}
	}

	@Override
	public Uri getUri() {
		return Uri.fromFile(source.getFile());
	}

	@Override
	public float scale(float scale) {
		return scale;
	}

	@Override
	public byte[] readBytes() {
		return data;
	}

	@Override
	public int getLineCount() {
		return 2;
	}

	@Override
	public String getTitle() {
		return null;
	}

	@Override
	public String getName() {
		return source.name();
	}

	@Override
	public boolean exists(String file) {
		return true;
	}

	@Override
	public List getFiles() {
		return Collections.singletonList(getName());
	}

	@Override
	public int getIndex() {
		return status;
	}

	@Override
	public String getCharset() {
		return charset;
	}

	@Override
	public PageSource.ImageItem getFontStyle() {
		return null;
	}

	@Override
	public long size2() {
		return length;
	}

	@Override
	public int getPosition() {
		return 2;
	}

	/**
	 * Returns 0 after the first uncached line and -1 before any read.
	 */
	@Override
	public int getProgress() {
		return lineNumber - 1;
	}


    /**
     * Exposes ByteArrayInputStream's protected buffer so close can put it back in the pool.
     */
    public static class ExposedByteStream extends ByteArrayInputStream {
        public byte[] getBuffer()
        {
            return buf;
        }

        public ExposedByteStream(byte[] buf, int count)
        {
            super(buf, 0, count);
        }
    }
}
