/*
 * A marker interface that declares no methods.
 */
package ads.internal;

public interface AdMarker {
}
