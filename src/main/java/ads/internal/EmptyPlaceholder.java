/*
 * Final class with no fields or methods beyond the default constructor.
 */
package ads.internal;

public final class EmptyPlaceholder {}
