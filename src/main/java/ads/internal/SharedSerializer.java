/*
 * Provider that returns a new ProtoSerializer on each get call.
 */
package ads.internal;

import ads_mobile_sdk.ProtoSerializer;

public final class SharedSerializer implements Provider {
  @Override
  public final Object get() {
    return new ProtoSerializer();
  }
}
