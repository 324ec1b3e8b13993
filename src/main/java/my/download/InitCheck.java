package my.download;

import android.app.Activity;
import android.graphics.Paint;
import android.util.Log;

/**
 * Reports a reader found in its first-start state (pen font, default colours and default text
 * size), which points at settings that were lost or reset.
 */
class InitCheck {
	static void report(Activity activity, Paint paint) {
		Log.w("InitCheck", activity.getClass().getSimpleName() + ": reader settings at their defaults, text size "
				+ paint.getTextSize() + ", typeface " + paint.getTypeface());
	}
}
