package my.dorvitra.ext;

import android.graphics.drawable.Drawable;

/**
 * An installed app offered in the "add other app" chooser: its label, package and icon.
 */
public class AppInfo {
    public String name;
    public String pkg;
    public Drawable icon;

    public AppInfo(String name, String pkg, Drawable icon) {
        this.name = name;
        this.pkg = pkg;
        this.icon = icon;
    }
}
