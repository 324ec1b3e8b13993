/*
 * Serves string values held by a native library, each through a static accessor that calls a
 * private native method once and keeps the result in a static field. The accessors come in four
 * forms: plain caching, caching after AppUtils.decryptData, caching after splitting on commas, and
 * one array with selected entries decrypted. The static initialiser loads the library and fills
 * the blob, offset and config tables. When loading fails, libraryMissing is set, the tables come
 * from NativeStrings and the config fields stay null. Among the methods, only get4, get5 and get7
 * check libraryMissing; every other native call needs the library loaded.
 */
package my.download;

import android.content.Context;
import android.os.Environment;

public abstract class D0 {
    /**
     * Lazy caches for the string accessors below. Null means not yet computed, so an accessor
     * whose source yields null computes again on every call.
     */
    private static String get25Cache;
    private static String get26Cache;
    private static String get27Cache;
    private static String get34Cache;
    private static String get35Cache;
    private static String get36Cache;
    private static String get37Cache;
    private static String get38Cache;
    private static String get39Cache;
    private static String get40Cache;
    private static String get41Cache;
    private static String get44Cache;
    private static String get45Cache;
    private static String get46Cache;
    private static String get47Cache;
    private static String get48Cache;
    private static String get52Cache;
    private static String get53Cache;
    private static String get54Cache;
    private static String get55Cache;
    private static String get57Cache;
    private static String get58Cache;
    private static String get59Cache;
    private static String get60Cache;
    private static String get61Cache;
    private static String get62Cache;
    private static String get63Cache;
    private static String get64Cache;
    /**
     * The array caches are package-visible, unlike the string caches, so other classes in
     * my.download can read or clear them. Clearing one makes the next split accessor call its
     * native source again.
     */
    static String[] get29Cache; // comma-separated
    private static String get65Cache;
    static String[] get30Cache; // comma-separated
    private static String get66Cache;
    static String[] get31Cache; // comma-separated
    private static String get67Cache;
    static String[] get32Cache; // comma-separated
    private static String get68Cache;
    static String[] get33Cache; // comma-separated
    private static String get69Cache;
    private static String get70Cache;
    private static String get71Cache;
    private static String get72Cache;
    private static String get73Cache;
    private static String get74Cache;
    private static String get75Cache;
    private static String get76Cache;
    private static String get77Cache;
    private static String get78Cache;
    private static String get79Cache;
    private static String get80Cache;
    private static String get81Cache;
    private static String get82Cache;
    private static String get83Cache;
    private static String get84Cache;
    private static String get85Cache;
    /**
     * Holds the array from get6 after entries 1, 3 and 5 have been replaced by their decrypted
     * forms; the other entries stay as get6 returned them.
     */
    private static String[] get6Cache;
    private static String get9Cache;
    private static String[] get42Cache;
    private static String get10Cache;
    private static String[] get43Cache;
    /** True when the native library could not be loaded; see the static initialiser. */
    static boolean libraryMissing;
    /**
     * Filled once in the static initialiser: from the native get() and get2() when the library
     * loads, otherwise from NativeStrings.
     */
    static byte[][] nativeBlobs;
    static int[] nativeOffsets;
    /**
     * The config fields are set only in the library branch of the static initialiser. With
     * libraryMissing they remain null, so readers must handle null.
     */
    public static String config8;
    public static String configKet8;
    public static String configKet10;
    public static String config11;
    public static String config12;
    public static String config13;
    public static String config14;
    public static String config15;
    public static String config16;
    public static String config17;
    public static String config18;
    public static String config19;
    public static String config20;
    public static String config21;
    public static String config22;
    public static String config23;
    public static String config24;


    /**
     * Returns the cached value, or asks the native get53 once and keeps the answer; later calls
     * skip the native call. Like every unguarded native call here, the first call throws
     * UnsatisfiedLinkError when the library is not loaded.
     */
    public static String cachedGet53() {
        if(get53Cache == null) {
            get53Cache = get53();
        }

        return get53Cache;
    }

    public static String cachedGet54() {
        if(get54Cache == null) {
            get54Cache = get54();
        }

        return get54Cache;
    }

