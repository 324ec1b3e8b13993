/*
 * Retries paging from the dialog button by calling applyPaging3 again with the title and index
 * held by the owning listener.
 */
package my.download;

import android.content.DialogInterface;

class PagingRetryListener implements DialogInterface.OnClickListener {
	private final PagingCheckListener owner;

	PagingRetryListener(PagingCheckListener owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.activity.applyPaging3(owner.title, owner.index);
	}
}
