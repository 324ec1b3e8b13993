package ads.internal;

/** Holds a shared instance of [ProviderFactory]. */
public abstract class SharedFactoryHolder {
  /**
   * Created once at class initialization; every user shares this same instance.
   */
  public static final ProviderFactory SHARED_FACTORY = new ProviderFactory();
}