    /**
     * The context is used only on the call that fills the cache; later calls return the stored
     * plaintext whatever context they pass. decryptData receives the raw native value with true as
     * its second argument, the same flag every decrypting accessor here passes.
     */
    public static String decryptedGet55(Context context) {
        if(get55Cache == null) {
            get55Cache = AppUtils.decryptData(get55(context), true);
        }

        return get55Cache;
    }

    public static String decryptedGet57(Context context) {
        if(get57Cache == null) {
            get57Cache = AppUtils.decryptData(get57(context), true);
        }

        return get57Cache;
    }

    public static String decryptedGet58(Context context) {
        if(get58Cache == null) {
            get58Cache = AppUtils.decryptData(get58(context), true);
        }

        return get58Cache;
    }

    public static String decryptedGet59(Context context) {
        if(get59Cache == null) {
            get59Cache = AppUtils.decryptData(get59(context), true);
        }

        return get59Cache;
    }

    public static String decryptedGet60(Context context) {
        if(get60Cache == null) {
            get60Cache = AppUtils.decryptData(get60(context), true);
        }

        return get60Cache;
    }

    public static String decryptedGet61(Context context) {
        if(get61Cache == null) {
            get61Cache = AppUtils.decryptData(get61(context), true);
        }

        return get61Cache;
    }

    public static String decryptedGet62(Context context) {
        if(get62Cache == null) {
            get62Cache = AppUtils.decryptData(get62(context), true);
        }

        return get62Cache;
    }

    public static String decryptedGet63(Context context) {
        if(get63Cache == null) {
            get63Cache = AppUtils.decryptData(get63(context), true);
        }

        return get63Cache;
    }

    /**
     * Same cache-once pattern without decryption; the native value is kept exactly as returned.
     */
    public static String cachedGet64() {
        if(get64Cache == null) {
            get64Cache = get64();
        }

        return get64Cache;
    }

    public static String cachedGet65() {
        if(get65Cache == null) {
            get65Cache = get65();
        }

        return get65Cache;
    }

    public static String decryptedGet66(Context context) {
        if(get66Cache == null) {
            get66Cache = AppUtils.decryptData(get66(context), true);
        }

        return get66Cache;
    }

    public static String decryptedGet67(Context context) {
        if(get67Cache == null) {
            get67Cache = AppUtils.decryptData(get67(context), true);
        }

        return get67Cache;
    }

    public static String decryptedGet68(Context context) {
        if(get68Cache == null) {
            get68Cache = AppUtils.decryptData(get68(context), true);
        }

        return get68Cache;
    }

    public static String decryptedGet69(Context context) {
        if(get69Cache == null) {
            get69Cache = AppUtils.decryptData(get69(context), true);
        }

        return get69Cache;
    }

    public static String decryptedGet70(Context context) {
        if(get70Cache == null) {
            get70Cache = AppUtils.decryptData(get70(context), true);
        }

        return get70Cache;
    }

    public static String decryptedGet71(Context context) {
        if(get71Cache == null) {
            get71Cache = AppUtils.decryptData(get71(context), true);
        }

        return get71Cache;
    }

    public static String decryptedGet72(Context context) {
        if(get72Cache == null) {
            get72Cache = AppUtils.decryptData(get72(context), true);
        }

        return get72Cache;
    }

    public static String decryptedGet73(Context context) {
        if(get73Cache == null) {
            get73Cache = AppUtils.decryptData(get73(context), true);
        }

        return get73Cache;
    }

    public static String decryptedGet74(Context context) {
        if(get74Cache == null) {
            get74Cache = AppUtils.decryptData(get74(context), true);
        }

        return get74Cache;
    }

    public static String decryptedGet75(Context context) {
        if(get75Cache == null) {
            get75Cache = AppUtils.decryptData(get75(context), true);
        }

        return get75Cache;
    }

    public static String decryptedGet76(Context context) {
        if(get76Cache == null) {
            get76Cache = AppUtils.decryptData(get76(context), true);
        }

        return get76Cache;
    }

    public static String decryptedGet77(Context context) {
        if(get77Cache == null) {
            get77Cache = AppUtils.decryptData(get77(context), true);
        }

        return get77Cache;
    }

    public static String decryptedGet78(Context context) {
        if(get78Cache == null) {
            get78Cache = AppUtils.decryptData(get78(context), true);
        }

        return get78Cache;
    }

