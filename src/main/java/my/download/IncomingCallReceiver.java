/*
 * Pauses text-to-speech in whichever of the two reader activities is open when a call rings or is
 * answered, and resumes it when the phone goes idle. onReceive reads the phone state extra from
 * the broadcast and routes it to onCallActive or onCallIdle. These reach the activities through
 * their static instance fields.
 */
package my.download;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;
import android.telephony.TelephonyManager;

public class IncomingCallReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if(context != null && intent != null) {
			String string;
			BaseBundle extras = intent.getExtras();
			if(extras != null) {
				string = extras.getString(TelephonyManager.EXTRA_STATE);
				if(string != null) {
					// Off-hook and ringing are matched case-insensitively, idle exactly.
					if(string.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
						onCallActive();
					} else if(string.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING)) {
						// With silentMode set, a ring is ignored while the interruption
						// filter is alarms-only.
						if(MainActivity.silentMode) {
							NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
							if(nm.getCurrentInterruptionFilter() == NotificationManager.INTERRUPTION_FILTER_ALARMS) return;
						};
						onCallActive();
					} else if(string.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
						onCallIdle();
					};
				}
			}
		}
	}
	void onCallActive() {
		if (TextRecycleViewActivity.instance != null) TextRecycleViewActivity.instance.onTtsInterrupt(16777216);
		if (TextViewActivity.instance != null && TextViewActivity.instance.textView != null)
			TextViewActivity.instance.pauseTts(16777216);
	}
	/**
	 * An activity is resumed only if its ttsPaused flag is set, so speech that was not paused is
	 * not started.
	 */
	void onCallIdle() {
		if (TextRecycleViewActivity.instance != null && TextRecycleViewActivity.instance.ttsPaused)
			TextRecycleViewActivity.instance.onTtsKey(16777216);
		if (TextViewActivity.instance != null && TextViewActivity.instance.textView != null && TextViewActivity.instance.ttsPaused)
			TextViewActivity.instance.pauseOrResumeTts(16777216);
	}
}
