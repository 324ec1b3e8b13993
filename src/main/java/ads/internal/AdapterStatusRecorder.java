/*
 * Stores one adapter's initialization outcome in a map the caller supplies, keyed by adapter name.
 * The millisecond duration is first converted to a TimeSpan value. The initializationLatency
 * argument is not null-checked and is passed through as given.
 */
package ads.internal;

import ads_mobile_sdk.AdapterState;
import ads_mobile_sdk.AdapterStatusEntry;

import checks.RuntimeChecks;

import com.google.android.libraries.ads.mobile.sdk.internal.signals.c_2;

import java.util.LinkedHashMap;

import time.TimeSpan;
import time.TimeSpanUnit;
import time.TimeSpans;

public final class AdapterStatusRecorder {
    public static void recordStatus(LinkedHashMap adapterStatusMap, String adapterName, c_2 initializationLatency, AdapterState adapterStatus, long timeTakenMs) {
        RuntimeChecks.checkParameterNotNull(adapterStatusMap, "adapterStatusMap");
        RuntimeChecks.checkParameterNotNull(adapterName, "adapterName");
        RuntimeChecks.checkParameterNotNull(adapterStatus, "adapterStatus");
        TimeSpan.Companion companion = TimeSpan.Companion;
        long duration = TimeSpans.toTimeSpan(timeTakenMs, TimeSpanUnit.MILLISECONDS);
        // put replaces any earlier entry for the same name, and the LinkedHashMap keeps that key's
        // original insertion position.
        adapterStatusMap.put(adapterName, new AdapterStatusEntry(adapterStatus, initializationLatency, duration));
    }
}
