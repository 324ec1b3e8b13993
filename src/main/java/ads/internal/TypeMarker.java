/*
 * Marker interface with no methods.
 */
package ads.internal;

public interface TypeMarker {}
