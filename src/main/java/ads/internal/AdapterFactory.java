/*
 * Creates a wrapped mediation adapter from a class name by reflection. It picks the RTB, legacy
 * mediation or default wrapper depending on the flags, the request type and the interfaces the
 * instance implements. Every failure is turned into a null result instead of an exception.
 */
package ads.internal;

import ads_mobile_sdk.DefaultAdapterWrapper;
import ads_mobile_sdk.AdRequestType;
import ads_mobile_sdk.MediationAdapterWrapper;
import ads_mobile_sdk.RtbAdapterWrapper;

import com.google.android.gms.ads.mediation.Adapter;
import com.google.android.gms.ads.mediation.MediationAdapter;
import com.google.android.gms.ads.mediation.MediationBannerAdapter;
import com.google.android.gms.ads.mediation.MediationInterstitialAdapter;
import com.google.android.gms.ads.mediation.MediationNativeAdapter;
import com.google.android.gms.ads.mediation.rtb.RtbAdapter;

public final class AdapterFactory {
  /**
   * Mask bits restore defaults for omitted arguments: 2 resets isRtb to false, 4 resets
   * skipMediationAdapter to false, and 8 resets the request type to UNKNOWN. For example, mask 10
   * (8 + 2) keeps only the caller's skip flag and class name.
   */
  public static AdapterWrapper createAdapter$default(AdapterFactory adapterFactory, String adapterClassName, boolean isRtb, boolean skipMediationAdapter, AdRequestType adRequestType, int mask) {
    if ((mask & 2) != 0) {
      isRtb = false;
    }
    if ((mask & 4) != 0) {
      skipMediationAdapter = false;
    }
    if ((mask & 8) != 0) {
      adRequestType = AdRequestType.UNKNOWN;
    }
    AdapterWrapper adapterWrapper;
    // getClass on the factory throws NullPointerException if the factory is null, before anything
    // is loaded.
    adapterFactory.getClass();
    gb.l_2.e(adapterClassName, "adapterClassName");
    gb.l_2.e(adRequestType, "requestType");
    try {
      // The class needs an accessible no-argument constructor. A missing class, a missing
      // constructor or a constructor that throws all land in the catch and return null.
      Class<?> cls = Class.forName(adapterClassName);
      Object newInstance = cls.getDeclaredConstructor(new Class[0]).newInstance(new Object[0]);
      // In RTB mode only an RtbAdapter is accepted; any other instance returns null without trying
      // the other wrappers.
      if (isRtb) {
        if (newInstance instanceof RtbAdapter) {
          return new RtbAdapterWrapper((RtbAdapter) newInstance);
        }
        return null;
      }
      if (newInstance instanceof MediationAdapter) {
        MediationAdapter mediationAdapter = (MediationAdapter) newInstance;
        // The legacy wrapper is used only when the instance implements the sub-interface for the
        // requested type and skipping is off. With UNKNOWN, which mask bit 8 sets, this never
        // holds.
        if (((adRequestType == AdRequestType.BANNER && (mediationAdapter instanceof MediationBannerAdapter)) || ((adRequestType == AdRequestType.INTERSTITIAL && (mediationAdapter instanceof MediationInterstitialAdapter)) || (adRequestType == AdRequestType.NATIVE && (mediationAdapter instanceof MediationNativeAdapter)))) && !skipMediationAdapter) {
          return new MediationAdapterWrapper((MediationAdapter) newInstance);
        }
      }
      // Fallback: any instance that implements Adapter gets the default wrapper, including one
      // passed over above; anything else yields null.
      if (newInstance instanceof Adapter) {
        adapterWrapper = new DefaultAdapterWrapper((Adapter) newInstance);
      } else {
        adapterWrapper = null;
      }
      return adapterWrapper;
    } catch (Exception unused) {
      return null;
    }
  }
}
