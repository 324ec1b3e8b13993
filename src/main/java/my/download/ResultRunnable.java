/*
 * UI-thread step that passes the reader's pageList to the setup listener after a custom engine
 * loads.
 */
package my.download;

class ResultRunnable implements Runnable {
    final SpeechSetupTask setup;
    ResultRunnable(SpeechSetupTask setup) { this.setup = setup; }
    @Override public void run() { setup.listener.onLoaded(setup.reader.pageList); }
}
