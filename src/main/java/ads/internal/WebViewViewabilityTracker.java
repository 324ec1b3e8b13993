package ads.internal;

import ads_mobile_sdk.AdRequestType;
import ads_mobile_sdk.AdWebView;
import ads_mobile_sdk.DisplayUtil;
import ads_mobile_sdk.Flags;
import ads_mobile_sdk.ViewabilityEventEmitter;
import ads_mobile_sdk.ViewabilityTrackerBase;

import android.content.Context;

import java.util.Optional;

/** Tracks the viewability signals of a given WebView. */
public final class WebViewViewabilityTracker extends ViewabilityTrackerBase {

  /**
   * Default constructor for WebViewViewabilityTracker.
   *
   * @param context The app context.
   * @param uiScope The coroutine scope to use.
   * @param webViewViewabilityEventEmitter The event emitter for viewability signal data.
   * @param displayUtil Convenience class for querying display properties.
   * @param optionalWebView The optional web view to track.
   * @param clock The clock.
   * @param flags Provides access to flags.
   * @param requestType The [AdRequestType] for the ad request.
   */
  public WebViewViewabilityTracker(
      Context context,
      rb.o0_2 uiScope,
      ViewabilityEventEmitter webViewViewabilityEventEmitter,
      DisplayUtil displayUtil,
      Optional optionalWebView,
      Clock clock,
      Flags flags,
      AdRequestType requestType) {
    // The optional web view is not passed to the base; it is unwrapped and set below.
    super(
        context,
        uiScope,
        webViewViewabilityEventEmitter,
        displayUtil,
        clock,
        flags,
        requestType);
    AdWebView webView = (AdWebView) ib.a_2.b(optionalWebView);
    // The view is set even when null, leaving the tracker with no view to watch.
    setWebView(webView);
    // Tracking starts only when the unwrapped view is non-null; otherwise nothing is tracked at
    // construction.
    if (webView != null) {
      startTracking(webView);
    }
  }
}
