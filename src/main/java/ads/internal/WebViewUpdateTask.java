/*
 * Turns the view-hierarchy JSON into a string in the background, then sends it to the web view of
 * each registered ad session whose id is in this task's id set. A per-bridge timestamp and state
 * check keep a stale result or a repeat send from reaching the page.
 */
package ads.internal;

import ads_mobile_sdk.AdSession;
import ads_mobile_sdk.AdSessionPublishTask;
import ads_mobile_sdk.AdSessionRegistry;
import ads_mobile_sdk.TaskStateProvider;
import ads_mobile_sdk.WebViewBridge;
import ads_mobile_sdk.WebViewMethodCaller;

import android.webkit.WebView;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONObject;

public final class WebViewUpdateTask extends AdSessionPublishTask {
    public WebViewUpdateTask(TaskStateProvider stateProvider, HashSet idSet, JSONObject json, long timestamp) {
        super(stateProvider, idSet, json, timestamp);
    }

    @Override
    public final Object doInBackground(Object[] objects) {
        String jsonString = viewHierarchy.toString();
        return jsonString;
    }

    @Override
    public final void onPostExecute(Object object) {
        onPostExecute((String) object);
    }

    @Override
    public final void onPostExecute(String result) {
        AdSessionRegistry sessionManager = AdSessionRegistry.instance;

        // With no registry instance nothing is sent, but the base onPostExecute still runs.
        if (sessionManager != null) {
            // Iterate over each registered session
            for (Iterator iterator = Collections.unmodifiableCollection(sessionManager.adSessions).iterator(); iterator.hasNext();) {
                AdSession session = (AdSession) iterator.next();
                // Only sessions that belong to this task
                if (this.adSessionIds.contains(session.adSessionId)) {
                    WebViewBridge jsonWriteTask = session.bridge;

                    // Send the result unless it is outdated or was already sent
                    if (timestamp >= jsonWriteTask.lastUpdateTime && jsonWriteTask.state != 3) {
                        // State 3 is set before the call, so no later task sends to this bridge
                        // while it stays in that state.
                        jsonWriteTask.state = 3;
                        WebViewMethodCaller.INSTANCE.callMethod(
                                (WebView) jsonWriteTask.webViewReference.get(),
                                "setNativeViewHierarchy",
                                result,
                                jsonWriteTask.sessionId);
                    }
                }
            }
        }

        super.onPostExecute(result);
    }
}
