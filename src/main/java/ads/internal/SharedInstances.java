/*
 * Holds a single SharedState object, created once and reached through the static field.
 */
package ads.internal;

public abstract class SharedInstances {
  public static final SharedState shared = new SharedState();
}
