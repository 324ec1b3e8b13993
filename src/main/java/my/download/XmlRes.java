/*
 * Gives XML resource names fixed integer identifiers, held in static fields of a class that cannot
 * be instantiated.
 */
package my.download;

public abstract class XmlRes {
	/**
	 * These fields are not final, so other code can reassign any identifier at runtime.
	 */
	public static int usbdevice_filter = 0x7f110009;
	public static int shareimage = 0x7f110007;
	public static int spen_remote_setting = 0x7f110008;
	public static int pref = 0x7f110001;
	public static int pref_textopt = 0x7f110006;
	public static int pref_imageopt = 0x7f110004;
	public static int pref_fileopt = 0x7f110002;
	public static int pref_fileopt2 = 0x7f110003;
	public static int pref_openpop = 0x7f110005;
}
