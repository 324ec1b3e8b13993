/*
 * Runs on the UI thread after a failed version fetch, showing the failure summary and making the
 * preference clickable.
 */
package my.download;

class CheckFailUi implements Runnable {
	final VersionFetcher owner;

	CheckFailUi(VersionFetcher owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.preference.setSummary(owner.activity.getString(StringIds.checkfail));
		owner.preference.setOnPreferenceClickListener(new CheckFailClickListener(this));
	}
}
