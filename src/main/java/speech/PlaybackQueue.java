package speech;

/**
 * Holds the speaking rate for the requests CloudTtsEngine builds: rate.value is the prosody rate
 * attribute ("-20%", "0%", "+50%"), set by setSpeechRate through setRate.
 */
class PlaybackQueue {
    final Rate rate = new Rate();

    static class Rate {
        String value = "0%";
    }

    void setRate(String value) {
        rate.value = value;
    }
}
