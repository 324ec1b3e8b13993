/*
 * Interface adding no methods of its own to ImmutableList2.
 */
package ads.internal;

public interface ViewabilityListener extends ImmutableList2 {

}
