/*
 * Ad request that adds ad size, ad types, video options and a personalization flag on top of the
 * fields kept by v4.b_2. Builder gathers the inherited values through its superclass accessors,
 * adds its own four fields, and goes through the public constructor to the private one. That
 * private constructor forwards eleven values to v4.b_2 and keeps the other four here.
 */
package ads.banner;

import android.os.Bundle;

import com.google.android.libraries.ads.mobile.sdk.common.b0_2;
import com.google.android.libraries.ads.mobile.sdk.common.p_2;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

import ta.o_2;

public final class SignalAdRequest extends v4.b_2 implements AdRequestParams {

    private final AdSize adSize;

    private final List adTypes;
    private final boolean personalized;

    private final b0_2 videoOptions;

    public static final class Builder extends p_2 {

        private AdSize adSize;

        /**
         * Starts as the list from o_2.j(); build hands this same reference to the request, and
         * getAdTypes returns it uncopied.
         */
        private List adTypes = o_2.j();

        private b0_2 videoOptions;
        private boolean personalized;

        public Builder(String signalType) {
            // The 0 only selects the private constructor, whose int is never read.
            this(signalType, 0);
        }

        /**
         * Copies whatever the four own fields hold at call time; as initialised, size and video
         * options are null and personalized is false.
         */
        public final SignalAdRequest build() {
            String signalType = u();
            String requestAgent = d();
            LinkedHashSet keywords = e();
            String contentUrl = f();
            LinkedHashMap customTargeting = g();
            Bundle extras = h();
            HashSet categoryExclusions = i();
            HashSet neighboringContentUrls = j();
            LinkedHashMap customHints = a();
            String contentUrl2 = l();
            String clientId = m();
            AdSize size = this.adSize;
            List adTypes = this.adTypes;
            b0_2 videoOptions = this.videoOptions;
            boolean personalized = this.personalized;
            return new SignalAdRequest(signalType, requestAgent, keywords, contentUrl, customTargeting, extras, categoryExclusions, neighboringContentUrls, customHints, contentUrl2, clientId, size, adTypes, videoOptions, personalized, 0);
        }

        @Override
        protected Builder p() {
            // Returning this lets chained calls declared on p_2 hand back this same builder.
            return this;
        }

        private Builder(String signalType, int marker) {
            // Passes null as the superclass's second argument alongside the signal type.
            super(signalType, null);
        }
    }

    // Used by the builder; the trailing int is not read.
    public SignalAdRequest(String signalType, String requestAgent, LinkedHashSet keywords, String contentUrl, LinkedHashMap customTargeting, Bundle extras, HashSet categoryExclusions, HashSet neighboringContentUrls, LinkedHashMap customHints, String contentUrl2, String clientId, AdSize adSize, List adTypes, b0_2 videoOptions, boolean personalized, int marker) {
        this(signalType, requestAgent, keywords, contentUrl, customTargeting, extras, categoryExclusions, neighboringContentUrls, customHints, contentUrl2, clientId, adSize, adTypes, videoOptions, personalized);
    }

    @Override
    public b0_2 getVideoOptions() {
        return this.videoOptions;
    }

    @Override
    public AdSize getAdSize() {
        return this.adSize;
    }

    @Override
    public boolean isPersonalized() {
        return this.personalized;
    }

    @Override
    public List getAdTypes() {
        // Returns the stored reference, so changes made to the builder's list show through here.
        return this.adTypes;
    }

    private SignalAdRequest(String signalType, String requestAgent, LinkedHashSet keywords, String contentUrl, LinkedHashMap customTargeting, Bundle extras, HashSet categoryExclusions, HashSet neighboringContentUrls, LinkedHashMap customHints, String contentUrl2, String clientId, AdSize adSize, List adTypes, b0_2 videoOptions, boolean personalized) {
        // These eleven values are the ones read from the builder's inherited accessors, in the
        // same order.
        super(signalType, requestAgent, keywords, contentUrl, customTargeting, extras, categoryExclusions, neighboringContentUrls, customHints, contentUrl2, clientId);
        this.adSize = adSize;
        this.adTypes = adTypes;
        this.videoOptions = videoOptions;
        this.personalized = personalized;
    }
}
