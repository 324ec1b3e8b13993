/*
 * Holds one ConfigLoader, created when this class is first initialized and shared by every caller.
 */
package ads.internal;

public abstract class LazyHolder {
  public static final ConfigLoader instance = new ConfigLoader();
}
