/*
 * ComponentProvider with no components: hasComponent is always false, so getComponent should never
 * be reached, and it throws if it is.
 */
package ads.internal;

public final class NullComponentFactory implements ComponentProvider {
  @Override
  public final boolean hasComponent(Class cls) {
    return false;
  }

  @Override
  public final Component getComponent(Class cls) {
    throw new IllegalStateException("This should never be called.");
  }
}
