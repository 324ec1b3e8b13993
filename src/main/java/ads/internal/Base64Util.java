/*
 * Picks one of two b5.a_2 objects by flag and turns a string into bytes with it.
 */
package ads.internal;

public abstract class Base64Util {
  public static b5.a_2 getCodec(boolean useAlternateEncoding) {
    return useAlternateEncoding ? b5.a_2.c().n() : b5.a_2.b();
  }

  public static byte[] decode(String str, boolean useAlternateEncoding) {
    byte[] bArrDecode = getCodec(useAlternateEncoding).d(str);
    // An empty array from a non-empty string counts as failure and throws, while an empty string
    // simply returns the empty array.
    if (bArrDecode.length == 0 && str.length() > 0) {
      throw new IllegalArgumentException("Unable to decode ".concat(str));
    }
    return bArrDecode;
  }
}
