/*
 * Holds one Platform instance, created at class initialization and shared by every reader.
 */
package ads.internal;

public abstract class PlatformHolder {
  public static final Platform instance = new Platform();
}
