package my.download;

import android.content.SharedPreferences;

import java.io.File;
import java.util.List;

/**
 * What MainActivity and the file tasks ask of the recent-files page (RecentFilesFragment), kept
 * in MainActivity.recentFragment.
 */
public interface FileOperationListener {
    /** Checks the rows from the last checked one forward or back (checkAll / checkBetween). */
    public void onToggle(boolean forward);
    public void updateStatus();
    public void leaveSelectionMode();
    /** Shares the checked rows. */
    public void onReset();
    /** Gives the focus back to the row tagged tag. */
    public void onResult(Object tag);
    /** Asks to rewind the checked files. */
    public void onRefresh();
    public void onLoaded(List deleted, List rewind, SharedPreferences prefsOverride);
    public void excludeSelected();
    public void onFileSelected(File file, int pos, FileItem fileItem, int result);
    /** Reloads the lists; deleted and rewind name files removed or read again, or are null. */
    public void onListsChanged(List deleted, List rewind);
}
