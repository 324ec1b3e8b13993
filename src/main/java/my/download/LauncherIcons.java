/*
 * Holds launcher icon resource identifiers as mutable static integers.
 */
package my.download;

public abstract class LauncherIcons {
    public static int ic_launcher = 2131492864;
    public static int ic_launcher_background = 2131492865;
    public static int ic_launcher_foreground = 2131492866;
}
