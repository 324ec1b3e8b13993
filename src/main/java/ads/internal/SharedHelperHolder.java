package ads.internal;

/** Holds the singleton instance of [SharedHelper]. */
public abstract class SharedHelperHolder {
  /** The singleton instance of [SharedHelper]. */
  public static final SharedHelper SHARED_HELPER = new SharedHelper();
}
