/*
 * Contract for one ad object: load it through a continuation, read its info, presenter and
 * response info, replace the response info, and destroy it.
 */
package ads.internal;

import ads_mobile_sdk.AdInfo;
import ads_mobile_sdk.AdPresenter;

import com.google.android.libraries.ads.mobile.sdk.common.y_2;

public interface AdInstance {
  void destroy();

  AdInfo getAdInfo();

  AdPresenter getPresenter();

  y_2 getResponseInfo();

  Object loadAd(wa.e_2 continuation);

  void setResponseInfo(y_2 responseInfo);
}
