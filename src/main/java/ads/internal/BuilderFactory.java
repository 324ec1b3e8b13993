/*
 * Wraps a ProtoBuilderBase in a new BuilderAdapter after passing it to gb.l_2.e under the name
 * builder.
 */
package ads.internal;

import ads_mobile_sdk.BuilderAdapter;
import ads_mobile_sdk.ProtoBuilderBase;

public abstract class BuilderFactory {
  public static BuilderAdapter wrapBuilder(ProtoBuilderBase protoBuilderBase) {
    gb.l_2.e(protoBuilderBase, "builder");
    return new BuilderAdapter(protoBuilderBase);
  }
}
