/*
 * Completion callback that ExtractStepRunnable passes to FileUtils3.copySingle. It reads the
 * shared codes array. RESULT_COMPLETE runs the extract task's onDone, and any other code shows no
 * result.
 */
package my.dorvitra;

import app.storage.StorageUris;
import my.download.AppUtils;
import my.download.ArchiveLoader;

class ExtractDoneRunnable implements Runnable {
    final ExtractStepRunnable step;
	
	ExtractDoneRunnable(ExtractStepRunnable s) {
        step = s;
	}

    public void run() {
        final ExtractStepRunnable current = step;
        if(current.codes[0] == ArchiveLoader.RESULT_COMPLETE) {
            final ExtractRunnable task = current.outer;
            task.onDone.run();
        } else if(step.outer.entry.getSize2() == (StorageUris.FLAG_MIN_VALUE | StorageUris.FLAG_2048)) {
            final ExtractRunnable failed = step.outer;
            ArchiveLoader.notifyExtractFailure(failed.activity, AppUtils.getExtension(failed.entry.name()));
        }
    }
}
