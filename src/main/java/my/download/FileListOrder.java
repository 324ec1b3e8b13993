/*
 * Sorts and filters directory listings according to flag bits and a sort mode held in static
 * fields of MainActivity. createFileComparator builds a comparator whose mode comes from its
 * argument or, when that is zero or negative, from the low byte of MainActivity.sortMode. It
 * places directories relative to files, then compares by extension or hands off to compareFiles
 * with mode%8. createFileFilter builds a filter that tallies each file and each accepted directory
 * into eight category buckets for its label, then accepts a file only when its category bit is set
 * in MainActivity.fileFilter. Both read the shared flags on each call, so changing them affects
 * later sorts and filters.
 */
package my.download;

import android.content.Context;

import java.io.File;
import java.util.Comparator;

public abstract class FileListOrder {
	/**
	 * Bit 0x10000 of optionFlags forces true and, failing that, bit 0x8000 forces false; otherwise
	 * the answer is whether the sort mode maps to a time order in compareFiles, e.g. sortMode 10
	 * gives 10%8=2, so true.
	 */
	static boolean isDateSortMode() {
    	return (MainActivity.optionFlags&0x10000)!=0?true:(MainActivity.optionFlags&0x8000)!=0?false:(MainActivity.sortMode&0xff)%8==2||(MainActivity.sortMode&0xff)%8==3;
    }
	/**
	 * Maps order to a comparison: 1 and 7 sort names descending, 2 and 3 modified time ascending
	 * and descending, 4 and 5 pass file lengths to the helper used for times, and any other value
	 * sorts names ascending. The descending cases swap both values and names, so name tiebreaks
	 * reverse too.
	 */
	private static int compareFiles(int order, File f1, File f2) {
		if(order==1||order==7) return AppUtils.compareNames(f2.getName(), f1.getName());
		if(order==2) return AppUtils.compareTimeThenName(f1.lastModified(), f2.lastModified(), f1.getName(), f2.getName());
		if(order==3) return AppUtils.compareTimeThenName(f2.lastModified(), f1.lastModified(), f2.getName(), f1.getName());
		if(order==4) return AppUtils.compareTimeThenName(f1.length(), f2.length(), f1.getName(), f2.getName());
		if(order==5) return AppUtils.compareTimeThenName(f2.length(), f1.length(), f2.getName(), f1.getName());
		return AppUtils.compareNames(f1.getName(), f2.getName());
	}
	public static LabeledFileFilter createFileFilter() {
	    return new LabeledFileFilter() {
		    // One bucket per category, filled in the order of the else-if chain in accept: 0
		    // image, 1 plain text, 2 document or archive, 3 pdf, 4 epub, 5 office, 6 audio, 7
		    // directories and everything else.
		    private int[] counts=new int[8];
			@Override
			public String getLabel(Context a) {		    
			    	
			    return ArchiveThumbnailer.getLabelText(a, counts);
			}
			@Override
			public boolean accept(File f) {
				String path=f.getName();
				if(f.isDirectory()) {
					// Hidden directories are rejected unless fileFilter bit 0x200000 is set;
					// rejected directories are not counted.
					if((MainActivity.fileFilter&0x200000)==0&&path.startsWith(".")) return false;
					if(path.startsWith(".maru_recycle")) return false;
				    counts[7]++;
				    return true;
				}				
				// Counting happens before the filter test, so the counts cover every file listed,
				// not only accepted ones, and a file matching several categories lands only in the
				// first.
				String ext=AppUtils.getExtension(path);
				if(AppUtils.isImageExtension(ext)) counts[0]++;
				else if(AppUtils.isPlainTextExtension(ext)) counts[1]++;
				else if(AppUtils.isDocumentOrArchive(ext)) counts[2]++;
				else if("pdf".equals(ext)) counts[3]++;
				else if("epub".equals(ext)) counts[4]++;
				else if(AppUtils.isOfficeExtension(ext)) counts[5]++;
				else if(AppUtils.isAudioExtension(ext)) counts[6]++;
				else counts[7]++;
				
				    // Each enabled category bit is tried in turn and the first match accepts the
				    // file; with no match it is rejected. Plain text names with the recycle prefix
				    // are still refused.
				    if((MainActivity.fileFilter&1)!=0&&AppUtils.isPlainTextExtension(ext)) return !path.startsWith(".maru_recycle");
				    if((MainActivity.fileFilter&2)!=0&&AppUtils.isImageExtension(ext)) return true;
				    if((MainActivity.fileFilter&4)!=0&&AppUtils.isArchiveExtension(ext)) return true;
				    if((MainActivity.fileFilter&8)!=0&&"pdf".equals(ext)) return true;
				    // Bit 0x20 also accepts Kindle extensions, though counts[4] tallies only epub.
				    if((MainActivity.fileFilter&0x20)!=0&&("epub".equals(ext)||AppUtils.isKindleExtension(ext))) return true;
				    if((MainActivity.fileFilter&0x40)!=0&&AppUtils.isOfficeExtension(ext)) return true;
				    if((MainActivity.fileFilter&0x10)!=0&&AppUtils.isAudioExtension(ext)) return true;
				    // Bit 0x100000 accepts leftover files that are neither readable nor audio,
				    // except names carrying one of the backup prefixes or the recycle prefix.
				    if((MainActivity.fileFilter&0x100000)!=0&&!AppUtils.isReadableType(ext)&&!AppUtils.isAudioExtension(ext)&&!path.startsWith(".geulautobak_")&&!path.startsWith(".ararautobak_")&&!path.startsWith(".maruautobak_")&&!path.startsWith(".maru2autobak_")&&!path.startsWith(".mvwrautobak_")&&!path.startsWith(".maru_recycle")) return true;
				return false;				    				    
			}
			@Override
			public void reset() {
				// A fresh array zeroes every count; without a reset the counts keep growing across
				// listings.
				counts=new int[8];
			}
		};
	}
	public static Comparator createFileComparator(final int order) {
	    return new Comparator() {
		public int compareFileItems(File f1, File f2) {
		    int mode=order;
		    // An order of 0 or less defers to MainActivity.sortMode, read again on each
		    // comparison.
		    if(mode<=0) mode=MainActivity.sortMode&0xff;
		    boolean dir1=f1.isDirectory(),dir2=f2.isDirectory();
		    // Modes 6, 7 and those above 9 put directories before files; the others put them
		    // after, since returning 1 ranks f1 later.
		    if(dir1&&!dir2) return mode!=6&&mode!=7&&mode<=9?1:-1;
		    if(dir2&&!dir1) return mode!=6&&mode!=7&&mode<=9?-1:1;
		    // Two directories skip the extension modes: mode 14 becomes 6 and sorts by name, mode
		    // 15 becomes 7 and sorts by name descending.
		    if(dir1&&dir2) return compareFiles(mode%8, f1, f2);		    
		    // Modes 8 and 14 sort files by extension, then by name; modes 9 and 15 below do both
		    // in reverse.
		    if(mode==8||mode==14) {
		    	String ext1=AppUtils.getExtension(f1.getName());
		    	String ext2=AppUtils.getExtension(f2.getName());
		    	int result=ext1.compareTo(ext2);
		    	if(result==0) {
		    		return AppUtils.compareNames(f1.getName(),f2.getName());
		    	}
		    	return result;
		    }
		    if(mode==9||mode==15) {
		    	String ext1=AppUtils.getExtension(f1.getName());
		    	String ext2=AppUtils.getExtension(f2.getName());
		    	int result=ext2.compareTo(ext1);
		    	if(result==0) {
		    		return AppUtils.compareNames(f2.getName(),f1.getName());
		    	}
		    	return result;
		    }
		    // Remaining modes reuse the mode%8 mapping, so e.g. 10 sorts by time ascending like 2.
		    return compareFiles(mode%8, f1, f2);
		}
		@Override
		public int compare(Object obj1, Object obj2) {					
		    // Unchecked casts: every element sorted must be a File or this throws
		    // ClassCastException.
		    return compareFileItems((File)obj1, (File)obj2);
		}
	    };
	}
}
