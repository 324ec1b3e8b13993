/*
 * Holds public static mutable int resource identifiers for six named entries.
 */
package my.download;

public abstract class TransitionRes
{
	public static int dat1 = 2131558400;
	public static int door = 2131558401;
	public static int flip = 2131558403;
	public static int ms_auth_config = 2131558405;
	public static int sfd = 2131558408;
	public static int slide = 2131558409;

}
