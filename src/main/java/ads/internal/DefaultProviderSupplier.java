/*
 * Provider that returns a new DefaultProvider on each get call.
 */
package ads.internal;

import ads_mobile_sdk.DefaultProvider;

public final class DefaultProviderSupplier implements Provider {
  @Override
  public final Object get() {
    return new DefaultProvider();
  }
}
