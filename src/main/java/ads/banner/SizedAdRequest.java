/*
 * Ad request fixed to an ad unit ID and an ad size, with ad types derived from that size, plus
 * optional video options and a personalization flag. Builder holds the size and type list as final
 * fields set once, lets video options be set by chained calls, and on build rejects a null ad unit
 * ID before reading anything else. The private constructor forwards twelve values, timeout and
 * flag among them, to h_2 and keeps the four extra values here.
 */
package ads.banner;

import android.os.Bundle;

import com.google.android.libraries.ads.mobile.sdk.common.b0_2;
import com.google.android.libraries.ads.mobile.sdk.common.h_2;
import com.google.android.libraries.ads.mobile.sdk.common.l_2;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ta.o_2;

public final class SizedAdRequest extends h_2 implements AdRequestParams {

    private final AdSize adSize;

    private final List adTypes;
    private final boolean personalized;

    private final b0_2 videoOptions;

    public static final class Builder extends l_2 {

        /**
         * Final, set once by the private constructor; no method in this builder can change the
         * size afterwards.
         */
        private final AdSize adSize;

        /**
         * Derived from the size by o_2.d in the public constructor, so size and types stay paired
         * for this builder's life.
         */
        private final List adTypes;

        private b0_2 videoOptions;
        private boolean personalized;

        public Builder(String adUnitId, AdSize adSize) {
            // Computes the type list before delegating, since the private constructor stores it as
            // a final field.
            this(adUnitId, adSize, o_2.d(adSize));
        }

        public Builder setVideoOptions(b0_2 videoOptions) {
            this.videoOptions = videoOptions;
            // p() returns this builder, so setVideoOptions can be chained with other builder
            // calls.
            return p();
        }

        public final SizedAdRequest build() {
            String adUnitId = d();
            // The null check comes first, so a missing ID fails with IllegalArgumentException
            // before any other value is read.
            if (adUnitId == null) {
                throw new IllegalArgumentException("Ad unit ID cannot be null.".toString());
            }
            LinkedHashSet keywords = e();
            String contentUrl = f();
            LinkedHashMap customTargeting = g();
            Bundle extras = h();
            HashSet categoryExclusions = i();
            HashSet neighboringContentUrls = j();
            LinkedHashMap customHints = a();
            String requestAgent = l();
            String contentUrl2 = m();
            // k() and n() supply the timeout and flag that the other request class does not pass
            // to its superclass.
            long timeout = k();
            AdSize size = this.adSize;
            List adTypes = this.adTypes;
            b0_2 videoOptions = this.videoOptions;
            boolean personalized = this.personalized;
            boolean flag = n();
            // The trailing 0 only selects the public constructor; that int is never read.
            return new SizedAdRequest(adUnitId, keywords, contentUrl, customTargeting, extras, categoryExclusions, neighboringContentUrls, customHints, requestAgent, contentUrl2, timeout, size, adTypes, videoOptions, personalized, flag, 0);
        }

        @Override
        protected Builder p() {
            return this;
        }

        private Builder(String adUnitId, AdSize adSize, List adTypes) {
            // Only the ad unit ID goes to l_2; size and types stay in this builder.
            super(adUnitId);
            this.adSize = adSize;
            this.adTypes = adTypes;
        }
    }

    // Used by the builder; the trailing int is not read.
    public SizedAdRequest(String adUnitId, Set keywords, String contentUrl, Map customTargeting, Bundle extras, Set categoryExclusions, Set neighboringContentUrls, Map customHints, String requestAgent, String contentUrl2, long timeout, AdSize adSize, List adTypes, b0_2 videoOptions, boolean personalized, boolean flag, int marker) {
        this(adUnitId, keywords, contentUrl, customTargeting, extras, categoryExclusions, neighboringContentUrls, customHints, requestAgent, contentUrl2, timeout, adSize, adTypes, videoOptions, personalized, flag);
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
        return this.adTypes;
    }

    private SizedAdRequest(String adUnitId, Set keywords, String contentUrl, Map customTargeting, Bundle extras, Set categoryExclusions, Set neighboringContentUrls, Map customHints, String requestAgent, String contentUrl2, long timeout, AdSize adSize, List adTypes, b0_2 videoOptions, boolean personalized, boolean flag) {
        // Twelve values go to h_2; adSize, adTypes, videoOptions and personalized are kept only in
        // this class.
        super(adUnitId, keywords, contentUrl, customTargeting, extras, categoryExclusions, neighboringContentUrls, customHints, requestAgent, contentUrl2, timeout, flag);
        this.adSize = adSize;
        this.adTypes = adTypes;
        this.videoOptions = videoOptions;
        this.personalized = personalized;
    }
}
