package ads.internal;

import ads_mobile_sdk.CtaView;
import ads_mobile_sdk.ViewabilityEvent;

import android.view.View;

/** Interface for handling view-related events for the ad session. */
public interface ViewEventHandler extends AdSessionCallbacks {

  /* suspend */ public Object notifyVisible(wa.e_2 continuation);

  /* suspend */ public Object notifyHidden(wa.e_2 continuation);

  /**
   * Unlike the other methods, this one takes no continuation, so it is called without suspending.
   */
  public Object onViewabilityEvent(ViewabilityEvent viewabilityEvent);

  /* suspend */ public Object enableAutoClick(View startView, wa.e_2 continuation);

  /* suspend */ public Object handleAutoClick(
          View startView, CtaView ctaWebView, String impressionUrl, wa.e_2 continuation);
}
