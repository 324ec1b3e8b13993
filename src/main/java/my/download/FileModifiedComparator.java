/*
 * Orders File objects by modification time and then by name, for use wherever a Comparator is
 * needed.
 */
package my.download;

import java.io.File;
import java.util.Comparator;

// Newest file first; files with the same modification time are ordered by name.
class FileModifiedComparator implements Comparator 
{
	final FontSetupActivity fontSetup;
	
    public int compareByModified(File object1, File object2) {

        // The times are read crosswise, which reverses the order: object1 at 100 and object2 at
        // 200 give 1, so object1 sorts after object2.
        long time1 = object2.lastModified();
        long time2 = object1.lastModified();
        if (time1 > time2)
        {
            return 1;
        }
        else if (time2 > time1)
        {
            return -1;
        }
        else
        {
            String name1 = object1.getName();
        	String name2 = object2.getName();
            // When the times are equal, names compare by String.compareTo, so "a.ttf" comes before
            // "b.ttf".
            return name1.compareTo(name2);
        }
    }

	FileModifiedComparator(FontSetupActivity fontSetup_in)
	{
		fontSetup=fontSetup_in;
	}

	@Override
    public int compare(Object o1, Object o2)
    {
        // Any element that is not a File throws ClassCastException.
        return compareByModified((File) o1, (File) o2);
    }
	
}
