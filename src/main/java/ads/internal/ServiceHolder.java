/*
 * Holds one ServiceImpl instance, created at class initialization and shared by every caller.
 */
package ads.internal;

public abstract class ServiceHolder {
  public static final ServiceImpl instance = new ServiceImpl();
}
