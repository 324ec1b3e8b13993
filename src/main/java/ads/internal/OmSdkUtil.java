/*
 * Guards that throw on failure. One requires the shared signals to be marked activated; the other
 * rejects a null object using the caller's message.
 */
package ads.internal;

public abstract class OmSdkUtil {
  public static void checkActivated() {
    if (!SignalHolder.signals.activated) {
      throw new IllegalStateException("Method called before OM SDK activation");
    }
  }

  public static void requireNotNull(Object obj, String message) {
    if (obj == null) {
      throw new IllegalArgumentException(message);
    }
  }
}
