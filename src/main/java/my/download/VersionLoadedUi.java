/*
 * Runs on the UI thread after a successful fetch, passing the fetched version text to the activity
 * for display on the preference.
 */
package my.download;

class VersionLoadedUi implements Runnable {
	private final VersionFetcher owner;
	private final String version;

	VersionLoadedUi(VersionFetcher owner, String version) {
		this.owner = owner;
		this.version = version;
	}

	@Override
	public void run() {
		owner.activity.setVersionSummary(owner.preference, owner.label, version);
	}
}
