/*
 * Represents a page position as major, minor and page index, parsed from and written to
 * colon-separated strings such as "3:7:12".
 */
package my.download;

public class PageLocation
{
	public int major;
	public int minor;
	public int index;
	public Integer extra;
	/** The page a file was opened at. */
	public int start;
	/** The flat page index cached by ArchivePageSource.getPageIndex, or null. */
	public Integer position;

	/**
	 * Reads major and an optional minor from location and takes index from pageNum; "3:7" with 12
	 * gives 3:7:12, and "3" leaves minor at 0. A non-numeric part throws NumberFormatException.
	 */
	public static PageLocation parse(String location, int pageNum)
	{
		PageLocation p = new PageLocation();
		final String[] places = location.split(":");

		p.major = Integer.parseInt(places[0]);
		if (places.length > 1)
			p.minor = Integer.parseInt(places[1]);
		p.index = pageNum;
		return p;
	}

	/**
	 * Keeps only the third colon part after "0:0:", so "5:2:9" becomes "0:0:9"; fewer than three
	 * parts throws.
	 */
	public static String zeroPrefixed(String l)
	{
		final String[] numbers = l.split(":");
		return "0:0:" + numbers[2];
	}

	@Override
	public PageLocation clone()
	{
		PageLocation clone = new PageLocation();
		clone.major = major;
		clone.minor = minor;
		clone.extra = extra;
		clone.index = index;
		clone.start = start;
		return clone;
	}

	/**
	 * With the flag set, major and minor are written as -1 and 0, so index 9 gives "-1:0:9".
	 */
	public String format(boolean zeroPrefixed)
	{
		if (zeroPrefixed)
			return "-1:0:" + index;
		else
			return major + ":" + minor + ":" + index;
	}

	/**
	 * Equality and hashCode use only major, minor and index, so locations that differ just in
	 * extra, start or position compare equal.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PageLocation other = (PageLocation)obj;
		if (major != other.major)
			return false;
		if (minor != other.minor)
			return false;
		if (index != other.index)
			return false;
		return true;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + major;
		result = prime * result + minor;
		result = prime * result + index;
		return result;
	}

	@Override
	public String toString()
	{
		return format(false);
	}
}
