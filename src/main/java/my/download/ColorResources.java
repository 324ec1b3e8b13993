/*
 * Holds named int ids as public static fields of an abstract class, read as ColorResources.name
 * with no instance. No field is final, so none is a compile-time constant usable as a switch
 * label, and an assignment anywhere changes the value every later reader sees. Each field has a
 * distinct value, and when the names are sorted by character code the values rise in the same
 * order, while the source order groups fields differently.
 */
package my.download;

/**
 * Abstract so it cannot be instantiated directly; every use goes through the static fields.
 */
public abstract class ColorResources {
    public static int mywhite = 2131099806;
    public static int mylightgrey = 2131099776;

    public static int mycharcol = 2131099753;
    public static int mytextgrey = 2131099791;
    public static int mywheelcolor = 2131099805;

    public static int mydarkkarki = 2131099765;
    public static int mylightkarki = 2131099781;


    public static int mylightgrey2 = 2131099777;


    public static int transyellow = 2131099837;


    public static int mylightgrey3 = 2131099778;
    public static int mylightgrey4 = 2131099779;

    /**
     * mylightgrey6 directly follows mylightgrey4 in value because no mylightgrey5 name sits
     * between them.
     */
    public static int mylightgrey6 = 2131099780;




    public static int myclickcolor = 2131099754;



    /**
     * mydarkgrey through mydarkgrey7 hold consecutive values in suffix order, although mydarkgrey7
     * is declared after mygreytrans.
     */
    public static int mydarkgrey = 2131099758;
    public static int mydarkgrey2 = 2131099759;

    public static int mydarkgrey3 = 2131099760;
    public static int mydarkgrey4 = 2131099761;
    public static int mydarkgrey5 = 2131099762;
    public static int mydarkgrey6 = 2131099763;


    public static int mygreytrans = 2131099768;
    public static int mydarkgrey7 = 2131099764;

    public static int mylightespr2 = 2131099775;

    public static int mywhitegrey = 2131099807;

    public static int mydarkespr = 2131099757;
    public static int mylightespr = 2131099774;



    public static int myyellow = 2131099809;
    public static int mynewyellow = 2131099787;

    public static int mylightcandy = 2131099772;
    public static int mylightcandy2 = 2131099773;

    /**
     * These three hold consecutive values, matching their name order.
     */
    public static int myreadall = 2131099788;
    public static int myreadpart = 2131099789;
    public static int myreadrecent = 2131099790;


    public static int mydarkpink = 2131099767;
    public static int mydarkblue = 2131099755;
    public static int mydarkcandy = 2131099756;
    public static int mydarkmint = 2131099766;

    public static int mywhitegrey2 = 2131099808;


    public static int mytranspink = 2131099803;
    public static int mytranspink2 = 2131099804;

    public static int mylightborder = 2131099771;



    /**
     * Among the mytrans fields, each base name that has a 2 variant is followed in value by that
     * variant, e.g. mytransblue then mytransblue2.
     */
    public static int mytranskarki = 2131099799;
    public static int mytransmint = 2131099801;
    public static int mytransespr = 2131099796;
    public static int mytranscandy = 2131099794;
    public static int mytransgrey = 2131099798;
    public static int mytransblue = 2131099792;

    public static int mytransmint2 = 2131099802;
    public static int mytransespr2 = 2131099797;
    public static int mytranscandy2 = 2131099795;
    public static int mytransblue2 = 2131099793;
    public static int mytranskarki2 = 2131099800;



    public static int darkyellow = 2131099730;


    public static int mylightmint2 = 2131099784;
    public static int mylightpink = 2131099785;

    public static int mylightkarki2 = 2131099782;



    public static int mylightblue = 2131099769;
    public static int mylightpink2 = 2131099786;

    public static int mylightmint = 2131099783;
    public static int mylightblue2 = 2131099770;




    /**
     * The _r name sorts right after its base name, so its value is one higher.
     */
    public static int textcolor_maincolor = 2131099833;
    public static int textcolor_maincolor_r = 2131099834;

    public static int warn_text = 2131099838;

    public static int color_list_press = 2131099704;


    /**
     * Each of these three is followed in value by its 80 and 90 variants, which are declared
     * further down.
     */
    public static int color_readall = 2131099706;
    public static int color_readpart = 2131099709;
    public static int color_readrecent = 2131099712;

    /**
     * The trans fields of one color hold consecutive values by suffix, e.g. color_black_trans2, 3,
     * 5 and 6.
     */
    public static int color_black_trans2 = 2131099694;
    public static int color_white_trans2 = 2131099717;
    public static int color_green_trans2 = 2131099702;
    public static int color_green_trans6 = 2131099703;
    public static int color_red_trans2 = 2131099715;
    public static int color_red_trans6 = 2131099716;
    public static int color_blue_trans2 = 2131099698;
    public static int color_blue_trans6 = 2131099699;

    public static int color_white_trans5 = 2131099718;
    public static int color_black_trans5 = 2131099696;
    public static int color_black_trans6 = 2131099697;
    public static int color_black_trans3 = 2131099695;

    public static int color_dark_trans = 2131099701;



    public static int color_dark_grey2 = 2131099700;


    public static int color_readall80 = 2131099707;
    public static int color_readall90 = 2131099708;
    public static int color_readpart80 = 2131099710;
    public static int color_readpart90 = 2131099711;
    public static int color_readrecent80 = 2131099713;
    public static int color_readrecent90 = 2131099714;

    public static int color_myad_press = 2131099705;

}
