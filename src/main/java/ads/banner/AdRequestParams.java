/*
 * Read-only accessors for ad size, ad types, video options and personalization, implemented by
 * both request classes.
 */
package ads.banner;

import com.google.android.libraries.ads.mobile.sdk.common.b0_2;

import java.util.List;

public interface AdRequestParams {

    List getAdTypes();

    b0_2 getVideoOptions();

    AdSize getAdSize();

    boolean isPersonalized();
}
