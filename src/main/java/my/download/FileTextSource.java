/*
 * Supplies text line by line to a reader, either from an in-memory string or from a local copy of
 * a content URI. The URI constructor copies the stream into the given file and detects a byte
 * order mark to pick the charset and the number of bytes to skip; select can override that
 * charset. When option bit 64 is set, init first writes a wrapped copy to cacheFile, and readLine
 * then parses the line number stored on each cached line. close frees the reader and deletes
 * cacheFile, and readLine calls it at end of input, so a later init reads without the cache. Most
 * other BookSource methods return fixed values.
 */
package my.download;

import android.app.Activity;
import android.net.Uri;
import android.os.SystemClock;

import encoding.ByteOrderMark;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.apache.commons.compress.utils.IOUtils;

public class FileTextSource implements BookSource
{
	String name;
	private File file;
	String charset;
	/**
	 * Number of leading bytes to skip when reading the file, set to the byte order mark length.
	 */
	int offset;
	private BufferedReader reader;
	private BufferedReader sourceReader;
	private int lineNumber;
	File cacheFile;
	long size;
	byte[] data;

	/**
	 * Set to 0 when a byte order mark gave the charset, 1 when select chose one, and -1 on the
	 * locale fallback; getIndex returns it.
	 */
	int state;

	public FileTextSource(String text, Activity src)
	{
		name = src.getString(StringIds.text);
		sourceReader = new BufferedReader(new StringReader(text));

		try
		{
			// Using the full length as the read limit lets init reset and reread the whole string.
			sourceReader.mark(text.length());
		}
		catch (IOException e)
		{
			throw rethrow(e);
		}

		size = text.length();

		// Bit 64 turns on the wrapped cache. A string has no URI, so the current uptime serves as
		// the key.
		if ((MainActivity.optionFlags & 64) != 0)
		{
			cacheFile = TextDocument.cacheFileFor(src,
					String.valueOf(SystemClock.uptimeMillis()), size);
		}
	}

	public FileTextSource(String fileName, Uri uri, Activity src, File cachedFileObj) throws FileNotFoundException
	{
		name = fileName;
		file = cachedFileObj;
		// Opened before the try, so its FileNotFoundException escapes the constructor directly.
		FileOutputStream out = new FileOutputStream(cachedFileObj);
		InputStream inStream = null;

		try
		{
			inStream = src.getContentResolver().openInputStream(uri);
			IOUtils.copy(inStream, out);
		}
		catch (IOException e)
		{
			// Lets an IOException escape even though only FileNotFoundException is declared.
			throw rethrow(e);
		}
		finally
		{
			IOUtils.closeQuietly(out);
			IOUtils.closeQuietly(inStream);
		}

		size = file.length();
		// Runs after the copy because detection reads the local file.
		detectEncoding();

		if ((MainActivity.optionFlags & 64) != 0
				&& "txt".equals(AppUtils.getExtension(name)))
		{
			cacheFile = TextDocument.cacheFileFor(src, uri.toString(), size);
		}
	}

	@Override
	public void init() throws IOException
	{
		BufferedReader src;
		
		if (file != null)
		{
			lineNumber = 0;
			InputStream ins = new FileInputStream(file);
			
			// Skips the byte order mark so it is not decoded as text.
			if (offset > 0)
				ins.skip(offset);
			
			if (cacheFile == null)
			{
				reader = new BufferedReader(new InputStreamReader(ins, charset));
				return;
			}
			
			// The wrapped output is read back as UTF-8, whatever the source charset.
			CharSets.writeWrappedText(new BufferedReader(new InputStreamReader(ins, charset)), cacheFile);
			src = new BufferedReader(new InputStreamReader(
				new FileInputStream(cacheFile), StandardCharsets.UTF_8));
		}
		else if (sourceReader != null)
		{
			// Rewinds to the mark set in the constructor, so each init starts from the beginning.
			sourceReader.reset();
			
			if (cacheFile != null)
			{
				CharSets.writeWrappedText(sourceReader, cacheFile);
			}
		
			// Without a cache the string reader itself is used, and close leaves it open so it can
			// be reset again.
			src = cacheFile != null ? new BufferedReader(new InputStreamReader(
				new FileInputStream(cacheFile), StandardCharsets.UTF_8)) : sourceReader;
		}
		else
		{
			// With neither a file nor a string, reader is left as it was.
			return;
		}
		
		reader = src;
	}

