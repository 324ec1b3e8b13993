/*
 * Stop callback given to each custom speech engine; it calls stopTts on the setup's reader.
 */
package my.download;

class StartCallback implements Runnable {
    final SpeechSetupTask setup;
    StartCallback(SpeechSetupTask setup) { this.setup = setup; }
    @Override public void run() { setup.reader.stopTts(); }
}
