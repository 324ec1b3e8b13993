/*
 * Gives read-only positioned access to a SAF document's descriptor as both a RandomAccessSource
 * and a SeekableByteChannel. The position lives in a field and is applied to the FileChannel
 * before each read, so seeking never touches the descriptor. write and truncate always throw
 * IOException.
 */
package app.storage;

import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SeekableByteChannel;

import my.download.RandomAccessSource;

public class SafFileChannel implements RandomAccessSource, SeekableByteChannel {
	private ParcelFileDescriptor descriptor;
	private long offset;
	private long totalSize;
	private boolean closed;
	private ByteBuffer oneByteBuffer = ByteBuffer.allocate(1);
	private FileInputStream input;
	
	public SafFileChannel(ParcelFileDescriptor descriptor, long totalSize) {
		this.descriptor = descriptor;
		this.input = new FileInputStream(descriptor.getFileDescriptor());
		this.totalSize = totalSize;
	}
	
	public SafFileChannel(SafFile2 saf) {
		// Opens a new descriptor and takes the size cached in the SafFile2, not the descriptor's
		// length.
		this(saf.openDescriptor(), saf.size());
	}

	@Override
	public SeekableByteChannel position(long newPosition) {
		seek2(newPosition);
		return this;
	}
	
	@Override
	public int read(ByteBuffer dst) {
		try {
			FileChannel chan = input.getChannel();
			chan.position(offset);
			int count = chan.read(dst);
			offset = chan.position();
			return count;
		} catch(IOException e) {
			return -1;
		}
	}

	@Override
	public void seek2(long position) {
		this.offset = position;
	}

	/**
	 * Closes the stream first, then the descriptor passed in.
	 */
	@Override
	public void close() throws IOException {
		this.closed = true;
		this.input.close();
		this.descriptor.close();
	}

	@Override
	public long getPosition() {
		return this.offset;
	}

	/**
	 * Reads into a temporary buffer of len bytes and copies only when at least one byte arrived.
	 */
	@Override
	public int read(byte[] buf, int off, int len) {
		ByteBuffer bb = ByteBuffer.allocate(len);
		int count = read(bb);
		if(count > 0) System.arraycopy(bb.array(), 0, buf, off, count);
		return count;
	}

	/**
	 * The position reset before the read gives the buffer room; the reset after it lets get()
	 * return the byte just read.
	 */
	@Override
	public int read() {
		((Buffer) oneByteBuffer).position(0);
		if(read(oneByteBuffer) < 0) return -1;
		((Buffer) oneByteBuffer).position(0);
		return oneByteBuffer.get() & 0xFF;
	}

	@Override
	public long size() {
		return totalSize;
	}
	

	@Override
	public int type() {
		return 1;
	}

	@Override
	public boolean isOpen() {
		return !this.closed;
	}

	@Override
	public long position() {
		return this.getPosition();
	}

	@Override
	public int write(ByteBuffer src) throws IOException {
		throw new IOException();
	}

	@Override
	public SeekableByteChannel truncate(long size) throws IOException {
		throw new IOException();
	}
	
	
}
