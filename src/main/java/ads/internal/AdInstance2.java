/*
 * A concrete ad instance that passes all eleven constructor arguments to its jm superclass
 * unchanged and in the same order. It adds no fields or behaviour of its own, so any change to how
 * the ad works belongs in jm, not here.
 */
package ads.internal;

import ads_mobile_sdk.le0;
import ads_mobile_sdk.p42;
import ads_mobile_sdk.qn2;
import ads_mobile_sdk.s42;
import ads_mobile_sdk.z43;

import java.util.Optional;

public final class AdInstance2 extends ads_mobile_sdk.jm {
    public AdInstance2(String adId, ads_mobile_sdk.h1_2 adConfiguration, ads_mobile_sdk.ft commonConfiguration, z43 traceMetaSet, Optional webView, ads_mobile_sdk.e2_2 adEventEmitter, le0 delegatingAdListener, FullScreenAdPresenter fullScreenAdPresenter, p42 phantomReferences, qn2 safeBrowsingManager, s42 placementIdWrapper) {
        super(adId, adConfiguration, commonConfiguration, traceMetaSet, webView, adEventEmitter, delegatingAdListener, fullScreenAdPresenter, phantomReferences, safeBrowsingManager, placementIdWrapper);
    }
}
