package my.download;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * The app's hidden strings (service endpoints, keys, ids, voice lists) and cipher tables, which the
 * code this project starts from keeps in a native library (see D0). Nothing of that is decoded or
 * written here. Each value is a setting on this machine instead: the Java properties file named by
 * the system property "endpoints.file" (or the environment variable ENDPOINTS_FILE), one key per
 * accessor, named like it ("resolveN", "resolveAltX", "splitCsvH", "loadStringArray",
 * "nativeOffsets", "nativeBlobs"). A missing file or key means "not configured": an empty string,
 * and for the comma-separated lists the one-element array that "".split(",") gives (as D0 does).
 * nativeOffsets holds comma-separated numbers and nativeBlobs comma-separated Base64 blobs; both
 * are empty arrays unless set. The file is read on every call, so a test or a person can point an
 * endpoint at a local replacement at any time.
 */
public abstract class NativeStrings {
	/** Key tables for the block cipher (BrowserUtils.StringCipher); empty unless configured. */
	public static byte[][] nativeBlobs = loadBlobs();
	/** Key table for the stream cipher and the .met decoder; empty unless configured. */
	public static int[] nativeOffsets = loadOffsets();

	static String get(String key) {
		String file = System.getProperty("endpoints.file");
		if (file == null)
			file = System.getenv("ENDPOINTS_FILE");
		if (file == null || !new File(file).isFile())
			return "";
		Properties props = new Properties();
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			props.load(in);
		} catch (Exception e) {
			return "";
		} finally {
			try {
				if (in != null) in.close();
			} catch (Exception ignored) {
			}
		}
		return props.getProperty(key, "");
	}

	static String[] split(String key) {
		return get(key).split(",");
	}

	private static byte[][] loadBlobs() {
		String value = get("nativeBlobs");
		if (value.length() == 0)
			return new byte[0][];
		String[] parts = value.split(",");
		byte[][] blobs = new byte[parts.length][];
		for (int i = 0; i < parts.length; i++)
			blobs[i] = Base64.decode(parts[i].trim(), Base64.DEFAULT);
		return blobs;
	}

	private static int[] loadOffsets() {
		String value = get("nativeOffsets");
		if (value.length() == 0)
			return new int[0];
		String[] parts = value.split(",");
		int[] offsets = new int[parts.length];
		for (int i = 0; i < parts.length; i++)
			offsets[i] = Integer.parseInt(parts[i].trim());
		return offsets;
	}

	public static String[] loadStringArray(Context context) { return split("loadStringArray"); }

	public static String resolveA() { return get("resolveA"); }
	public static String resolveB() { return get("resolveB"); }
	public static String resolveC(Context context) { return get("resolveC"); }
	public static String resolveD(Context context) { return get("resolveD"); }
	public static String resolveE(Context context) { return get("resolveE"); }
	public static String resolveF(Context context) { return get("resolveF"); }
	public static String resolveG(Context context) { return get("resolveG"); }
	public static String resolveH(Context context) { return get("resolveH"); }
	public static String resolveI(Context context) { return get("resolveI"); }
	public static String resolveJ(Context context) { return get("resolveJ"); }
	public static String resolveK() { return get("resolveK"); }
	public static String resolveL() { return get("resolveL"); }
	public static String resolveM(Context context) { return get("resolveM"); }
	public static String resolveN(Context context) { return get("resolveN"); }
	public static String resolveO(Context context) { return get("resolveO"); }
	public static String resolveP(Context context) { return get("resolveP"); }
	public static String resolveQ(Context context) { return get("resolveQ"); }
	public static String resolveR(Context context) { return get("resolveR"); }
	public static String resolveS(Context context) { return get("resolveS"); }
	public static String resolveT(Context context) { return get("resolveT"); }
	public static String resolveU(Context context) { return get("resolveU"); }
	public static String resolveV(Context context) { return get("resolveV"); }
	public static String resolveW(Context context) { return get("resolveW"); }
	public static String resolveX(Context context) { return get("resolveX"); }

	public static String resolveAltE(Context context) { return get("resolveAltE"); }
	public static String resolveAltK(Context context) { return get("resolveAltK"); }
	public static String resolveAltL(Context context) { return get("resolveAltL"); }
	public static String resolveAltM(Context context) { return get("resolveAltM"); }
	public static String resolveAltN(Context context) { return get("resolveAltN"); }
	public static String resolveAltO() { return get("resolveAltO"); }
	public static String resolveAltP() { return get("resolveAltP"); }
	public static String resolveAltQ(Context context) { return get("resolveAltQ"); }
	public static String resolveAltR() { return get("resolveAltR"); }
	public static String resolveAltU() { return get("resolveAltU"); }
	public static String resolveAltV() { return get("resolveAltV"); }
	public static String resolveAltW() { return get("resolveAltW"); }
	public static String resolveAltX(Context context) { return get("resolveAltX"); }
	public static String resolveAltY() { return get("resolveAltY"); }
	public static String resolveAltZ() { return get("resolveAltZ"); }

	public static String[] splitCsvF() { return split("splitCsvF"); }
	public static String[] splitCsvG() { return split("splitCsvG"); }
	public static String[] splitCsvH() { return split("splitCsvH"); }
	public static String[] splitCsvI() { return split("splitCsvI"); }
	public static String[] splitCsvJ() { return split("splitCsvJ"); }
	public static String[] splitCsvS() { return split("splitCsvS"); }
	public static String[] splitCsvT() { return split("splitCsvT"); }
}
