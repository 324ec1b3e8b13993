/*
 * Declares callbacks that tell a view about file selection, list loading and changes, lifecycle
 * steps, results, toggling, reset and refresh.
 */
package my.download;

import android.content.SharedPreferences;

import java.io.File;
import java.util.List;

public interface ViewRefreshHandler {
	void onFileSelected(File file, int flag, FileItem item, int position);
	void onLoaded(List loadedObjects, List resultObjects, SharedPreferences sp);
	void onListsChanged(List loadedObjects, List resultObjects);
	void onStart();
	void onStop();
	void onPause();
	void onResult(Object result);
	void onToggle(boolean status);
	void onReset();
	void onRefresh();
}
