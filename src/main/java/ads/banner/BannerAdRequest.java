/*
 * Merges e_2 and v_2 into one type that adds no members of its own.
 */
package ads.banner;

import com.google.android.libraries.ads.mobile.sdk.common.v_2;

public interface BannerAdRequest extends com.google.android.libraries.ads.mobile.sdk.common.e_2, v_2 {}
