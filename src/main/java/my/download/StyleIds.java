/*
 * Holds named int values, one per style name, that other code reads as static fields. The fields
 * are static but not final, so any assignment changes the value for every reader. They are also
 * not compile-time constants, so they cannot serve as switch case labels.
 */
package my.download;

public abstract class StyleIds {
    /**
     * The first three values are consecutive, and the remaining entries form a second consecutive
     * run that starts at 511.
     */
    public static int DialogNoTitle = 2131689632;
    public static int NumberProgressBar_Default = 2131689633;
    public static int NumberProgressBar_White = 2131689634;
    public static int menu_labels_style1 = 2131689828;
    public static int menu_labels_style2 = 2131689829;
    public static int myProgressBar_Default = 2131689830;
    public static int myProgressBar_White = 2131689831;
    /**
     * The theme entries form a Dark family and a NoTitleBar family, with variants distinguished by
     * name suffix.
     */
    public static int mygeulga_Theme_Dark = 2131689832;
    public static int mygeulga_Theme_Dark_Candy = 2131689833;
    public static int mygeulga_Theme_Dark_Espr = 2131689834;
    public static int mygeulga_Theme_Dark_Karki = 2131689835;
    public static int mygeulga_Theme_Dark_Mint = 2131689836;
    public static int mygeulga_Theme_Dark_Red = 2131689837;
    public static int mygeulga_Theme_NoTitleBar = 2131689838;
    public static int mygeulga_Theme_NoTitleBar_Candy = 2131689839;
    public static int mygeulga_Theme_NoTitleBar_Espr = 2131689840;
    public static int mygeulga_Theme_NoTitleBar_Grey = 2131689841;
    public static int mygeulga_Theme_NoTitleBar_Karki = 2131689842;
    public static int mygeulga_Theme_NoTitleBar_Light = 2131689843;
    public static int mygeulga_Theme_NoTitleBar_Mint = 2131689844;
    public static int mygeulga_Theme_NoTitleBar_Red = 2131689845;
    public static int mygeulga_Theme_NoTitleBar_White = 2131689846;
    /**
     * The Transparent group mirrors the Theme suffixes, except that its NoTitleBar family has no
     * Light entry.
     */
    public static int mygeulga_Transparent_Dark = 2131689847;
    public static int mygeulga_Transparent_Dark_Candy = 2131689848;
    public static int mygeulga_Transparent_Dark_Espr = 2131689849;
    public static int mygeulga_Transparent_Dark_Karki = 2131689850;
    public static int mygeulga_Transparent_Dark_Mint = 2131689851;
    public static int mygeulga_Transparent_Dark_Red = 2131689852;
    public static int mygeulga_Transparent_NoTitleBar = 2131689853;
    public static int mygeulga_Transparent_NoTitleBar_Candy = 2131689854;
    public static int mygeulga_Transparent_NoTitleBar_Espr = 2131689855;
    public static int mygeulga_Transparent_NoTitleBar_Grey = 2131689856;
    public static int mygeulga_Transparent_NoTitleBar_Karki = 2131689857;
    public static int mygeulga_Transparent_NoTitleBar_Mint = 2131689858;
    public static int mygeulga_Transparent_NoTitleBar_Red = 2131689859;
    public static int mygeulga_Transparent_NoTitleBar_White = 2131689860;
}
