/*
 * Prepares the extraction of an archive entry into a target file and is meant to run off the UI
 * thread. It seeds a one-element code array from the mode and may finish early when the entry is
 * already extracted. Otherwise it asks FilesystemFragmentV21.checkCacheState for a state. If that
 * state is not negative, it posts ExtractStepRunnable with the state and the array to the UI
 * thread. ExtractDoneRunnable later reads the same array.
 */
package my.dorvitra;

import app.storage.StorageFile;

import java.io.File;
import my.download.MainActivity;
import my.download.ArchiveLoader;

public class ExtractRunnable implements Runnable {
    final int mode;
    final File file;
    final StorageFile entry;
    final int depth;
    final MainActivity activity;
    final Runnable onDone;
    final boolean useFallback;

    ExtractRunnable(int m, File f, StorageFile k, int i, MainActivity a, Runnable r, boolean b) {
        mode = m;
        file = f;
        entry = k;
        depth = i;
        activity = a;
        onDone = r;
        useFallback = b;
    }

    private static void runNow(Runnable r) {
        r.run();
    }

    public void run() {
        // The array is a one-element holder shared by the UI-thread step and the done callback. It
        // starts at 0 unless a branch below sets it.
        final int[] codes = new int[1];
        if(mode == ArchiveLoader.PRESET_CODE_PRIMARY) {
            codes[0] = ArchiveLoader.PRESET_CODE_PRIMARY;
        } else if(mode == ArchiveLoader.PRESET_CODE_SECONDARY) {
            codes[0] = ArchiveLoader.PRESET_CODE_SECONDARY;
        } else {
            // nothing to extract: finish right away on the UI thread
            if(mode != ArchiveLoader.MODE_SKIP_EXISTING_CHECK && ArchiveLoader.isAlreadyExtracted(file, entry, entry.size()) && depth <= 1) {
                final MainActivity uiActivity = activity;
                final Runnable done = onDone;
                Runnable doneTask = new Runnable() {
                    public void run() {
                        runNow(done);
                    }
                };
                // onDone runs on the UI thread here, the same thread ExtractStepRunnable uses for
                // it.
                uiActivity.runOnUiThread(doneTask);
                return;
            }
            // useFallback is consulted only for non-preset modes; the two preset modes ignore it.
            if(useFallback) {
                codes[0] = ArchiveLoader.FALLBACK_CODE;
            }
        }
        final int chkCs = FilesystemFragmentV21.checkCacheState(activity, file, entry);
        // A negative state ends the task with neither the copy nor onDone running.
        if(chkCs >= 0) {
            final MainActivity host = activity;
            final ExtractStepRunnable step = new ExtractStepRunnable(this, chkCs, codes);
            host.runOnUiThread(step);
        }
    }
}
