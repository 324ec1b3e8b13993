/*
 * Handles the delay-page-loaded message by adjusting the request's PageLoadDelay according to
 * which keys the parameter map contains. A start key increments the delay's active count, and a
 * stop key decrements it. A cancel key sets the cancelled flag and launches a CancelDelayTask in
 * the delay's scope. Each of these branches then calls update on the delay. The method always
 * returns the Unit value.
 */
package ads.internal;

import ads_mobile_sdk.CancelDelayTask;
import ads_mobile_sdk.GmsgContext;
import ads_mobile_sdk.GmsgType;
import ads_mobile_sdk.PageLoadDelay;

import callbacks.SuspendCallback;

import coroutines.CoroutineBuilders;

import java.util.Map;

import suspension.SuspendMarkers;

import unit.UnitValue;

public final class StartStopHandler implements AdLoader {
    @Override
    public final Object load(GmsgContext defaultAdRequest, Map imperativeRequestInfo, SuspendCallback continuation) {
        // Keys are checked in the order start, stop, cancel, and only the first one present acts,
        // so a map that holds both start and stop only increments.
        if (imperativeRequestInfo.keySet().contains("start")) {
            PageLoadDelay it = defaultAdRequest.getPageLoadDelay();
            it.activeCount.incrementAndGet();
            it.update();
            return UnitValue.INSTANCE;
        }
        if (imperativeRequestInfo.keySet().contains("stop")) {
            PageLoadDelay it2 = defaultAdRequest.getPageLoadDelay();
            it2.activeCount.decrementAndGet();
            it2.update();
            return UnitValue.INSTANCE;
        }
        if (imperativeRequestInfo.keySet().contains("cancel")) {
            PageLoadDelay delay = defaultAdRequest.getPageLoadDelay();
            delay.cancelled.set(true);
            // The cancel task runs as a coroutine in the delay's own scope, so it can finish after
            // this method returns.
            CoroutineBuilders.launch(delay.scope, null, null, new CancelDelayTask(delay, null), 3, null);
            delay.update();
            Object result = UnitValue.INSTANCE;
            SuspendMarkers.suspendedMarker();
            return result;
        }
        // A map with none of the three keys leaves the delay untouched.
        return UnitValue.INSTANCE;
    }

    @Override
    public final GmsgType getSettings() {
        // Binds this handler to the GMSG_DELAY_PAGE_LOADED message type.
        return GmsgType.GMSG_DELAY_PAGE_LOADED;
    }

    @Override
    public final boolean isEnabled() {
        // The handler is always enabled.
        return true;
    }
}
