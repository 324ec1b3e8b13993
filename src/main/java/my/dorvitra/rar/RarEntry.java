package my.dorvitra.rar;

import com.github.junrar.rarfile.FileHeader;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.compress.archivers.ArchiveEntry;

/**
 * One entry of a RarFile, read from junrar's file header.
 */
public class RarEntry implements ArchiveEntry {
	final FileHeader header;

	RarEntry(FileHeader header) {
		this.header = header;
	}

	@Override
	public String getName() {
		// RAR stores Windows separators.
		return header.getFileName().replace('\\', '/');
	}

	@Override
	public long getSize() {
		return header.getFullUnpackSize();
	}

	@Override
	public boolean isDirectory() {
		return header.isDirectory();
	}

	public boolean isEncrypted() {
		return header.isEncrypted();
	}

	@Override
	public Date getLastModifiedDate() {
		return header.getMTime();
	}

	/**
	 * Converts an MS-DOS date and time (date in the high 16 bits) to Java milliseconds.
	 */
	public static long dosToJavaTime(int dosTime) {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, ((dosTime >> 25) & 0x7f) + 1980);
		cal.set(Calendar.MONTH, ((dosTime >> 21) & 0x0f) - 1);
		cal.set(Calendar.DATE, (dosTime >> 16) & 0x1f);
		cal.set(Calendar.HOUR_OF_DAY, (dosTime >> 11) & 0x1f);
		cal.set(Calendar.MINUTE, (dosTime >> 5) & 0x3f);
		cal.set(Calendar.SECOND, (dosTime << 1) & 0x3e);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}
}
