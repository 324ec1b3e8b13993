/*
 * Decrypts text obtained through the context on the first call, then returns that cached static
 * copy.
 */
package my.download;

import android.content.Context;

public abstract class AssetTextCache {
	public static String cachedText;

	public static String loadText(Context context) {
		if (cachedText == null) {
			cachedText = AppUtils.decryptData(D0.get7(context), true);
		}
		return cachedText;
	}
}
