/*
 * Loads the dorvitra_mod10 native library when the class initialises and exposes one native
 * function that takes two strings and returns an int.
 */
package my.dorvitra.a;

public class Mod10 {
    static {
        System.loadLibrary("dorvitra_mod10");
    }
    public static native int a(String org, String dst);
}