    /**
     * Unlike the decrypted accessors, the native value is cached as returned and never passes
     * through AppUtils.decryptData, even though a context is taken.
     */
    public static String cachedGet79(Context context) {
        if(get79Cache == null) {
            get79Cache = get79(context);
        }

        return get79Cache;
    }

    /**
     * The array from get6 is cached and returned itself, so every caller shares it and a change
     * made by one caller is seen by the next. It must hold at least six entries or the decryption
     * steps throw. The cache field is already set when they run, so after such a throw later calls
     * return the partly processed array.
     */
    public static String[] decryptedGet6(Context context) {
        if(get6Cache == null) {
            get6Cache = get6(context);
            // only the odd entries are stored encrypted
            get6Cache[1] = AppUtils.decryptData(get6Cache[1], true);
            get6Cache[3] = AppUtils.decryptData(get6Cache[3], true);
            get6Cache[5] = AppUtils.decryptData(get6Cache[5], true);
        }

        return get6Cache;
    }

    public static String decryptedGet9(Context context) {
        if(get9Cache == null) {
            get9Cache = AppUtils.decryptData(get9(context), true);
        }

        return get9Cache;
    }

    public static String decryptedGet10(Context context) {
        if(get10Cache == null) {
            get10Cache = AppUtils.decryptData(get10(context), true);
        }

        return get10Cache;
    }

    /**
     * Builds a dot-prefixed folder path under the public Downloads directory and hands it to get5,
     * with hidden passed as 1 or 0. For a Downloads directory /storage/emulated/0/Download and a
     * folder name n from ArchiveLoader.folderName, the path is /storage/emulated/0/Download/.n/.
     * With libraryMissing, get5 returns folder unchanged and the built path goes unused.
     */
    static String loadFromDownloads(String folder, boolean hidden) {
        return get5(folder, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/." +
                ArchiveLoader.folderName(folder)+ "/", hidden? 1 : 0);
    }

    public static String decryptedGet25(Context context) {
        if(get25Cache == null) {
            get25Cache = AppUtils.decryptData(get25(context), true);
        }

        return get25Cache;
    }

    public static String cachedGet80(Context context) {
        if(get80Cache == null) {
            get80Cache = get80(context);
        }

        return get80Cache;
    }

    public static String decryptedGet26(Context context) {
        if(get26Cache == null) {
            get26Cache = AppUtils.decryptData(get26(context), true);
        }

        return get26Cache;
    }

    public static String cachedGet81(Context context) {
        if(get81Cache == null) {
            get81Cache = get81(context);
        }

        return get81Cache;
    }

    public static String cachedGet27(Context context) {
        if(get27Cache == null) {
            get27Cache = get27(context);
        }

        return get27Cache;
    }

    public static String decryptedGet82(Context context) {
        if(get82Cache == null) {
            get82Cache = AppUtils.decryptData(get82(context), true);
        }

        return get82Cache;
    }

    /**
     * String.split drops trailing empty strings, so "a,b," gives ["a","b"], while "a,,b" keeps the
     * empty middle entry. An empty source gives a one-element array holding "". A null from the
     * native side throws NullPointerException before the cache is set.
     */
    public static String[] splitGet29() {
        if(get29Cache == null) {
            get29Cache = get29().split(",");
        }

        return get29Cache;
    }

    public static String cachedGet83(Context context) {
        if(get83Cache == null) {
            get83Cache = get83(context);
        }

        return get83Cache;
    }

    public static String[] splitGet30() {
        if(get30Cache == null) {
            get30Cache = get30().split(",");
        }

        return get30Cache;
    }

    public static String cachedGet84(Context context) {
        if(get84Cache == null) {
            get84Cache = get84(context);
        }

        return get84Cache;
    }

    public static String[] splitGet31() {
        if(get31Cache == null) {
            get31Cache = get31().split(",");
        }

        return get31Cache;
    }

    public static String cachedGet85(Context context) {
        if(get85Cache == null) {
            get85Cache = get85(context);
        }

        return get85Cache;
    }

    public static String[] splitGet32() {
        if(get32Cache == null) {
            get32Cache = get32().split(",");
        }

        return get32Cache;
    }

