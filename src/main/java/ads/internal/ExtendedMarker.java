/*
 * Marker interface that adds no methods to MessageLike.
 */
package ads.internal;

public interface ExtendedMarker extends MessageLike {}
