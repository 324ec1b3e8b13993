/*
 * File filter that can also produce a display label from a Context and be reset.
 */
package my.download;

import android.content.Context;

import java.io.FileFilter;

public interface LabeledFileFilter extends FileFilter {
    String getLabel(Context context);
    void reset();
}