    public static String[] splitGet33() {
        if(get33Cache == null) {
            get33Cache = get33().split(",");
        }

        return get33Cache;
    }

    /**
     * Decrypted once per process; the cached plaintext is returned to every later caller.
     */
    public static String decryptedGet34(Context context) {
        if(get34Cache == null) {
            get34Cache = AppUtils.decryptData(get34(context), true);
        }

        return get34Cache;
    }

    public static String decryptedGet35(Context context) {
        if(get35Cache == null) {
            get35Cache = AppUtils.decryptData(get35(context), true);
        }

        return get35Cache;
    }

    public static String decryptedGet36(Context context) {
        if(get36Cache == null) {
            get36Cache = AppUtils.decryptData(get36(context), true);
        }

        return get36Cache;
    }

    public static String decryptedGet37(Context context) {
        if(get37Cache == null) {
            get37Cache = AppUtils.decryptData(get37(context), true);
        }

        return get37Cache;
    }

    /**
     * Takes no context, so it can be called before any Context exists, as long as the library is
     * loaded.
     */
    public static String cachedGet38() {
        if(get38Cache == null) {
            get38Cache = get38();
        }

        return get38Cache;
    }

    public static String cachedGet39() {
        if(get39Cache == null) {
            get39Cache = get39();
        }

        return get39Cache;
    }

    public static String decryptedGet40(Context context) {
        if(get40Cache == null) {
            get40Cache = AppUtils.decryptData(get40(context), true);
        }

        return get40Cache;
    }

    /**
     * The only decrypting accessor whose native source takes no Context.
     */
    public static String decryptedGet41() {
        if(get41Cache == null) {
            get41Cache = AppUtils.decryptData(get41(), true);
        }

        return get41Cache;
    }

    /**
     * get42Cache and get43Cache are private, unlike the other split caches, so only this class can
     * reset them.
     */
    public static String[] splitGet42() {
        if(get42Cache == null) {
            get42Cache = get42().split(",");
        }

        return get42Cache;
    }

    public static String[] splitGet43() {
        if(get43Cache == null) {
            get43Cache = get43().split(",");
        }

        return get43Cache;
    }

    public static String cachedGet44() {
        if(get44Cache == null) {
            get44Cache = get44();
        }

        return get44Cache;
    }

    public static String cachedGet45() {
        if(get45Cache == null) {
            get45Cache = get45();
        }

        return get45Cache;
    }

    public static String cachedGet46() {
        if(get46Cache == null) {
            get46Cache = get46();
        }

        return get46Cache;
    }

    public static String decryptedGet47(Context context) {
        if(get47Cache == null) {
            get47Cache = AppUtils.decryptData(get47(context), true);
        }

        return get47Cache;
    }

    public static String cachedGet48() {
        if(get48Cache == null) {
            get48Cache = get48();
        }

        return get48Cache;
    }

    /**
     * Last of the cache-once accessors; like the rest, it keeps no lock, and each call only checks
     * the field for null.
     */
    public static String cachedGet52() {
        if(get52Cache == null) {
            get52Cache = get52();
        }

        return get52Cache;
    }


    static {
        // The library must be loaded before the first native call below. If loading fails, the
        // error escapes class initialisation, and every later use of D0 fails with
        // NoClassDefFoundError.
        // Stand-in for the library where it can't be had (as in this build): the load error is
        // caught, and the tables come from the settings that NativeStrings reads; the config
        // fields stay null ("not configured").
        try {
            System.loadLibrary("dorvitra_mod9");
        } catch (UnsatisfiedLinkError e) {
            // Only UnsatisfiedLinkError is caught; any other error from loading still escapes the
            // initialiser.
            libraryMissing = true;
        }
        // The tables are set exactly once, from one source or the other, before any accessor can
        // run.
        if (libraryMissing) {
            nativeBlobs = NativeStrings.nativeBlobs;
            nativeOffsets = NativeStrings.nativeOffsets;
        } else {
        // Every native call here follows loadLibrary. The config values are read once and kept in
        // the public fields for the life of the class.
        nativeBlobs = get();
        nativeOffsets = get2();
        config8 = D0.get8();
        configKet8 = D0.ket8();
        configKet10 = D0.ket10();
        config11 = D0.get11();
        config12 = D0.get12();
        config13 = D0.get13();
        config14 = D0.get14();
        config15 = D0.get15();
        config16 = D0.get16();
        config17 = D0.get17();
        config18 = D0.get18();
        config19 = D0.get19();
        config20 = D0.get20();
        config21 = D0.get21();
        config22 = D0.get22();
        config23 = D0.get23();
        config24 = D0.get24();
        }
    }

