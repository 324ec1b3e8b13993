package my.download;

class CleanupRunnable implements Runnable {
    final TtsInitListener init;

    CleanupRunnable(TtsInitListener n) {
        this.init = n;
    }

    @Override
    public void run() {
        // Error path from TtsInitListener. It shows the setup dialog without running completion.
        AppUtils2.showTtsSetupDialog(this.init.setup.activity);
    }
}
