/*
 * Result dialog after an in-place save: the negative button closes the replace screen with
 * RESULT_OK and an empty Intent, while the positive button, only for a single-line replacement,
 * returns that text as the "replace" extra before finishing.
 */
package my.download;

import android.app.Activity;
import android.content.Intent;

class ReplaceResultDialog extends MessageDialog {
	final SaveOnShowListener listener;
	/**
	 * The caller sets this when the replacement is non-empty and has no line break.
	 */
	final boolean singleLine;
	final String replacement;

	@Override
	public void onNegative() {
		// 치환 화면을 닫는다
		if (dismissed) {
			listener.owner.setResult(Activity.RESULT_OK, new Intent());
			listener.owner.finish();
		}
	}

	@Override
	public void onPositive() {
		// 한 줄짜리 바꾼 문자열이면 이를 결과로 돌려준다
		if (singleLine) {
			Intent intent = new Intent();
			intent.putExtra("replace", replacement);
			listener.owner.setResult(Activity.RESULT_OK, intent);
			listener.owner.finish();
		}
	}

	ReplaceResultDialog(SaveOnShowListener listener, Activity owner, CharSequence topText, CharSequence middleText, CharSequence btnText, CharSequence negativeText, boolean singleLine, String replacement) {
		super(owner, topText, middleText, btnText, negativeText);
		this.listener = listener;
		this.singleLine = singleLine;
		this.replacement = replacement;
	}
}
