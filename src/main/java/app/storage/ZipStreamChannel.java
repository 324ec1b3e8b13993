/*
 * Lets a zip archive be browsed while it is still being copied from a StorageFile into a local
 * cache file. The constructor first reads up to the last 1 MiB of the source to find the
 * end-of-central-directory record, served by CentralDirectoryChannel, which grows its window
 * straight from the source on demand. A background thread then appends the source to the cache,
 * raising validLength and notifying the progress callback. Cache reads and writes lock on
 * backingFile, and close() and the copy thread coordinate through closed and copyFinished so the
 * file is closed once the copy stops. isEntryAvailable reports whether an entry's bytes have
 * reached the cache.
 */
package app.storage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

import my.download.AppUtils;
import my.dorvitra.ArchivePageSource;
import my.download.RandomAccessSource;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipLong;
import org.apache.commons.compress.archivers.zip.ZipShort;
import org.apache.commons.compress.utils.IOUtils;
import my.dorvitra.ArchivePageSource;

/**
 * Reads a zip file from a storage source while it is being copied.
 * 
 * Starts copying the source to a local cache file in a background thread.
 * Reads are served only from the part of the cache that has already been
 * copied; requests beyond it return -1.
 */
public class ZipStreamChannel implements RandomAccessSource {

	private StorageFile source;
	private CentralDirectoryChannel centralDir;
	// the end-of-central-directory signature "PK\5\6" (ZipArchiveOutputStream keeps its copy package-private)
	private static final byte[] EOCD_SIG = ZipLong.getBytes(0x06054b50L);
	private RandomAccessFile backingFile;
	/**
	 * Length of the cache prefix known to hold source bytes; volatile because the copy thread
	 * raises it while readers test it.
	 */
	private volatile long validLength;
	private long totalSize;
	private ArchivePageSource progressCallback;
	private InputStream copyStream;
	private boolean closed;
	/**
	 * Set under the backingFile lock when the copy thread ends, so close() knows whether it must
	 * close the file itself.
	 */
	private boolean copyFinished;
	private long position;


	/**
	 * Fetches the end of central dir data from the zip file and starts
	 * copying the zip file in the background.
	 */
	public ZipStreamChannel(StorageFile input, File cacheFile, final ArchivePageSource loadingCallback) throws IOException {
		super();
		this.source = input;
		this.totalSize = input.size();

		// A 3 MiB source is read from 2 MiB for 1 MiB; a 300-byte source is read from 0 for all
		// 300 bytes.
		long endOfCentralDirStart = Math.max(0, totalSize - 1024 * 1024);
		int endOfCentralDirSize = (int) (totalSize - endOfCentralDirStart);

		// An existing cache file counts as an already copied prefix, and copying resumes after it.
		final long startLength = cacheFile.exists() ? cacheFile.length() : 0;

		this.centralDir = readEndOfCentralDir(this.source, endOfCentralDirStart, endOfCentralDirSize);
		this.progressCallback = loadingCallback;

		cacheFile.getParentFile().mkdirs();
		this.backingFile = new RandomAccessFile(cacheFile, "rw");
		AppUtils.runInBackground(new Runnable() {

			@Override
			public void run() {
				try {
					// Resuming opens the source at the cached length; a fresh copy passes offset
					// -1 so the stream starts at 0.
					if(startLength > 0) {
						validLength = startLength;
						copyStream = source.openRange(validLength, totalSize - validLength);
					} else {
						copyStream = source.openRange(-1, 0);
					}
					if(copyStream == null) {
						return;
					}
					byte[] buf = new byte[32 * 1024];
					long last = 0;
					while(true) {
						int count = copyStream.read(buf);
						// Once closed is set, the next chunk ends the loop and nothing more is
						// written.
						if(count > 0 && !closed) {
							synchronized(backingFile) {
								backingFile.seek(validLength);
								backingFile.write(buf, 0, count);
								validLength += count;
							}
							// Progress is reported after each 8 KiB or more of new data, with no
							// error text and the done flag false.
							if(validLength - last > 8 * 1024) {
								last = validLength;
								if(!closed && progressCallback != null) {
									progressCallback.loadEntries(null, false);
								}
							}
						} else {
							break;
						}
					}
					// The cache receives the source's modified time only after a copy that ran to
					// the end while open.
					if(!closed) {
						if(progressCallback != null) {
							progressCallback.loadEntries(null, true);
						}
						cacheFile.setLastModified(source.getModified());
					}
				} catch(Exception e) {
					// Any failure reaches the callback as a stack trace with the done flag true.
					if(progressCallback != null) progressCallback.loadEntries(AppUtils.stackTraceToString(e), true);
				} finally {
					try {
						synchronized(backingFile) {
							copyFinished = true;
							if(closed) {
								backingFile.close();
							}
						}
					} catch(IOException e) {
					}
					closeSource();
				}
			}
		}, null);
	}

	
	/**
	 * Runs from both close() and the copy thread, so it can run twice; FLAG_W512 sources are
	 * handed the stream through write, others are closed.
	 */
	private void closeSource() {
		try {
			if(this.copyStream != null) {
				this.copyStream.close();
			}
			if(this.source.type() == StorageUris.FLAG_W512) {
				this.source.write(copyStream);
			} else {
				this.source.close();
			}
		} catch(Exception e) {
		}
	}
	
