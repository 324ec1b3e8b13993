/*
 * Declares an empty interface with no methods of its own.
 */
package ads.internal;

public interface Marker {
}
