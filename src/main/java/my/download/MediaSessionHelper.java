package my.download;

import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

/**
 * The reader's media session, as the speech code reports to it: reading paused, reading stopped,
 * session released.
 */
class MediaSessionHelper {
    private final MediaSessionCompat session;

    MediaSessionHelper(MediaSessionCompat session) {
        this.session = session;
    }

    private void setState(int state) {
        session.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY)
                .setState(state, 0, 1.0f)
                .build());
    }

    void onPaused() {
        setState(PlaybackStateCompat.STATE_PAUSED);
    }

    void onStopped() {
        setState(PlaybackStateCompat.STATE_STOPPED);
    }

    void release() {
        session.setActive(false);
        session.release();
    }
}
