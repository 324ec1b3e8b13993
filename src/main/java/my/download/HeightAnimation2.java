/*
 * Animates a view's layout height between two values while fading a background view's alpha, then
 * calls the abstract onAnimationFinished hook when the animation ends. setMode must be called
 * before the animation runs. It fetches the layout params that applyTransformation mutates and
 * snaps the height to the starting value for the chosen direction.
 */
package my.download;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public abstract class HeightAnimation2 extends Animation{

    private ViewGroup.LayoutParams layoutParams;
    protected int mode;
    private int startHeight;
    private int endHeight;
    private View target;

    private View background;
    private int color;

    public void setMode(int mode) {
        layoutParams=target.getLayoutParams();
        layoutParams.height=mode==0?startHeight:endHeight;
        this.mode = mode;
    }

    public HeightAnimation2(View target, int duration, int startHeight, int endHeight,
                            View background, int color){
        setDuration(duration);
        this.target=target;
        this.startHeight = startHeight;
        this.endHeight = endHeight;
        this.background =background;
        this.color=color;
        setAnimationListener(new AnimationListener() {
            public void onAnimationStart(Animation animation) {}
            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationEnd(Animation animation) {
                // The hook runs only when the animation itself reports that it has ended.
                if(!animation.hasEnded())return;
                onAnimationFinished();
            }
        });
    }

    public abstract void onAnimationFinished();

    // Mode 0 goes from startHeight to endHeight while fading the background in; other modes reverse it.
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {

        if(interpolatedTime<1.0f) {
            int currA;
            if(mode==0) {
                layoutParams.height = startHeight -(int) ((startHeight - endHeight) * interpolatedTime);
                currA=(int)(255f*interpolatedTime);
            } else {
                layoutParams.height = endHeight +(int) ((startHeight - endHeight) * interpolatedTime);
                currA=(int)(255f*(1.0f-interpolatedTime));
            }
            target.setLayoutParams(layoutParams);
            // Alpha goes into the top byte and the color's RGB is kept; at interpolatedTime 0.5 in
            // mode 0, currA is 127, giving 0x7F000000 | rgb.
            background.setBackgroundColor((currA << 24) | (0xFFFFFF & color));
        }
        else {
            // The last frame sets the exact end height, so truncation from the int cast cannot
            // leave it a pixel off; the background keeps its last alpha.
            layoutParams.height=mode==0?endHeight:startHeight;
            target.setLayoutParams(layoutParams);
        }

    }

}
