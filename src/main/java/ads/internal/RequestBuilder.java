package ads.internal;

/** Builder for [AdRequestData] instances. */
public interface RequestBuilder {

  /** Builds and returns an [AdRequestData] instance. */
  public AdRequestData build();

  /**
   * Setters return the builder, so calls can be chained before build.
   */
  public RequestBuilder setNetworkExtras(
      com.google.android.libraries.ads.mobile.sdk.common.n_2 networkExtras);

  public RequestBuilder setTargetingInfo(v4.b_2 targetingInfo);

  public RequestBuilder clearCache();

  public RequestBuilder reset();
}
