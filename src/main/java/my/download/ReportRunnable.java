/*
 * Posted to the UI thread after platform TTS languages load, to hand the reader's pageList to the
 * setup's list listener.
 */
package my.download;

class ReportRunnable implements Runnable {
    final TtsInitListener init;

    ReportRunnable(TtsInitListener n) {
        this.init = n;
    }

    @Override
    public void run() {
        this.init.setup.listener.onLoaded(this.init.setup.reader.pageList);
    }
}