	/**
	 * Fetches the end of central dir data.
	 * 
	 * If the entire file is large enough, just fetch the last 1mb.  If the
	 * entire file is smaller than 1mb then start at offset = 0 and read the
	 * entire file.
	 * @throws IOException
	 */
	private CentralDirectoryChannel readEndOfCentralDir(StorageFile input, long endOfCentralDirStart, int endOfCentralDirSize) throws IOException {
		InputStream in = input.openRange(endOfCentralDirStart, endOfCentralDirSize);
		if(in == null) {
			throw new IOException();
		}
		byte[] buf = new byte[endOfCentralDirSize];
		try {
			IOUtils.readFully(in, buf);
		} finally {
			in.close();
			input.write(in);
		}
		// Scans backward from the last index where the 22-byte minimum record fits, so the
		// signature nearest the end wins.
		for(int i = buf.length - 22; i >= 0; --i) {
			if(buf[i] == EOCD_SIG[0] && buf[i+1] == EOCD_SIG[1] && buf[i+2] == EOCD_SIG[2] && buf[i+3] == EOCD_SIG[3]) {
				// Found the end of central dir section
				return new CentralDirectoryChannel(buf, i, endOfCentralDirStart);
			}
		}
		throw new IOException();
	}
	
	@Override
	public void seek2(long pos) {
		// A position beyond the copied data is ignored and the old one kept.
		if(pos > validLength) {
			return;
		}
		this.position = pos;
	}

	@Override
	public void close() {
		this.closed = true;
		try {
			synchronized(backingFile) {
				// Closed here when fully copied or the copy has ended; otherwise the copy thread
				// closes it.
				if(copyFinished || totalSize == backingFile.length()) {
					backingFile.close();
				}
			}
		} catch(Exception e) {
		}
		closeSource();
	}

	@Override
	public long getPosition() {
		return this.position;
	}

	@Override
	public int read() throws IOException {
		// -1 means the byte is not copied yet as well as end of file.
		if(position + 1 > validLength) {
			return -1;
		}
		synchronized(backingFile) {
			backingFile.seek(position);
			int b = backingFile.read();
			position++;
			return b;
		}
	}

	@Override
	public long size() {
		return totalSize;
	}

	@Override
	public int type() {
		return 2;
	}

	@Override
	public int read(ByteBuffer dst) {
		int remaining = dst.remaining();
		byte[] buf = new byte[remaining];
		int count = read(buf, 0, remaining);
		if(count > 0) {
			dst.put(buf, 0, count);
		}
		return count;
	}

	@Override
	public int read(byte[] buf, int off, int len) {
		try {
			// A range is served only when all len bytes are copied; a partly copied range gives
			// -1, never a short count.
			if(position < 0 || position + len > validLength) {
				return -1;
			}
			synchronized(backingFile) {
				backingFile.seek(position);
				backingFile.readFully(buf, off, len);
				position += len;
				return len;
			}
		} catch(IOException e) {
			throw sneakyThrow(e);
		}
	}
	