    /**
     * Supplies the byte-array table read once by the static initialiser; the matching int table
     * comes from get2.
     */
    private static native byte[][] get();

    private static native String get9(Context context);

    private static native String get10(Context context);

    private static native String get25(Context context);

    private static native String get26(Context context);

    private static native String get27(Context context);

    private static native String get29();

    private static native String get30();

    private static native String get31();

    private static native String get32();

    private static native String get33();

    private static native String get34(Context context);

    private static native String get35(Context context);

    private static native String get36(Context context);

    private static native String get37(Context context);

    private static native String get38();

    private static native String get39();

    private static native String get40(Context context);

    private static native String get41();

    private static native String get42();

    private static native String get43();

    private static native String get44();

    private static native String get45();

    private static native String get46();

    private static native String get47(Context context);

    private static native String get48();

    private static native String get52();

    private static native String get53();

    private static native String get54();

    private static native String get55(Context context);

    private static native String get57(Context context);

    private static native String get58(Context context);

    private static native String get59(Context context);

    private static native String get60(Context context);

    private static native String get61(Context context);

    private static native String get62(Context context);

    private static native String get63(Context context);

    private static native String get64();

    private static native String get65();

    private static native String get66(Context context);

    private static native String get67(Context context);

    private static native String get68(Context context);

    private static native String get69(Context context);

    /**
     * libraryMissing only changes in the static initialiser, so whether this returns the native
     * answer or the empty string is fixed for the life of the class.
     */
    static String get4(String key, int length) {
        // Plain Java stand-in for the missing library: "not configured" is the empty string.
        return libraryMissing ? "" : nativeGet4(key, length);
    }

    private static native String nativeGet4(String key, int length);

    private static native String get70(Context context);

    private static native String get71(Context context);

    private static native String get72(Context context);

    private static native String get73(Context context);

    private static native String get74(Context context);

    private static native String get75(Context context);

    private static native String get76(Context context);

    private static native String get77(Context context);

    private static native String get78(Context context);

    private static native String get79(Context context);

    private static native String get80(Context context);

    private static native String get81(Context context);

    private static native String get82(Context context);

    private static native String get83(Context context);

    private static native String get84(Context context);

    private static native String get85(Context context);

    /**
     * count is passed through unchanged to the native side; loadFromDownloads passes 1 for hidden
     * and 0 otherwise.
     */
    static String get5(String key, String path, int count) {
        // Plain Java stand-in for the missing library: nothing is prepared, so the key (the
        // caller's own path) comes back unchanged.
        return libraryMissing ? key : nativeGet5(key, path, count);
    }

    private static native String nativeGet5(String key, String path, int count);

    /**
     * Package-visible and unguarded. Calling it directly gives the raw array with entries 1, 3 and
     * 5 not yet passed through decryptData; decryptedGet6 is the path that decrypts them.
     */
    static native String[] get6(Context context);

    /**
     * Same guard as get4: the empty string when libraryMissing, the native result otherwise.
     */
    static String get7(Context ctx) {
        // Plain Java stand-in for the missing library: "not configured" is the empty string.
        return libraryMissing ? "" : nativeGet7(ctx);
    }

    private static native String nativeGet7(Context ctx);

    /**
     * Supplies the int table stored in nativeOffsets. With libraryMissing,
     * NativeStrings.nativeOffsets is used instead and this method is never called.
     */
    private static native int[] get2();

    /**
     * This method and the ket and get methods down to get24 are called only from the static
     * initialiser, once each, to fill the matching config field.
     */
    private static native String get8();

    private static native String ket8();

    private static native String ket10();

    private static native String get11();

    private static native String get12();

    private static native String get13();

    private static native String get14();

    private static native String get15();

    private static native String get16();

    private static native String get17();

    private static native String get18();

    private static native String get19();

    private static native String get20();

    private static native String get21();

    private static native String get22();

    private static native String get23();

    private static native String get24();
}
