/*
 * Wraps a ProtoBuilder in a new BuilderWrapper, making a fresh wrapper on every call.
 */
package ads.internal;

import ads_mobile_sdk.BuilderWrapper;
import ads_mobile_sdk.ProtoBuilder;

public abstract class BuilderWrapperFactory {
  public static BuilderWrapper wrap(ProtoBuilder protoBuilder) {
    gb.l_2.e(protoBuilder, "builder");
    return new BuilderWrapper(protoBuilder);
  }
}
