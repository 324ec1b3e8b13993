/*
 * Final class with no members, so it holds no constants.
 */
package ads.internal;

public final class AdsConstants {
}
