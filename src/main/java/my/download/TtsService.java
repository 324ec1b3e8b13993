/*
 * Keeps the app in the foreground for two jobs, tracked as bits of flags: bit 1 for auto-sync (an
 * intent with opt bit 1, as startTtsService sends) and bit 2 for reading aloud (any other opt).
 * onStartCommand sets the bit, posts the matching notification under id 1005 and stores itself in
 * the static instance that the static helpers act on. stopTts clears bit 1 and pauseTts clears bit
 * 2, and each stops the service only if the other bit was already clear. The static pending
 * runnable goes from startTtsService to the next auto-sync start, which passes it to
 * ActivityTracker when there is no remote session yet and then clears it.
 */
package my.download;

import android.app.Activity;
import android.app.ForegroundServiceStartNotAllowedException;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

public class TtsService extends Service {
	static TtsService instance;
	static Runnable pending;
	static Bitmap icon;
	int flags;
	private final IBinder binder = new TtsBinder();
	public class TtsBinder extends Binder {}
    /**
     * Below API 26 there are no channels and null is returned. The channel id is fixed, so it is
     * created only on the first call, and names passed on later calls are ignored. It is silent
     * and shows no badge.
     */
    private String createChannel(String shortName, String fullName) {
		if(Build.VERSION.SDK_INT >= 26) {
			NotificationManager nm = getSystemService(NotificationManager.class);
			String channelId = "my.dorvitra-20240413";
			boolean exist = nm.getNotificationChannel(channelId) != null;
			if(! exist) {
				String channelName = getString(StringIds.app_name) + " " + shortName;
	    		String description = getString(StringIds.app_name) + " " + fullName;
	        	NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
	        	channel.setDescription(description);
	        	channel.setSound(null, null);
	        	channel.setShowBadge(false);
	        	nm.createNotificationChannel(channel);
			}
			return channelId;
		} else {
			return null;
		}
    }
	static void startTtsService(Activity activity, Runnable pending, boolean force) {
		// A start is sent only when there is no running instance, when force is set, or when the
		// auto-sync bit is not yet set.
		if(instance == null || force || (instance.flags & 1) == 0) {
			Intent intent = new Intent(activity, TtsService.class);
			intent.putExtra("class", activity.getClass());
			intent.putExtra("opt", 1);  
			if(Build.VERSION.SDK_INT >= 26) {
				if(Build.VERSION.SDK_INT > 30) {
					try {
						activity.startForegroundService(intent);
					} catch(ForegroundServiceStartNotAllowedException ex) {
						return;
					}
				} else{
					activity.startForegroundService(intent);
				}
			} else {
				activity.startService(intent);
			}
			TtsService.pending = pending;
		}
	}
	static void stopTts() {
		if(instance != null) {
			// Example: flags 3 (both jobs) becomes 2 and the service keeps running; flags 1
			// becomes 0, so the service stops and instance is cleared.
			int flags = instance.flags;
			instance.flags = flags & ~1;
			if((flags & 2) == 0) {
				instance.stopSelf();
				instance = null;
			}
		}
	}
	static void pauseTts() {
		if(instance != null) {
			int flags = instance.flags;
			instance.flags = flags & ~2;
			if((flags & 1) == 0) {
				instance.stopSelf();
				instance = null;
			} else {
				// Reading aloud stops but auto-sync continues, so its notification replaces the
				// playback one under the same id.
				instance.showAutoSyncNotification();
			}
		}
	}
	/**
	 * cls is the activity that the notification tap opens. pause picks the pause icon and label
	 * instead of start.
	 */
	void showPlaybackNotification(boolean pause, Class cls) {
		String id = createChannel("TTS", getString(StringIds.tts));
        Intent intent = new Intent(this, cls);
        intent.putExtra("action", "");
        PendingIntent pending = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        Intent ttsIntent = new Intent("Dorvitra.Stop.TTS");
        PendingIntent ttsPending = PendingIntent.getBroadcast(this, 0, ttsIntent, PendingIntent.FLAG_IMMUTABLE);
        Intent pauseIntent = new Intent("Dorvitra.Pause.TTS");
        PendingIntent pausePending = PendingIntent.getBroadcast(this, 0, pauseIntent, PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder dr = new NotificationCompat.Builder(this, id);
        dr.setSmallIcon(DrawableIds.noti);
        dr.setContentTitle(getString(StringIds.app_name));
        dr.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        int src = 0;
        try {
        	String autoSync = MainActivity.speechInfo;
        	// The fourth colon-separated field of speechInfo is a bit mask. A missing or
        	// unparsable field leaves src at 0.
        	String [] elems = autoSync.split(":");
        	// Example: "a:b:c:2048" gives src 2048, which puts play/pause before stop.
        	src = Integer.parseInt(elems[3]);
        } catch(Exception ex) {}
        // 설정 비트에 따라 버튼 순서 결정
        if((src & 2048) != 0) {
        	int playPauseIcon = pause ? DrawableIds.paustts : DrawableIds.playtts;
        	int playPauseLabel = pause ? StringIds.pause : StringIds.ttsstart;
        	dr.addAction(playPauseIcon, getString(playPauseLabel), pausePending);
        	dr.addAction(DrawableIds.stoptts, getString(R.string.stoptts), ttsPending);
        } else {
        	dr.addAction(DrawableIds.stoptts, getString(R.string.stoptts), ttsPending);
        	int playPauseIcon = pause ? DrawableIds.paustts : DrawableIds.playtts;
        	int playPauseLabel = pause ? StringIds.pause : StringIds.ttsstart;
        	dr.addAction(playPauseIcon, getString(playPauseLabel), pausePending);
        }
        dr.setStyle(new NotificationCompat.BigTextStyle());
        dr.setContentIntent(pending);
        StringBuilder title = new StringBuilder();
        title.append(getString(StringIds.app_name)).append(":").append(getString(StringIds.tts)).append("\n");
        dr.setContentTitle(title.toString());
        dr.setPriority(0);
        // This replaces the BigTextStyle set above. The compact view shows only action 0, which is
        // whichever button was added first.
        dr.setStyle(new androidx.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(0));
    	if(icon == null) {
    		// The decoded launcher bitmap is static, so it is kept and reused by later
    		// notifications.
    		icon = BitmapFactory.decodeResource(getResources(), LauncherIcons.ic_launcher);
    	}
        dr.setLargeIcon(icon);
		// Above API 33 the foreground type must be passed. Both notifications use id 1005, so each
		// replaces the other.
		if(Build.VERSION.SDK_INT > 33) {
			startForeground(1005, dr.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
		} else {
			startForeground(1005, dr.build());
		}
    }
    void showAutoSyncNotification() {
		String id = createChannel("Service", getString(StringIds.autosync));
        NotificationCompat.Builder dr = new NotificationCompat.Builder(this, id);
        dr.setSmallIcon(DrawableIds.noti);
        dr.setContentTitle(getString(StringIds.app_name) + ":" + getString(StringIds.autosync) + "\n");
        dr.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        dr.setPriority(0);		
		if(Build.VERSION.SDK_INT > 33) {
			startForeground(1005, dr.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
		} else {
			startForeground(1005, dr.build());
		}
    }
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
    @Override
    public void onCreate() {}
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky service restarted by the system gets a null intent; it stops instead of
        // guessing which job to resume.
        if(intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        int opt = intent.getIntExtra("opt", 0);
		if((opt & 1) != 0) { // auto-sync
			showAutoSyncNotification();
			if(ActivityTracker.remoteRef == null) {
				ActivityTracker.ensureRemoteSession(this, pending);
			} else {
				ActivityTracker.reconnectRemote();
			}
			pending = null;
			this.flags |= 1;
		} else { // tts
			this.flags |= 2;
			// Passed true here, so playback always starts with the pause button showing.
			showPlaybackNotification(true, (Class)(intent.getSerializableExtra("class")));
		}
    	// instance is set only after a notification is shown, whichever job started.
    	instance = this;
		return START_STICKY;
    }
}
