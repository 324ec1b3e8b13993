/*
 * Adapts a read-only RandomAccessFile to RandomAccessSource. Seeking, position and size are
 * delegated to the file. Checked exceptions are rethrown unchecked through sneakyThrow, so the
 * interface methods need not declare them.
 */
package my.download;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

public class FileSource extends RandomAccessFile implements RandomAccessSource
{
	/**
	 * Read once from File.length() at construction, so size() does not follow later changes to the
	 * file.
	 */
	long length; 
		
	public FileSource(File file) throws FileNotFoundException
	{
		super(file, "r");
		length=file.length();
	}

	@Override
	public void seek2(long offset) throws IOException
	
	{
		seek(offset);
	}

	@Override
	public long getPosition()
	{	
		try {
		return getFilePointer();
		} // try
		catch (Throwable e) {
		throw sneakyThrow(e);
		} // catch
	} // getPosition

	@Override
	public int read(ByteBuffer buffer)
	{		
		// Fills all of the buffer's remaining space through a temporary array. readFully throws if
		// the file ends first, so a normal return equals the requested count.
		int bufSize=buffer.remaining();
		byte[] dest=new byte[bufSize];

	try {			
		readFully(dest, 0, bufSize);
		buffer.put(dest);
		} // try
	catch (Throwable t) {
		throw sneakyThrow(t);
		} // catch

		return bufSize;		
	} // read

	@Override
	public long size()
	{
		return length;
	} // size

	@Override
	public int type()
	{
		return 0;
	} // type

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	} // sneakyThrow
}
