/*
 * Passed to confirmDelete by PathPickerCallback. It stores the browser's current position for the
 * current item in dirPositions before refreshing the fragment, so the position is saved before the
 * listing reloads.
 */
package my.dorvitra;

import my.download.MainActivity;

class MediaUpdateRunnable implements Runnable {
    final PathPickerCallback callback;

    MediaUpdateRunnable(PathPickerCallback c) {
        callback = c;
    }

    public void run() {
        MainActivity.dirPositions.put(MainActivity.currentItem, MainActivity.browser.getPosition());
        callback.fragment.refresh(null);
    }
}
