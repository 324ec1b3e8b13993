package ads.internal;

/** Holds a shared instance of [DefaultFactorySupplier]. */
public abstract class SharedSerializerHolder {
  /**
   * Created once at class initialization; every user shares this same instance.
   */
  public static final DefaultFactorySupplier SHARED_SERIALIZER =
      new DefaultFactorySupplier();
}
