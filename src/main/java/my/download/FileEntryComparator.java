package my.download;

import java.util.Comparator;

class FileEntryComparator implements Comparator<RecyclerBinActivity.FileEntry>
{
	final RecyclerBinActivity owner;
	
	FileEntryComparator(RecyclerBinActivity owner)
	{
		this.owner = owner;
	}
	
	@Override
	public int compare(RecyclerBinActivity.FileEntry first, RecyclerBinActivity.FileEntry second) 
	{
		return this.compareByDateDesc(first, second);
	}
	
	// newest deletions first
	public int compareByDateDesc(RecyclerBinActivity.FileEntry first, RecyclerBinActivity.FileEntry second)
	{
		// Example: if second was deleted 5000 ms after first, the result is 5000 and second sorts
		// before first. Gaps beyond the int range are capped at Integer.MAX_VALUE or Integer.MIN_VALUE.
		return (int)Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, second.deletedAt - first.deletedAt));
	}
}