	final byte[] scratch = new byte[4];
	/**
	 * First needs the 30-byte fixed local header, then reads the name and extra lengths at header
	 * offset 26 to find where the compressed data ends. A header at 1000 with name 10, extra 0 and
	 * compressed size 500 is available once validLength reaches 1540.
	 */
	public boolean isEntryAvailable(ZipArchiveEntry entry) {
		try {
			long start = entry.getLocalHeaderOffset();
			if(validLength >= start + 30) {
				synchronized(backingFile) {
					backingFile.seek(start + 26);
					backingFile.readFully(scratch);
					int nameLength = ZipShort.getValue(scratch, 0);
					int extraLength = ZipShort.getValue(scratch, 2);
					long size = nameLength + extraLength + entry.getCompressedSize();
					return validLength >= start + 30 + size;
				}
			}
			return false;
		} catch(IOException e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Rewinds the central directory to the beginning, so we can call nextEntry
	 * to iterate through the entire list.
	 */
	public CentralDirectoryChannel rewindCentralDir() {
		this.centralDir.pos = this.centralDir.start;
		return this.centralDir;
	}
	
	/**
	 * Returns the backing file.
	 */
	public Object getBackingFile() {
		return backingFile;
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * An in-memory window of the source: data begins at source offset offset, pos indexes into
	 * data, and start marks the record that rewindCentralDir returns to.
	 */
	public class CentralDirectoryChannel implements RandomAccessSource {
		byte[] data;
		long offset;
		int start, pos;

		public CentralDirectoryChannel(byte[] buf, int signatureIndex, long endOfCentralDirStart) {
			data = buf;
			start = signatureIndex;
			pos = signatureIndex;
			offset = endOfCentralDirStart;
		}

		/**
		 * count is negative: for -100 it reads the 100 bytes ending at offset and places them
		 * before the old data, growing the array by 100.
		 */
		private void prependBytes(int count) throws IOException {
			InputStream in = source.openRange(offset + count, -count);
			if(in == null) {
				throw new IOException();
			}
			byte[] buf = new byte[data.length - count];
			IOUtils.readFully(in, buf, 0, -count);
			in.close();
			System.arraycopy(data, 0, buf, -count, data.length);
			data = buf;
		}

		/**
		 * Reads count bytes directly after the window and appends them.
		 */
		private void appendBytes(int count) throws IOException {
			InputStream in = source.openRange(offset + data.length, count);
			if(in == null) {
				throw new IOException();
			}
			byte[] buf = new byte[data.length + count];
			IOUtils.readFully(in, buf, data.length, count);
			in.close();
			source.write(in);
			System.arraycopy(data, 0, buf, 0, data.length);
			data = buf;
		}

		@Override
		public void seek2(long newPos) throws IOException {
			// Seeking before the window extends it backward and resets start and pos to 0.
			// Otherwise it grows to include newPos: with offset 5000, 200 bytes held and newPos
			// 5300, diff is 300, so 101 bytes are appended and pos becomes 300.
			int diff = (int) (newPos - offset);
			if (diff < 0) {
				prependBytes(diff);
				offset += diff;
				pos = 0;
				start = 0;
			} else {
				if (diff >= data.length) {
					appendBytes(diff - data.length + 1);
				}
				pos = diff;
			}
		}

		@Override
		public void close() throws IOException {
			throw new IOException();
		}

		@Override
		public long getPosition() {
			return offset + pos;
		}

		@Override
		public int read(byte[] buf, int off, int len) throws IOException {
			// Grows the window by exactly the shortfall so len bytes can be copied from pos.
			if(pos + len > data.length) {
				appendBytes(len - (data.length - pos));
			}
			System.arraycopy(data, pos, buf, off, len);
			pos += len;
			return len;
		}

		@Override
		public int read() throws IOException {
			if(getPosition() >= totalSize) {
				return -1;
			}
			if(pos >= data.length) {
				// Reads ahead up to 256 bytes, capped at what remains before totalSize.
				appendBytes(Math.min((int) (totalSize - getPosition()), 256));
			}
			return data[pos++] & 0xff;
		}

		@Override
		public long size() {
			return totalSize;
		}

		@Override
		public int type() {
			return 3;
		}

		@Override
		public int read(ByteBuffer dst) {
			throw sneakyThrow(new IOException());
		}
	}


}
