/*
 * Filters entries by name, readability and whether each is a file; pickers can also reset and give
 * a label.
 */
package app.storage;

import android.content.Context;

public interface FileFilter2 {


    interface FilePicker extends FileFilter2 {
        void reset();

        String getLabel(Context context);
    }
    boolean accept(String name, boolean readable, boolean isFile);
}
