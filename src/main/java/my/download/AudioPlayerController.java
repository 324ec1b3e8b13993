/*
 * Plays the raw resource TransitionRes.dat1 through MediaPlayer. holdFocus plays it on a loop
 * under a partial wake lock. watchFocus first sets up a media session and an audio focus listener
 * that pass button presses and focus loss on to caller callbacks, then plays the sound once. The
 * context saved by either entry point is later used by release. release undoes the session, wake
 * lock and focus request, while stopPlayer stops and frees the player. Two static helpers show
 * guide dialogs and save a do-not-show flag.
 */
package my.download;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import my.dorvitra.BrowserUtils;

class AudioPlayerController {

    private MediaSessionCompat mediaSession;
    private MediaPlayer mediaPlayer;
    private PowerManager.WakeLock wakeLock;
    private Context context;
    /**
     * Set to true by holdFocus; watchFocus sets it from isPlaybackDisabled, which returns false.
     */
    private boolean looping;
    /**
     * Changed only by the focus listener; restart reads it.
     */
    private boolean hasAudioFocus;
    private AudioManager.OnAudioFocusChangeListener focusListener;

    static boolean isPlaybackDisabled() {
        return false;
    }

    private void startPlayback() {
        // Any exception during setup is swallowed, so mediaPlayer can be left assigned but not
        // prepared or started.
        mediaPlayer = new MediaPlayer();
        try {
            AssetFileDescriptor afd = context.getResources().openRawResourceFd(TransitionRes.dat1);
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            mediaPlayer.prepare();
            mediaPlayer.start();
            if (looping) {
                mediaPlayer.setLooping(true);
                // The wake lock is acquired once with no timeout and is held until release; the
                // null check stops a restart from acquiring it again.
                if (wakeLock == null) {
                    PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "my.dorvitra:P2");
                    wakeLock.acquire();
                }
            }
        } catch (Exception e) {
        }
    }

    static void showTtsNotice(final Activity activity) {
        String title = activity.getString(StringIds.tts) + " " + activity.getString(StringIds.guide);
        String desc = activity.getString(StringIds.ttsdelayed_desc);
        (new MessageDialog(activity, title,
                desc,
                activity.getString(StringIds.info), false, true, true,
                null, false) {
            @Override
            public void onNegative() {
                // Both buttons save fontIndex bit 0x40000000 whenever isDoNotShowAgain() returns
                // false.
                if (!isDoNotShowAgain()) {
                    MainActivity.fontIndex |= 1073741824;
                    MainActivity.saveSettings(activity);
                }
            }

            @Override
            public void onPositive() {
                if (!isDoNotShowAgain()) {
                    MainActivity.fontIndex |= 1073741824;
                    MainActivity.saveSettings(activity);
                }
                BrowserUtils.openUrl(activity, "https://blog.example/guide/223414147899");
            }
        }).showDialog();
    }

    static void showKeepAliveNotice(final Activity activity) {
        // Returns at once when stateFlags bit 0x20000000 is already set, which this dialog's
        // buttons set and save.
        if ((MainActivity.stateFlags & 0x20000000) != 0) return;
        String title = activity.getString(StringIds.tts) + " " + activity.getString(StringIds.guide);
        String desc = activity.getString(StringIds.keepalivetts_desc2);
        (new MessageDialog(activity, title,
                desc,
                activity.getString(StringIds.info), false, true, true,
                null, false) {
            @Override
            public void onNegative() {
                if (!isDoNotShowAgain()) {
                    MainActivity.stateFlags |= 0x20000000;
                    MainActivity.saveSettings(activity);
                }
            }

            @Override
            public void onPositive() {
                if (!isDoNotShowAgain()) {
                    MainActivity.stateFlags |= 0x20000000;
                    MainActivity.saveSettings(activity);
                }
                BrowserUtils.openUrl(activity, "https://blog.example/guide/222458165401");
            }
        }).showDialog();
    }

    void holdFocus(Context context3) {
        context = context3;
        looping = true;
        startPlayback();
    }

    void watchFocus(Context context2, final Runnable onMediaPlay, final Runnable onFocusLost) {
        context = context2;
        mediaSession = new MediaSessionCompat(context2, "P2");
        mediaSession.setFlags(
                MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                        MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                KeyEvent keyEvent = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                // Only key-up events other than the headset hook run onMediaPlay and are consumed;
                // everything else returns false.
                if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_UP &&
                        onMediaPlay != null &&
                        keyEvent.getKeyCode() != KeyEvent.KEYCODE_HEADSETHOOK) {
                    onMediaPlay.run();
                    return true;
                }
                return false;
            }
        });

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        focusListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                // Ducking is treated as a full loss. onFocusLost is skipped while textFlags bit
                // 0x4000 is set.
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS
                        || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                        || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                    hasAudioFocus = false;
                    if ((MainActivity.textFlags & 0x4000) == 0 && onFocusLost != null)
                        onFocusLost.run();
                } else {
                    hasAudioFocus = true;
                }
            }
        };
        // hasAudioFocus is not set from the result of this request; it changes only when the
        // listener fires.
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);

        // Because isPlaybackDisabled returns false, this path plays once, with no looping and no
        // wake lock.
        looping = isPlaybackDisabled();
        startPlayback();

        // The session reports a playing state at position 0 and speed 1.0, with ACTION_PLAY,
        // before it is made active.
        mediaSession.setPlaybackState(new PlaybackStateCompat
                .Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY)
                .setState(PlaybackStateCompat.STATE_PLAYING, 0, 1.0f)
                .build());
        mediaSession.setActive(true);
    }

    void pause() {
        try {
            // Errors from pause are ignored, including those from a player that is not in a
            // pausable state.
            if (mediaPlayer != null) mediaPlayer.pause();
        } catch (Exception ignored) {
        }
    }

    void release() {
        if (mediaSession != null) {
            mediaSession.setActive(false);
            mediaSession.release();
        }
        if (wakeLock != null) {
            try {
                wakeLock.release();
            } catch (Exception ignored) {
            }
            wakeLock = null;
        }
        if (focusListener != null) {
            // focusListener is set only by watchFocus, so after holdFocus alone this step is
            // skipped.
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.abandonAudioFocus(focusListener);
        }
    }

    void restart() {
        // Returns early only when focus is held and not looping. After a focus loss, or after
        // holdFocus, the old player is stopped and released and a new one is started.
        if (hasAudioFocus && !looping) return;
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        startPlayback();
    }

    void stopPlayer() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
            }
            // If stop or release throws, the field keeps the old player, because this line is
            // skipped.
            mediaPlayer = null;
        } catch (Exception ignored) {
        }
    }
}
