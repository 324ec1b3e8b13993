/*
 * Fetches the remote version text off the UI thread and hands the outcome back to it: success
 * posts VersionLoadedUi with the text, and an IOException posts CheckFailUi.
 */
package my.download;

import android.preference.Preference;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

class VersionFetcher implements Runnable {
	final PrefActivity activity;
	final Preference preference;
	final String label;

	VersionFetcher(PrefActivity activity, Preference preference, String label) {
		this.activity = activity;
		this.preference = preference;
		this.label = label;
	}

	@Override public void run() {
		String r;
		try {
			r = PrefActivity.fetchRemoteConfig(activity,"/ver.txt");
			// Stored as the current date formatted yyyyMMdd in the default locale and time zone,
			// followed by a slash and the fetched text.
			MainActivity.latestVersion=new SimpleDateFormat("yyyyMMdd").format(new Date()) + "/" + r;
		} catch (IOException e) {
			activity.runOnUiThread(new CheckFailUi(this));
			// Returning here keeps the success runnable from being posted and leaves latestVersion
			// unchanged.
			return;
		}
		activity.runOnUiThread(new VersionLoadedUi(this, r));
	}
}
