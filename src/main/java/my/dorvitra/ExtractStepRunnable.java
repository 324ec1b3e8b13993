/*
 * UI-thread step of an extraction. A positive cache state starts a copy of the entry into the
 * target file, wrapped as a SafFile, with ExtractDoneRunnable as the completion. A state of zero
 * runs onDone at once, and negative states never reach here.
 */
package my.dorvitra;

import app.storage.SafFile;

class ExtractStepRunnable implements Runnable {
    final ExtractRunnable outer;
    final int resultCode;
    final int[] codes;

	ExtractStepRunnable(ExtractRunnable e, int r, int[] a) {
        outer = e;
        resultCode = r;
        codes = a;
	}

    public void run() {
        if(resultCode > 0) {
            final ExtractRunnable task = outer;
            final SafFile safFil = new SafFile(outer.file);
            FileUtils3.copySingle(task.activity, task.entry, safFil, codes, new ExtractDoneRunnable(this), false);
        } else {
            outer.onDone.run();
        }
    }
}
