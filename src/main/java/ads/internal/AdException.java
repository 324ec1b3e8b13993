/*
 * A checked exception that carries no data beyond what Exception itself provides.
 */
package ads.internal;

public final class AdException extends Exception {
}