	@Override
	public String readLine()
	{
		String line;
		
		try
		{
			line = reader.readLine();
			
			if (line == null)
			{
				close();
				return null;
			}
			else if (cacheFile != null)
			{
				// Cached lines are stored as "<line number>\t<text>"
				String[] parts = line.split("\t");
				// For example, "12\tHello" sets lineNumber to 12 and returns "Hello". A
				// non-numeric first field gives 1, and only the second tab-separated field is
				// returned.
				lineNumber = AppUtils.parseIntOr(parts[0], 1);
				return parts.length > 1 ? parts[1]: "";
			}
			else
			{
				// Without a cache, lines are counted here as they are read.
				++lineNumber;
			}
		}
		catch (IOException e)
		{
			throw rethrow(e);
		}
		
		return line;
	}

	@Override
	public boolean previous()
	{
		return false;
	}

	@Override
	public boolean next()
	{
		return false;
	}

	@Override
	public byte[] readBytes()
	{
		return data;
	}

	@Override
	public void close()
	{
		if (reader != null)
		{
			try
			{
				// The string reader is kept open so a later init can reset it.
				if (reader != sourceReader)
					reader.close();
			}
			catch (IOException e)
			{}
			
			reader = null;
		}

		if (cacheFile != null)
		{
			// Deleting and nulling the cache means a later init reads straight from the source.
			cacheFile.delete();
			cacheFile = null;
		}
	}

	@Override
	public boolean hasEntry(String name)
	{
		return false;
	}

	@Override
	public List getEntries()
	{
		return null;
	}

	@Override
	public boolean exists(String name)
	{
		return true;
	}

	@Override
	public PageSource.ImageItem getFontStyle()
	{
		return null;
	}

	@Override
	public List getFiles()
	{
		return Collections.singletonList(getName());
	}

	@Override
	public float scale(float dim)
	{
		return dim;
	}

	@Override
	public long size2()
	{
		return size;
	}

	@Override
	public Uri getUri()
	{
		if (file == null)
		{
			// A string source has no file, so it has no file URI.
			return Uri.EMPTY;
		}
		
		return Uri.fromFile(file);
	}

	@Override
	public int getIndex()
	{
		return state;
	}

	@Override
	public void select(String choice)
	{
		if (choice != null)
		{
			charset = choice;
			state = 1;
		}
		else
		{
			// A null choice reruns detection, which can reset state, charset and offset.
			detectEncoding();
		}
	}

	@Override
	public String getCharset()
	{
		return charset;
	}

	@Override
	public int getLineCount()
	{
		return 2;
	}

	@Override
	public int getProgress()
	{
		// lineNumber is 1-based, so this is the 0-based index of the last line read, or -1 before
		// any read.
		return lineNumber - 1;
	}

	@Override
	public int getPosition()
	{
		return 2;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public String getTitle()
	{
		return null;
	}
	
	/**
	 * When no charset can be found, including on a read error, it falls back to the locale charset
	 * with state -1 and leaves offset unchanged. Otherwise state is 0 and offset is the mark
	 * length. data is filled from the mark result for readBytes.
	 */
	private void detectEncoding()
	{
		if (file == null)
		{
			state = -1;
			charset = AppUtils.getCharsetForLocale();
		}
		else
		{
			try
			{
				InputStream ins = new FileInputStream(file);
				ByteOrderMark bom = TextDocument.detectEncoding(ins);
				charset = bom.getCharsetName();
				
				if (charset == null)
				{
					state = -1;
					charset = AppUtils.getCharsetForLocale();
				}
				else
				{
					state = 0;
					offset = bom.getLength();
				}
				
				data = bom.getContent();
				ins.close();
			}
			catch (IOException e)
			{
				state = -1;
				charset = AppUtils.getCharsetForLocale();
			}
		}
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// T is inferred as RuntimeException at each call, so callers need not declare the checked
		// exception. The return type lets them write throw rethrow(e).
		throw (T)thrown;
	}
}
