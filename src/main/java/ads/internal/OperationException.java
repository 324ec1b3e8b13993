/*
 * Checked exception with no message, no cause and no extra fields.
 */
package ads.internal;

public final class OperationException extends Exception {}
