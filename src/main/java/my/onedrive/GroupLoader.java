/*
 * Background step of the group load: gets a Graph client for the activity's user, then stores the
 * account name, the joined teams and, when re-authorising, the new token. Any exception leaves
 * them unset.
 */
package my.onedrive;

class GroupLoader implements Runnable {
	final ShowListener listener;

	GroupLoader(ShowListener parent) {
		listener = parent;
	}

	public void run() {
		try {
			GraphHttpClient client = OneDriveAuth.acquireSilentToken(listener.owner.userId, true, listener.owner, null);
			listener.nameHolder[0] = client.auth.accountName;
			listener.owner.groups = OneDriveAuth.getJoinedTeams(client);
			if (listener.owner.isReplace) {
				listener.owner.token = client.getAccessToken();
			}
		} catch (Exception ignored) {
		}
	}
}
