/*
 * Provider that returns a new AdapterFactory on each get call.
 */
package ads.internal;

public final class AdapterFactoryProvider implements Provider {
  @Override
  public final Object get() {
    return new AdapterFactory();
  }
}
