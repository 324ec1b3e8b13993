/*
 * Anything that can report an error as a Throwable through getError.
 */
package ads.internal;

public interface ThrowableSource {
  Throwable getError();
}
