package ads.internal;

/** Exception thrown when a state is invalid. */
public final class InvalidStateException extends RuntimeException {
  public InvalidStateException(String message) {
    // Unchecked, so callers need not declare or catch it.
    super(message);
  }
}
