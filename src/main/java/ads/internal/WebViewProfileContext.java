/*
 * Builds a web view profile base from a context, a name helper and flags, running the argument
 * checks before the parent constructor sees them.
 */
package ads.internal;

import ads_mobile_sdk.RequestFlags;

import android.content.Context;

public final class WebViewProfileContext extends ads_mobile_sdk.WebViewProfileBase {
  public WebViewProfileContext(Context context, WebViewProfileNameHelper webViewProfileNameHelper, RequestFlags requestFlags) {
    // checkArgs is called inside super because Java allows no statements before the super call. It
    // returns the context unchanged, so only the checks are added.
    super(checkArgs(context, webViewProfileNameHelper, requestFlags), webViewProfileNameHelper, requestFlags);
  }

  private static Context checkArgs(Context context, WebViewProfileNameHelper webViewProfileNameHelper, RequestFlags requestFlags) {
    gb.l_2.e(context, "context");
    gb.l_2.e(webViewProfileNameHelper, "webViewProfileNameHelper");
    gb.l_2.e(requestFlags, "flags");
    return context;
  }
}
