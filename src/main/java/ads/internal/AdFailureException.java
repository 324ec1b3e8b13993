/*
 * Checked exception that carries only a message, with no cause or extra fields.
 */
package ads.internal;

public final class AdFailureException extends Exception {
  public AdFailureException(String message) {
    super(message);
  }
}
