/*
 * Passes each of the two strings, with its name, to gb.l_2.e. getClass throws NullPointerException
 * first if the flags are null.
 */
package ads.internal;

import ads_mobile_sdk.RequestFlags;

public abstract class RequestValidator {
  public static void validateParams(RequestFlags requestFlags, String first, String firstName, String second, String secondName) {
    requestFlags.getClass();
    gb.l_2.e(first, firstName);
    gb.l_2.e(second, secondName);
  }
}
