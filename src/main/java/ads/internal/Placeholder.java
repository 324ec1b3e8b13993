/*
 * Empty final class with no members or behavior.
 */
package ads.internal;

public final class Placeholder {
}
