/*
 * Provider that returns a new ProvidedObject on every get call.
 */
package ads.internal;

import ads_mobile_sdk.ProvidedObject;

public final class ObjectFactory implements Provider {
  @Override
  public final Object get() {
    return new ProvidedObject();
  }
}
