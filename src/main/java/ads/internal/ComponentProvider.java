/*
 * Looks up components by class, with a presence check and a getter.
 */
package ads.internal;

public interface ComponentProvider {
  boolean hasComponent(Class cls);

  Component getComponent(Class cls);
}
