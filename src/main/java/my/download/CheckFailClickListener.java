/*
 * Handles a tap on the version preference after a failed check: it marks an update as requested,
 * saves settings and opens the app store.
 */
package my.download;

import android.preference.Preference;

class CheckFailClickListener implements Preference.OnPreferenceClickListener {
	private final CheckFailUi owner;

	CheckFailClickListener(CheckFailUi owner) {
		this.owner = owner;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		MainActivity.updateRequested = true;
		MainActivity.saveSettings(owner.owner.activity);
		AppUtils.openAppStore(owner.owner.activity);
		return false;
	}
}
