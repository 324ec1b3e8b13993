/*
 * Copies the animation resource ids from R.anim into public static fields so other code can reach
 * them through this class; the fields stay reassignable.
 */
package my.download;

public abstract class AnimIds {
    public static int flipin = R.anim.flipin;
    public static int flipin_y = R.anim.flipin_y;
    public static int flipin_reverse = R.anim.flipin_reverse;
    public static int flipin_reverse_y = R.anim.flipin_reverse_y;
    public static int flipout = R.anim.flipout;
    public static int flipout_y = R.anim.flipout_y;
    public static int flipout_reverse = R.anim.flipout_reverse;
    public static int flipout_reverse_y = R.anim.flipout_reverse_y;
    public static int shake = R.anim.shake;
}
