package ads.internal

import ads_mobile_sdk.AssetPresence
import ads_mobile_sdk.ListenerDispatcher
import ads_mobile_sdk.notifyListener

import kotlin.coroutines.EmptyCoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * [AssetVisibilityListener] implementation that notifies its listeners
 * when an ad asset becomes fully visible.
 *
 * An asset is fully visible when both [AssetPresence.hasVisibleRect] and
 * [AssetPresence.hasSecondaryVisibleRect] are true and both rectangles
 * match the size of [AssetPresence.frame].
 *
 * @param uiScope CoroutineScope for running UI tasks.
 * @param listeners The listeners to notify, by key.
 */
internal class FullyVisibleNotifier(
    uiScope: CoroutineScope,
    listeners: Map<*, *>
) : ListenerDispatcher(uiScope, listeners), AssetVisibilityListener {
    override suspend fun notifyVisibility(presence: AssetPresence) {
        val adAssetFrameWidth = presence.frame.width()
        val adAssetFrameHeight = presence.frame.height()

        // Only sizes are compared, not positions. Both rectangles must be present, and each must
        // equal the frame in width and height.
        val isFullyVisible =
            (presence.hasVisibleRect && presence.visibleRect.height() == adAssetFrameHeight &&
                presence.visibleRect.width() == adAssetFrameWidth) &&
                (presence.hasSecondaryVisibleRect && presence.secondaryVisibleRect.height() == adAssetFrameHeight &&
                    presence.secondaryVisibleRect.width() == adAssetFrameWidth)
        if (isFullyVisible) {
            // Every call that finds the asset fully visible notifies again. Each listener runs in
            // its own coroutine, and keys must be Strings.
            listeners.forEach { (k, v) ->
                uiScope.launch(EmptyCoroutineContext) {
                    notifyListener("onMediaViewFullyVisible", k as String, v)
                }
            }
        }
    }
}
