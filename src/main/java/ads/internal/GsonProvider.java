package ads.internal;

import com.google.android.libraries.ads.mobile.sdk.internal.util.AndroidBundleTypeAdapterFactory;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/** Provides instances of [Gson]. */
public final class GsonProvider implements Provider {

  /**
   * Returns an instance of [Gson].
   *
   * @return a new instance of [Gson]
   */
  @Override
  public final Object get() {
    // A new Gson is built on each call, so instances are never shared; the bundle adapter factory
    // is registered before create.
    Gson gson =
        new GsonBuilder()
            .registerTypeAdapterFactory(new AndroidBundleTypeAdapterFactory())
            .create();
    return ProvisionChecks.requireProvided(gson);
  }
}
