/*
 * Handles the click on a paging options dialog whose choices arrive in flags. Without flags[1], it
 * shows a guide alert whose button passes this listener to PagingRetryListener. Otherwise it
 * stores flags[0] and flags[2] as bits of MainActivity.askFlags, writes dorvitra_paging3 and shows
 * a toast.
 */
package my.download;

import android.content.DialogInterface;
import android.preference.ListPreference;

class PagingCheckListener implements DialogInterface.OnClickListener {
	final boolean[] flags;
	final PrefActivity activity;
	final String title;
	final int index;

	PagingCheckListener(PrefActivity activity, boolean[] flags, String title, int index) {
		this.activity = activity;
		this.flags = flags;
		this.title = title;
		this.index = index;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		AppUtils.dismissQuietly(dialog);
		if(!flags[1]) {
			if(!activity.isFinishing()) {
				activity.createAlertBuilder()
					.setTitle(title + activity.getString(StringIds.guide))
					.setMessage(StringIds.notexcludedrag3)
					.setPositiveButton(StringIds.reconf, new PagingRetryListener(this))
					.show();
			}
			return;
		}
		// Bit 2 follows flags[0] and bit 8 follows flags[2], while other bits stay as they are.
		// For example, askFlags 5 with flags[0] true and flags[2] false gives 7.
		MainActivity.askFlags = flags[0]
			? ((MainActivity.askFlags | 2) & ~8) | (flags[2] ? 8 : 0)
			: (MainActivity.askFlags & ~(2 | 8)) | (flags[2] ? 8 : 0);
		ListPreference p = (ListPreference)activity.findPreference("dorvitra_paging3");
		p.setValue(activity.buildPaging3Value(MainActivity.askFlags, MainActivity.leftRightMode));
		activity.showFilterLimitToast(title, index);
	}
}
