package ads.internal;

import ads_mobile_sdk.AdWebView;
import ads_mobile_sdk.FetchCallback;

import android.net.Uri;

/** Interface for fetching content for the ad loader. */
public interface AdFetcher {

    /** Fetches the template content for the given template id. */
    /* suspend */ public Object fetchTemplate(
            String templateId, AdLoader adLoader, wa.e_2 continuation);

    /** Fetches the snippet content via the given snippet request. */
    /* suspend */ public Object fetchSnippet(
            String templateId, rb.x_2 snippetRequest, FetchCallback callback);

    /** Reads content from the given URI. */
    /* suspend */ public Object fetchFromUri(AdWebView adType, Uri uri, wa.e_2 continuation);
}
