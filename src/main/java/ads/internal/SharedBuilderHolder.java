package ads.internal;

/** Holds a shared instance of [ContentSource]. */
public abstract class SharedBuilderHolder {
  /**
   * Created once at class initialization; every user shares this same instance.
   */
  public static final ContentSource SHARED_BUILDER = new ContentSource();
}
